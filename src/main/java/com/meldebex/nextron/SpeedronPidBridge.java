/*
 * Checks a PID request from the UI against the connected board's identity, turns it into one Wire
 * command, and checks the board's JSON reply before returning it. request gates on the action
 * prefix, the board model and pidEnabled flag, and a profile hash of the project id, then builds
 * the arguments for each action. The reply must echo schema 1 and the same profile, and for value
 * actions the same mask. validateValues, validateSensor and integer are the shared reply checks;
 * all of them fail with IOException, so any mismatch aborts the call.
 */
package com.meldebex.nextron;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpeedronPidBridge {
    /**
     * Carries one command to the board: the session, then the command word and its arguments as
     * separate parts. The returned object is checked by request.
     */
    interface Wire { JSONObject command(String session, String... parts) throws Exception; }

    static JSONObject request(String action, JSONObject payload,
                              JSONObject identity, String session, Wire wire) throws Exception {
        // Only names starting with pid get past here; an unknown pid name still reaches the final
        // else below and is refused there.
        if (!action.startsWith("pid")) throw new IOException("PID işlemi geçersiz.");
        // The identity must report model SPEEDRON and pidEnabled exactly 1; a missing pidEnabled
        // reads as 0 and is refused.
        if (!"SPEEDRON".equals(identity.optString("model")) ||
                identity.optInt("pidEnabled") != 1)
            throw new IOException("SPEEDRON PID için bu projeyi CodeRon 1.27 ile derleyip karta yükle (servis 0.12).");
        String projectId = payload.getString("projectId");
        // Restricts the id to 1 to 120 letters, digits, underscores or hyphens before it is
        // hashed.
        if (!projectId.matches("[A-Za-z0-9_-]{1,120}"))
            throw new IOException("Proje kimliği geçersiz.");
        // The profile is the LocalCompiler.hash of the id's UTF-8 bytes. It is sent with every
        // command and must equal both the identity's profile and the reply's profile, which ties
        // each exchange to the open project.
        String profile = LocalCompiler.hash(projectId.getBytes("UTF-8"));
        if (!profile.equals(identity.optString("profile")))
            throw new IOException("Karttaki program açık projeye ait değil. Doğru projeyi aç veya derleyip yükle.");
        // The switch mask is read through RobotBluetooth.number with bounds 0 and 14, and is later
        // compared with the mask echoed in the reply.
        int mask = RobotBluetooth.number(payload, "mask", 0, 14);
        JSONObject response;
        if (action.equals("pidGet") || action.equals("pidReload") ||
                action.equals("pidSense")) {
            response = wire.command(session,
                    action.equals("pidGet") ? "PIDGET" :
                    action.equals("pidReload") ? "PIDRELOAD" : "PIDSENSE",
                    profile, String.valueOf(mask));
        } else if (action.equals("pidSet")) {
            JSONArray values = payload.getJSONArray("values");
            // These are upper bounds for each index; every value must also be whole and
            // non-negative. For example, [1200,300,50,120,200,80,10,1] passes and becomes the
            // argument 1200,300,50,120,200,80,10,1.
            int[] maximums = {500000, 200000, 50000, 255, 255, 255, 2000, 1};
            if (values.length() != 8) throw new IOException("PID alanları eksik.");
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                Object value = values.get(i);
                // A value such as 2.5 fails the intValue comparison, and NaN or infinity fail
                // isFinite, so only whole numbers within 0..maximums[i] are joined.
                if (!(value instanceof Number) ||
                        !Double.isFinite(((Number) value).doubleValue()) ||
                        ((Number) value).doubleValue() != ((Number) value).intValue() ||
                        ((Number) value).intValue() < 0 ||
                        ((Number) value).intValue() > maximums[i])
                    throw new IOException("PID değeri aralık dışında.");
                if (i > 0) list.append(',');
                list.append(((Number) value).intValue());
            }
            // Element 3 may not exceed element 4, so 200 and 120 at those indexes are refused even
            // though each is in range.
            if (values.getInt(3) > values.getInt(4))
                throw new IOException("Temel hız azami hızı aşamaz.");
            String mode = payload.getString("mode");
            // Only ram and save are sent; the reply's temporary flag is later checked against this
            // choice.
            if (!mode.equals("ram") && !mode.equals("save"))
                throw new IOException("Kayıt modu geçersiz.");
            response = wire.command(session, "PIDSET", profile,
                    String.valueOf(mask), mode, list.toString());
        } else if (action.equals("pidConfig")) {
            JSONArray order = payload.getJSONArray("order");
            // Between 2 and 16 channels are required; a single channel is refused here and also by
            // validateSensor on the reply.
            if (order.length() < 2 || order.length() > 16)
                throw new IOException("2–16 sensör seç.");
            // bit mask of channels already listed
            int used = 0;
            // The argument layout is count, white flag, then channels: order [3,0,7] with white 1
            // gives 3,1,3,0,7.
            StringBuilder list = new StringBuilder()
                    .append(order.length()).append(',')
                    .append(RobotBluetooth.number(payload, "white", 0, 1));
            for (int i = 0; i < order.length(); i++) {
                Object value = order.get(i);
                if (!(value instanceof Number) ||
                        ((Number) value).doubleValue() != ((Number) value).intValue())
                    throw new IOException("Kanal tam sayı olmalı.");
                int channel = ((Number) value).intValue();
                // Bit number channel of used records each channel already seen. Channel 3 sets
                // value 8, so a second 3 finds that bit set and is refused, as is anything outside
                // 0..15.
                if (channel < 0 || channel > 15 || (used & (1 << channel)) != 0)
                    throw new IOException("Kanal sırası geçersiz.");
                used |= 1 << channel;
                list.append(',').append(channel);
            }
            response = wire.command(session, "PIDCONFIG", profile, list.toString());
        } else if (action.equals("pidCalBegin") || action.equals("pidCalCommit") ||
                action.equals("pidCalCancel")) {
            response = wire.command(session,
                    action.equals("pidCalBegin") ? "PIDCALBEGIN" :
                    action.equals("pidCalCommit") ? "PIDCALCOMMIT" : "PIDCALCANCEL",
                    profile);
        } else throw new IOException("PID işlemi geçersiz.");
        // Every reply must carry schema exactly 1 and echo the profile, so a reply for another
        // project is rejected.
        if (integer(response.get("schema"), 1, 1) != 1 ||
                !profile.equals(response.optString("profile")))
            throw new IOException("PID yanıtı eşleşmiyor.");
        // pidConfig and the calibration actions skip the mask echo because their commands are sent
        // without a mask.
        if ((action.equals("pidGet") || action.equals("pidSet") ||
                action.equals("pidReload") || action.equals("pidSense")) &&
                integer(response.get("mask"), 0, 14) != mask)
            throw new IOException("PID switch profili eşleşmiyor.");
        // Every reply carries a sensor block. All replies except pidSense also carry the eight
        // values, which are checked with the same bounds as the input.
        validateSensor(response.getJSONObject("sensor"));
        if (!action.equals("pidSense")) validateValues(response.getJSONArray("values"));
        else {
            JSONArray raw = response.getJSONArray("raw");
            JSONArray normalized = response.getJSONArray("normalized");
            // A sense reply needs 16 raw readings, one normalized reading per configured sensor,
            // and a boolean valid flag.
            if (raw.length() != 16 ||
                    normalized.length() != response.getJSONObject("sensor").getInt("count") ||
                    !(response.opt("valid") instanceof Boolean))
                throw new IOException("Sensör yanıtı eksik.");
            // integer is called here only for its range check: raw readings must lie in 0..4095,
            // normalized ones in 0..1000, and errorMilli in -1000..1000.
            for (int i = 0; i < raw.length(); i++) integer(raw.get(i), 0, 4095);
            for (int i = 0; i < normalized.length(); i++) integer(normalized.get(i), 0, 1000);
            integer(response.get("errorMilli"), -1000, 1000);
        }
        if (action.equals("pidSet")) {
            // The set is confirmed by comparing the JSON text of the sent and returned values, so
            // the board must echo them in the same order and form.
            if (!response.getJSONArray("values").toString().equals(payload.getJSONArray("values").toString()))
                throw new IOException("PID değerleri doğrulanamadı.");
            // temporary must be a boolean, and it must be true exactly when the mode was ram.
            if (!(response.opt("temporary") instanceof Boolean) ||
                    response.getBoolean("temporary") != payload.getString("mode").equals("ram"))
                throw new IOException("PID kayıt modu doğrulanamadı.");
        }
        if (action.equals("pidConfig")) {
            JSONObject sensor = response.getJSONObject("sensor");
            // The stored order and white flag must match what was requested.
            if (!sensor.getJSONArray("order").toString().equals(payload.getJSONArray("order").toString()) ||
                    sensor.getInt("white") != payload.getInt("white"))
                throw new IOException("Sensör düzeni doğrulanamadı.");
        }
        return response;
    }

    /**
     * Checks the eight values in a reply. It accepts any whole double, such as 3.0, through
     * Math.rint, and applies the same maximums and the same rule that index 3 may not exceed index
     * 4.
     */
    static void validateValues(JSONArray values) throws Exception {
        int[] maximums = {500000, 200000, 50000, 255, 255, 255, 2000, 1};
        if (values.length() != 8) throw new IOException("PID yanıtı eksik.");
        for (int i = 0; i < 8; i++) {
            Object value = values.get(i);
            if (!(value instanceof Number)) throw new IOException("PID yanıtı geçersiz.");
            double number = ((Number) value).doubleValue();
            if (!Double.isFinite(number) || number != Math.rint(number) ||
                    number < 0 || number > maximums[i])
                throw new IOException("PID yanıtı aralık dışında.");
        }
        if (values.getInt(3) > values.getInt(4))
            throw new IOException("PID hız yanıtı geçersiz.");
    }

    /**
     * Returns the value as an int only when it is a finite whole Number within minimum..maximum
     * inclusive. For example, 7.0 gives 7, while 7.5, a string or null throws.
     */
    static int integer(Object value, int minimum, int maximum) throws IOException {
        if (!(value instanceof Number)) throw new IOException("Sensör yanıtı geçersiz.");
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number != Math.rint(number) ||
                number < minimum || number > maximum)
            throw new IOException("Sensör yanıtı aralık dışında.");
        return (int) number;
    }

    static void validateSensor(JSONObject sensor) throws Exception {
        // count may be 0 or 2..16; 1 is refused below, and order must have exactly count entries.
        int count = integer(sensor.get("count"), 0, 16);
        integer(sensor.get("white"), 0, 1);
        JSONArray order = sensor.getJSONArray("order");
        if (count == 1 || order.length() != count ||
                !(sensor.opt("calibrated") instanceof Boolean) ||
                !(sensor.opt("capturing") instanceof Boolean))
            throw new IOException("Sensör düzeni geçersiz.");
        // Uses the same bitmask duplicate check as the pidConfig input, here applied to the order
        // the board reports.
        int used = 0;
        for (int i = 0; i < count; i++) {
            int channel = integer(order.get(i), 0, 15);
            if ((used & (1 << channel)) != 0)
                throw new IOException("Sensör kanalları tekrar ediyor.");
            used |= 1 << channel;
        }
    }
}
