/*
 * Turns an error or incomplete-response JSON body into a multi-line user-facing text. It picks a
 * fixed message by error code, then appends the stage, the code and, when present, the parameter
 * and request id. Every value taken from the payload passes through identifier, so only short
 * plain tokens are echoed back.
 */
package com.meldebex.nextron;

import org.json.JSONObject;

final class AIError {
    /**
     * Returns the value unchanged only when it is 1 to 160 letters, digits, underscores, dots,
     * brackets or hyphens; null, empty or anything else becomes the empty string, which callers
     * treat as absent.
     */
    static String identifier(String value) {
        return value != null && value.matches("[A-Za-z0-9_.\\[\\]-]{1,160}") ? value : "";
    }

    static String describe(JSONObject data, String stage, String id) {
        JSONObject response = data.optJSONObject("response");
        JSONObject top = response == null ? data : response;
        JSONObject details = top.optJSONObject("error");
        JSONObject source = details == null ? top : details;
        String code = identifier(source.optString("code"));
        // Fallback for a bare string error. For {"error":"server_error"}, optJSONObject gives
        // null, so source is the top object and its code is empty; the code then becomes
        // server_error.
        if (code.isEmpty() && top.opt("error") instanceof String) code = identifier(top.optString("error"));
        JSONObject status = top.optJSONObject("incomplete_details");
        if (code.isEmpty() && status != null) code = identifier(status.optString("reason"));
        String message;
        if (code.equals("subscription_sharing_usage_limit_exceeded")) {
            message = "Bu uygulamanın veya planının kullanım sınırına ulaşıldı. ChatGPT kullanım ayarlarını kontrol et.";
        } else if (code.equals("subscription_sharing_usage_unavailable")) {
            message = "OpenAI kullanım hakkını şu anda kontrol edemiyor. Daha sonra tekrar dene.";
        } else if (code.equals("subscription_sharing_user_not_eligible")) {
            message = "Seçili hesap veya çalışma alanı bu kullanıma uygun bulunmadı.";
        } else if (code.equals("subscription_sharing_unsupported_capability")) {
            message = "İstek içindeki bir özellik veya model desteklenmiyor.";
        } else if (code.equals("server_error") || code.equals("internal_error")) {
            message = "OpenAI isteği işlerken sunucu hatası bildirdi.";
        } else if (code.equals("max_output_tokens")) {
            message = "Yanıt çıktı sınırına ulaştığı için tamamlanmadı.";
        } else {
            message = "AI isteği tamamlanmadı; kod değiştirilmedi. Bu hata tek başına kullanım limitinin dolduğunu göstermez.";
        }
        String param = identifier(source.optString("param"));
        String requestId = identifier(id);
        return message + "\nAşama: " + stage + "\nHata kodu: " + (code.isEmpty() ? "bildirilmedi" : code)
                + (param.isEmpty() ? "" : "\nAlan: " + param)
                + (requestId.isEmpty() ? "" : "\nİstek: " + requestId);
    }
}
