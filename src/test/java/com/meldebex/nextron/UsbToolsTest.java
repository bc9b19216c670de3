/*
 * Checks the USB-side channels against serial boards from Board.serial: the serial monitor, the
 * service measurement and USB upload, each with its refusals. Requests are written as relaxed JSON
 * text for Board.ok and Board.error, and board output reaches the test only as serialData events
 * recorded in host.seen.
 */
package com.meldebex.nextron;

import static com.meldebex.nextron.Board.error;
import static com.meldebex.nextron.Board.ok;
import static com.meldebex.nextron.Board.serial;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.meldebex.stubs.Host;

/** USB jobs against the board stand-in's pty as COM16 (and COM17, a board esptool refuses). */
class UsbToolsTest {
    /**
     * Joins the values of all serialData events seen so far, in order, so text split across
     * several events is matched as a whole.
     */
    static String serialText(Host host) {
        return host.seen.stream().filter(line -> "serialData".equals(line.optString("event")))
                .map(line -> line.getString("value")).collect(Collectors.joining());
    }

    @Test void serialMonitorShowsTheBoardsAnswer() throws Exception {
        try (AutoCloseable board = serial("COM16"); Host host = Bridge.start()) {
            assertTrue(ok(host, "serialOpen", "{port:'COM16',baud:115200}").getBoolean("open"));
            ok(host, "serialSend", "{text:'merhaba\\n'}");
            // The predicate ignores the line it is given and checks the whole joined text each
            // time.
            host.await(line -> serialText(host).contains("\"merhaba\" alındı (7 bayt)"), 10000);
            ok(host, "serialClose", "{}");
            ok(host, "serialRelease", "{port:'COM16'}");
        }
    }

    @Test void serialMonitorRefusals() throws Exception {
        try (AutoCloseable board = serial("COM16"); Host host = Bridge.start()) {
            // A baud of 1234 is refused.
            assertEquals("Baud geçersiz.", error(host, "serialOpen", "{port:'COM16',baud:1234}"));
            ok(host, "btConnect", "{address:'COM16'}");
            // A port taken by btConnect is refused for the monitor until serialRelease frees it;
            // the open that follows, without baud, succeeds.
            assertEquals("Port robot bağlantısında kullanılıyor.", error(host, "serialOpen", "{port:'COM16'}"));
            ok(host, "serialRelease", "{port:'COM16'}");
            ok(host, "serialOpen", "{port:'COM16'}");
            // The monitor is open here, so 1025 characters is refused for its length.
            assertEquals("Seri monitör kapalı veya veri çok uzun.", error(host, "serialSend", new JSONObject().put("text", "x".repeat(1025)).toString()));
        }
    }

    @Test void usbServiceMeasureAndItsRefusals() throws Exception {
        try (AutoCloseable board = serial("COM16"); Host host = Bridge.start()) {
            // battery and confirm are both given; each refusal below changes one thing: no
            // confirm, the NEXTRON2 model, or a model the board does not match.
            JSONObject status = ok(host, "usbServiceMeasure", "{port:'COM16',model:'NEXTRON',battery:true,confirm:true}");
            assertTrue(status.getBoolean("ready"));
            assertFalse(status.getBoolean("measuring"));
            assertEquals("Dört ON konumunu onayla.", error(host, "usbServiceMeasure", "{port:'COM16',model:'NEXTRON',battery:true}"));
            assertEquals("OTA kart profili seç.", error(host, "usbServiceMeasure", "{port:'COM16',model:'NEXTRON2',battery:true,confirm:true}"));
            assertEquals("Kart yanıtı/modeli eşleşmiyor.", error(host, "usbServiceMeasure", "{port:'COM16',model:'SPEEDRON',battery:true,confirm:true}"));
        }
    }

    @Test void usbUploadFlashesTheServiceOrCompiledImageAndReportsRefusals() throws Exception {
        // --chip esp32s3 makes COM17 the board whose upload fails at the end.
        try (AutoCloseable board = serial("COM16"); AutoCloseable other = serial("COM17", "--chip", "esp32s3"); Host host = Bridge.start()) {
            String upload = "{port:'COM16',model:'NEXTRON',confirm:true,mode:'service'";
            assertTrue(ok(host, "usbUpload", upload + "}").getBoolean("verified"));
            // Flashing output comes through buildUpdate events, and uploadLock turning false shows
            // the lock was released afterwards.
            host.await(line -> "buildUpdate".equals(line.optString("event")) && line.getJSONObject("value").getString("message").contains("Hash of data verified"), 1000);
            host.await(line -> "uploadLock".equals(line.optString("event")) && !line.getBoolean("value"), 1000);
            // Without confirm the upload is refused.
            assertEquals("Kart ve program değişimini onayla.", error(host, "usbUpload", "{port:'COM16',model:'NEXTRON',mode:'service'}"));
            JSONObject compiled = host.call("compiler", "compile", new JSONObject().put("source", CompilerTest.SKETCH).put("model", "NEXTRON"), 60000);
            String project = "{port:'COM16',model:'NEXTRON',confirm:true,mode:'project',sha256:'";
            // Project mode must name the sha256 of the latest compile; a stale value such as 0123
            // is refused.
            assertTrue(ok(host, "usbUpload", project + compiled.getJSONObject("data").getString("sha256") + "'}").getBoolean("verified"));
            assertEquals("Güncel projeyi yeniden derle.", error(host, "usbUpload", project + "0123'}"));
            // A failed flash is reported as an error starting with a fixed prefix.
            assertTrue(error(host, "usbUpload", upload.replace("COM16", "COM17") + "}").startsWith("USB yükleme başarısız: "));
        }
    }
}
