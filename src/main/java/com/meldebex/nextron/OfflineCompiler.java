/*
 * Compiles a sketch offline. It writes the source, plus optional headers and a preamble, into a
 * fresh work directory, runs each manifest command as a native process, and converts the resulting
 * sketch.elf into a flashable image. compile drives the steps and reports progress, and it gathers
 * every step's log into one diagnostic text that result turns into a JSON report with parsed error
 * lines and hashes. cancel may run on another thread: it sets the volatile flag and kills the
 * running process, and compile checks that flag between steps and while it polls each one.
 */
package com.meldebex.nextron;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the bundled ESP32 toolchain steps from the manifest on a sketch and
 * turns the linked ELF into a flashable image.
 */
final class OfflineCompiler {
  interface Progress {
    void update(String message);
  }

  final File data;
  final File nativeDir;
  final File work;
  /**
   * The first element of the assembled command, which is the first prefix entry or the executable
   * when prefix is empty, is the program that gets launched. Every later element, including any
   * remaining prefix entries, goes into the response file.
   */
  final List<String> prefix;
  byte[] binary;
  /**
   * Holds the step process that is currently running, so cancel can kill it from another thread.
   */
  volatile Process active;
  /**
   * Nothing here resets this flag, so after cancel has run, every later compile call on the same
   * instance fails at once.
   */
  volatile boolean cancelled;

  OfflineCompiler(File data, File nativeDir, File work) {
    this(data, nativeDir, work, Collections.emptyList());
  }

  OfflineCompiler(File data, File nativeDir, File work, List<String> prefix) {
    this.data = data;
    this.nativeDir = nativeDir;
    this.work = work;
    this.prefix = prefix;
  }

  void cancel() {
    cancelled = true;
    Process process = active;
    if (process != null) process.destroyForcibly();
  }

