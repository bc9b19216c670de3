/*
 * Holds the shared state of one restart read across the worker thread, its timers, a stack
 * observer and a port-closing thread. The worker moves through stages with stage, attach and
 * check, which throw RestartReadFailure once cancel or the deadline has set a reason. cancel
 * interrupts the worker and closes the owned port on a separate daemon thread, and drainClose
 * waits for that thread. finish is a one-shot latch that cancels the timers and silences later
 * observe and progress calls.
 */
package com.meldebex.nextron;

import com.fazecast.jSerialComm.SerialPort;

import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

final class RestartReadJob {
    final int id;
    final long started = System.nanoTime();
    final long deadline;
    volatile long stageAt = started;
    /**
     * Starts as the inert NONE session.
     */
    volatile RestartNativeCapture.Session nativeCapture = RestartNativeCapture.Session.NONE;
    volatile String diagnosticBinding = "";
    volatile String diagnosticImageTag = "";
    volatile String serviceReadyCategory = "not_requested";
    volatile long serviceReadyElapsedMs;
    volatile int serviceReadyProbeCompletions;
    volatile int serviceReadyProbeStarts;
    volatile int serviceReadyProbeTimeouts;
    volatile int serviceReadyError;
    volatile String stage = "queue";
    volatile String cancelReason = "";
    volatile Thread thread;
    volatile Thread closer;
    volatile SerialPort ownedPort;
    volatile ScheduledFuture<?> timer;
    volatile ScheduledFuture<?> observer;
    volatile String driverWait = "unknown";
    volatile Runnable progressSink;
    private int observeCount;
    private int progressCount;
    private boolean finished;
    volatile PortTrace portTrace;
    volatile PortTrace normalPortTrace;
    volatile PortTrace previousCloseTrace;
    volatile RobotBluetooth portOwner;

    RestartReadJob(int id, long timeoutMs) {
        this.id = id;
        // The timeout is clamped to 1..15000 ms: 0 gives 1 ms, and 60000 gives 15000 ms.
        deadline = started + Math.min(15_000L, Math.max(1L, timeoutMs)) * 1_000_000L;
    }

    long elapsed() {
        return Math.max(0L, (System.nanoTime() - started) / 1_000_000L);
    }

    void check() throws DeviceLinks.RestartReadFailure {
        // A passed deadline goes through cancel, so the queue-stage rewrite and the port close
        // apply to it as well.
        if (cancelReason.isEmpty() && System.nanoTime() >= deadline) cancel("read_timeout");
        if (!cancelReason.isEmpty()) throw new DeviceLinks.RestartReadFailure(cancelReason);
    }

    void stage(String name) throws DeviceLinks.RestartReadFailure {
        // Checking on both sides of the switch catches a cancel that lands while the stage
        // changes.
        check();
        stage = name;
        stageAt = System.nanoTime();
        check();
    }

    void attach(SerialPort port) throws DeviceLinks.RestartReadFailure {
        // The port is stored before the check, so a cancel arriving afterwards closes it; if the
        // job is already cancelled, check throws.
        ownedPort = port;
        check();
    }

    void progress() {
        Runnable sink;
        synchronized (this) {
            // At most 32 notifications per job; the sink runs outside the lock.
            if (progressCount >= 32 || finished) return;
            progressCount++;
            sink = progressSink;
        }
        if (sink != null) sink.run();
    }

    void observe() {
        Thread current = thread;
        synchronized (this) {
            // At most 4 stack samples of the worker, taken from another thread.
            if (finished || observeCount >= 4 || current == null) return;
            observeCount++;
        }
        driverWait = waitKind(current.getStackTrace(), current.getState());
        progress();
    }

    /**
     * The first native jSerialComm open, close or config frame decides the result. Otherwise a
     * serial frame together with a lock-acquisition frame gives "configuration_lock"; failing
     * both, the thread state decides.
     */
    static String waitKind(StackTraceElement[] frames, Thread.State threadState) {
        boolean serial = false;
        boolean lock = false;
        for (StackTraceElement frame : frames) {
            String owner = frame.getClassName();
            String method = frame.getMethodName();
            if (owner.equals("com.fazecast.jSerialComm.SerialPort")) {
                serial = true;
                if (frame.isNativeMethod()) {
                    if (method.equals("openPortNative")) return "serial_open_native";
                    if (method.equals("closePortNative")) return "serial_close_native";
                    if (method.equals("configPort")) return "serial_config_native";
                }
            }
            if (owner.startsWith("java.util.concurrent.locks.")
                    && (method.equals("lock") || method.equals("acquire") || method.equals("parkAndCheckInterrupt"))) {
                lock = true;
            }
        }
        if (serial && lock) return "configuration_lock";
        return threadState == Thread.State.WAITING
                || threadState == Thread.State.TIMED_WAITING
                || threadState == Thread.State.BLOCKED ? "java_wait" : "java_run";
    }

    synchronized void cancel(String reason) {
        if (!finished && cancelReason.isEmpty()) {
            // The first reason wins. Any cancel while still queued is reported as "queue_timeout",
            // whatever reason was passed.
            cancelReason = stage.equals("queue") ? "queue_timeout" : reason;
            Thread current = thread;
            if (current != null) current.interrupt();
            SerialPort port = ownedPort;
            if (port != null) {
                // Closing on its own thread keeps cancel, which holds the job lock, from blocking
                // on a native close.
                closer = new Thread(() -> {
                    try {
                        if (portOwner != null) portOwner.closeOwned(port, portTrace);
                        else port.closePort();
                    } catch (Exception ignored) {}
                }, "restart-read-close");
                closer.setDaemon(true);
                closer.start();
            }
        }
    }

    void drainClose() {
        Thread current = closer;
        if (current == null) return;
        // Retries after interrupts until the closer has ended.
        while (current.isAlive()) {
            try { current.join(); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Returns true only to the first caller.
     */
    synchronized boolean finish() {
        if (finished) return false;
        finished = true;
        if (timer != null) timer.cancel(false);
        if (observer != null) observer.cancel(false);
        return true;
    }

    JSONObject diagnostic(String category) {
        JSONObject value = new JSONObject()
                .put("restartReadCategory", category)
                .put("restartReadStage", stage)
                .put("restartReadElapsedMs", elapsed())
                .put("restartReadStageElapsedMs", Math.max(0L, (System.nanoTime() - stageAt) / 1_000_000L))
                .put("driverWait", driverWait);
        if (portTrace != null) value.put("portTrace", portTrace.snapshot());
        if (normalPortTrace != null) value.put("normalPortTrace", normalPortTrace.snapshot());
        if (previousCloseTrace != null) {
            value.put("previousCloseTrace", previousCloseTrace.snapshot());
        }
        return value;
    }
}
