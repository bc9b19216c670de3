/*
 * Exercises the bridge's remote build and restart-read channels against serial boards opened with
 * Board.serial under the SPP name NAME, each test on its own port. bind connects with btConnect
 * before remoteBuildService hands out a serviceBinding, and uploads must carry that binding;
 * restart reads then check the running image's profile and tags. Requests start from target, which
 * pairs a deviceId derived from the port with a remoteNonce of n1, and tests that pass stale in
 * the refused list expect a stale nonce to be rejected. Refused restart reads carry a diagnostic
 * whose category the tests check.
 */
package com.meldebex.nextron;

import static com.meldebex.nextron.Board.ok;
import static com.meldebex.nextron.Board.serial;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.meldebex.stubs.Host;

/**
 * Remote build binding, bound uploads, the cached target and restart reads with
 * -Dcoderon.restartServiceReady=true: boards on COM21 to COM24 whose SPP service the service-ready
 * helper stand-in reports.
 */
class RemoteTest {
    /**
     * TAG is 32 hex characters and serves as both the readiness and the boot tag of accepted
     * tagged images.
     */
    static final String READY = "-Dcoderon.restartServiceReady=true", NAME = "Robot Ali", TAG = "0123456789abcdef0123456789abcdef";

    /**
     * The board is started with NAME as its SPP name, the name remoteBuildService reports back.
     */
    static AutoCloseable board(String port) throws Exception { return serial(port, "--spp-name", NAME); }

    /**
     * The port's number becomes four hex digits: COM21 gives 21 = 0x15, so the id is A1B2C3D40015;
     * text after the third character that isn't a number throws NumberFormatException.
     */
    static String id(String port) { return "A1B2C3D4%04X".formatted(Integer.parseInt(port.substring(3))); }

    /**
     * remoteNonce n1 is accepted; stale is refused where the bridge was started with stale in its
     * refused list.
     */
    static JSONObject target(String port) { return new JSONObject().put("deviceId", id(port)).put("model", "NEXTRON").put("remoteNonce", "n1"); }

    /**
     * Empty action and a 60000 wait, used for every board exchange here.
     */
    static JSONObject call(Host host, String channel, JSONObject data) throws Exception { return host.call(channel, "", data, 60000); }

    /** The reply's data, failing with the reply when it carries an error. */
    static JSONObject data(Host host, String channel, JSONObject data) throws Exception {
        JSONObject reply = call(host, channel, data);
        assertTrue(reply.isNull("error"), channel + ": " + reply);
        return reply.getJSONObject("data");
    }

    /** Connects the board, binds its service and returns the binding's token. */
    static String bind(Host host, String port) throws Exception {
        // The board must be connected before its service can be bound.
        ok(host, "btConnect", "{address:'" + port + "'}");
        return data(host, "remoteBuildService", target(port)).getString("serviceBinding");
    }

    /** An image with the alias proof, the service marker, the profile of runtimeId and both readiness tags. */
    static byte[] tagged(String runtimeId, String readyTag, String bootTag) throws Exception {
        // The pieces are joined with NUL bytes so each marker is a separate string in the image;
        // Board.image gets 4096 as its second argument.
        return Board.image(String.join("\0", Board.profile(runtimeId), ServiceReadiness.aliasProof(NAME), "CODERON_SERVICE_NEXTRON_121",
                "CODERON_SDP_READY_V2_" + readyTag, "CODERON_BOOT_DIAG_V1_" + bootTag), 4096);
    }

    static JSONObject upload(String port, String binding, byte[] image) {
        // An upload carries the binding from bind along with the base64 image.
        return target(port).put("name", "robot.bin").put("serviceBinding", binding).put("bytes", Base64.getEncoder().encodeToString(image));
    }

    /**
     * The cached-target query needs port, deviceId and model together; port alone is refused as
     * invalid_selection.
     */
    static JSONObject selection(String port) { return new JSONObject().put("port", port).put("deviceId", id(port)).put("model", "NEXTRON"); }

    static JSONObject read(String port, String runtimeId) throws Exception {
        // A budgetMs of 15000 is accepted; 0 is refused as invalid_target.
        return target(port).put("profile", Board.profile(runtimeId)).put("budgetMs", 15000);
    }

    static String category(JSONObject reply) { return reply.getJSONObject("diagnostic").getString("restartReadCategory"); }

