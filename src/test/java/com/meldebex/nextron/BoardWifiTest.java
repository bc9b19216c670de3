/*
 * Runs the same board jobs over Wi-Fi. One board on COM14 offers only its TCP line protocol and is
 * a SPEEDRON; one on COM15 offers only its HTTP service. Bridge.start gets HOST so that the bridge
 * reaches the board on the loopback address. The tests cover connect, poll, service measurement,
 * PID, sequences, tactic settings, name and password change, staging the service image, upload,
 * and the HTTP refusals. Each call's data is lenient JSON text that closes with "}".
 */
package com.meldebex.nextron;

import static com.meldebex.nextron.Board.error;
import static com.meldebex.nextron.Board.firmware;
import static com.meldebex.nextron.Board.image;
import static com.meldebex.nextron.Board.ok;
import static com.meldebex.nextron.Board.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.meldebex.stubs.Host;

/** Board jobs over Wi-Fi: the stand-in's TCP line protocol on 127.0.0.1:3232 and its HTTP service on 127.0.0.1:80. */
class BoardWifiTest {
    /**
     * HOST is a JVM option passed to Bridge.start. HTTP is an unclosed prefix: callers add more
     * fields and the closing brace, for example HTTP + ",mask:2}".
     */
    static final String HOST = "-Dcoderon.boardHost=127.0.0.1", TCP_ID = "A1B2C3D4000E", HTTP = "{deviceId:'A1B2C3D4000F'";

    @Test void wifiCheckAndActionsOverTcp() throws Exception {
        try (AutoCloseable board = Board.start("COM14", "--http", "0", "--model", "SPEEDRON"); Host host = Bridge.start(HOST)) {
            assertEquals("wifi", ok(host, "connect", "{transport:'wifi',password:'Nextron2026'}").getString("transport"));
            // A wifi connect stores the prefs:wifiProtocol entry for the device as "true", which
            // shows up as a vault change line.
            host.await(line -> "true".equals(line.optQuery("/args/changes/prefs:wifiProtocol:" + TCP_ID)), 1000);
            assertEquals(TCP_ID, ok(host, "wifiCheck", "{deviceId:'" + TCP_ID + "'}").getString("id"));
            String wifi = "{transport:'wifi',deviceId:'" + TCP_ID + "'";
            assertEquals(16, ok(host, "poll", wifi + "}").getJSONObject("adcData").getJSONArray("raw").length());
            assertTrue(ok(host, "serviceMeasure", wifi + ",battery:true}").getBoolean("ready"));
            // pidGet works over TCP, while the HTTP refusal test shows that PID over HTTP is
            // refused.
            assertEquals(2, ok(host, "pidGet", wifi + ",projectId:'demo',mask:2}").getInt("mask"));
            firmware(host, image("CodeRon wifi", 6000), "SPEEDRON");
            assertTrue(ok(host, "upload", wifi + "}").getBoolean("verified"));
            // A deviceId other than the connected board's is refused by wifiCheck.
            assertEquals("Seçili kart Wi-Fi bağlantısıyla eşleşmiyor.", error(host, "wifiCheck", "{deviceId:'0123456789AB',password:'Nextron2026'}"));
        }
    }

