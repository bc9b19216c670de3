/*
 * Records a one-time trace of native serial calls around a single restart read and keeps a
 * filtered JSON measurement of it on disk. begin claims the one allowed capture, writes an attempt
 * marker and loads a native trace bridge through reflection behind the Engine interface. A Session
 * then rewrites measurement.json every 500 ms from the job's volatile fields and the engine
 * snapshot. Threads closing the job's owned port can join the trace through enterClose and
 * leaveClose. finish stops the engine, fixes the outcome and queues one last write before shutting
 * the timer down.
 */
package com.meldebex.nextron;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class RestartNativeCapture {
    /**
     * Lets Session drive the trace bridge without reflection; begin and join return whether the
     * native side accepted the scope, and stop turns tracing off.
     */
    interface Engine {
        boolean begin() throws Exception;
        boolean join() throws Exception;
        void leave() throws Exception;
        void stop() throws Exception;
        String snapshot() throws Exception;
    }

    final boolean enabled;
    final Path folder;
    /**
     * Set by the first begin call that passes the visibility and enabled checks, even if setup
     * then fails, so each instance attempts at most one capture.
     */
    private boolean consumed;

    RestartNativeCapture(boolean enabled, Path folder) {
        this.enabled = enabled;
        this.folder = folder;
    }

    /**
     * Resolves every bridge method by name up front, so a missing class or method throws here and
     * begin returns NONE. All calls are static (null receiver). A return other than Boolean.TRUE
     * from beginScoped or joinScoped counts as false, and stop maps to setEnabled(false).
     */
    Engine engine() throws Exception {
        Class<?> type = Class.forName("com.meldebex.coderon.diagnostics.NativeTraceBridge");
        Method begin = type.getMethod("beginScoped");
        Method join = type.getMethod("joinScoped");
        Method leave = type.getMethod("leaveScoped");
        Method stop = type.getMethod("setEnabled", boolean.class);
        Method snapshot = type.getMethod("snapshot");
        return new Engine() {
            @Override
            public boolean begin() throws Exception {
                return Boolean.TRUE.equals(begin.invoke(null));
            }

            @Override
            public boolean join() throws Exception {
                return Boolean.TRUE.equals(join.invoke(null));
            }

            @Override
            public void leave() throws Exception {
                leave.invoke(null);
            }

            @Override
            public void stop() throws Exception {
                stop.invoke(null, false);
            }

            @Override
            public String snapshot() throws Exception {
                return (String) snapshot.invoke(null);
            }
        };
    }

    /**
     * The method lock makes the consumed check-and-set atomic, so two concurrent callers cannot
     * both start a capture.
     */
    synchronized Session begin(RestartReadJob job, boolean visible) {
        if (!visible || !enabled || consumed) {
            return Session.NONE;
        }
        consumed = true;
        Engine engine = null;
        boolean begun = false;
        try {
            Files.createDirectories(folder);
            // CREATE_NEW makes this write throw if attempt.json already exists, so a folder that
            // has seen one attempt never starts another capture; the catch then returns NONE.
            Files.write(folder.resolve("attempt.json"),
                    "{\"started\":true,\"automaticRetry\":false}"
                            .getBytes("UTF-8"),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
            engine = engine();
            begun = engine.begin();
            // A refused scope started nothing, so nothing needs undoing.
            if (!begun) return Session.NONE;
            return new Session(
                    engine,
                    job,
                    folder
            );
        } catch (Throwable ignored) {
            // Only a begun scope needs cleanup, for example when the Session constructor throws
            // after begin returned true. Stop and leave are wrapped separately so a failure in one
            // still runs the other.
            if (begun) {
                try { engine.stop(); } catch (Throwable ignored2) {}
                try { engine.leave(); } catch (Throwable ignored2) {}
            }
            return Session.NONE;
        }
    }

    /**
     * Returns the value only when it is one of these labels; any other string, including null,
     * becomes "unknown", so free text never reaches the file.
     */
    static String safeWait(String value) {
        return Arrays.asList(
                "unknown",
                "serial_open_native",
                "serial_close_native",
                "serial_config_native",
                "configuration_lock",
                "java_wait",
                "java_run"
        ).contains(value) ? value : "unknown";
    }

    /**
     * Same allow-list rule for read stages, e.g. "port_open" is kept and "port_reopen" becomes
     * "unknown".
     */
    static String safeStage(String value) {
        return Arrays.asList(
                "queue",
                "authorize",
                "target",
                "port_lookup",
                "port_lock",
                "port_close",
                "service_ready",
                "port_open",
                "credentials",
                "info_write",
                "info_read",
                "info_parse",
                "info_protocol",
                "profile",
                "adc_write",
                "adc_read",
                "adc_parse"
        ).contains(value) ? value : "unknown";
    }

    // Accepts only the expected trace shape and copies the known fields of each record.
    static JSONObject safeTrace(JSONObject trace) {
        // The top object must have exactly two keys and a positive numeric clockFrequency;
        // getJSONArray then throws unless the second key is "records" holding an array.
        if (trace.length() != 2 || !(trace.opt("clockFrequency") instanceof Number)
                || trace.getLong("clockFrequency") <= 0L) throw new IllegalArgumentException();
        JSONArray input = trace.getJSONArray("records");
        JSONArray safe = new JSONArray();
        // More than 256 records rejects the whole trace.
        if (input.length() > 256) throw new IllegalArgumentException();
        Set<String> names = new HashSet<>(Arrays.asList(
                "CreateFileW",
                "SetupComm",
                "GetCommState",
                "SetCommState",
                "SetCommTimeouts",
                "EscapeCommFunction",
                "SetCommMask",
                "PurgeComm",
                "ClearCommError",
                "CancelIoEx",
                "CloseHandle",
                "native.openPortNative",
                "native.configPort",
                "native.closePortNative",
                "reduceLatencyToMinimum",
                "native.port_list_lock"
        ));
        for (int index = 0; index < input.length(); index++) {
            JSONObject value = input.getJSONObject(index);
            // Each record needs exactly these five keys, a call name from the set above and a
            // non-negative numeric startQpc.
            if (value.length() != 5 || !value.keySet().equals(new HashSet<>(
                    Arrays.asList("call", "startQpc", "endQpc", "result", "error")
            )) || !names.contains(value.optString("call"))
                    || !(value.opt("startQpc") instanceof Number)
                    || value.getLong("startQpc") < 0L) throw new IllegalArgumentException();
            // A null endQpc marks a call still in progress, so result and error must also be null.
            // A finished call needs endQpc ≥ startQpc, a null or Boolean result, and an error
            // within 0..0xFFFFFFFF: error 5 passes, -1 fails.
            if (value.isNull("endQpc")) {
                if (!value.isNull("result") || !value.isNull("error")) throw new IllegalArgumentException();
            } else if (!(value.opt("endQpc") instanceof Number)
                    || value.getLong("endQpc") < value.getLong("startQpc")
                    || (!value.isNull("result") && !(value.opt("result") instanceof Boolean))
                    || !(value.opt("error") instanceof Number)
                    || value.getLong("error") < 0L
                    || value.getLong("error") > 0xFFFFFFFFL) throw new IllegalArgumentException();
            // Copies into a fresh object in fixed key order. Any thrown rejection reaches
            // persist's catch and counts as a failed write.
            JSONObject output = new JSONObject();
            for (String key : new String[] {"call", "startQpc", "endQpc", "result", "error"})
                output.put(key, value.get(key));
            safe.put(output);
        }
        return new JSONObject()
                .put("clockFrequency", trace.getLong("clockFrequency"))
                .put("records", safe);
    }

    /**
     * One capture's lifetime. NONE has a null engine, so its methods return false or null or do
     * nothing.
     */
    static final class Session {
        static final Session NONE = new Session();

        private Engine engine;
        private RestartReadJob job;
        private Path folder;
        /**
         * The thread that created the session; enterClose refuses it.
         */
        private Thread owner;
        private long started;
        /**
         * Zero until finish runs; every check for "still recording" tests this field.
         */
        private long ended;
        private ScheduledExecutorService timer;
        private ScheduledFuture<?> sampling;
        private boolean recording;
        private boolean limited;
        /**
         * Written as-is by each sample until finish replaces them.
         */
        private String category = "recording";
        private String readOutcome = "not_completed";
        private long openStarted;
        private long openEnded;
        private volatile boolean writeFailed;

        private Session() {}

        Session(Engine engine, RestartReadJob job, Path folder) throws Exception {
            this.engine = engine;
            this.job = job;
            this.folder = folder;
            owner = Thread.currentThread();
            started = System.nanoTime();
            recording = true;
            // A daemon thread, so a pending sample never keeps the JVM alive.
            timer = Executors.newSingleThreadScheduledExecutor((Runnable runnable) -> {
                Thread thread = new Thread(runnable, "restart-native-snapshot");
                thread.setDaemon(true);
                return thread;
            });
            // First tick after 500 ms, then every 500 ms. The lock is held only for the state
            // check, since persist takes the lock itself; once ended is set, ticks return before
            // writing.
            sampling = timer.scheduleAtFixedRate(() -> {
                synchronized (Session.this) {
                    if (ended != 0L) return;
                    // Recording stops after 90 seconds.
                    if (System.nanoTime() - started >= 90_000_000_000L) {
                        // The first tick at or past 90 s disables the engine, marks the result
                        // limited and cancels later ticks. This tick still persists, so the
                        // limited state reaches disk.
                        stopQuietly();
                        limited = true;
                        if (sampling != null) sampling.cancel(false);
                    }
                }
                persist();
            }, 500, 500, TimeUnit.MILLISECONDS);
        }

        boolean enterClose(Object closingPort) {
            // Joins only for a thread other than the reader that is closing exactly the job's
            // owned port, compared by reference.
            if (engine == null || Thread.currentThread() == owner || closingPort != job.ownedPort) return false;
            try {
                // The lock is released before engine.join, so a slow native call cannot block the
                // sampler or finish.
                synchronized (this) {
                    if (!recording || ended != 0L) return false;
                }
                return engine.join();
            } catch (Throwable ignored) {
                return false;
            }
        }

        void leaveClose() {
            if (engine != null) {
                try { engine.leave(); } catch (Throwable ignored) {}
            }
        }

        /**
         * Runs once: a second call sees ended set and returns. Setting ended first also makes
         * pending sampler ticks skip their writes.
         */
        synchronized void finish(String outcome) {
            if (engine == null || ended != 0L) return;
            ended = System.nanoTime();
            stopQuietly();
            try { engine.leave(); } catch (Throwable ignored) {}
            // A null outcome means success; any unlisted string is recorded as "read_failed".
            readOutcome = outcome == null
                    ? "read_completed"
                    : Arrays.asList(
                    "binding_changed",
                    "target_mismatch",
                    "profile_mismatch",
                    "read_timeout",
                    "read_cancelled",
                    "queue_timeout",
                    "port_unavailable",
                    "port_not_found",
                    "port_open_failed",
                    "port_draining",
                    "port_close_failed",
                    "port_lookup_failed",
                    "credentials_unavailable",
                    "info_write_failed",
                    "info_read_failed",
                    "info_parse_failed",
                    "info_rejected",
                    "info_protocol_invalid",
                    "adc_write_failed",
                    "adc_read_failed",
                    "adc_parse_failed",
                    "adc_rejected",
                    "adc_unavailable",
                    "read_unavailable"
            ).contains(outcome) ? outcome : "read_failed";
            category = "recorded";
            if (sampling != null) sampling.cancel(false);
            try {
                // The final write runs on the timer thread. shutdown still lets queued tasks run
                // but refuses new ones; a rejected execute, such as after an earlier shutdown,
                // marks the write as failed.
                timer.execute(Session.this::persist);
            } catch (Throwable ignored) {
                writeFailed = true;
                return;
            } finally {
                timer.shutdown();
            }
        }

        /**
         * Callers hold the session lock.
         */
        private void stopQuietly() {
            try { engine.stop(); } catch (Throwable ignored) {}
            recording = false;
        }

        private void persist() {
            try {
                JSONObject value;
                // The snapshot is built under the lock so its fields agree; file IO happens after
                // the lock is released.
                synchronized (this) {
                    value = new JSONObject()
                            .put("schemaVersion", 1)
                            .put("scope", "one_authorized_post_upload_restart_read")
                            .put("category", category)
                            .put("readOutcome", readOutcome)
                            .put("recording", recording)
                            .put("operationFinished", ended != 0L)
                            .put("observationLimited", limited)
                            .put("elapsedMs", Math.max(
                                    0L,
                                    ((ended != 0L ? ended : System.nanoTime()) - started) / 1_000_000L))
                            .put("preCaptureElapsedMs", Math.max(
                                    0L,
                                    (started - job.started) / 1_000_000L))
                            .put("readStage", safeStage(job.stage))
                            .put("driverWait", safeWait(job.driverWait))
                            .put("workerAndOwnedCloserOnly", true)
                            .put("nativeTrace", safeTrace(new JSONObject(engine.snapshot())));
                    JSONObject context = targetContext();
                    if (context != null) value.put("targetContext", context);
                    JSONObject hostWindow = hostOpenWindow();
                    if (hostWindow != null) value.put("hostOpenWindow", hostWindow);
                    if (!job.serviceReadyCategory.equals("not_requested")) {
                        value.put("serviceReadiness", new JSONObject()
                                .put("category", job.serviceReadyCategory)
                                .put("probeStarts", job.serviceReadyProbeStarts)
                                .put("probeCompletions", job.serviceReadyProbeCompletions)
                                .put("probeTimeouts", job.serviceReadyProbeTimeouts)
                                .put("error", job.serviceReadyError)
                                .put("elapsedMs", job.serviceReadyElapsedMs));
                    }
                }
                // The whole write is abandoned if the trace fails validation or the bridge
                // snapshot throws.
                byte[] bytes = value.toString(2).getBytes("UTF-8");
                Path temp = folder.resolve("measurement.json.tmp");
                // Writing a temp file and then moving it replaces measurement.json in one step. If
                // the file system cannot do an atomic move, the write is marked as failed.
                Files.write(temp, bytes);
                Files.move(
                        temp,
                        folder.resolve("measurement.json"),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
                // A later successful write clears an earlier failure, so reportWriteFailed
                // reflects only the latest attempt.
                writeFailed = false;
            } catch (Throwable ignored) {
                writeFailed = true;
            }
        }

        synchronized void openBefore() {
            // Keeps only the first open start; openAfter keeps only the first end that follows it.
            if (engine != null && openStarted == 0L) openStarted = System.nanoTime();
        }

        synchronized void openAfter() {
            if (engine != null && openStarted != 0L && openEnded == 0L)
                openEnded = System.nanoTime();
        }

        synchronized JSONObject hostOpenWindow() {
            if (engine == null || openStarted == 0L || openEnded == 0L) return null;
            return DiagnosticClock.window(openStarted, openEnded)
                    .put("bindingHash", job.diagnosticBinding)
                    .put("expectedImageTag", job.diagnosticImageTag);
        }

        synchronized JSONObject targetContext() {
            // Attached only when the binding is 64 lowercase hex characters and the tag is 32. The
            // window runs from capture start to its end, or to now while recording.
            if (engine == null || !job.diagnosticBinding.matches("[a-f0-9]{64}")
                    || !job.diagnosticImageTag.matches("[a-f0-9]{32}")) return null;
            return DiagnosticClock.window(started, ended != 0L ? ended : System.nanoTime())
                    .put("bindingHash", job.diagnosticBinding)
                    .put("expectedImageTag", job.diagnosticImageTag);
        }

        synchronized boolean reportWriteFailed() {
            return writeFailed;
        }
    }
}