    @Test void buildTargetServiceAndCachedTargetAfterBtConnect() throws Exception {
        // stale in the refused list makes a remoteNonce of stale fail below.
        try (AutoCloseable board = board("COM21"); Host host = Bridge.start(List.of("stale"), READY)) {
            ok(host, "btConnect", "{address:'COM21'}");
            JSONObject cached = data(host, "bluetoothCachedTarget", selection("COM21"));
            assertTrue(cached.getBoolean("available"));
            // Right after btConnect the cached profile is the demo runtime's.
            assertEquals(Board.profile("demo"), cached.getString("profile"));
            assertEquals("invalid_selection", data(host, "bluetoothCachedTarget", new JSONObject().put("port", "COM21")).getString("category"));
            // similar compares JSON content regardless of key order.
            assertTrue(CompiledArtifact.target("NEXTRON", NAME, 0x1E0000).similar(data(host, "remoteBuildTarget", target("COM21"))));
            JSONObject bound = data(host, "remoteBuildService", target("COM21"));
            assertEquals(NAME, bound.getString("name"));
            // The binding token is 36 characters long.
            assertEquals(36, bound.getString("serviceBinding").length());
            String refused = "Mevcut servis adi hedefle dogrulanamadi.";
            assertEquals(refused, call(host, "remoteBuildService", target("COM21").put("remoteNonce", "stale")).getString("error"));
            // No board runs on COM29, and the refusal text is the same as for a stale nonce.
            assertEquals(refused, call(host, "remoteBuildTarget", target("COM29")).getString("error"));
        }
    }

    @Test void compiledUploadOfACompiledSketch() throws Exception {
        try (AutoCloseable board = board("COM22"); Host host = Bridge.start(READY)) {
            ok(host, "btConnect", "{address:'COM22'}");
            // The target is kept because the compiled evidence must contain it.
            JSONObject compiledTarget = data(host, "remoteBuildTarget", target("COM22"));
            String binding = bind(host, "COM22"), profile = Board.profile("robot-22");
            // The sketch prints the alias proof, service marker and profile, so these strings
            // reach the compiled image as tagged puts them in hand-built ones.
            String source = "void setup() {\n  Serial.begin(115200);\n  Serial.println(\"" + ServiceReadiness.aliasProof(NAME) + "\");\n"
                    + "  Serial.println(\"CODERON_SERVICE_NEXTRON_121\");\n  Serial.println(\"" + profile + "\");\n}\nvoid loop() {}\n";
            JSONObject report = host.call("compiler", "compile", new JSONObject().put("source", source).put("model", "NEXTRON"), 60000).getJSONObject("data");
            assertEquals("success", report.getString("status"), report.optString("log"));
            host.call("compiler", "save", new JSONObject().put("name", "robot.bin"));
            byte[] image = Files.readAllBytes(new File(host.home, "robot.bin").toPath());
            // The evidence ties the source hash over its UTF-8 bytes, the runtime, the image hash
            // and size, the compiler profile from the report and the build target to this upload.
            JSONObject evidence = new JSONObject().put("schema", 1).put("sourceSha256", CompiledArtifact.sha(source.getBytes(StandardCharsets.UTF_8)))
                    .put("runtimeId", "robot-22").put("runtimeProfile", profile).put("binarySha256", CompiledArtifact.sha(image))
                    .put("byteSize", image.length).put("compilerId", report.getString("profile")).put("target", compiledTarget);
            // A copy differing only in binarySha256, here the hash of one zero byte, is refused.
            JSONObject other = new JSONObject(evidence.toString()).put("binarySha256", CompiledArtifact.sha(new byte[1]));
            assertEquals("Derlenmis dosya dogrulanamadi.",
                    call(host, "remoteCompiledUpload", upload("COM22", binding, image).put("compiledEvidence", other)).getString("error"));
            assertTrue(data(host, "remoteCompiledUpload", upload("COM22", binding, image).put("compiledEvidence", evidence)).getBoolean("verified"));
            // Reconnecting reports the profile the uploaded sketch prints, showing the board now
            // runs it.
            assertEquals(profile, ok(host, "btConnect", "{address:'COM22'}").getString("profile"));
        }
    }

