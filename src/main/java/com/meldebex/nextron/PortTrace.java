/*
 * Records a bounded JSON trace of serial-port driver calls that does not reveal port names or
 * driver handles. A shared Domain hashes port names with a random salt and gives each port object
 * a random tag, so traces from one domain can be matched with each other but not mapped back to
 * real names. call and close wrap driver operations and log start, complete and error events with
 * sequence numbers, timestamps and durations, and they notify the optional RestartReadJob through
 * check and progress. snapshot copies the events and adds the call still running and the starts
 * that have no matching end.
 */
package com.meldebex.nextron;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sanitized, bounded JSON trace of serial-driver calls. */
final class PortTrace {
  static final class Domain {
    final String tag = UUID.randomUUID().toString();
    private final byte[] salt = new byte[32];
    private final Map<SerialPort, String> handles = new WeakHashMap<>();
    /**
     * Each domain gets its own salt, so one port name hashes differently in two domains.
     */
    Domain() { new SecureRandom().nextBytes(salt); }
    String portHash(String name) {
      if (name == null || name.isEmpty()) return null;
      try {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        // Trimming and upper-casing make "com3 " and "COM3" hash the same.
        digest.update(name.trim().toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte item : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
      } catch (Exception error) {
        throw new IllegalStateException("Port diagnostic hash unavailable.");
      }
    }
    /**
     * Synchronized because several traces share one domain. The weak map lets a tag disappear once
     * its port object is no longer reachable.
     */
    synchronized String handle(SerialPort port) {
      if (port == null) return null;
      String value = handles.get(port);
      if (value == null) {
        value = UUID.randomUUID().toString();
        handles.put(port, value);
      }
      return value;
    }
  }

  @FunctionalInterface
  interface Call<T> { T run() throws Exception; }

  final Domain domain;
  final String traceId = UUID.randomUUID().toString();
  final String mode;
  final String ownerTag;
  final String targetHash;
  final String previousHash;
  final RestartReadJob job;
  final long started = System.nanoTime();
  private final JSONArray rows = new JSONArray();
  private long activeAt;
  /**
   * Name of the latest call that has started and not yet finished, or empty. activeAt is that
   * call's start time.
   */
  private String active = "";
  private int sequence = 0;
  private int dropped = 0;
  /** Seqs of the ends that the cap dropped, so their stored starts are not reported in flight. */
  private final Set<Integer> droppedEnds = new HashSet<>();

  PortTrace(Domain domain, String mode, String ownerTag, String targetPort,
            String previousPort, RestartReadJob job) {
    this.domain = domain;
    this.mode = mode;
    this.ownerTag = ownerTag;
    targetHash = domain.portHash(targetPort);
    previousHash = domain.portHash(previousPort);
    this.job = job;
  }

  long elapsed() { return Math.max(0L, (System.nanoTime() - started) / 1_000_000L); }

  /**
   * Keeps the first 48 events and only counts the rest in dropped, noting which ends were dropped.
   */
  private synchronized void add(JSONObject event) {
    if (rows.length() < 48) rows.put(event);
    else { dropped++; if (!event.optString("event").equals("start")) droppedEnds.add(event.getInt("seq")); }
  }

  private JSONObject error(SerialPort port) {
    JSONObject data = new JSONObject();
    if (port == null) return data;
    // Each getter is guarded on its own, so one that fails does not lose the other field.
    try { data.put("driverErrorCode", port.getLastErrorCode()); } catch (Exception ignored) {}
    try { data.put("driverErrorLocation", port.getLastErrorLocation()); } catch (Exception ignored) {}
    return data;
  }

  <T> T call(String name, SerialPort port, Call<T> operation) throws Exception {
    // Calls named "is_closed" skip the job check both before and after the operation; every other
    // call is checked on both sides.
    if (job != null && !name.equals("is_closed")) job.check();
    long callStart = System.nanoTime();
    int id;
    // The id is assigned under the lock, so concurrent calls get unique, increasing sequence
    // numbers.
    synchronized (this) { id = ++sequence; active = name; activeAt = callStart; }
    JSONObject start = new JSONObject()
      .put("seq", id).put("call", name).put("event", "start").put("atMs", elapsed());
    String handle = domain.handle(port);
    if (handle != null) start.put("handleTag", handle);
    add(start);
    progress();
    T result;
    try {
      result = operation.run();
    } catch (Exception error) {
      JSONObject data = error(port)
        .put("seq", id).put("call", name).put("event", "error").put("atMs", elapsed())
        .put("durationMs", Math.max(0L, (System.nanoTime() - callStart) / 1_000_000L));
      if (handle != null) data.put("handleTag", handle);
      add(data);
      // Clears the active name only while it still names this call.
      synchronized (this) { if (active.equals(name)) active = ""; }
      progress();
      if (job != null) job.check();
      throw error;
    }
    // A Boolean false result counts as a driver failure, so it gets the error fields, and its
    // "result" entry makes lastFailedCall report it.
    JSONObject done = (result instanceof Boolean && !((Boolean)result).booleanValue())
      ? error(port) : new JSONObject();
    done.put("seq", id).put("call", name).put("event", "complete").put("atMs", elapsed())
      .put("durationMs", Math.max(0L, (System.nanoTime() - callStart) / 1_000_000L));
    if (result instanceof Boolean) done.put("result", result);
    if (handle != null) done.put("handleTag", handle);
    add(done);
    synchronized (this) { if (active.equals(name)) active = ""; }
    progress();
    if (job != null && !name.equals("is_closed")) job.check();
    return result;
  }

