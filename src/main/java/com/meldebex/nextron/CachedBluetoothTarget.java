/*
 * Holds a snapshot of one device's info message with its connection, port and receipt times. It
 * serves the snapshot back only while the request still names the same target and the snapshot is
 * under 15 seconds old.
 */
package com.meldebex.nextron;

import java.util.Arrays;

import org.json.JSONObject;

final class CachedBluetoothTarget {
    static final long MAX_AGE_NANOS = 15_000_000_000L;
    final Object connection, source;
    final JSONObject bootDiagnostics;
    final long epoch, receivedAtMs, receivedNanos;
    final String port, id, model, profile;

    CachedBluetoothTarget(JSONObject info, Object connection, long connectionEpoch, String port,
            long receivedMs, long receivedNanos) {
        this(info, connection, connectionEpoch, port, receivedMs, receivedNanos, null);
    }

    CachedBluetoothTarget(JSONObject info, Object connection, long connectionEpoch, String port,
            long receivedMs, long receivedNanos, JSONObject boot) {
        // Round-tripping through toString gives the cache its own copy, so later edits to the
        // caller's object do not reach it; read copies again on the way out.
        this.bootDiagnostics = boot == null ? null : new JSONObject(boot.toString());
        this.connection = connection; epoch = connectionEpoch; this.port = port; source = info;
        id = info.optString("id"); model = info.optString("model"); profile = info.optString("profile");
        this.receivedAtMs = receivedMs; this.receivedNanos = receivedNanos;
    }

    static JSONObject unavailable(String category) { return new JSONObject().put("available", false).put("category", category); }
    static boolean validSelection(JSONObject source) {
        // Exactly three keys are allowed, and because each is checked by pattern, a missing one
        // fails too. Port must match COM1 through COM9999, and deviceId must be 12 hex digits.
        return source.length() == 3 && source.optString("port").matches("COM[1-9][0-9]{0,3}")
                && source.optString("deviceId").matches("[A-Fa-f0-9]{12}")
                && Arrays.asList("NEXTRON", "SPEEDRON").contains(source.optString("model"));
    }

    JSONObject read(JSONObject request, long nowNanos) {
        if (!port.equals(request.optString("port"))
                || !id.equals(request.optString("deviceId"))
                || !model.equals(request.optString("model"))) return unavailable("target_changed");
        // Age is measured on the nanosecond clock; a negative age, or one of 15,000,000,000 ns or
        // more, reports info_not_fresh.
        long age = nowNanos - receivedNanos;
        if (receivedAtMs <= 0 || age < 0 || age >= MAX_AGE_NANOS) return unavailable("info_not_fresh");
        if (!profile.matches("[a-f0-9]{64}")) return unavailable("profile_unavailable");
        JSONObject out = new JSONObject().put("available", true).put("port", port)
                .put("deviceId", id).put("model", model).put("profile", profile)
                .put("infoReceivedAtMs", receivedAtMs);
        if (bootDiagnostics != null) out.put("bootDiagnostics", new JSONObject(bootDiagnostics.toString()));
        return out;
    }
}
