/*
 * Runs the "request" channel's board jobs over serial links. Each test starts one or two board
 * processes through Board.serial on COM11 to COM13, with TCP and HTTP off, and then a host through
 * Bridge.start. A device is first linked with btConnect; later actions name it by deviceId with
 * transport 'bluetooth', built by bt. The tests cover port listing, service measurement, switch
 * calibration, sequences, PID settings on a SPEEDRON, upload in two block modes, forgetting a
 * device, and the refusals for bad passwords, ids, models, ranges, projects and images.
 * Try-with-resources closes the host before the boards.
 */
package com.meldebex.nextron;

import static com.meldebex.nextron.Board.error;
import static com.meldebex.nextron.Board.firmware;
import static com.meldebex.nextron.Board.image;
import static com.meldebex.nextron.Board.ok;
import static com.meldebex.nextron.Board.request;
import static com.meldebex.nextron.Board.serial;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.meldebex.stubs.Host;

/** Board jobs over the serial link: the board stand-in's pty as COM11 to COM13. */
class BoardBluetoothTest {
    /**
     * These are the ids the tests expect back from a board started with the default model and from
     * one started with --model SPEEDRON.
     */
    static final String NEXTRON = "A1B2C3D4000B", SPEEDRON = "A1B2C3D4000C";

    /**
     * more is added inside the braces and must start with a comma: bt("X", ",mask:3") gives
     * {deviceId:'X',transport:'bluetooth',mask:3}.
     */
    static String bt(String id, String more) { return "{deviceId:'" + id + "',transport:'bluetooth'" + more + "}"; }

    /**
     * Begin returns a session id that each later step must carry. All 16 switch positions, masks 0
     * to 15, are measured before status reports complete and commit marks the board calibrated.
     * The refusal tests show that sequenceRead needs this first.
     */
    static void calibrate(Host host, String id) throws Exception {
        String session = ",session:'" + ok(host, "calibrationBegin", bt(id, ",battery:true")).getString("session") + "'";
        for (int mask = 0; mask < 16; mask++) ok(host, "calibrationMeasure", bt(id, session + ",mask:" + mask));
        assertTrue(ok(host, "calibrationStatus", bt(id, session)).getBoolean("complete"));
        assertTrue(ok(host, "calibrationCommit", bt(id, session)).getBoolean("calibrated"));
    }

    @Test void usbPortsAndBtScanListTheBoardsPort() throws Exception {
        try (AutoCloseable board = serial("COM11"); Host host = Bridge.start()) {
            JSONObject listed = null;
            // listed stays null if COM11 is not among the ports, and then listed.getString throws,
            // which fails the test.
            for (Object port : ok(host, "usbPorts", "{}").getJSONArray("ports"))
                if (((JSONObject) port).getString("address").equals("COM11")) listed = (JSONObject) port;
            assertEquals("PTY Device", listed.getString("name"));
            assertFalse(listed.getBoolean("bluetooth"));
            // btScan returns a plain array as data; toList turns each entry into a Map, whose
            // toString holds "address=COM11".
            assertTrue(request(host, "btScan", "{}").getJSONArray("data").toList().toString().contains("address=COM11"));
        }
    }

    @Test void btConnectThenServiceCalibrationWifiAndSequences() throws Exception {
        try (AutoCloseable board = serial("COM11"); Host host = Bridge.start()) {
            // A successful connect stores the device in the vault, which shows up as a vaultSet
            // line keyed by the device id.
            JSONObject info = ok(host, "btConnect", "{address:'COM11',password:'Nextron2026'}");
            assertEquals(NEXTRON, info.getString("id"));
            assertEquals("bluetooth", info.getString("transport"));
            host.await(line -> "vaultSet".equals(line.optString("op")) && NEXTRON.equals(line.getJSONObject("args").getString("key")), 1000);
            assertEquals(16, ok(host, "poll", bt(NEXTRON, "")).getJSONObject("adcData").getJSONArray("raw").length());
            // serviceGet reports not ready until serviceMeasure with battery:true has run once.
            assertFalse(ok(host, "serviceGet", bt(NEXTRON, "")).getBoolean("ready"));
            assertTrue(ok(host, "serviceMeasure", bt(NEXTRON, ",battery:true")).getBoolean("ready"));
            calibrate(host, NEXTRON);
            assertTrue(ok(host, "calibrationGet", bt(NEXTRON, "")).getBoolean("calibrated"));
            // A fresh calibration session is cancelled, and the reply carries an empty session;
            // the calibration committed above stays, as calibrationGet showed.
            String session = ok(host, "calibrationBegin", bt(NEXTRON, ",battery:true")).getString("session");
            assertEquals("", ok(host, "calibrationCancel", bt(NEXTRON, ",session:'" + session + "'")).getString("session"));
            assertTrue(ok(host, "wifiStart", bt(NEXTRON, "")).getBoolean("wifi"));
            String steps = "[{left:100,right:-100,ms:500},{left:0,right:0,ms:200}]";
            ok(host, "sequenceWrite", bt(NEXTRON, ",projectId:'demo',mask:3,finishStop:true,steps:" + steps));
            // The steps read back from mask 3 must match the written JSON in content; similar
            // compares the structure, not the text.
            assertTrue(new JSONArray(steps).similar(ok(host, "sequenceRead", bt(NEXTRON, ",projectId:'demo',mask:3")).getJSONArray("steps")));
        }
    }