  boolean close(SerialPort port, PortTrace attempt) throws Exception {
    long callStart = System.nanoTime();
    int id;
    synchronized (this) { id = ++sequence; }
    String handle = domain.handle(port);
    JSONObject start = new JSONObject().put("seq", id).put("call", "close_port")
      .put("event", "start").put("atMs", elapsed()).put("handleTag", handle);
    add(start);
    // Each event is copied through its text form into the attempt trace, with atMs measured on
    // the attempt trace's clock, so the two traces share no objects.
    if (attempt != null) attempt.add(new JSONObject(start.toString()).put("atMs", attempt.elapsed()));
    progress();
    try {
      boolean wasOpen = port.isOpen();
      boolean closed = port.closePort();
      JSONObject data = error(port);
      // Close counts as confirmed only when closePort succeeds and either the port was not open,
      // or the driver reports error code 0. For example, wasOpen true, closed true and code 5
      // gives false.
      boolean confirmed = closed && (!wasOpen || (data.has("driverErrorCode") &&
        data.optInt("driverErrorCode") == 0));
      data.put("seq", id).put("call", "close_port")
        .put("event", "complete").put("result", closed)
        .put("closeConfirmed", confirmed)
        .put("wasOpen", wasOpen)
        .put("driverErrorSample", "library_last_error")
        .put("atMs", elapsed()).put("durationMs", Math.max(0L, (System.nanoTime() - callStart) / 1_000_000L))
        .put("handleTag", handle);
      add(data);
      if (attempt != null) attempt.add(new JSONObject(data.toString()).put("atMs", attempt.elapsed()));
      progress();
      return confirmed;
    } catch (Exception error) {
      JSONObject data = error(port).put("seq", id).put("call", "close_port")
        .put("event", "error").put("atMs", elapsed())
        .put("durationMs", Math.max(0L, (System.nanoTime() - callStart) / 1_000_000L))
        .put("handleTag", handle);
      add(data);
      if (attempt != null) attempt.add(new JSONObject(data.toString()).put("atMs", attempt.elapsed()));
      progress();
      throw error;
    }
  }

  void progress() { if (job != null) job.progress(); }

  /**
   * Searches newest-first for an error event or a false result and returns that call's name, or
   * empty.
   */
  synchronized String lastFailedCall() {
    for (int i = rows.length() - 1; i >= 0; i--) {
      JSONObject row = rows.getJSONObject(i);
      if (row.optString("event").equals("error") ||
          (row.has("result") && !row.optBoolean("result"))) return row.optString("call");
    }
    return "";
  }

  synchronized JSONObject snapshot() {
    JSONObject data = new JSONObject()
      .put("version", 1).put("traceId", traceId).put("domainTag", domain.tag)
      .put("mode", mode).put("ownerTag", ownerTag)
      .put("events", new JSONArray(rows.toString())).put("dropped", dropped);
    if (targetHash != null) data.put("portHash", targetHash);
    if (previousHash != null) data.put("previousPortHash", previousHash)
      .put("sameTargetPort", previousHash.equals(targetHash));
    if (!active.isEmpty()) data.put("activeCall", active)
      .put("activeDurationMs", Math.max(0L, (System.nanoTime() - activeAt) / 1_000_000L));
    // A start adds its seq and any later row with the same seq removes it, so the starts left over
    // are reported as in flight; a start whose end the cap dropped is not added. At most 8 are
    // listed, each with its age measured from its start time.
    Map<Integer, JSONObject> pending = new LinkedHashMap<>();
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      if (row.optString("event").equals("start") && !droppedEnds.contains(row.getInt("seq"))) pending.put(row.getInt("seq"), row);
      else pending.remove(row.getInt("seq"));
    }
    JSONArray inFlight = new JSONArray();
    for (JSONObject row : pending.values()) if (inFlight.length() < 8) inFlight.put(
      new JSONObject().put("seq", row.getInt("seq")).put("call", row.getString("call"))
        .put("ageMs", Math.max(0L, elapsed() - row.getLong("atMs"))));
    return data.put("inFlight", inFlight);
  }
}
