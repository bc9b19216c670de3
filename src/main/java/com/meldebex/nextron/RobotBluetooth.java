/*
 * Drives a board over a serial port by writing one line of tab-separated fields per command and
 * reading back one JSON object per line. connect resolves and opens the port through preparePort,
 * sends INFO, checks id, protocol and model, and then caches the board identity and password.
 * request reconnects when needed, either reuses a fresh INFO or re-checks it, and then hands off
 * to perform, which maps each operation to board commands. All port-ownership fields are guarded
 * by portState, and every command runs under timed, which closes the port if the work is still
 * running when its time runs out.
 */
package com.meldebex.nextron;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JSON-lines client for boards reached over a Bluetooth serial port. */
class RobotBluetooth {

    /**
     * Raised when INFO names a different board id or model than the caller expects, or when a
     * re-read INFO no longer matches the cached identity.
     */
    static class TargetMismatch extends IOException {
        TargetMismatch() { super("Kart kimliği veya modeli eşleşmiyor."); }
    }
    /**
     * Raised when a new connection cannot start because a previous port is still held, is being
     * opened or closed, or its close could not be confirmed.
     */
    static class PortCloseFailure extends IOException {
        PortCloseFailure() { super("Onceki port kapanisi dogrulanamadi."); }
    }

    /**
     * Host activity, used for stored passwords, shared preferences, firmware bytes and event
     * emission.
     */
    final MainActivity app;
    /**
     * Single thread that runs the watchdog closes scheduled by timed, so a slow close delays any
     * later watchdog.
     */
    final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * The port this client currently owns. timed and connected read it without the lock; it is
     * written only under portState.
     */
    volatile SerialPort port;
    /**
     * Streams of the port most recently opened by preparePort. Only the next preparePort replaces
     * them; disconnect does not clear them.
     */
    InputStream input;
    OutputStream output;
    /**
     * Identity of the verified board. An empty currentId means there is no verified connection,
     * and connected() treats that as disconnected.
     */
    String currentId = "", address = "", cachedPass = "";
    JSONObject cachedInfo;
    /**
     * Watchdog seconds used by command. connect and checkedInfo lower it to 4 for INFO and reset
     * it in a finally.
     */
    int commandSeconds = 12;
    /**
     * Wall-clock milliseconds of the last accepted INFO. request reuses cachedInfo for poll for up
     * to 15 000 ms after it.
     */
    long infoAt = 0;
    /**
     * Snapshot of the last verified INFO for diagnostics. It is valid only while targetEpoch and
     * the port fields still match it.
     */
    CachedBluetoothTarget diagnosticTarget;
    /**
     * Counter that is bumped on every invalidation. A reply captured under an older epoch is never
     * cached.
     */
    long targetEpoch = 0;

    RobotBluetooth(MainActivity app) {
        this.app = app;
        final String domain = DiagnosticClock.DOMAIN;
    }

    /**
     * Drops the diagnostic snapshot and returns the new epoch. A caller that keeps the returned
     * value can later prove that no invalidation happened in between.
     */
    long invalidateCachedTarget() {
        synchronized (portState) {
            diagnosticTarget = null;
            return ++targetEpoch;
        }
    }

    /** Current diagnostic epoch. */
    long targetEpoch() {
        synchronized (portState) { return targetEpoch; }
    }

    /**
     * Overload without a separate start time. startedNanos equals receivedNanos, so the condition
     * startedNanos < receivedNanos fails and the stored target carries a null boot record.
     */
    void rememberVerifiedInfo(
            JSONObject verified, SerialPort source, long epoch, long receivedWall,
            long receivedNanos
    ) {
        rememberVerifiedInfo(verified, source, epoch, receivedWall, receivedNanos, receivedNanos);
    }

    /** Caches the verified INFO as diagnostic target while the connection is unchanged. */
    void rememberVerifiedInfo(
            JSONObject verified, SerialPort source, long epoch, long receivedWall,
            long receivedNanos, long startedNanos
    ) {
        synchronized (portState) {
            // Every check must hold under the lock: the same port object, an unchanged epoch, no
            // open or close in flight or unconfirmed, the very same cachedInfo instance, a
            // matching id and address, and protocol 1. Any mismatch returns without throwing, so a
            // reply that raced a reconnect is simply not cached.
            if (source == null || port != source || epoch != targetEpoch ||
                openingPort != null || closingPort != null || closeUnconfirmed ||
                cachedInfo != verified || !currentId.equals(verified.optString("id")) ||
                !address.equals(heldAddress) ||
                verified.optInt("protocol") != 1) return;
            // Boot diagnostics are computed only for a 64-character lowercase hex profile and a
            // strictly positive interval. For example, started at 100 ns and received at 250 ns
            // qualifies, while equal values do not.
            final String profile = verified.optString("profile");
            final JSONObject boot = profile.matches("[a-f0-9]{64}") &&
                startedNanos < receivedNanos
                    ? BootDiagnostics.cached(verified, address, startedNanos, receivedNanos) : null;
            diagnosticTarget = new CachedBluetoothTarget(
                verified, source, epoch, address, receivedWall, receivedNanos, boot);
        }
    }

    /** Diagnostic target read from the current INFO, or an unavailable reason. */
    JSONObject cachedTarget(JSONObject opt) {
        return cachedTargetAt(opt, System.nanoTime());
    }

