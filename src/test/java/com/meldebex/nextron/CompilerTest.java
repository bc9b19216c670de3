/*
 * Drives the bridge's compiler channel. Compile returns a report with status, log, profile, size,
 * sha256 and diagnostics, and save writes the image of the last successful compile into the host's
 * home. Save is refused until a compile has succeeded, so tests compile first. Cancel is a
 * separate call made while a compile started with host.send is still running. The last test builds
 * its own assets directory with an altered toolchain manifest to reach the toolchain check.
 */
package com.meldebex.nextron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.meldebex.stubs.Host;

class CompilerTest {
    /**
     * Prints a marker string that the saved image is later searched for; UsbToolsTest reuses this
     * sketch for its project upload.
     */
    static final String SKETCH = "void setup() {\n  Serial.begin(115200);\n  pinMode(2, OUTPUT);\n  Serial.println(\"CODERON_SERVICE_NEXTRON_121\");\n}\n"
            + "void loop() {\n  digitalWrite(2, HIGH);\n  delay(500);\n}\n";

    static JSONObject compile(Host host, String source) throws Exception {
        // The fourth argument, 60000, is how long the call waits for the compile's reply.
        return host.call("compiler", "compile", new JSONObject().put("source", source).put("model", "NEXTRON"), 60000);
    }

    @Test void compileMakesAnImageThatSaves() throws Exception {
        try (Host host = Bridge.start()) {
            JSONObject report = compile(host, SKETCH).getJSONObject("data");
            // The log is the assertion message, so a failed compile shows its output.
            assertEquals("success", report.getString("status"), report.getString("log"));
            assertEquals("coderon-pc-esp32-3.3.0", report.getString("profile"));
            // Such a buildUpdate event must arrive within 1000 of the call.
            host.await(line -> "buildUpdate".equals(line.optString("event")) && line.getJSONObject("value").getString("message").startsWith("ESP32"), 1000);
            JSONObject saved = host.call("compiler", "save", new JSONObject().put("name", "robot.bin"));
            assertTrue(saved.getString("data").startsWith("robot.bin kaydedildi"));
            byte[] image = Files.readAllBytes(new File(host.home, "robot.bin").toPath());
            // The result is discarded; the test fails here only if this call throws on the saved
            // bytes.
            CompiledArtifact.image(image);
            // Size and hash in the report must describe exactly the file that save wrote.
            assertEquals(report.getInt("size"), image.length);
            assertEquals(CompiledArtifact.sha(image), report.getString("sha256"));
            // ISO_8859_1 maps each byte to one char, so the ASCII marker from SKETCH is found
            // among binary bytes without decoding errors.
            assertTrue(new String(image, StandardCharsets.ISO_8859_1).contains("CODERON_SERVICE_NEXTRON_121"));
        }
    }

    @Test void errorsCarryTheSketchLines() throws Exception {
        try (Host host = Bridge.start()) {
            JSONObject report = compile(host, "void setup() {\n  pinMode(2, OUTPUT);\n  digitalWrit(2, HIGH);\n}\nvoid loop() {}\n").getJSONObject("data");
            assertEquals("failed", report.getString("status"));
            JSONObject first = report.getJSONArray("diagnostics").getJSONObject(0);
            assertEquals(3, first.getInt("line"));
            assertEquals("error", first.getString("kind"));
            assertTrue(first.getString("message").contains("digitalWrit"));
            // A failed compile leaves nothing for save.
            assertEquals("Önce kodu derleyin.", host.call("compiler", "save", new JSONObject().put("name", "x.bin")).getString("error"));
        }
    }

