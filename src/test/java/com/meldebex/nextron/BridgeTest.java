/*
 * Checks two refusals that need no board: an unknown channel name, and firmware images judged by
 * size, where 256 bytes pass and 255 are refused.
 */
package com.meldebex.nextron;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.meldebex.stubs.Host;

class BridgeTest {
    /**
     * Only the first byte is set and the rest stay zero, so the accepted and refused images differ
     * in length alone.
     */
    static String image(int size) { byte[] bytes = new byte[size]; bytes[0] = (byte) 0xE9; return Base64.getEncoder().encodeToString(bytes); }

    @Test void unknownChannelIsRefused() throws Exception {
        try (Host host = Bridge.start()) {
            assertEquals("Bilinmeyen işlem.", host.call("nope", "", new JSONObject()).getString("error"));
        }
    }

    @Test void firmwareTakesAnEsp32ImageAndRefusesOthers() throws Exception {
        try (Host host = Bridge.start()) {
            JSONObject good = host.call("firmware", "", new JSONObject().put("name", "a.bin").put("bytes", image(256)));
            assertEquals(256, good.getJSONObject("data").getInt("size"));
            assertEquals("Geçerli ESP32 uygulama dosyası değil.", host.call("firmware", "", new JSONObject().put("name", "c.bin").put("bytes", image(255))).getString("error"));
        }
    }
}
