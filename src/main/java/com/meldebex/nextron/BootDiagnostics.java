/*
 * Validates a boot diagnostics record sent by a device and wraps it with host timing and a binding
 * hash. sanitize accepts only an object with exactly the expected keys, types and self-consistent
 * values, and rebuilds a fresh copy from the checked fields; any mismatch or exception yields
 * null. imageTag extracts the single embedded tag from a firmware image, and cached combines a
 * sanitized record with DiagnosticClock results.
 */
package com.meldebex.nextron;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class BootDiagnostics {
    static final String[] NUMBERS = {"resetReason", "uptimeMs", "beginReturnedAtMs",
            "startEventAtMs", "startStatus", "extraStartEvents"};
    static final String[] BOOLS = {"beginReturned", "beginOkay", "startEventSeen", "startOkay"};

    static JSONObject sanitize(Object source) {
        try {
            if (!(source instanceof JSONObject)) return null;
            JSONObject raw = (JSONObject) source;
            HashSet<String> keys = new HashSet<>(Arrays.asList(
                    "schema", "bootTag", "imageTag"));
            Collections.addAll(keys, NUMBERS);
            Collections.addAll(keys, BOOLS);
            // The key set must match exactly (13 keys), so any extra or missing field rejects the
            // record; schema must be numerically 1, bootTag must be 16 lowercase hex characters
            // and imageTag 32.
            if (!raw.keySet().equals(keys) || !(raw.opt("schema") instanceof Number)
                    || raw.getDouble("schema") != 1 || !(raw.opt("bootTag") instanceof String)
                    || !raw.getString("bootTag").matches("[a-f0-9]{16}")
                    || !(raw.opt("imageTag") instanceof String)
                    || !raw.getString("imageTag").matches("[a-f0-9]{32}")) return null;
            JSONObject out = new JSONObject().put("schema", 1)
                    .put("bootTag", raw.getString("bootTag"))
                    .put("imageTag", raw.getString("imageTag"));
            for (String key : NUMBERS) {
                Object value = raw.opt(key);
                if (!(value instanceof Number)) return null;
                double number = ((Number) value).doubleValue();
                // Each counter must be a finite whole number from 0 to 4294967295, the unsigned
                // 32-bit range; 12.5 or -1 returns null, while 12.0 is stored as the long 12.
                if (!Double.isFinite(number) || number != Math.rint(number) || number < 0
                        || number > 4294967295.0) return null;
                out.put(key, (long) number);
            }
            for (String key : BOOLS) {
                if (!(raw.opt(key) instanceof Boolean)) return null;
                out.put(key, raw.getBoolean(key));
            }
            // A begin that never returned cannot report success or a timestamp, and an unseen
            // start event must leave every start field false or zero.
            if (!raw.getBoolean("beginReturned") && (raw.getBoolean("beginOkay")
                    || raw.getLong("beginReturnedAtMs") != 0)) return null;
            if (!raw.getBoolean("startEventSeen") && (raw.getBoolean("startOkay")
                    || raw.getLong("startEventAtMs") != 0 || raw.getLong("startStatus") != 0
                    || raw.getLong("extraStartEvents") != 0)) return null;
            // When the start event was seen, startOkay must be true exactly when startStatus is 0.
            if (raw.getBoolean("startEventSeen") && raw.getBoolean("startOkay")
                    != (raw.getLong("startStatus") == 0)) return null;
            long uptime = raw.getLong("uptimeMs");
            // Uptime is capped at 86,400,000 ms (one day), and neither timestamp may exceed it;
            // uptimeMs 1000 with beginReturnedAtMs 1200 is rejected.
            if (uptime > 86_400_000L || raw.getLong("beginReturnedAtMs") > uptime
                    || raw.getLong("startEventAtMs") > uptime) return null;
            return out;
        } catch (Exception error) {
            return null;
        }
    }

    static String imageTag(byte[] image) {
        Matcher matcher = Pattern
                .compile("CODERON_BOOT_DIAG_V1_([a-f0-9]{32})")
                .matcher(new String(image, StandardCharsets.ISO_8859_1));
        if (!matcher.find()) return "";
        String tag = matcher.group(1);
        // A second match makes the tag ambiguous, so both zero markers and several markers give
        // the empty string.
        return matcher.find() ? "" : tag;
    }

    static JSONObject cached(JSONObject info, String port, long requestedNanos, long receivedNanos) {
        JSONObject boot = sanitize(info.opt("bootDiagnostics"));
        // A request time later than the receive time is an impossible window and yields null.
        if (boot == null || requestedNanos > receivedNanos) return null;
        return new JSONObject().put("schema", 1).put("boot", boot)
                .put("hostClock", DiagnosticClock.window(requestedNanos, receivedNanos))
                .put("bindingHash", DiagnosticClock.binding(port, info.optString("id"),
                        info.optString("model"), info.optString("profile")));
    }
}