    @Test void protectedProjectNeedsTheFourRobotFunctions() throws Exception {
        try (Host host = Bridge.start()) {
            // The header declares four robot functions and the source defines three, leaving out
            // robotSafety, which fails the compile with a message naming all four.
            JSONObject request = new JSONObject().put("preamble", "#include \"NextronRuntime.h\"\n")
                    .put("headers", new JSONObject().put("NextronRuntime.h", "void robotSetup();\nvoid robotLoop();\nbool robotCanRun();\nvoid robotSafety();\n"))
                    .put("source", "void robotSetup() {}\nvoid robotLoop() {}\nbool robotCanRun() { return true; }\n");
            JSONObject report = host.call("compiler", "compile", request, 60000).getJSONObject("data");
            assertEquals("failed", report.getString("status"));
            assertEquals("Korumalı projede robotSetup, robotLoop, robotCanRun ve robotSafety işlevlerinin tamamı tanımlanmalı.", report.getString("message"));
        }
    }

    @Test void cancelStopsARunningCompile() throws Exception {
        try (Host host = Bridge.start()) {
            // Each spin call runs 100000 × 100000 = 10^10 loop steps, and the two static_asserts
            // force four such calls at compile time, keeping the compiler busy long enough to
            // cancel.
            String slow = "constexpr long spin(long k) { long s = 0; for (long i = 0; i < 100000; i++) for (long j = 0; j < 100000; j++) s += i ^ j ^ k; return s; }\n"
                    + "static_assert(spin(1) != spin(2), \"spin\");\nstatic_assert(spin(3) != spin(4), \"spin\");\nvoid setup() {}\nvoid loop() {}\n";
            // Sent without waiting so cancel can be issued meanwhile; data travels as JSON text,
            // and id 1 is how the error reply is matched later.
            host.send(new JSONObject().put("id", 1).put("channel", "compiler").put("action", "compile").put("data", new JSONObject().put("source", slow).toString()));
            // A buildUpdate event shows the compile is under way before cancel is sent.
            host.await(line -> "buildUpdate".equals(line.optString("event")), 30000);
            long start = System.nanoTime();
            assertEquals("İptal istendi.", host.call("compiler", "cancel", new JSONObject()).getString("data"));
            assertEquals("Derleme iptal edildi.", host.await(line -> line.optInt("id") == 1 && line.has("error"), 30000).getString("error"));
            // 3_000_000_000 ns is 3 s from the cancel call to the compile's error reply.
            assertTrue(System.nanoTime() - start < 3_000_000_000L);
        }
    }

    @Test void compileRules() throws Exception {
        try (Host host = Bridge.start()) {
            // Whitespace-only source gets an error reply, not a failed report.
            assertEquals("Kod boyutu geçersiz.", compile(host, " \n").getString("error"));
            // A function returning a pointer, its star next to the name, is called above its definition.
            String pointer = "void setup() {\n  Serial.println(greeting());\n}\nvoid loop() {}\nconst char *greeting() {\n  return \"Merhaba\";\n}\n";
            JSONObject report = compile(host, pointer).getJSONObject("data");
            assertEquals("success", report.getString("status"), report.getString("log"));
            // A header name containing ../ is refused before compiling.
            assertEquals("Invalid runtime header", host.call("compiler", "compile", new JSONObject().put("source", SKETCH)
                    .put("headers", new JSONObject().put("../x.h", ""))).getString("error"));
        }
        // A fresh assets directory holds only toolchain/manifest.json, copied from stubs with
        // libcc1plus.so replaced by cc1plus.exe, so the bridge rejects the toolchain it names.
        File assets = Files.createTempDirectory("assets").toFile(), toolchain = new File(assets, "toolchain");
        toolchain.mkdirs();
        Files.writeString(new File(toolchain, "manifest.json").toPath(), Files.readString(new File("stubs/assets/toolchain/manifest.json").toPath()).replace("libcc1plus.so", "cc1plus.exe"));
        // This Host is built directly with no options, so none of the test JVM's properties are
        // forwarded.
        try (Host host = new Host(assets, Files.createTempDirectory("home").toFile(), List.of(), List.of(), false)) {
            assertEquals("Derleyici aracı geçersiz.", compile(host, SKETCH).getString("error"));
        }
    }
}
