/*
 * Handles the USB side of the app: listing ports, a serial monitor that streams incoming text to
 * the UI, flashing an ESP32 image with a bundled esptool, and a line-based service calibration
 * exchange. request dispatches on the action name, and every path that opens a port first calls
 * close so the monitor lets go of it. monitor is shared between the request caller and the
 * monitor's reader thread, which stops as soon as monitor no longer refers to its port. Uploads
 * and calibration also ask app.links to release the port first.
 */
package com.meldebex.nextron;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class UsbTools {
    final MainActivity app;
    /**
     * Holds the current monitor port, or null. It is volatile so the reader thread sees close or a
     * reopen change it.
     */
    volatile SerialPort monitor;

    UsbTools(MainActivity app) {
        this.app = app;
    }

    JSONObject request(String name, JSONObject in) throws Exception {
        if (name.equals("usbServiceMeasure")) return serviceCalibration(in);
        if (name.equals("usbPorts"))
            return new JSONObject().put("ports", app.bluetooth.ports());
        if (name.equals("serialClose") || name.equals("serialRelease")) {
            close();
            if (name.equals("serialRelease"))
                app.links.releasePort(in.optString("port"));
            return new JSONObject();
        }
        if (name.equals("serialOpen")) {
            // Closing first makes any previous reader thread exit before the new port is stored.
            close();
            var port = app.bluetooth.resolve(in.getString("port"));
            int baud = in.optInt("baud", 115200);
            // Only the listed rates are allowed; a missing baud defaults to 115200.
            if (!Arrays.asList(9600, 19200, 38400, 57600, 115200).contains(baud))
                throw new IOException("Baud geçersiz.");
            if (app.links.ownsPort(port.getSystemPortName())) throw new IOException("Port robot bağlantısında kullanılıyor.");
            port.setComPortParameters(baud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            // Semi-blocking reads return after at most 200 ms, so the reader loop rechecks monitor
            // often even when no data arrives.
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
            port.clearDTR(); port.clearRTS();
            if (!port.openPort()) throw new IOException("Port açılamadı.");
            monitor = port;
            // Forwards incoming serial data until the monitor is closed or replaced
            var reader = new Thread(() -> {
                var buffer = new byte[2048];
                // The loop exits once close sets monitor to null or another serialOpen replaces
                // it, and the thread then closes this port itself.
                while (monitor == port && port.isOpen()) {
                    int n = port.readBytes(buffer, buffer.length);
                    if (n > 0) {
                        app.emit("serialData", JSONObject.quote(
                            new String(buffer, 0, n, StandardCharsets.UTF_8)));
                    }
                }
                port.closePort();
            });
            reader.setDaemon(true); reader.start();
            return new JSONObject().put("open", true);
        }
        if (name.equals("serialSend")) {
            String text = in.getString("text");
            // At most 1024 characters are accepted, and the full UTF-8 byte count must be written.
            if (text.length() > 1024 || monitor == null || !monitor.isOpen())
                throw new IOException("Seri monitör kapalı veya veri çok uzun.");
            byte[] bytes = text.getBytes("UTF-8");
            if (monitor.writeBytes(bytes, bytes.length) != bytes.length)
                throw new IOException("Seri veri yazılamadı.");
            return new JSONObject();
        }
        if (!name.equals("usbUpload")) throw new IOException("USB işlemi geçersiz.");
        if (!in.optBoolean("confirm") || !"NEXTRON".equals(in.optString("model"))) {
            throw new IOException("Kart ve program değişimini onayla.");
        }
        var selected = app.bluetooth.resolve(in.getString("port"));
        String port = selected.getSystemPortName();
        // Accepts COM1 to COM9999; a leading zero, as in COM01, is refused.
        if (!port.matches("COM[1-9][0-9]{0,3}")) throw new IOException("Windows COM portu seç.");
        var mode = in.getString("mode");
        byte[] binary;
        // service flashes the bundled service.bin. project flashes the last compiled binary, but
        // only if its hash equals the sha256 the UI sent, so a stale build is refused.
        if (mode.equals("service")) {
            binary = Files.readAllBytes(new File(app.assets, "service.bin").toPath());
        } else if (!mode.equals("project")) {
            throw new IOException("Yükleme türü geçersiz.");
        } else if (app.compiler.binary == null ||
                !app.compiler.binaryHash.equals(in.optString("sha256"))) {
            throw new IOException("Güncel projeyi yeniden derle.");
        } else binary = app.compiler.binary;
        // ESP32 application images start with the byte 0xe9
        if (binary.length < 256 || binary.length > 1_966_080 || (binary[0] & 0xff) != 0xe9)
            throw new IOException("ESP32 uygulaması geçersiz.");
        // The monitor and any robot link give up the port so esptool can open it.
        close();
        app.links.releasePort(port);
        var work = new File(app.getCacheDir(), "usb-load"); work.mkdirs();
        var image = new File(work, "application.bin");
        // esptool reads the image by path, so it is written to a cache file; the outer finally
        // deletes it.
        Files.write(image.toPath(), binary);
        // sending and the uploadLock event mark the upload for the rest of the app until the outer
        // finally clears them, whether the upload succeeds or fails.
        app.sending = true;
        app.emit("uploadLock", "true");
        try {
            var esptool = new File(app.assets, "esptool/esptool-windows-amd64/esptool.exe");
            var usb = new File(app.assets, "usb");
            // When manual is absent or true, esptool is told not to reset the board before
            // flashing; otherwise it uses its default reset. The bootloader, partition table,
            // boot_app0 and application go to 0x1000, 0x8000, 0xe000 and 0x10000.
            var command = new ArrayList<>(Arrays.asList(
                esptool.getAbsolutePath(), "--chip", "esp32", "--port", port,
                "--baud", "115200", "--before", in.optBoolean("manual", true)
                    ? "no-reset" : "default-reset", "--after", "hard-reset",
                "write-flash", "--flash-mode", "dio", "--flash-freq", "40m",
                "--flash-size", "4MB", "0x1000",
                new File(usb, "bootloader.bin").getAbsolutePath(), "0x8000",
                new File(usb, "partitions.bin").getAbsolutePath(), "0xe000",
                new File(usb, "boot_app0.bin").getAbsolutePath(),
                "0x10000", image.getAbsolutePath()));
            var log = new File(work, "upload.log");
            // stderr is merged into stdout, and both go to upload.log, which the loop below reads
            // back.
            var process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(log).start();
            // The whole flash gets eight minutes; past that the process is killed and the call
            // fails.
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(8);
            long sent = 0;
            try {
                // Streams new log output to the UI while esptool runs
                while (!process.waitFor(150, TimeUnit.MILLISECONDS)) {
                    if (System.nanoTime() > deadline) {
                        process.destroyForcibly();
                        throw new IOException("USB yükleme zaman aşımı. BOOT/RESET ve portu kontrol et.");
                    }
                    try (var input = new RandomAccessFile(log, "r")) {
                        // sent is the byte offset already forwarded, and each poll sends at most
                        // 8192 new bytes. A log that reaches 10000 bytes therefore goes out as
                        // 8192 bytes, then 1808 on the next poll.
                        input.seek(sent);
                        var chunk = new byte[(int) Math.min(8192, input.length() - sent)];
                        input.readFully(chunk); sent += chunk.length;
                        if (chunk.length > 0) app.emit("buildUpdate", new JSONObject()
                            .put("message", new String(chunk, "UTF-8")).toString());
                    }
                }
                // Reading the whole log after the process ends covers any bytes written after the
                // last poll.
                var output = Files.readString(log.toPath());
                if (process.exitValue() != 0) {
                    // A non-zero exit fails with the last 2500 characters of the log; success
                    // emits the last 6000.
                    throw new IOException("USB yükleme başarısız: " +
                        output.substring(Math.max(0, output.length() - 2500)));
                }
                app.emit("buildUpdate", new JSONObject()
                    .put("message", output.substring(Math.max(0, output.length() - 6000))).toString());
                return new JSONObject().put("verified", true)
                    .put("message", "Yazılan bölümler esptool ile doğrulandı. Kartta RESET’e bas; servis için dört switch ON olsun.");
            } finally {
                // Kills esptool if it is still running when an exception leaves the loop.
                if (process.isAlive()) process.destroyForcibly();
            }
        } finally {
            app.sending = false; app.emit("uploadLock", "false");
            Files.deleteIfExists(image.toPath());
        }
    }

    /**
     * Runs the service calibration over a directly opened port at 115200 baud. If the first STATUS
     * reports ready, that status is returned without measuring. Otherwise MEASURE starts, and
     * STATUS is polled every 200 ms for up to 12 s while measuring is true; the final status must
     * have no error and ready true. The port is closed on every exit once it has opened.
     */
    JSONObject serviceCalibration(JSONObject in) throws Exception {
        String model = in.getString("model");
        if (!model.equals("NEXTRON") && !model.equals("SPEEDRON")) throw new IOException("OTA kart profili seç.");
        if (!in.optBoolean("battery")) throw new IOException("Ölçüm için kullanım piliyle beslemeyi doğrulayın.");
        if (!in.optBoolean("confirm")) throw new IOException("Dört ON konumunu onayla.");
        close(); app.links.releasePort(in.getString("port"));
        SerialPort port = app.bluetooth.resolve(in.getString("port"));
        port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 1000);
        port.clearDTR(); port.clearRTS();
        if (!port.openPort()) throw new IOException("Seri port açılamadı.");
        try {
            // The first exchange gets a 10 s window; MEASURE gets 4 s and each later STATUS gets 2
            // s.
            JSONObject status = calExchange(port, "STATUS", model, 10000);
            if (status.getBoolean("ready")) return status;
            status = calExchange(port, "MEASURE", model, 4000);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
            while (status.optBoolean("measuring") && System.nanoTime() < deadline) {
                Thread.sleep(200);
                status = calExchange(port, "STATUS", model, 2000);
            }
            if (status.optBoolean("measuring")) throw new IOException("Ölçüm zaman aşımı.");
            // A non-empty error string from the board becomes the exception message as it stands.
            if (!status.optString("error").isEmpty()) throw new IOException(status.getString("error"));
            if (!status.getBoolean("ready")) throw new IOException("Ölçüm kaydedilmedi.");
            return status;
        } finally { port.closePort(); }
    }

    /**
     * Sends CRCAL1 command nonce lines and returns the first JSON reply whose nonce matches. The
     * nonce is the first 16 hex digits of a random UUID, so replies to earlier requests are
     * ignored. A matching reply must have schema 1, the expected model, a 12-hex-digit id, and
     * boolean ready and measuring flags, or the call fails.
     */
    JSONObject calExchange(SerialPort port, String command, String model,
        int timeoutMs) throws Exception {
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS
            .toNanos(timeoutMs);
        String line = ""; long nextWrite = 0;
        byte[] input = new byte[512];
        // Resends the request every second until a reply carrying the nonce arrives
        while (System.nanoTime() < deadline) {
            long now = System.nanoTime();
            // nextWrite starts at 0, so the first pass writes at once; after that the request
            // repeats each second until the deadline.
            if (now >= nextWrite) {
                byte[] request = ("CRCAL1 " + command + " " + nonce + "\n").getBytes("UTF-8");
                if (port.writeBytes(request, request.length) != request.length)
                    throw new IOException("Seri komut yazılamadı.");
                nextWrite = now + TimeUnit.SECONDS.toNanos(1);
            }
            int count = port.readBytes(input, input.length);
            // A negative count is treated as a lost connection; zero only means the read timed
            // out.
            if (count < 0) throw new IOException("Seri bağlantı kesildi.");
            for (int i = 0; i < count; i++) {
                char c = (char) (input[i] & 0xff);
                if (c == '\n') {
                    try {
                        if (line.startsWith("CRCAL1 ")) {
                            // Drops the 7-character prefix. Lines that are not valid JSON, such as
                            // an echoed request, throw JSONException and are skipped.
                            JSONObject object = new JSONObject(line.substring(7));
                            if (nonce.equals(object.optString("nonce"))) {
                                if (object.optInt("schema") != 1 ||
                                        !model.equals(object.optString("model")) ||
                                        !object.optString("id").matches("[A-Fa-f0-9]{12}") ||
                                        !(object.opt("ready") instanceof Boolean) ||
                                        !(object.opt("measuring") instanceof Boolean))
                                    throw new IOException("Kart yanıtı/modeli eşleşmiyor.");
                                return object;
                            }
                        }
                    } catch (JSONException ignored) {}
                    line = "";
                } else if (c != '\r') {
                    // A line longer than 2048 characters is discarded, so unterminated noise
                    // cannot grow without bound.
                    line += c; if (line.length() > 2048) line = "";
                }
            }
        }
        throw new IOException("Karttan servis yanıtı gelmedi. Dört ON; BOOT’u bırakıp RESET’e bas ve tekrar dene.");
    }

    void close() {
        // monitor is cleared before closing, so the reader thread's loop test fails on its next
        // pass.
        SerialPort old = monitor; monitor = null;
        if (old != null) old.closePort();
    }

}