    @Test void pidActionsOnASpeedron() throws Exception {
        try (AutoCloseable board = serial("COM12", "--model", "SPEEDRON"); Host host = Bridge.start()) {
            ok(host, "btConnect", "{address:'COM12',model:'SPEEDRON'}");
            // saved holds the eight PID values; the refusal test later shows that index 3 may not
            // exceed index 4, and here 120 is below 200.
            String pid = ",projectId:'demo',mask:2", saved = "[1200,300,50,120,200,80,10,1]";
            assertEquals(8, ok(host, "pidGet", bt(SPEEDRON, pid)).getJSONArray("values").length());
            // mode 'save' stores the values, so temporary is false; mode 'ram' sets them for now
            // only, so temporary is true. pidReload then brings back the saved set, not the ram
            // one.
            assertFalse(ok(host, "pidSet", bt(SPEEDRON, pid + ",mode:'save',values:" + saved)).getBoolean("temporary"));
            assertTrue(ok(host, "pidSet", bt(SPEEDRON, pid + ",mode:'ram',values:[900,0,0,100,150,60,5,0]")).getBoolean("temporary"));
            assertTrue(new JSONArray(saved).similar(ok(host, "pidReload", bt(SPEEDRON, pid)).getJSONArray("values")));
            // order lists three sensor indices, so the sensor count becomes 3, and pidSense below
            // returns three normalized values.
            assertEquals(3, ok(host, "pidConfig", bt(SPEEDRON, pid + ",order:[3,0,7],white:1")).getJSONObject("sensor").getInt("count"));
            assertTrue(ok(host, "pidCalBegin", bt(SPEEDRON, pid)).getJSONObject("sensor").getBoolean("capturing"));
            assertTrue(ok(host, "pidCalCommit", bt(SPEEDRON, pid)).getJSONObject("sensor").getBoolean("calibrated"));
            JSONObject sense = ok(host, "pidSense", bt(SPEEDRON, pid));
            assertEquals(3, sense.getJSONArray("normalized").length());
            assertTrue(sense.getBoolean("valid"));
            // A capture started and then cancelled ends with capturing false.
            ok(host, "pidCalBegin", bt(SPEEDRON, pid));
            assertFalse(ok(host, "pidCalCancel", bt(SPEEDRON, pid)).getJSONObject("sensor").getBoolean("capturing"));
        }
    }

    @Test void uploadInRawBlocksAndInHexData() throws Exception {
        // Both boards take the same image, selected once: COM11 in raw blocks, and COM13, started
        // with --binaryBlock 0, in hex data, as the test name gives.
        try (AutoCloseable raw = serial("COM11"); AutoCloseable hex = serial("COM13", "--binaryBlock", "0"); Host host = Bridge.start()) {
            firmware(host, image("CodeRon test", 9000), "NEXTRON");
            for (String port : new String[] {"COM11", "COM13"}) {
                String id = ok(host, "btConnect", "{address:'" + port + "'}").getString("id");
                assertTrue(ok(host, "upload", bt(id, "")).getBoolean("verified"));
            }
            // After both uploads, the host must have seen progress reach 100 and the upload lock
            // released.
            host.await(line -> "uploadProgress".equals(line.optString("event")) && line.getInt("value") == 100, 1000);
            host.await(line -> "uploadLock".equals(line.optString("event")) && !line.getBoolean("value"), 1000);
        }
    }

    @Test void btStatusListsTheLinkWhileDiscoveryFindsNoBluetoothPort() throws Exception {
        try (AutoCloseable board = serial("COM11"); Host host = Bridge.start()) {
            ok(host, "btConnect", "{address:'COM11'}");
            assertEquals(NEXTRON, ok(host, "btStatus", "{}").getJSONArray("devices").getJSONObject(0).getString("id"));
            // The port is listed with bluetooth false, so forced discovery finds no Bluetooth port
            // and btAutoConnect fails with its "no board found" message, while btStatus still
            // lists the serial link.
            assertTrue(request(host, "btDiscover", "{force:true}").getJSONArray("data").isEmpty());
            assertEquals("Kart bulunamadı. Windows Bluetooth eşleştirmesini ve servis modunu kontrol edin.", error(host, "btAutoConnect", "{}"));
        }
    }

