/*
 * Checks that a Bluetooth serial service is ready before and after a build. requireFirmware and
 * requireBinding inspect the compiled image: it must carry one ready tag equal to the
 * BootDiagnostics image tag, and one alias proof for the name captured in buildBinding, whose
 * snapshot must still match the live RobotBluetooth state. readCurrentName and await run a helper
 * executable through the ProcessFactory. verifiedHelper first checks that helper against a
 * manifest hash, each run is bounded by the job deadline, and the helper's small JSON output is
 * parsed strictly. When enabled is false most checks return at once, but readCurrentName throws
 * instead.
 */
package com.meldebex.nextron;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ServiceReadiness {
  /**
   * The two-argument constructor supplies a factory that merges stderr into stdout, so the
   * helper's output stream holds everything the process printed; another factory can be passed to
   * the three-argument constructor.
   */
  interface ProcessFactory { Process start(List<String> arguments) throws IOException; }

  /**
   * Snapshots the owner's port object, address and identity fields at creation, together with a
   * fresh random token, so that later calls can detect any reconnect or device change.
   */
  static final class Binding {
    final RobotBluetooth owner; final Object connection; final String address, token = UUID.randomUUID().toString(), id, model, profile, name;
    Binding(RobotBluetooth owner, JSONObject identity, String name) {
      this.owner = owner; connection = owner.port; address = owner.address; id = identity.getString("id");
      model = identity.getString("model"); profile = identity.getString("profile"); this.name = name;
    }
    /**
     * The port is compared by reference, so a new connection object fails even on the same
     * address; the address must equal both address and heldAddress, and a null cachedInfo fails.
     */
    boolean matches() {
      return owner.connected() && owner.port == connection
          && address.equals(owner.address) && address.equals(owner.heldAddress) && id.equals(owner.currentId)
          && owner.cachedInfo != null && id.equals(owner.cachedInfo.optString("id"))
          && model.equals(owner.cachedInfo.optString("model")) && profile.equals(owner.cachedInfo.optString("profile"));
    }
  }

  final Path assets; final boolean enabled; final ProcessFactory factory;
  /**
   * Volatile so a binding set on another thread is visible; requireBinding reads it once into a
   * local so that every check sees the same object.
   */
  volatile Binding buildBinding;

  /**
   * ISO-8859-1 maps each byte to one char, so binary data can be searched as text; a second marker
   * makes the second find() succeed and the result becomes "", so an image with two tags counts as
   * having none.
   */
  static String readyTag(byte[] firmware) {
    Matcher marker = Pattern.compile("CODERON_SDP_READY_V2_([a-f0-9]{32})")
        .matcher(new String(firmware, StandardCharsets.ISO_8859_1));
    if (!marker.find()) return "";
    String tag = marker.group(1); return marker.find() ? "" : tag;
  }

  ServiceReadiness(Path assets, boolean enabled) {
    this(assets, enabled, arguments -> new ProcessBuilder(arguments).redirectErrorStream(true).start());
  }

  ServiceReadiness(Path assets, boolean enabled, ProcessFactory factory) {
    this.assets = assets; this.enabled = enabled; this.factory = factory;
  }

  /**
   * An image with no tag, two tags, or a tag that differs from BootDiagnostics.imageTag is
   * rejected.
   */
  void requireFirmware(byte[] firmware) throws IOException {
    if (!enabled) return;
    String expected = readyTag(firmware);
    if (expected.isEmpty() || !expected.equals(BootDiagnostics.imageTag(firmware))) {
      throw new IOException("Hazirlik kaniti iceren yeni firmware gerekli.");
    }
  }

  /**
   * Accepts 1 to 31 letters, digits, spaces, underscores, dots or hyphens; null is false.
   */
  static boolean validAlias(String name) {
    return name != null && name.matches("[A-Za-z0-9 _.\\-]{1,31}");
  }

  /**
   * Produces the 64-hex-digit SHA-256 of the UTF-8 name behind a fixed prefix; "value & 255" keeps
   * negative bytes two digits wide, so -1 prints as ff rather than ffffffff.
   */
  static String aliasProof(String name) throws Exception {
    byte[] bytes = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
    return "CODERON_SPP_ALIAS_V1_" + hex;
  }

  /**
   * Returns null when disabled; otherwise the options' serviceBinding, deviceId and model must
   * equal the snapshot and the live connection must still match it.
   */
  Binding requireBinding(JSONObject options, byte[] firmware) throws Exception {
    Binding current = buildBinding;
    if (!enabled) return null;
    if (current == null || !current.token.equals(options.optString("serviceBinding")) || !current.id.equals(options.optString("deviceId")) ||
        !current.model.equals(options.optString("model")) || !current.matches())
      throw new IOException("Derleme servis bagi degisti.");
    // Byte-for-char decoding lets the ASCII proof be located anywhere in the binary image.
    String program = new String(firmware, StandardCharsets.ISO_8859_1);
    String proof = aliasProof(current.name);
    int first = program.indexOf(proof);
    // The alias proof must appear exactly once in the image.
    if (first < 0 || program.indexOf(proof, first + 1) >= 0)
      throw new IOException("Derleme servis adi eslesmiyor.");
    return current;
  }

  /**
   * The port must look like COM1 to COM9999; COM0 and leading zeros are rejected.
   */
  String readCurrentName(String port, RestartReadJob job) throws Exception {
    if (!enabled || !port.matches("COM[1-9][0-9]{0,3}")) throw new IOException("Servis adi hazir degil.");
    job.check(); Path helper = verifiedHelper();
    // Nanoseconds divided by 1000000 gives milliseconds, so 2.5e9 ns left becomes 2500, which is
    // passed to the helper and bounds the wait.
    long left = (job.deadline - System.nanoTime()) / 1000000L;
    // Calling job.check() first lets a cancelled job report through it rather than through the
    // bare IOException.
    if (left <= 0) { job.check(); throw new IOException(); }
    Process process = null;
    try {
      process = factory.start(Arrays.asList(helper.toString(), "--spp-name", port, String.valueOf(left)));
      long waitingTime = (job.deadline - System.nanoTime()) / 1000000L;
      if (waitingTime <= 0 || !process.waitFor(waitingTime, TimeUnit.MILLISECONDS))
        throw new IOException("Servis sorgusu zaman asimi.");
      // Reading 1025 bytes is enough to notice output over the 1024-byte limit without reading an
      // unbounded stream.
      job.check(); byte[] output = process.getInputStream().readNBytes(1025);
      if (output.length > 1024 || process.exitValue() != 0) throw new IOException();
      JSONObject result = new JSONObject(new String(output, StandardCharsets.UTF_8));
      // The object must have exactly these five keys, with schema 1, available true, a valid alias
      // name, error 0 and a whole elapsedMs from 0 to 15000.
      if (!result.keySet().equals(new HashSet<>(Arrays.asList("schema", "available", "name", "error", "elapsedMs"))) ||
          !(result.opt("schema") instanceof Number) || result.getDouble("schema") != 1 || !Boolean.TRUE.equals(result.opt("available")) ||
          !(result.opt("name") instanceof String) || !validAlias(result.getString("name")) ||
          !(result.opt("error") instanceof Number) || result.getDouble("error") != 0 ||
          !(result.opt("elapsedMs") instanceof Number) || !Double.isFinite(result.getDouble("elapsedMs")) ||
          result.getDouble("elapsedMs") != Math.rint(result.getDouble("elapsedMs")) ||
          result.getLong("elapsedMs") < 0 || result.getLong("elapsedMs") > 15000)
        throw new IOException("Tekil servis adi dogrulanamadi.");
      job.check(); return result.getString("name");
    } finally {
      // Runs on success too: a live process is killed and waited for until it exits, with
      // interrupts swallowed so the wait finishes, then both streams are closed.
      if (process != null) { if (process.isAlive()) process.destroyForcibly(); while (process.isAlive()) {
        try { process.waitFor(); } catch (InterruptedException ignored) { } }
        try { process.getInputStream().close(); } catch (IOException ignored) { }
        try { process.getOutputStream().close(); } catch (IOException ignored) { } }
    }
  }

  /**
   * Sanitized boot diagnostics must carry the job's image tag and report both begin and start as
   * seen and okay; a missing flag makes getBoolean throw a JSONException instead of a
   * RestartReadFailure.
   */
  void confirm(JSONObject result, RestartReadJob job) throws Exception {
    if (!enabled) return; job.check();
    JSONObject diag = BootDiagnostics.sanitize(result.opt("bootDiagnostics"));
    if (diag == null || !job.diagnosticImageTag.equals(diag.optString("imageTag")) ||
        !diag.getBoolean("beginReturned") || !diag.getBoolean("beginOkay") ||
        !diag.getBoolean("startEventSeen") || !diag.getBoolean("startOkay")) {
      job.serviceReadyCategory = "info_image_mismatch";
      throw new DeviceLinks.RestartReadFailure("profile_mismatch");
    }
    job.check();
  }

  /**
   * Rejects symlinks, non-regular files, a manifest over 4096 bytes and a helper over 4 MiB; the
   * manifest needs exactly five keys with fixed values, and the helper's SHA-256 must equal
   * helperSha256. Every failure is a bare IOException.
   */
  private Path verifiedHelper() throws Exception {
    Path helper = assets.resolve("bluetooth-service-ready.exe");
    Path manifestPath = assets.resolve("bluetooth-ready-manifest.json");
    if (Files.isSymbolicLink(helper) || Files.isSymbolicLink(manifestPath) || !Files.isRegularFile(helper) ||
        !Files.isRegularFile(manifestPath) || Files.size(manifestPath) > 4096 || Files.size(helper) > 4194304) throw new IOException();
    JSONObject manifest = new JSONObject(new String(Files.readAllBytes(manifestPath), StandardCharsets.UTF_8));
    if (manifest.length() != 5 || manifest.getInt("schema") != 2 || !manifest.getString("metadataServiceUuid").equals("8c4f44d5-1ad3-40a5-918d-72c0e64d65a3") ||
        !manifest.getBoolean("sdpFreshOnly") || !manifest.getString("serviceNameSchema").equals("metadata-imageTag-full32")) throw new IOException();
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(helper));
    StringBuilder hex = new StringBuilder();
    for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
    if (!hex.toString().equals(manifest.optString("helperSha256"))) throw new IOException();
    return helper;
  }

  /**
   * Returns null rather than throwing on any parse or rule failure; the object needs exactly these
   * seven keys and a category from the fixed list.
   */
  static JSONObject safeResult(String text) {
    try {
      JSONObject result = new JSONObject(text);
      if (!result.keySet().equals(new HashSet<>(Arrays.asList(
          "schema", "ready", "category", "error", "elapsedMs", "queries", "channel"))) ||
          result.getInt("schema") != 1 || !(result.opt("ready") instanceof Boolean) ||
          !Arrays.asList("service_ready", "service_unavailable", "target_unavailable",
              "target_changed", "winsock_unavailable", "invalid_arguments")
              .contains(result.optString("category")))
        return null;
      // Each count must be a finite, non-negative whole number no larger than Integer.MAX_VALUE,
      // so 3.5 or -1 yields null.
      for (String key : new String[]{"error", "elapsedMs", "queries", "channel"}) {
        Object value = result.opt(key); if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < 0 || number != Math.rint(number) ||
            number > Integer.MAX_VALUE) return null;
      }
      // A ready result must say service_ready, report at least one query and channel 0; a result
      // that is not ready may not claim service_ready.
      if (result.getLong("queries") > 32 || result.getLong("channel") > 30 ||
          (result.getBoolean("ready") && (!result.getString("category").equals("service_ready") ||
              result.getInt("queries") == 0 || result.getInt("channel") != 0)) ||
          (!result.getBoolean("ready") && result.getString("category").equals("service_ready")))
        return null;
      return result;
    } catch (Exception error) { return null; }
  }

  /**
   * Makes up to 32 helper runs; the category starts as "checking" and the finally block replaces
   * it if no outcome was recorded.
   */
  void await(String port, RestartReadJob job) throws Exception {
    if (!enabled) return; job.stage("service_ready");
    job.serviceReadyCategory = "checking"; job.check();
    if (!port.matches("COM[1-9][0-9]{0,3}") || !job.diagnosticImageTag.matches("[a-f0-9]{32}"))
      throw new DeviceLinks.RestartReadFailure("port_open_failed");
    Path helper; try { helper = verifiedHelper(); } catch (Exception unavailable) {
      job.serviceReadyCategory = "helper_unavailable"; throw new DeviceLinks.RestartReadFailure("port_open_failed"); }
    job.check(); if ((job.deadline - System.nanoTime()) / 1000000L <= 0) { job.check(); throw new DeviceLinks.RestartReadFailure("read_timeout"); }
    long started = System.nanoTime();
    try {
      for (int query = 0; query < 32; query++) { job.check(); long left = (job.deadline - System.nanoTime()) / 1000000L;
        if (left <= 0) { job.check(); throw new DeviceLinks.RestartReadFailure("read_timeout"); }
        // The first run is capped at 4000 ms and later runs at 15000 ms, never more than the time
        // left; with 2500 ms left on query 0 the timeout is 2500.
        long timeout = Math.min(query == 0 ? 4000 : 15000, left); Process process = null; JSONObject result = null; boolean expired = false;
        try { process = factory.start(Arrays.asList(helper.toString(), "--wait", port, job.diagnosticImageTag, String.valueOf(timeout)));
          job.serviceReadyProbeStarts++; long remaining = (job.deadline - System.nanoTime()) / 1000000L;
          if (remaining <= 0 || !process.waitFor(Math.min(timeout, Math.max(1, remaining)), TimeUnit.MILLISECONDS)) expired = true;
          else { job.check(); byte[] output = process.getInputStream().readNBytes(2049);
            if (output.length > 2048 || process.exitValue() != 0) throw new IOException();
            result = safeResult(new String(output, StandardCharsets.UTF_8));
            // Each run must report at most one query, so one helper call equals one probe.
            if (result == null || result.getInt("queries") > 1) throw new IOException(); }
        } finally { if (process != null) { if (process.isAlive()) process.destroyForcibly(); while (process.isAlive()) {
          try { process.waitFor(); } catch (InterruptedException ignored) { } 
        } try { process.getInputStream().close(); } catch (IOException ignored) { }
          try { process.getOutputStream().close(); } catch (IOException ignored) { }
          // Completions are counted in finally, so every counted start has a matching completion
          // even when the run fails.
          job.serviceReadyProbeCompletions++; } }
        // A timed-out run does not end the loop; the next iteration retries while time remains.
        if (expired) { job.serviceReadyCategory = "probe_timeout"; job.serviceReadyProbeTimeouts++; }
        job.check(); if (!expired) { job.serviceReadyCategory = result.getString("category");
          // A ready result returns, service_unavailable retries after a pause of up to 200 ms, and
          // any other category fails at once.
          job.serviceReadyError = result.getInt("error"); if (result.getBoolean("ready")) return;
          if (!result.getString("category").equals("service_unavailable")) throw new DeviceLinks.RestartReadFailure("port_open_failed"); }
        left = (job.deadline - System.nanoTime()) / 1000000L; if (left > 0) Thread.sleep(Math.min(200, left)); }
      // Reached only after 32 runs without a ready result.
      throw new DeviceLinks.RestartReadFailure("port_open_failed");
    } catch (InterruptedException interrupted) { job.check(); throw new DeviceLinks.RestartReadFailure("read_cancelled");
    } catch (DeviceLinks.RestartReadFailure stable) { throw stable;
    } catch (Exception unexpected) { job.check(); job.serviceReadyCategory = "helper_unavailable"; throw new DeviceLinks.RestartReadFailure("port_open_failed"); }
    finally { job.serviceReadyElapsedMs = Math.max(0, (System.nanoTime() - started) / 1000000L);
      // A cancelled job is marked "cancelled"; otherwise an exit with no recorded category counts
      // as helper_unavailable.
      if (job.serviceReadyCategory.equals("checking")) job.serviceReadyCategory = job.cancelReason.isEmpty() ? "helper_unavailable" : "cancelled"; }
  }
}