    @Test void boundUploadThenRestartReads() throws Exception {
        try (AutoCloseable board = board("COM23"); Host host = Bridge.start(List.of("stale"), READY, "-Dcoderon.restartNativeCapture=true")) {
            String binding = bind(host, "COM23");
            // An image whose boot tag differs from its readiness tag is refused; the next upload,
            // with TAG for both, is accepted.
            assertEquals("Hazirlik kaniti iceren yeni firmware gerekli.",
                    call(host, "remoteUpload", upload("COM23", binding, tagged("robot", TAG, "f".repeat(32)))).getString("error"));
            assertTrue(data(host, "remoteUpload", upload("COM23", binding, tagged("robot", TAG, TAG))).getBoolean("verified"));
            // reply is kept whole so its id can match the progress event of this read.
            JSONObject reply = call(host, "remoteRestartRead", read("COM23", "robot")), result = reply.getJSONObject("data");
            // The read returns 16 raw ADC values and the uploaded image's boot tag.
            assertEquals(16, result.getJSONObject("adcData").getJSONArray("raw").length());
            assertEquals(TAG, result.getJSONObject("bootDiagnostics").getString("imageTag"));
            host.await(line -> "restartReadProgress".equals(line.optString("event")) && line.getInt("id") == reply.getInt("id"), 1000);
            JSONObject cached = data(host, "bluetoothCachedTarget", selection("COM23"));
            // The restart read also updates the cached target's boot diagnostics.
            assertEquals(TAG, cached.getJSONObject("bootDiagnostics").getJSONObject("boot").getString("imageTag"));

            // captureNative makes the bridge write measurement.json under the home, which the next
            // lines read.
            data(host, "remoteRestartRead", read("COM23", "robot").put("captureNative", true));
            Path measurement = host.home.toPath().resolve("restart-service-ready-v4/measurement.json");
            // The file may lag the reply, so it is polled up to 50 times, 100 ms apart, about 5 s,
            // until it holds read_completed.
            for (int wait = 0; wait < 50 && !(Files.exists(measurement) && Files.readString(measurement).contains("read_completed")); wait++) Thread.sleep(100);
            JSONObject captured = new JSONObject(Files.readString(measurement));
            assertEquals("read_completed", captured.getString("readOutcome"));
            assertEquals("service_ready", captured.getJSONObject("serviceReadiness").getString("category"));
            assertEquals(1_000_000_000L, captured.getJSONObject("nativeTrace").getLong("clockFrequency"));

            // stale, in the refused list, makes the read fail as binding_changed.
            assertEquals("binding_changed", category(call(host, "remoteRestartRead", read("COM23", "robot").put("remoteNonce", "stale"))));
            // A zero budget is refused with a fixed error text and the invalid_target category.
            JSONObject refused = call(host, "remoteRestartRead", read("COM23", "robot").put("budgetMs", 0));
            assertEquals("Restart read refused.", refused.getString("error"));
            assertEquals("invalid_target", category(refused));
            // The board runs robot's profile, so a read expecting other's is refused.
            assertEquals("profile_mismatch", category(call(host, "remoteRestartRead", read("COM23", "other"))));
        }
    }

    @Test void cancelStopsARestartRead() throws Exception {
        try (AutoCloseable board = board("COM24"); Host host = Bridge.start(READY)) {
            assertTrue(data(host, "remoteUpload", upload("COM24", bind(host, "COM24"), tagged("robot", TAG, TAG))).getBoolean("verified"));
            // The board then runs another image, compiled and so selected, so its service never
            // reports the bound image ready.
            host.call("compiler", "compile", new JSONObject().put("source", "void setup() {}\nvoid loop() {}\n").put("model", "NEXTRON"), 60000);
            ok(host, "upload", "{deviceId:'" + id("COM24") + "',transport:'bluetooth'}");
            // Sent without waiting under id 7, so the cancel can be sent while the read runs.
            host.send(new JSONObject().put("id", 7).put("channel", "remoteRestartRead").put("data", read("COM24", "robot").toString()));
            // The first progress event for id 7 shows the read has started.
            host.await(line -> "restartReadProgress".equals(line.optString("event")) && line.getInt("id") == 7, 10000);
            // The cancel carries the same id 7 and no data.
            host.send(new JSONObject().put("id", 7).put("channel", "remoteRestartCancel"));
            JSONObject reply = host.await(line -> line.optInt("id") == 7 && line.has("error"), 10000);
            assertEquals("read_cancelled", category(reply));
            // The read was cancelled while at the service_ready stage.
            assertEquals("service_ready", reply.getJSONObject("diagnostic").getString("restartReadStage"));
        }
    }
}