    /**
     * Takes the process time as a parameter so the read is judged against one fixed instant. The
     * checks run in order: selection, snapshot presence, connection state, then INFO content. The
     * first failing check picks the unavailable reason.
     */
    JSONObject cachedTargetAt(JSONObject opt, long processNanos) {
        synchronized (portState) {
            if (!CachedBluetoothTarget.validSelection(opt))
                return CachedBluetoothTarget.unavailable("invalid_selection");
            final CachedBluetoothTarget t = diagnosticTarget;
            if (t == null)
                return CachedBluetoothTarget.unavailable("no_verified_info");
            // Confirms that nothing replaced the port or its identity since the snapshot was made.
            // heldAddress must also match, because preparePort writes it before the board is
            // verified.
            if (port != t.connection || t.epoch != targetEpoch || openingPort != null ||
                closingPort != null || closeUnconfirmed ||
                cachedInfo != t.source || !currentId.equals(t.id) ||
                !address.equals(t.port) || !heldAddress.equals(t.port))
                return CachedBluetoothTarget.unavailable("connection_changed");
            // checkedInfo can swap cachedInfo even on the same connection. Comparing id, model and
            // profile catches a board that now reports different content.
            if (
                cachedInfo.optInt("protocol") != 1 ||
                !t.id.equals(cachedInfo.optString("id")) ||
                !t.model.equals(cachedInfo.optString("model")) ||
                !t.profile.equals(cachedInfo.optString("profile"))
            )
                return CachedBluetoothTarget.unavailable("info_changed");
            return t.read(opt, processNanos);
        }
    }
    /**
     * Lock for all port-ownership state. Every compound check-then-set on port, openingPort,
     * closingPort, closeUnconfirmed, targetEpoch and diagnosticTarget happens inside it.
     */
    final Object portState = new Object();
    /**
     * Random per-instance tag passed to every PortTrace this client creates.
     */
    final String ownerTag = UUID.randomUUID().toString();
    /**
     * Set while a close or an open is in flight, so other paths refuse to start a second one and
     * rememberVerifiedInfo refuses to cache.
     */
    volatile SerialPort closingPort, openingPort;
    /**
     * Latches true when a close throws or cannot be verified. This class never clears it, so
     * idlePort, connected and disconnect keep reporting the client as busy.
     */
    volatile boolean closeUnconfirmed = false;
    /**
     * Address written by preparePort before verification. It labels close traces and must match
     * the address stored in the diagnostic snapshot.
     */
    volatile String heldAddress = "";
    /**
     * normalTrace is the trace of the latest non-restart connect, currentPortTrace belongs to the
     * port being prepared or held, and lastCloseTrace records the most recent close attempt.
     */
    volatile PortTrace normalTrace, currentPortTrace, lastCloseTrace;

    /**
     * Lists serial ports sorted by the digits in their system name, so COM10 sorts after COM3
     * because 10 > 3. A port counts as Bluetooth when its lowercased descriptive name contains one
     * of the keywords.
     */
    JSONArray ports() {
        JSONArray out = new JSONArray();
        SerialPort[] list = SerialPort.getCommPorts();
        Arrays.sort(list, Comparator.comparingInt(p -> {
            // A name without digits, or with more digits than fit in an int, makes parseInt throw
            // and falls back to sort key 0.
            try { return Integer.parseInt(p.getSystemPortName().replaceAll("[^0-9]", "")); }
            catch (Exception e) { return 0; }
        }));
        for (SerialPort item : list) {
            out.put(new JSONObject()
                    .put("name", item.getDescriptivePortName())
                    .put("address", item.getSystemPortName())
                    .put("bluetooth",
                            item.getDescriptivePortName().toLowerCase(Locale.ROOT)
                                    .matches(".*(bluetooth|bth|nextron|speedron).*")));
        }
        return out;
    }

    /**
     * On Windows, a COM name with 1 to 4 digits and no leading zero is returned directly, even
     * when enumeration does not list it. Elsewhere, or for any other name, the address must equal
     * an enumerated system port name.
     */
    SerialPort resolve(String address) throws IOException {
        if (System.getProperty("os.name", "").startsWith("Windows") &&
            address.matches("COM[1-9][0-9]{0,3}"))
            return SerialPort.getCommPort(address);
        for (SerialPort candidate : SerialPort.getCommPorts()) {
            if (candidate.getSystemPortName().equals(address)) return candidate;
        }
        throw new IOException("COM portu bulunamadı. Listeyi yenile.");
    }

    /**
     * Uses the trace of the current connection, so the close is recorded in that connection's
     * mode.
     */
    void disconnect() { disconnect(currentPortTrace); }

    /**
     * Clears the verified identity first, so connected() turns false before any close starts.
     * Returns true only when no port is held and no close is pending or unconfirmed, or when
     * closeOwned closed the held port and confirmed it.
     */
    boolean disconnect(PortTrace trace) {
        synchronized (portState) {
            invalidateCachedTarget();
            currentId = "";
            cachedInfo = null; cachedPass = "";
        }
        // port is read outside the lock, so closeOwned acts on whichever port object was seen
        // here.
        SerialPort held = port;
        return held == null && !closeUnconfirmed && closingPort == null ||
            held != null && closeOwned(held, trace);
    }

