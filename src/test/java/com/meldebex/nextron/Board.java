package com.meldebex.nextron;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;

import com.meldebex.stubs.Host;

/** Starts the board stand-in (stubs/board.py) for a test, and the requests the board tests send. */
final class Board {
    /**
     * Starts the board with the given options (--port COMn among them) and waits for its ready
     * line. A port or socket still held by another run is waited for up to a minute. Closing stops
     * the board, which removes its /dev link; the link is removed here only if it had to be killed.
     */
    static AutoCloseable start(List<String> args) throws Exception {
        List<String> command = new ArrayList<>(List.of("python3", "stubs/board.py"));
        command.addAll(args);
        Path link = Path.of("/dev", args.get(args.indexOf("--port") + 1));
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
            Process board = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String ready = new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();
            if (ready != null && ready.startsWith("ready")) return () -> {
                board.destroy();
                if (!board.waitFor(10, TimeUnit.SECONDS)) {
                    board.destroyForcibly().waitFor();
                    Files.deleteIfExists(link);
                }
            };
            board.destroyForcibly().waitFor();
            if (System.currentTimeMillis() > end) throw new IllegalStateException("board stand-in did not start: " + args);
        }
    }

    static AutoCloseable start(String port, String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("--port", port));
        args.addAll(List.of(options));
        return start(args);
    }

    /** A board reached only through its serial port (TCP and HTTP off). */
    static AutoCloseable serial(String port, String... options) throws Exception {
        return start(port, Stream.concat(Stream.of("--tcp", "0", "--http", "0"), Stream.of(options)).toArray(String[]::new));
    }

    /** A valid ESP32 application image (one flash segment, checksum, appended SHA-256) of about size bytes carrying text. */
    static byte[] image(String text, int size) throws Exception {
        byte[] data = Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), size - 96);
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[] {(byte) 0xE9, 1, 2, 0x20}).putInt(0x400D0018);
        out.put(new byte[] {(byte) 0xEE, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 1});
        out.putInt(0x3F400020).putInt(data.length).put(data);
        int check = 0xEF;
        for (byte value : data) check ^= value & 255;
        while ((out.position() & 15) != 15) out.put((byte) 0);
        out.put((byte) check);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(out.array(), 0, out.position());
        image.write(MessageDigest.getInstance("SHA-256").digest(image.toByteArray()));
        return image.toByteArray();
    }

    /** Sends a "request" action; data is lenient JSON text such as {deviceId:'A1B2C3D4000B'}. */
    static JSONObject request(Host host, String action, String data) throws Exception {
        return host.call("request", action, new JSONObject(data), 60000);
    }

    /** The reply's data, failing with the reply when it carries an error. */
    static JSONObject ok(Host host, String action, String data) throws Exception {
        JSONObject reply = request(host, action, data);
        assertTrue(reply.isNull("error"), action + ": " + reply);
        return reply.optJSONObject("data");
    }

    static String error(Host host, String action, String data) throws Exception {
        return request(host, action, data).optString("error");
    }

    /** Selects an image through the firmware channel, as built for model. */
    static void firmware(Host host, byte[] image, String model) throws Exception {
        JSONObject selected = new JSONObject().put("name", "test.bin").put("model", model).put("bytes", Base64.getEncoder().encodeToString(image));
        assertTrue(host.call("firmware", "", selected).isNull("error"));
    }

    static String profile(String projectId) throws Exception { return LocalCompiler.hash(projectId.getBytes(StandardCharsets.UTF_8)); }
}
