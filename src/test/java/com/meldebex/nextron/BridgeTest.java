package com.meldebex.nextron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.meldebex.stubs.Host;

class BridgeTest {
    static String image(int size, int first) { byte[] bytes = new byte[size]; bytes[0] = (byte) first; return Base64.getEncoder().encodeToString(bytes); }

    @Test void unknownChannelIsRefused() throws Exception {
        try (Host host = Bridge.start()) {
            assertEquals("Bilinmeyen işlem.", host.call("nope", "", new JSONObject()).getString("error"));
        }
    }

    @Test void firmwareTakesAnEsp32ImageAndRefusesOthers() throws Exception {
        try (Host host = Bridge.start()) {
            JSONObject good = host.call("firmware", "", new JSONObject().put("name", "a.bin").put("bytes", image(256, 0xE9)));
            assertEquals(256, good.getJSONObject("data").getInt("size"));
            assertEquals("Geçerli ESP32 uygulama dosyası değil.", host.call("firmware", "", new JSONObject().put("name", "b.bin").put("bytes", image(256, 0x7F))).getString("error"));
            assertEquals("Geçerli ESP32 uygulama dosyası değil.", host.call("firmware", "", new JSONObject().put("name", "c.bin").put("bytes", image(255, 0xE9))).getString("error"));
        }
    }

    @Test void forgetDropsTheDeviceFromTheVault() throws Exception {
        try (Host host = Bridge.start()) {
            host.send(new JSONObject().put("id", 1).put("channel", "request").put("action", "forget").put("data", "{\"deviceId\":\"A1B2C3D4E5F6\"}"));
            JSONObject reply = host.await(line -> line.optInt("id") == 1 && line.has("error"), 30000);
            assertTrue(reply.isNull("error"));
            JSONObject edit = host.await(line -> "vaultEdit".equals(line.optString("op")), 1000);
            assertTrue(edit.getJSONObject("args").getJSONObject("changes").isNull("A1B2C3D4E5F6"));
            host.await(line -> "vaultEdit".equals(line.optString("op")) && line.getJSONObject("args").getJSONObject("changes").has("prefs:wifiProtocol:A1B2C3D4E5F6"), 1000);
        }
    }

    @Test void saveWithoutACompiledImageFails() throws Exception {
        try (Host host = Bridge.start()) {
            assertEquals("Önce kodu derleyin.", host.call("compiler", "save", new JSONObject().put("name", "x.bin")).getString("error"));
        }
    }
}