  /**
   * Returns the SHA-256 digest as 64 lowercase hex characters. The mask keeps negative bytes two
   * digits wide, so 0xf0 prints as "f0".
   */
  static String hash(byte[] value) throws Exception {
    StringBuilder text = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
      text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    }
    return text.toString();
  }

  static String text(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Deletes depth-first, so children go before their directory. listFiles returns null for an
   * unreadable directory, and failed deletes are ignored.
   */
  static void remove(File target) {
    if (target.isDirectory()) {
      File[] children = target.listFiles();
      if (children != null) for (File child : children) remove(child);
    }
    target.delete();
  }

  static JSONArray diagnostics(String log) throws Exception {
    JSONArray rows = new JSONArray();
    Matcher matcher = Pattern.compile("(?:CodeRon\\.ino|CodeRon\\.cpp):(\\d+)(?::(\\d+))?:\\s*(fatal error|error|warning):\\s*([^\\r\\n]+)")
      .matcher(log);
    while (matcher.find() && rows.length() < 100) {
      rows.put(new JSONObject()
        .put("line", Integer.parseInt(matcher.group(1)))
        .put("column", matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2)))
        .put("kind", matcher.group(3))
        .put("message", matcher.group(4)));
    }
    return rows;
  }

  JSONObject compile(String source, Progress progress) throws Exception {
    return compile(source, progress, Collections.<String, String>emptyMap(), "");
  }

  JSONObject compile(String source, Progress progress, Map<String, String> runtimeHeaders,
                     String robotPreamble) throws Exception {
    // Clearing the image first means a failed or cancelled run never leaves an earlier image
    // readable.
    binary = null;
    if (source.trim().isEmpty() || source.length() > 150_000) throw new IOException("Kod boyutu geçersiz.");
    if (cancelled) throw new IOException("Derleme iptal edildi.");
    remove(work);
    if (!work.mkdirs()) throw new IOException("Derleme klasörü oluşturulamadı.");
    JSONObject manifest = new JSONObject(text(new File(data, "manifest.json")));
    StringBuilder diagnostic = new StringBuilder();
    // One ten-minute deadline covers all steps together, not each step on its own.
    long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10);
    try {
      for (Map.Entry<String, String> header : runtimeHeaders.entrySet()) {
        // The name may hold only letters, digits and underscores followed by ".h", so a key cannot
        // contain a path separator or point outside the work directory.
        if (!header.getKey().matches("[A-Za-z0-9_]+\\.h")) throw new IOException("Invalid runtime header");
        Files.write(new File(work, header.getKey()).toPath(),
          header.getValue().getBytes(StandardCharsets.UTF_8));
      }
      // The preamble comes before the prepared sketch, and the manifest commands compile this
      // fixed file name inside the work directory.
      Files.write(new File(work, "CodeRon.cpp").toPath(), (robotPreamble + SketchSource.prepare(source))
        .getBytes(StandardCharsets.UTF_8));
      JSONArray commands = manifest.getJSONArray("commands");
      String[] steps = {"Kod derleniyor…", "Makine kodu oluşturuluyor…", "ESP32 kütüphaneleri bağlanıyor…"};
      for (int index = 0; index < commands.length(); index++) {
        if (cancelled) throw new IOException("Derleme iptal edildi.");
        // Commands 0, 1 and 2 get their own labels, and any later command reuses the last label.
        progress.update(steps[Math.min(index, steps.length - 1)]);
        JSONObject command = commands.getJSONObject(index);
        String tool = command.getString("tool");
        if (!tool.matches("lib[a-zA-Z0-9_]+\\.so"))
          throw new IOException("Derleyici aracı geçersiz.");
        List<String> process = new ArrayList<>(prefix);
        // Only the compiler and assembler tool names map to their own executables; any other valid
        // tool name runs the linker.
        String executable = tool.equals("libcc1plus.so") ? "cc1plus.exe" :
          (tool.equals("libxtensa_as.so") ? "xtensa-esp-elf-as.exe" : "xtensa-esp-elf-ld.exe");
        process.add(new File(nativeDir, executable).getAbsolutePath());
        JSONArray args = command.getJSONArray("args");
        for (int i = 0; i < args.length(); i++) {
          process.add(args.getString(i).replace("{R}", data.getAbsolutePath())
            .replace("{W}", work.getAbsolutePath())
            .replace("{N}", nativeDir.getAbsolutePath())
            .replace("libxtensa_config.so", "xtensa_esp32.so")
            .replace("ARDUINO_HOST_OS=\"linux\"", "ARDUINO_HOST_OS=\"windows\""));
        }
        // When the protected runtime header is present, the linker must find all four robot
        // functions. If one is missing, the log contains "required symbol", and that text selects
        // the specific failure message further down.
        if (tool.equals("libxtensa_ld.so") && runtimeHeaders.containsKey("NextronRuntime.h")) {
          for (String required : new String[]{
            "_Z10robotSetupv", "_Z9robotLoopv", "_Z11robotCanRunv", "_Z11robotSafetyv"}) {
            process.add("--require-defined=" + required);
          }
        }
        File responseFile = new File(work, "args-" + index + ".txt");
        StringBuilder response = new StringBuilder();
        // Each argument after the first is quoted on its own line, with backslashes turned into
        // forward slashes and quotes escaped, so C:\a "b" becomes "C:/a \"b\"".
        for (int i = 1; i < process.size(); i++) {
          response.append("\"").append(process.get(i).replace("\\", "/")
            .replace("\"", "\\\"")).append("\"\n");
        }
        Files.write(responseFile.toPath(), response.toString().getBytes(StandardCharsets.UTF_8));
        // The launched command shrinks to the program plus "@" and the response file path.
        process = new ArrayList<>(Arrays.asList(process.get(0), "@" + responseFile.getAbsolutePath()));
        File log = new File(work, "step-" + index + ".log");
        ProcessBuilder builder = new ProcessBuilder(process)
          .directory(work).redirectErrorStream(true).redirectOutput(log);
        Map<String, String> environment = builder.environment();
        environment.remove("LD_PRELOAD");
        environment.remove("LD_LIBRARY_PATH");
        environment.put("LC_ALL", "C");
        environment.put("TMPDIR", work.getAbsolutePath());
        environment.put("HOME", work.getAbsolutePath());
        active = builder.start();
        // Polls every 150 ms. It kills the step on cancellation, on the shared deadline, or once
        // the log grows past 2,000,000 bytes, and the message tells which of these happened.
        while (!active.waitFor(150, TimeUnit.MILLISECONDS)) {
          if (cancelled || System.nanoTime() > deadline || log.length() > 2_000_000) {
            active.destroyForcibly();
            throw new IOException(cancelled ? "Derleme iptal edildi." :
              (log.length() > 2_000_000 ? "Derleyici çıktı sınırı aşıldı." :
                "Derleme süresi aşıldı."));
          }
        }
        int status = active.exitValue();
        active = null;
        diagnostic.append(text(log));
        // Keeps only the newest 100,000 characters: a 130,000-character text loses its first
        // 30,000.
        if (diagnostic.length() > 100_000) diagnostic.delete(0, diagnostic.length() - 100_000);
        if (cancelled) throw new IOException("Derleme iptal edildi.");
        if (status != 0) {
          String message = "Derleme başarısız.";
          if (runtimeHeaders.containsKey("NextronRuntime.h")
              && diagnostic.toString().contains("required symbol"))
            message = "Korumalı projede robotSetup, robotLoop, robotCanRun ve robotSafety işlevlerinin tamamı tanımlanmalı.";
          return result("failed", message, source, diagnostic.toString(), manifest);
        }
      }
      progress.update("Uygulama dosyası doğrulanıyor…");
      // The last command must leave sketch.elf in the work directory.
      binary = Esp32Image.create(Files.readAllBytes(new File(work, "sketch.elf").toPath()));
      if (cancelled) {
        binary = null;
        throw new IOException("Derleme iptal edildi.");
      }
      diagnostic.append("\nDerleme başarılı · ").append(binary.length).append(" / 1966080 bayt\n");
      return result("success", "Derleme başarılı.", source, diagnostic.toString(), manifest)
        .put("size", binary.length).put("sha256", hash(binary));
    } finally {
      // This runs on every exit path: it kills a step that is still running and deletes the work
      // directory with all logs and response files.
      Process process = active;
      if (process != null) process.destroyForcibly();
      active = null;
      remove(work);
    }
  }

  /**
   * Builds the report: the diagnostics are parsed from the same log, sourceHash hashes the UTF-8
   * source text, and profile is read from the manifest.
   */
  JSONObject result(String status, String message, String source, String log, JSONObject manifest)
      throws Exception {
    return new JSONObject()
      .put("status", status)
      .put("message", message)
      .put("log", log)
      .put("diagnostics", diagnostics(log))
      .put("sourceHash", hash(source.getBytes(StandardCharsets.UTF_8)))
      .put("profile", manifest.getString("profile"));
  }
}