    /**
     * Closes the given port through a trace and then confirms with isOpen. Only one close may run
     * at a time: a concurrent caller, or any call after an unconfirmed close, returns false
     * without touching the port.
     */
    boolean closeOwned(SerialPort closing, PortTrace trace) {
        final PortTrace owner = trace != null
                ? trace : currentPortTrace;
        // Native capture belongs to the job attached to the owning trace. Without a job, a no-op
        // session is used.
        final RestartNativeCapture.Session nativeCapture =
                owner != null && owner.job != null
                        ? owner.job.nativeCapture : RestartNativeCapture.Session.NONE;
        // The result of enterClose is remembered, so leaveClose runs only when entering succeeded.
        // The outer finally covers every return path, including the early false.
        final boolean entered = nativeCapture.enterClose(closing);
        PortTrace active = null;
        try {
            synchronized (portState) {
                // Invalidates before claiming closingPort, so a snapshot of this connection cannot
                // be served while it closes.
                if (port == closing) invalidateCachedTarget();
                if (closingPort != null || closeUnconfirmed) return false;
                closingPort = closing;
            }
            // Trace precedence is the explicit argument, then the current connection's trace, then
            // a fresh normal trace labelled with heldAddress.
            final PortTrace base = trace != null
                ? trace : currentPortTrace != null
                ? currentPortTrace :
                new PortTrace(
                    app.portTraceDomain, "normal", ownerTag, heldAddress, heldAddress, null);
            // A separate trace records this close attempt and is kept in lastCloseTrace, while
            // base performs the close in its own mode.
            active = new PortTrace(
                app.portTraceDomain, base.mode, ownerTag, heldAddress, heldAddress, null);
            lastCloseTrace = active;
            boolean closed = false;
            try {
                closed = base.close(closing, active);
                // A close that reports success is still checked by asking whether the port is
                // open, and both results must agree.
                if (closed) closed = base.<Boolean>call(
                    "is_closed", null, () -> !closing.isOpen());
                return closed;
            } catch (Exception e) {
                // Any exception becomes false here, so the finally marks the close as unconfirmed.
                return false;
            } finally {
                synchronized (portState) {
                    // port is released only after a confirmed close of that same object, and never
                    // while an open of that object is in flight. closingPort is always cleared, so
                    // the claim never outlives this call.
                    if (!closed) closeUnconfirmed = true;
                    if (closed && port == closing && openingPort != closing) port = null;
                    closingPort = null;
                }
            }
        } finally {
            if (entered) nativeCapture.leaveClose();
        }
    }

    /**
     * Precondition for opening a port: nothing is held, no open or close is in progress, and no
     * earlier close is unconfirmed.
     */
    void idlePort() throws PortCloseFailure {
        synchronized (portState) {
            if (port != null || closingPort != null || openingPort != null ||
                closeUnconfirmed) throw new PortCloseFailure();
        }
    }

    /**
     * Callable that may throw checked exceptions, used for bodies run under the watchdog.
     */
    interface Work<T> { T run() throws Exception; }

    <T> T timed(int seconds, Work<T> work) throws Exception {
        // Captures the port at entry and schedules closeOwned on it after the given seconds, so a
        // stalled exchange ends with that port closed. Any exception from the work disconnects the
        // client before it is rethrown.
        final SerialPort guarded = port;
        final ScheduledFuture<?> cancel = timer.schedule(
            () -> {
                if (guarded != null) closeOwned(guarded, null);
            },
            seconds, TimeUnit.SECONDS);
        // The finally cancels the pending close after both a result and an exception.
        // cancel(false) does not interrupt a close that has already started.
        try { return work.run(); }
        catch (Exception e) { disconnect(); throw e; }
        finally { cancel.cancel(false); }
    }

