/*
 * Stand-in for the native tracer of Win32 serial calls that RestartNativeCapture loads by
 * reflection; no such tracer can exist on this machine. It keeps the same static surface: a scope
 * begun once, joined and left by the thread that closes the traced port, tracing turned off by
 * setEnabled(false), and a snapshot {"clockFrequency":...,"records":[...]}. It records its own
 * calls: the begun scope as a "native.port_list_lock" call, each join as a "native.closePortNative"
 * call that the matching leave completes, timed on System.nanoTime (a clock of 1e9 ticks a second).
 */
package com.meldebex.coderon.diagnostics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeTraceBridge {
    static boolean scoped, enabled;
    static final JSONArray records = new JSONArray();

    public static synchronized boolean beginScoped() {
        if (scoped) return false;
        scoped = enabled = true; records.clear();
        long now = System.nanoTime();
        records.put(new JSONObject().put("call", "native.port_list_lock").put("startQpc", now).put("endQpc", now).put("result", true).put("error", 0));
        return true;
    }

    public static synchronized boolean joinScoped() {
        if (!enabled || records.length() >= 256) return false;
        records.put(new JSONObject().put("call", "native.closePortNative").put("startQpc", System.nanoTime())
                .put("endQpc", JSONObject.NULL).put("result", JSONObject.NULL).put("error", JSONObject.NULL));
        return true;
    }

    public static synchronized void leaveScoped() {
        for (int index = records.length() - 1; index >= 0; index--) {
            JSONObject record = records.getJSONObject(index);
            if (record.isNull("endQpc")) { record.put("endQpc", System.nanoTime()).put("result", true).put("error", 0); return; }
        }
    }

    public static synchronized void setEnabled(boolean value) { enabled = value; }

    public static synchronized String snapshot() {
        return new JSONObject().put("clockFrequency", 1_000_000_000L).put("records", records).toString();
    }
}
