/*
 * Gives diagnostics a per-process time base and identity. ORIGIN and a random DOMAIN are fixed
 * when the class loads. at() turns nanoTime values into milliseconds since ORIGIN, window()
 * reports a before/after pair under DOMAIN, and binding() hashes DOMAIN together with a target's
 * fields.
 */
package com.meldebex.nextron;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class DiagnosticClock {
    static final long ORIGIN = System.nanoTime();
    static final String DOMAIN = UUID.randomUUID().toString();
    /**
     * For example, a nanoTime 2500000 ns after ORIGIN gives 2.5.
     */
    static double at(long nanoTime) { return (nanoTime - ORIGIN) / 1_000_000.0; }
    /**
     * Newline separators keep adjacent fields from running together. The result is 64 lowercase
     * hex characters and differs for each process because DOMAIN does.
     */
    static String binding(String port, String deviceId, String model, String profile) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((DOMAIN + "\n" + port + "\n" + deviceId + "\n" +
                            model + "\n" + profile).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    static JSONObject window(long before, long after) {
        return new JSONObject().put("domain", DOMAIN).put("beforeMs", at(before))
                .put("afterMs", at(after));
    }
}