    /**
     * Reads bytes until LF and decodes them as UTF-8, dropping every CR anywhere in the line.
     * Either end of stream or more than 16 000 buffered bytes is an error, so a peer that streams
     * without newlines cannot grow the buffer without bound.
     */
    String line() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1) {
            if (value == '\n') return out.toString("UTF-8");
            // Tolerate CRLF line endings.
            if (value != '\r') out.write(value);
            if (out.size() > 16_000) throw new IOException("Kart yanıtı çok büyük.");
        }
        throw new IOException("Bluetooth bağlantısı kesildi.");
    }

    /**
     * Skips up to 32 lines that are blank or do not start with {, such as log text. It also stops
     * once 32 768 characters have been consumed. The first line that starts with { is final: a
     * parse failure is thrown rather than skipping to the next line.
     */
    JSONObject readReply() throws Exception {
        int skipped = 0, bytes = 0;
        while (skipped < 32 && bytes < 32_768) {
            final String raw;
            try { raw = line(); }
            catch (IOException cause) {
                throw new IOException(
                    "Karttan geçerli servis yanıtı alınamadı. Bağlantıyı ve " +
                        "kartın servis modunu kontrol edin.", cause);
            }
            // Counts decoded characters, not bytes, and excludes the removed LF and CR characters.
            bytes += raw.length();
            String candidate = raw.trim();
            // A UTF-8 byte order mark decodes to U+FEFF, which trim does not remove because it
            // lies above the space character, so it is stripped explicitly.
            if (candidate.startsWith("\uFEFF")) candidate = candidate.substring(1).trim();
            if (!candidate.isEmpty() && candidate.startsWith("{")) {
                try {
                    final JSONTokener tokens = new JSONTokener(candidate);
                    final JSONObject decoded = new JSONObject(tokens);
                    // JSONTokener stops after one object. Require the whole
                    // trimmed line to be exactly that object.
                    if (tokens.nextClean() != 0)
                        throw new IOException("Kart yanıtının sonunda beklenmeyen veri var.");
                    return decoded;
                } catch (JSONException cause) {
                    throw new IOException(
                        "Kartın servis yanıtı eksik veya bozuk. Kart yazılımını ve " +
                            "bağlantıyı kontrol edin.", cause);
                }
            }
            skipped++;
        }
        throw new IOException(
            "Seçilen bağlantıdan servis yanıtı yerine metin geliyor. " +
                "Doğru Bluetooth portunu ve servis modunu seçin.");
    }

    /**
     * True only for an open, idle and verified connection. A non-empty currentId shows that a
     * connect finished its checks.
     */
    boolean connected() {
        return port != null && closingPort == null && openingPort == null &&
            !closeUnconfirmed && port.isOpen() && !currentId.isEmpty();
    }

    /**
     * Re-reads INFO on the current port with a 4-second watchdog and restores the previous timeout
     * even when the command fails.
     */
    JSONObject checkedInfo() throws Exception {
        final SerialPort checked = port;
        // The epoch is bumped before sending, so rememberVerifiedInfo accepts the reply only if no
        // other invalidation happens while INFO is outstanding.
        final long replacedEpoch = invalidateCachedTarget();
        final int oldTimeout = commandSeconds;
        commandSeconds = 4;
        final long started = System.nanoTime();
        final JSONObject info;
        try { info = command(cachedPass, "INFO"); }
        finally { commandSeconds = oldTimeout; }
        final long receivedWall = System.currentTimeMillis();
        final long receivedNanos = System.nanoTime();
        // Accepts only the same id and model as before, with protocol 1. Otherwise the link is
        // dropped and TargetMismatch is thrown, so a different board answering on this port cannot
        // inherit the cached identity.
        if (currentId.equals(info.optString("id")) &&
            cachedInfo != null && cachedInfo.optString("model").equals(info.optString("model")) &&
            info.optInt("protocol") == 1) {
            cachedInfo = info; infoAt = System.currentTimeMillis();
            rememberVerifiedInfo(
                info, checked, replacedEpoch, receivedWall, receivedNanos, started);
            // Returns a copy, so adding address and transport leaves cachedInfo unchanged.
            // cachedInfo must stay the very instance that the snapshot checks compare against.
            return new JSONObject(info.toString())
                .put("address", address).put("transport", "bluetooth");
        }
        disconnect();
        throw new TargetMismatch();
    }

    /**
     * Rejects LF, CR and tab in every field and in the password, because the wire format is one
     * line: command name, password, then arguments, separated by tabs. For example, command(p,
     * "SEQGET", a, b) sends SEQGET, p, a and b joined by tabs and ended by LF. values must contain
     * at least the command name.
     */
    JSONObject command(String password, String... values) throws Exception {
        for (String value : values) {
            if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 ||
                value.indexOf('\t') >= 0) throw new IOException("Komut biçimi geçersiz.");
        }
        if (password.indexOf('\n') >= 0 || password.indexOf('\r') >= 0 ||
            password.indexOf('\t') >= 0) throw new IOException("Şifre biçimi geçersiz.");
        return timed(commandSeconds, () -> {
            final StringBuilder line = new StringBuilder(values[0]).append('\t').append(password);
            for (int i = 1; i < values.length; i++) line.append('\t').append(values[i]);
            final byte[] payload = line.append('\n').toString().getBytes("UTF-8");
            // Write in 128-byte chunks; long lines pause briefly between chunks.
            for (int offset = 0; offset < payload.length;) {
                final int count = Math.min(128, payload.length - offset);
                output.write(payload, offset, count);
                offset += count;
                // Pacing applies only to payloads over 480 bytes. A 600-byte line goes out as 128,
                // 128, 128, 128 and 88 bytes, with a flush and a 12 ms pause after each of the
                // first four chunks. Shorter lines go out back to back and are flushed once.
                if (payload.length > 480 && offset < payload.length) {
                    output.flush();
                    Thread.sleep(12);
                }
            }
            output.flush();
            final JSONObject reply = readReply();
            // A reply with an error key becomes an IOException carrying that text, and timed then
            // disconnects.
            if (reply.has("error")) throw new IOException(reply.getString("error"));
            return reply;
        });
    }

    /**
     * Tries each Bluetooth-marked port in sorted order with a copy of the config and returns the
     * first successful connect. The error message names the last failure, or says that nothing was
     * found when there was no Bluetooth port.
     */
    JSONObject autoConnect(JSONObject config) throws Exception {
        JSONArray candidates = ports(); Exception last = null;
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject candidate = candidates.getJSONObject(i);
            if (!candidate.optBoolean("bluetooth")) continue;
            try {
                return connect(new JSONObject(config.toString())
                        .put("address", candidate.getString("address")));
            } catch (Exception error) { last = error; }
        }
        throw new IOException(
                last == null
                        ? "Bluetooth cihazı bulunamadı. Windows ayarlarından bir kez eşleştir."
                        : "Bağlantı kurulamadı: " + last.getMessage());
    }

    /**
     * Connects to every Bluetooth-marked port in turn and keeps each board's INFO once per id.
     * Each attempt is followed by disconnect, and connection errors are swallowed per port.
     */
    JSONArray discover(JSONObject config) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray candidates = ports();
        Set<String> identifiers = new HashSet<>();
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject candidate = candidates.getJSONObject(i);
            if (!candidate.optBoolean("bluetooth")) continue;
            try {
                JSONObject board = connect(new JSONObject(config.toString())
                        .put("address", candidate.getString("address")));
                if (identifiers.add(board.getString("id"))) out.put(board);
            } catch (Exception ignored) {
            } finally { disconnect(); }
        }
        return out;
    }

    /** Sends one restart command and reads its reply, reporting failures by stage. */
    JSONObject restartCommand(
            String password, RestartReadJob job, String name
    ) throws Exception {
        // The name selects both the stage prefix and the watchdog. INFO gets 4 seconds and stages
        // such as info_read; any other name gets 12 seconds and adc_ stages.
        final String prefix = name.equals("INFO") ? "info" : "adc";
        return timed(name.equals("INFO") ? 4 : 12, () -> {
            job.stage(prefix + "_write");
            try {
                output.write((name + "\t" + password + "\n").getBytes("UTF-8"));
                output.flush();
            } catch (Exception ignored) {
                // job.check runs first in every failure path, so any exception it throws replaces
                // the stage-coded failure.
                job.check();
                throw new DeviceLinks.RestartReadFailure(prefix + "_write_failed");
            }
            // Uses the same line filtering as readReply, with at most 32 skipped lines and 32 768
            // characters. Every failure becomes a stage code instead of a descriptive message, and
            // running out of lines is reported as a parse failure.
            int skipped = 0, bytes = 0;
            while (skipped < 32 && bytes < 32_768) {
                job.stage(prefix + "_read");
                final String raw;
                try { raw = line(); }
                catch (Exception ignored) {
                    job.check();
                    throw new DeviceLinks.RestartReadFailure(prefix + "_read_failed");
                }
                bytes += raw.length();
                String candidate = raw.trim();
                if (candidate.startsWith("\uFEFF")) candidate = candidate.substring(1).trim();
                if (candidate.isEmpty() || !candidate.startsWith("{")) { skipped++; continue; }
                job.stage(prefix + "_parse");
                final JSONObject decoded;
                try {
                    final JSONTokener tokens = new JSONTokener(candidate);
                    decoded = new JSONObject(tokens);
                    if (tokens.nextClean() != 0) throw new IOException();
                } catch (Exception ignored) {
                    job.check();
                    throw new DeviceLinks.RestartReadFailure(prefix + "_parse_failed");
                }
                // The job is checked again after parsing and before an error reply is reported as
                // rejected.
                job.check();
                if (decoded.has("error")) {
                    throw new DeviceLinks.RestartReadFailure(prefix + "_rejected");
                }
                return decoded;
            }
            throw new DeviceLinks.RestartReadFailure(prefix + "_parse_failed");
        });
    }

    JSONObject connect(JSONObject config) throws Exception {
        return connect(config, null);
    }

    /**
     * Claims a port for a new connection. It requires an idle client, resolves the address,
     * records port and heldAddress under the lock, sets 115200 baud 8N1, clears DTR and RTS, and
     * then opens the port. The port is recorded before opening, so the caller's disconnect can
     * still close it when the open or the first INFO fails.
     */
    SerialPort preparePort(
            JSONObject config, RestartReadJob job, PortTrace trace
    ) throws Exception {
        idlePort();
        SerialPort local = trace.<SerialPort>call(
            "resolve", null, () -> resolve(config.getString("address")));
        synchronized (portState) {
            invalidateCachedTarget();
            port = local; heldAddress = config.getString("address");
        }
        // The job is linked before any native call, so its owner and capture see this port from
        // the start.
        currentPortTrace = trace;
        if (job != null) {
            job.portOwner = this;
            job.attach(local);
        }
        trace.call("set_parameters", local,
            () -> local.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY));
        // The initial 4000 ms timeouts cover the first INFO exchange. Both connect paths widen
        // them to 12 000 ms once the board is verified.
        trace.call("set_timeouts_initial", local,
            () -> local.setComPortTimeouts(
                SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
                4000, 4000));
        trace.call("clear_dtr", local, local::clearDTR);
        trace.call("clear_rts", local, local::clearRTS);
        // openingPort marks the open as in flight. The finally clears it even when openPort
        // throws, and closeOwned keeps port set while it is set.
        openingPort = local;
        if (job != null) job.nativeCapture.openBefore();
        boolean opened = false;
        try { opened = trace.<Boolean>call("open_port", local, local::openPort); }
        finally {
            if (job != null) job.nativeCapture.openAfter();
            openingPort = null;
        }
        if (!opened) throw new IOException("COM portu acilamadi.");
        input = trace.call("input_stream", local, local::getInputStream);
        output = trace.call("output_stream", local, local::getOutputStream);
        return local;
    }

    JSONObject connect(JSONObject config, RestartReadJob job) throws Exception {
        if (job != null) return restartConnect(config, job);
        final String expectedId = config.optString("deviceId"),
            model = config.optString("model", "NEXTRON");
        if (!model.equals("NEXTRON") && !model.equals("SPEEDRON"))
            throw new IOException("Ürün profili hazır değil.");
        final PortTrace trace = new PortTrace(
                app.portTraceDomain, "normal", ownerTag,
                config.getString("address"), heldAddress, null);
        normalTrace = trace;
        if (!disconnect(trace)) throw new PortCloseFailure();
        try {
            final SerialPort local = preparePort(config, null, trace);
            // The epoch is read after preparePort has already invalidated it, so only an
            // invalidation during INFO stops the reply from being cached.
            final long replacedEpoch = targetEpoch();
            String password = config.optString("password");
            // Password precedence is the value in config, then the password stored for the
            // expected id, then a built-in default.
            if (password.isEmpty() && !expectedId.isEmpty()) password = app.stored(expectedId);
            if (password.isEmpty()) password = "Nextron2026";
            final String finalPassword = password;
            final long started = System.nanoTime();
            // INFO gets a 4-second watchdog. The finally resets the timeout to 12 rather than
            // restoring an earlier value.
            commandSeconds = 4;
            final JSONObject info;
            try { info = trace.call("info", local, () -> command(finalPassword, "INFO")); }
            finally { commandSeconds = 12; }
            final long receivedWall = System.currentTimeMillis();
            final long receivedNanos = System.nanoTime();
            final String id = info.optString("id");
            // Verification requires a 12-digit hex id, protocol 1, the requested model and, when
            // an id was expected, exactly that id. A failure reaches the catch, which closes the
            // port.
            if (!id.matches("[A-Fa-f0-9]{12}") || info.optInt("protocol") != 1 ||
                    !model.equals(info.optString("model")) ||
                    (!expectedId.isEmpty() && !expectedId.equals(id)))
                throw new TargetMismatch();
            // The password and model are persisted only after verification passes.
            app.store(id, password);
            app.getSharedPreferences("boardModels", MainActivity.MODE_PRIVATE)
                    .edit().putString(id, model).apply();
            this.address = config.getString("address"); this.currentId = id;
            // cachedInfo keeps its own copy because the returned info gets address and transport
            // added below.
            this.cachedInfo = new JSONObject(info.toString());
            this.cachedPass = password; this.infoAt = System.currentTimeMillis();
            // Normal polls use a read timeout so a silent peer cannot leave
            // the polling path blocked in native serial I/O.
            trace.call("set_timeouts_active", local,
                () -> local.setComPortTimeouts(
                    SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
                    12_000, 12_000));
            // Stores the address per id, so request can later reconnect to this board without
            // scanning ports.
            app.getSharedPreferences("bluetooth", MainActivity.MODE_PRIVATE)
                    .edit().putString(id, address).apply();
            rememberVerifiedInfo(
                cachedInfo, local, replacedEpoch, receivedWall, receivedNanos, started);
            return info.put("address", address).put("transport", "bluetooth");
        } catch (Exception connectFailure) {
            disconnect(trace); throw connectFailure;
        }
    }

    /** Restart-only connect: every fallible step is reported as the owned job's failure. */
    JSONObject restartConnect(
            JSONObject config, RestartReadJob job
    ) throws Exception {
        // Unlike connect, deviceId and model are mandatory and the password comes only from
        // storage. The previous connection is not closed here, so preparePort's idle check reports
        // a still-held port, which is mapped to port_draining.
        final String expectedId = config.getString("deviceId"),
            model = config.getString("model");
        final PortTrace trace = job.portTrace;
        try {
            job.stage("port_open");
            final SerialPort local;
            try { local = preparePort(config, job, trace); }
            catch (Exception cause) {
                job.check();
                // Failures are mapped by cause. A stage failure passes through unchanged,
                // PortCloseFailure means an earlier port is still draining, a failed resolve call
                // means the address is unknown, and anything else is an open failure.
                if (cause instanceof DeviceLinks.RestartReadFailure) throw cause;
                final String operation = trace.lastFailedCall();
                throw new DeviceLinks.RestartReadFailure(
                        cause instanceof PortCloseFailure ? "port_draining"
                                : operation.equals("resolve") ? "port_not_found" : "port_open_failed");
            }
            job.stage("credentials");
            final String password;
            try { password = app.stored(expectedId); }
            catch (Exception ignored) {
                job.check();
                throw new DeviceLinks.RestartReadFailure("credentials_unavailable");
            }
            job.check();
            final String commandPassword = password.isEmpty() ? "Nextron2026" : password;
            // Line breaks and tabs are rejected here because restartCommand writes the password
            // directly, without command's validation.
            if (commandPassword.indexOf('\n') >= 0 || commandPassword.indexOf('\r') >= 0 ||
                commandPassword.indexOf('\t') >= 0)
                throw new DeviceLinks.RestartReadFailure("credentials_unavailable");
            final long replacedEpoch = targetEpoch();
            final long started = System.nanoTime();
            final JSONObject info = restartCommand(commandPassword, job, "INFO");
            final long receivedWall = System.currentTimeMillis();
            final long receivedNanos = System.nanoTime();
            job.stage("info_protocol");
            // Protocol is checked before identity, so a board with another protocol reports
            // info_protocol_invalid rather than a mismatch.
            if (info.optInt("protocol") != 1)
                throw new DeviceLinks.RestartReadFailure("info_protocol_invalid");
            if (!expectedId.equals(info.optString("id")) || !model.equals(info.optString("model")))
                throw new TargetMismatch();
            job.check();
            // Identity fields are set only after the final job check, in the same order that
            // connect uses.
            this.address = config.getString("address"); currentId = expectedId;
            cachedInfo = new JSONObject(info.toString()); cachedPass = commandPassword;
            infoAt = System.currentTimeMillis();
            trace.call("set_timeouts_active", local,
                () -> local.setComPortTimeouts(
                    SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
                    12_000, 12_000));
            job.check();
            rememberVerifiedInfo(
                cachedInfo, local, replacedEpoch, receivedWall, receivedNanos, started);
            return info.put("address", address).put("transport", "bluetooth");
        } catch (Exception failure) {
            disconnect(trace); throw failure;
        }
    }

    /**
     * Entry point for host calls. btConnect connects directly. Every other method needs deviceId,
     * reconnects using the stored address and model (defaulting to the first accepted model) when
     * not connected to that id, and then obtains INFO and hands off to perform.
     */
    JSONObject request(String method, JSONObject body) throws Exception {
        if (method.equals("btConnect")) return connect(body);
        String id = body.getString("deviceId");
        if (!connected() || !currentId.equals(id)) {
            connect(new JSONObject()
                    .put("address", app.getSharedPreferences(
                            "bluetooth", MainActivity.MODE_PRIVATE).getString(id, ""))
                    .put("deviceId", id)
                    .put("model", app.getSharedPreferences(
                            "boardModels", MainActivity.MODE_PRIVATE)
                            .getString(id, "NEXTRON")));
        }

        // poll reuses a copy of cachedInfo for up to 15 000 ms after infoAt. Every other method,
        // and an older poll, re-reads INFO through checkedInfo, which disconnects if the board has
        // changed.
        JSONObject info = method.equals("poll") && cachedInfo != null &&
                System.currentTimeMillis() - infoAt < 15000
                ? new JSONObject(cachedInfo.toString()) : checkedInfo();
        return perform(method, body, info, cachedPass);
    }

    /**
     * Maps a host method to board commands after checking the capability flags in INFO, and
     * returns the board's reply.
     */
    JSONObject perform(
            String method, JSONObject body, JSONObject info, String pass
    ) throws Exception {

        // Methods starting with pid are passed to the bridge together with command as the sender.
        if (method.startsWith("pid"))
            return SpeedronPidBridge.request(method, body, info, pass, this::command);
        if (method.equals("serviceGet") || method.equals("serviceMeasure")) {
            // Wireless service reads and measurements require serviceCalibration to be 1. A
            // measurement also requires the caller to confirm battery power.
            if (info.optInt("serviceCalibration") != 1)
                throw new IOException(
                    "Bu karttaki servis ilk dört-ON ölçümünü yalnız USB üzerinden destekliyor. " +
                        "USB ile ölç veya tam 16-konum kalibrasyonunu tamamla. Kablosuz tek ölçüm için " +
                        "servis 0.11 gerekir.");
            if (method.equals("serviceMeasure") && !body.optBoolean("battery"))
                throw new IOException("Ölçüm için pil beslemesini onayla.");
            return command(pass, method.equals("serviceGet") ? "SERVICEGET" : "SERVICEMEASURE");
        }
        if (method.startsWith("calibration")) {
            if (method.equals("calibrationBegin") && !body.optBoolean("battery"))
                throw new IOException("Kalibrasyonu kullanım piliyle yapın; " +
                    "pil beslemesini doğrulayın.");
            if (info.optInt("switchCalibration") != 1)
                throw new IOException(
                    "Kalibrasyon için bu projeyi CodeRon 1.14 ile yeniden derleyip karta yükle."
                );
            // An unknown calibration method is rejected before anything is sent to the board.
            final String command = switch (method) {
                case "calibrationGet" -> "CALGET";
                case "calibrationBegin" -> "CALBEGIN";
                case "calibrationMeasure" -> "CALMEASURE";
                case "calibrationStatus" -> "CALSTATUS";
                case "calibrationCommit" -> "CALCOMMIT";
                case "calibrationCancel" -> "CALCANCEL";
                default -> throw new IOException("Kalibrasyon işlemi geçersiz.");
            };
            final JSONObject reply;
            // CALGET and CALBEGIN take no session. The others require a 16-digit hex session, and
            // CALMEASURE also sends a mask between 0 and 15.
            if (command.equals("CALGET") || command.equals("CALBEGIN"))
                reply = command(pass, command);
            else {
                final String session = body.getString("session");
                if (!session.matches("[a-fA-F0-9]{16}"))
                    throw new IOException("Kalibrasyon oturumu geçersiz.");
                reply = command.equals("CALMEASURE")
                    ? command(pass, command, session, Integer.toString(number(body, "mask", 0, 15)))
                    : command(pass, command, session);
            }
            // Every calibration reply must carry schema 1 and 16-entry centers and measured
            // arrays. getJSONArray throws when either key is missing.
            if (reply.optInt("schema") != 1 || reply.getJSONArray("centers").length() != 16 ||
                reply.getJSONArray("measured").length() != 16)
                throw new IOException("Kalibrasyon yanıtı geçersiz.");
            return reply;
        }
        if (method.equals("wifiStart")) {
            if (!info.optBoolean("wifiUpload"))
                throw new IOException(
                    "Wi-Fi yükleme için kart servis yazılımını bir kez güncelleyin."
                );
            return command(pass, "WIFI");
        }

        // poll adds the ADC reply to info, which is always a copy here, so cachedInfo is not
        // changed.
        if (method.equals("poll"))
            return info.put("adcData", command(pass, "ADC"));
        if (!method.equals("sequenceRead") && !method.equals("sequenceWrite")) {
            if (method.equals("upload")) {
                // Checks run in this order: the compiled firmware model matches the board model,
                // firmware is present, its size fits maxFirmware (0 when absent, which rejects any
                // image), and a supplied remote nonce is approved by the host.
                byte[] data = app.firmware;
                if (data != null && !info.optString("model").equals(app.firmwareModel))
                    throw new IOException("Firmware hedefi kart modeliyle eşleşmiyor. OTA profilini seçip yeniden derle.");
                if (data == null) throw new IOException("Önce kodu derleyin veya uygulama .bin dosyası seçin.");
                if (data.length > info.optInt("maxFirmware", 0))
                    throw new IOException(
                        "Bu kartın OTA alanı küçük. CodeRon 1.13 servis paketini " +
                            "Minimal SPIFFS (1.9MB APP with OTA) düzeniyle bir kez " +
                            "USB üzerinden yükleyin."
                    );
                if (body.has("remoteNonce") && !app.rpc("remoteAssert",
                        new JSONObject().put("nonce", body.getString("remoteNonce")))
                        .optBoolean("allowed")) throw new IOException("Uzak yukleme iptal edildi.");
                // The sending flag and the uploadLock event are always reset in the finally,
                // whatever ends the transfer.
                app.sending = true;
                app.runOnUiThread(() -> app.emit("uploadLock", "true"));
                try {
                    // The MD5 of the whole image is sent as lowercase hex with its length in
                    // BEGIN.
                    StringBuilder digest = new StringBuilder();
                    for (byte value : MessageDigest.getInstance("MD5").digest(data))
                        digest.append(String.format(Locale.ROOT, "%02x", value & 255));
                    command(pass, "BEGIN", Integer.toString(data.length), digest.toString());
                    // binaryBlock from INFO is capped at 4096, and a value of 0 or less falls back
                    // to 128-byte hex blocks. For example, 8192 gives 4096-byte raw blocks, so a
                    // 10 000-byte image goes out as 4096, 4096 and 1808 bytes.
                    int binaryBlock = Math.min(4096, info.optInt("binaryBlock", 0));
                    int transferred = 0, lastPercent = -1;
                    final int maximumBlock = binaryBlock > 0 ? binaryBlock : 128;
                    while (transferred < data.length) {
                        final int count = Math.min(maximumBlock, data.length - transferred);
                        final JSONObject block;
                        if (binaryBlock > 0) {
                            final int sent = transferred;
                            // Raw blocks bypass command: a BLOCK header line carrying offset and
                            // length is followed by the bytes themselves, with a 15-second
                            // watchdog per block.
                            block = timed(15, () -> {
                                output.write(("BLOCK\t" + pass + "\t" + sent + "\t" + count + "\n")
                                        .getBytes("UTF-8"));
                                output.write(data, sent, count);
                                output.flush();
                                JSONObject result = readReply();
                                if (result.has("error")) throw new IOException(result.getString("error"));
                                return result;
                            });
                        } else {
                            // Hex mode sends each byte as two lowercase digits, high nibble first,
                            // so a 128-byte block becomes 256 characters.
                            final char[] hex = "0123456789abcdef".toCharArray();
                            final char[] text = new char[count * 2];
                            for (int i = 0; i < count; i++) {
                                int value = data[transferred + i] & 255;
                                text[i * 2] = hex[value >> 4];
                                text[i * 2 + 1] = hex[value & 15];
                            }
                            block = command(
                                    pass, "DATA", Integer.toString(transferred),
                                    new String(text));
                        }
                        // The board must echo the new running total in received. For example,
                        // after two 128-byte blocks it must report 256, or the transfer stops.
                        transferred += count;
                        if (block.optInt("received", -1) != transferred)
                            throw new IOException("Aktarım sırası eşleşmiyor.");
                        // Progress is emitted only when the whole percent changes, for example 300
                        // of 1000 bytes gives 30.
                        final int percent = transferred * 100 / data.length;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            app.emit("uploadProgress", Integer.toString(percent));
                        }
                    }
                    // END must report verified. After that the connection is dropped through
                    // disconnect before END's reply is returned.
                    final JSONObject end = command(pass, "END");
                    if (!end.optBoolean("verified")) throw new IOException("Kart yazılımı doğrulamadı.");
                    disconnect();
                    return end;
                } finally {
                    app.sending = false;
                    app.runOnUiThread(() -> app.emit("uploadLock", "false"));
                }
            }
            throw new IOException("Bu işlem Bluetooth servisinde desteklenmiyor.");
        }
        // Sequence operations need a completed calibration, a mask from 0 to 14, and an INFO whose
        // profile equals the hash of the project id with sequenceEnabled set.
        if (!command(pass, "CALGET").optBoolean("calibrated"))
            throw new IOException("Önce 16 konum switch kalibrasyonunu tamamla.");
            final int mask = body.getInt("mask");
            if (mask < 0 || mask > 14) throw new IOException("Dört ON servis için ayrıldı.");
            final String profile = LocalCompiler.hash(
                    body.getString("projectId").getBytes("UTF-8"));
            if (!profile.equals(info.optString("profile")) || !info.optBoolean("sequenceEnabled"))
                throw new IOException("Önce bu projeyi kodsuz taktik desteğiyle karta yükleyin."
                );
            final JSONObject reply;
            if (method.equals("sequenceRead")) {
                reply = command(pass, "SEQGET", profile, Integer.toString(mask));
            } else {
                JSONArray steps = body.getJSONArray("steps");
                // At most 32 steps are allowed. Each is encoded as left,right,ms; with left and
                // right in -255..255 and ms in 1..60000, so left 100, right -100 and ms 500
                // becomes 100,-100,500;.
                if (steps.length() > 32) throw new IOException("En fazla 32 adım.");
                StringBuilder encoded = new StringBuilder();
                for (int i = 0; i < steps.length(); i++) {
                    JSONObject step = steps.getJSONObject(i);
                    encoded.append(number(step, "left", -255, 255)).append(',')
                            .append(number(step, "right", -255, 255)).append(',')
                            .append(number(step, "ms", 1, 60000)).append(';');
                }
                // finishStop is sent as 1 or 0 after the mask and before the encoded steps.
                reply = command(
                        pass, "SEQSET", profile, Integer.toString(mask),
                        body.getBoolean("finishStop") ? "1" : "0", encoded.toString());
            }
            // The reply must echo schema 1, the same mask and the same profile, so a reply for a
            // different slot or project is rejected.
            if (reply.optInt("schema") != 1 || reply.optInt("mask", -1) != mask ||
                    !profile.equals(reply.optString("profile")))
                throw new IOException("Taktik yanıtı eşleşmiyor.");
        return reply;
    }

    /**
     * Accepts only JSON numbers that are finite whole values within the inclusive range. For
     * example, 12.0 passes as 12, while 12.5 or the string "12" is rejected. get throws when the
     * key is absent.
     */
    static int number(
            JSONObject object, String key, int minimum, int maximum
    ) throws Exception {
        final Object value = object.get(key);
        if (!(value instanceof Number)) throw new IOException("Adım değeri sayı olmalı.");
        final double actual = ((Number) value).doubleValue();
        if (!Double.isFinite(actual) || actual != Math.rint(actual) ||
                actual < minimum || actual > maximum)
            throw new IOException("Adım aralık dışında.");
        return (int) actual;
    }
    /**
     * Disconnect runs first, and the watchdog thread is shut down even if disconnect throws. After
     * close, timed can no longer schedule its watchdog.
     */
    void close() { try { disconnect(); } finally { timer.shutdownNow(); } }
}
