/*
 * Talks to the board over a TCP socket instead of Bluetooth, reusing the inherited command and
 * perform protocol through the input and output streams. connect authenticates with INFO, checks
 * the board's identity, then saves its model, password and a Wi-Fi flag under its id. request
 * reconnects when the socket is gone or the device id differs, and confirms the board's identity
 * again before each operation.
 */
package com.meldebex.nextron;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class RobotWifi extends RobotBluetooth {
    volatile Socket tcp;

    RobotWifi(MainActivity app) {
        super(app);
    }

    @Override
    void disconnect() {
        Socket socket = tcp;
        // Fields are cleared before closing, so other threads stop using this socket right away.
        tcp = null;
        currentId = "";
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    <T> T timed(int seconds, Work<T> action) throws Exception {
        Socket socket = tcp;
        // A watchdog closes the socket captured at entry once the limit passes, making a blocked
        // read fail. Any failure disconnects, and the finally cancels a watchdog that has not
        // fired.
        final ScheduledFuture<?> cancel = timer.schedule(() -> {
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {
            }
        }, seconds, TimeUnit.SECONDS);
        try {
            return action.run();
        } catch (Exception failure) {
            disconnect();
            throw failure;
        } finally {
            cancel.cancel(false);
        }
    }

    @Override
    JSONObject connect(JSONObject body) throws Exception {
        disconnect();
        tcp = new Socket();
        tcp.setTcpNoDelay(true);
        // Allows 3.5 s to connect and 15 s per read.
        tcp.connect(new InetSocketAddress(MainActivity.boardHost(), 3232), 3500);
        tcp.setSoTimeout(15000);
        input = tcp.getInputStream();
        output = tcp.getOutputStream();
        String requestedId = body.optString("deviceId");
        String password = body.optString("password");
        // Password order: from the body, then the one stored for the requested id, then the fixed
        // default string.
        if (password.isEmpty() && !requestedId.isEmpty()) password = app.stored(requestedId);
        if (password.isEmpty()) password = "DEFAULT_DEVICE_PASSWORD";
        JSONObject info = command(password, "INFO");
        String id = info.optString("id");
        // The board must report 12 hex characters as id, one of the two models and protocol 1, and
        // must match the requested id when one is given.
        if (!id.matches("[A-Fa-f0-9]{12}")
                || !Arrays.asList("NEXTRON", "SPEEDRON").contains(info.optString("model"))
                || info.optInt("protocol") != 1
                || !requestedId.isEmpty() && !requestedId.equals(id)) {
            disconnect();
            throw new IOException("Seçili kart Wi-Fi bağlantısıyla eşleşmiyor.");
        }
        // The expected model comes from the body, then the model saved for this id, then the
        // reported model.
        String requestedModel = body.optString("model", app.getSharedPreferences("boardModels", MainActivity.MODE_PRIVATE)
                .getString(id, info.optString("model")));
        if (!requestedModel.equals(info.optString("model"))) {
            disconnect();
            throw new IOException("Kart modeli eşleşmiyor.");
        }
        app.getSharedPreferences("boardModels", MainActivity.MODE_PRIVATE).edit()
                .putString(id, info.optString("model")).apply();
        app.store(id, password);
        currentId = id;
        app.getSharedPreferences("wifiProtocol", MainActivity.MODE_PRIVATE).edit()
                .putBoolean(id, true).apply();
        return info.put("transport", "wifi");
    }

    @Override
    JSONObject request(String type, JSONObject body) throws Exception {
        if (type.equals("connect")) return connect(body);
        String id = body.getString("deviceId");
        if (tcp == null || tcp.isClosed() || !id.equals(currentId)) connect(body);
        // INFO is sent with the stored password even right after connect, so every operation is
        // tied to the id that was asked for.
        JSONObject info = command(app.stored(id), "INFO");
        if (!id.equals(info.optString("id"))) {
            disconnect();
            throw new IOException("Kart kimliği eşleşmiyor.");
        }
        if (type.equals("wifiCheck")) return info;
        return perform(type, body, info, app.stored(id));
    }
}