    @Test void forgetClosesTheLinkAndDropsTheDeviceFromTheVault() throws Exception {
        try (AutoCloseable board = serial("COM11"); Host host = Bridge.start()) {
            ok(host, "btConnect", "{address:'COM11'}");
            ok(host, "forget", "{deviceId:'" + NEXTRON + "'}");
            // Forget removes both the device entry and its wifiProtocol preference; each key shows
            // up as a vaultEdit change set to null.
            for (String key : new String[] {NEXTRON, "prefs:wifiProtocol:" + NEXTRON})
                host.await(line -> "vaultEdit".equals(line.optString("op")) && JSONObject.NULL.equals(line.optQuery("/args/changes/" + key)), 1000);
            assertTrue(ok(host, "btStatus", "{}").getJSONArray("devices").isEmpty());
            // After forget, actions on the device are refused until it is connected again.
            assertEquals("Cihazı yeniden bağlayın.", error(host, "poll", bt(NEXTRON, "")));
        }
    }

    @Test void refusesWrongPasswordOtherTargetsAndValuesOutOfRange() throws Exception {
        try (AutoCloseable board = serial("COM12", "--model", "SPEEDRON"); Host host = Bridge.start()) {
            // A wrong password is refused, and so is a deviceId that does not match the board's id
            // or model.
            assertEquals("Şifre yanlış.", error(host, "btConnect", "{address:'COM12',model:'SPEEDRON',password:'yanlis-sifre'}"));
            assertEquals("Kart kimliği veya modeli eşleşmiyor.", error(host, "btConnect", "{address:'COM12',model:'SPEEDRON',deviceId:'0123456789AB'}"));
            ok(host, "btConnect", "{address:'COM12',model:'SPEEDRON'}");
            // sequenceRead is refused before calibration; after calibration, mask 15 is still
            // refused because all four ON positions are kept for service.
            assertEquals("Önce 16 konum switch kalibrasyonunu tamamla.", error(host, "sequenceRead", bt(SPEEDRON, ",projectId:'demo',mask:0")));
            calibrate(host, SPEEDRON);
            assertEquals("Dört ON servis için ayrıldı.", error(host, "sequenceRead", bt(SPEEDRON, ",projectId:'demo',mask:15")));
            // left 256 is refused, while values such as 100, -100 and 50 pass in the other tests.
            assertEquals("Adım aralık dışında.", error(host, "sequenceWrite", bt(SPEEDRON, ",projectId:'demo',mask:1,finishStop:false,steps:[{left:256,right:0,ms:100}]")));
            String pid = ",projectId:'demo',mask:1,mode:'ram',values:";
            // 500001 is out of range for a PID value. In the second set, index 3 (200) is above
            // index 4 (120), which is refused.
            assertEquals("PID değeri aralık dışında.", error(host, "pidSet", bt(SPEEDRON, pid + "[500001,0,0,0,0,0,0,0]")));
            assertEquals("Temel hız azami hızı aşamaz.", error(host, "pidSet", bt(SPEEDRON, pid + "[1,1,1,200,120,1,1,1]")));
            // A projectId other than the one the board's program belongs to is refused.
            assertEquals("Karttaki program açık projeye ait değil. Doğru projeyi aç veya derleyip yükle.", error(host, "pidGet", bt(SPEEDRON, ",projectId:'other',mask:1")));
        }
    }

    @Test void refusesAnotherProjectsSequenceAndAnUnverifiedUpload() throws Exception {
        try (AutoCloseable board = serial("COM11"); Host host = Bridge.start()) {
            ok(host, "btConnect", "{address:'COM11'}");
            calibrate(host, NEXTRON);
            ok(host, "sequenceWrite", bt(NEXTRON, ",projectId:'demo',mask:1,finishStop:true,steps:[{left:50,right:50,ms:300}]"));
            firmware(host, image("CodeRon SPEEDRON", 4096), "SPEEDRON");
            // An image selected for SPEEDRON is refused for a NEXTRON board before anything is
            // sent.
            assertEquals("Firmware hedefi kart modeliyle eşleşmiyor. OTA profilini seçip yeniden derle.", error(host, "upload", bt(NEXTRON, "")));
            // The board restarts into project "other"; mask 1 still holds the sequence "demo" wrote.
            firmware(host, image("CodeRon " + Board.profile("other"), 4096), "NEXTRON");
            assertTrue(ok(host, "upload", bt(NEXTRON, "")).getBoolean("verified"));
            // "demo" is now refused because the program on the board is "other"'s, and "other" is
            // refused because mask 1 still holds the sequence written for "demo".
            assertEquals("Önce bu projeyi kodsuz taktik desteğiyle karta yükleyin.", error(host, "sequenceRead", bt(NEXTRON, ",projectId:'demo',mask:1")));
            assertEquals("Taktik yanıtı eşleşmiyor.", error(host, "sequenceRead", bt(NEXTRON, ",projectId:'other',mask:1")));
            // The image is 4096 zero bytes except the first magic byte, with no valid checksum or
            // digest, so the board does not verify the upload.
            byte[] unchecked = new byte[4096];
            unchecked[0] = (byte) 0xE9;
            firmware(host, unchecked, "NEXTRON");
            assertEquals("Kart yazılımı doğrulamadı.", error(host, "upload", bt(NEXTRON, "")));
        }
    }
}