    @Test void httpConnectPollSequencesTacticsSettingsAndUpload() throws Exception {
        try (AutoCloseable board = Board.start("COM15", "--tcp", "0"); Host host = Bridge.start(HOST)) {
            JSONObject info = ok(host, "connect", "{password:'Nextron2026'}");
            assertEquals("A1B2C3D4000F", info.getString("id"));
            // The connect reply does not include the HTTP session token.
            assertFalse(info.has("token"));
            assertEquals(16, ok(host, "poll", HTTP + "}").getJSONObject("adcData").getJSONArray("raw").length());
            String steps = "[{left:120,right:80,ms:400}]", values = "{speed:200,turnSpeed:150,turnMs:300,lineThreshold:1800,opponentThreshold:1200}";
            ok(host, "sequenceWrite", HTTP + ",projectId:'demo',mask:2,finishStop:false,steps:" + steps + "}");
            assertTrue(new JSONArray(steps).similar(ok(host, "sequenceRead", HTTP + ",projectId:'demo',mask:2}").getJSONArray("steps")));
            ok(host, "tuneWrite", HTTP + ",mask:2,values:" + values + "}");
            assertTrue(new JSONObject(values).similar(ok(host, "tuneRead", HTTP + ",mask:2}").getJSONObject("values")));
            // Here the reply data is a JSON string, not an object, so it is parsed again; the new
            // name then shows up on the next poll. The upload reply is read the same way.
            assertTrue(new JSONObject(request(host, "settings", HTTP + ",name:'Robotum',newPassword:'YeniSifre2026'}").getString("data")).getBoolean("passwordChanged"));
            assertEquals("Robotum", ok(host, "poll", HTTP + "}").getString("name"));
            firmware(host, image("CodeRon http", 6000), "NEXTRON");
            assertTrue(new JSONObject(request(host, "upload", HTTP + "}").getString("data")).getBoolean("verified"));
            host.await(line -> "uploadLock".equals(line.optString("event")) && !line.getBoolean("value"), 1000);
        }
    }

    @Test void migrationStageSelectsTheServiceImage() throws Exception {
        try (AutoCloseable board = Board.start("COM15", "--tcp", "0"); Host host = Bridge.start(HOST)) {
            // Staging selects the bundled service image, whose reported size must equal
            // stubs/assets/service.bin; the upload after it names no device, only the password.
            JSONObject staged = ok(host, "migrationStage", "{}");
            assertEquals("CodeRon-service.bin", staged.getString("name"));
            assertEquals(Files.size(Path.of("stubs/assets/service.bin")), staged.getLong("size"));
            assertTrue(new JSONObject(request(host, "upload", "{password:'Nextron2026'}").getString("data")).getBoolean("verified"));
        }
    }

    @Test void httpRefusals() throws Exception {
        // Started with --tactics 0, the board has no tactic settings support, so tuneRead is
        // refused.
        try (AutoCloseable board = Board.start("COM15", "--tcp", "0", "--tactics", "0"); Host host = Bridge.start(HOST)) {
            assertEquals("Şifre yanlış. Cihazın panel şifresini kontrol edin.", error(host, "connect", "{password:'yanlis-sifre'}"));
            ok(host, "connect", "{password:'Nextron2026'}");
            assertEquals("Farklı robota bağlısınız. Seçili robotun Wi-Fi ağına geçin.", error(host, "poll", "{deviceId:'0123456789AB',password:'Nextron2026'}"));
            assertEquals("Kartta taktik ayar desteği yok. Firmware entegrasyonu gerekiyor.", error(host, "tuneRead", HTTP + ",mask:1}"));
            // speed 256 is refused; 200 was accepted in the HTTP test above.
            assertEquals("Ayar aralık dışında.", error(host, "tuneWrite", HTTP + ",mask:1,values:{speed:256}}"));
            // This text has no Turkish letters, unlike the serial refusal for mask 15, so it must
            // be compared exactly as written.
            assertEquals("Dort ON servis icin ayrildi.", error(host, "sequenceRead", HTTP + ",projectId:'demo',mask:15}"));
            assertEquals("Ad veya şifre biçimi geçersiz.", error(host, "settings", HTTP + ",name:'a b'}"));
            // Over HTTP, PID actions are refused with a message that starts by pointing to
            // Bluetooth.
            assertTrue(error(host, "pidGet", HTTP + ",projectId:'demo',mask:1}").startsWith("PID için Bluetooth"));
            byte[] unchecked = new byte[4096];
            unchecked[0] = (byte) 0xE9;
            firmware(host, unchecked, "NEXTRON");
            // The board's HTTP status 400 for the unverified image surfaces as an error with this
            // prefix.
            assertTrue(error(host, "upload", HTTP + "}").startsWith("Kart yanıtı 400"));
        }
    }
}
