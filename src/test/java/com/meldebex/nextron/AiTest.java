/*
 * Drives the "ai" channel end to end through a host started with Bridge.start(Https.OPTIONS),
 * against the HTTPS server that Https.start opens once for the whole class. The tests cover
 * sign-in, model listing, generation, switching between accounts, logout, cancelling a login, a
 * token with a wrong nonce, and an expired session. Every action goes through ai or ok and waits
 * up to 60 seconds for its reply. Accounts.next is set before a login, and one test waits for it
 * to be cleared.
 */
package com.meldebex.nextron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meldebex.stubs.Accounts;
import com.meldebex.stubs.Host;
import com.sun.net.httpserver.HttpsServer;

class AiTest {
    static HttpsServer server;

    @BeforeAll static void start() throws Exception { server = Https.start(); }
    @AfterAll static void stop() { server.stop(0); }

    /**
     * The data text is parsed with JSONObject, so callers write it as JSON text; the call waits up
     * to 60000 ms.
     */
    static JSONObject ai(Host host, String action, String data) throws Exception { return host.call("ai", action, new JSONObject(data), 60000); }

    /** The reply's data, after checking it carries no error. */
    static JSONObject ok(Host host, String action, String data) throws Exception {
        JSONObject reply = ai(host, action, data);
        assertTrue(reply.isNull("error"), reply::toString);
        return reply.getJSONObject("data");
    }

    @Test void loginModelsGenerateSelectAndLogout() throws Exception {
        try (Host host = Bridge.start(Https.OPTIONS)) {
            assertFalse(ok(host, "status", "{}").getBoolean("connected"));
            JSONObject first = ok(host, "login", "{}");
            // Login puts the authorize address on the host as a line whose value starts with this
            // prefix; await waits up to a second for that line.
            host.await(line -> line.optString("value").startsWith("https://auth.openai.com/api/accounts/authorize?client_id=dynamic_agent_client&"), 1000);
            assertTrue(first.getBoolean("connected"));
            assertEquals("robot@nextron.example", first.getString("name"));
            // The first account's id is kept, so the test can later check that select switches
            // back to it.
            String account = first.getString("active");
            assertEquals("[{\"name\":\"GPT-5 Codex\",\"id\":\"gpt-5-codex\"},{\"name\":\"gpt-5-mini\",\"id\":\"gpt-5-mini\"}]",
                    ok(host, "models", "{}").getJSONArray("models").toString());
            assertEquals("```cpp\n// Motoru ileri sür\nvoid robotLoop() {}\n```",
                    ok(host, "generate", "{\"model\":\"gpt-5-codex\",\"input\":\"Motoru ileri sür\"}").getString("text"));
            // A second login adds another account and makes it the active one, so there are two
            // accounts and the active id differs from the first.
            JSONObject second = ok(host, "login", "{}");
            assertEquals(2, second.getJSONArray("accounts").length());
            assertFalse(account.equals(second.getString("active")));
            assertEquals(account, ok(host, "select", "{\"account\":\"" + account + "\"}").getString("active"));
            assertEquals("Çıkış yapıldı.", ok(host, "logout", "{}").getString("message"));
            assertFalse(ok(host, "status", "{}").getBoolean("connected"));
            // After logout, status reports not connected and models is refused with an error
            // instead of returning data.
            assertEquals("Önce ChatGPT hesabına bağlan.", ai(host, "models", "{}").getString("error"));
            // The same account signs in again with its own client id.
            JSONObject again = ok(host, "login", "{\"account\":\"" + account + "\"}");
            assertTrue(again.getBoolean("connected"));
            assertEquals(account, again.getString("active"));
        }
    }

    @Test void cancelStopsALoginWaitingForTheUser() throws Exception {
        try (Host host = Bridge.start(Https.OPTIONS)) {
            Accounts.next = "hold";
            host.send(new JSONObject().put("id", 1).put("channel", "ai").put("action", "login").put("data", "{}"));
            // The loop polls up to 500 times at 20 ms, about 10 seconds, until Accounts.next is
            // emptied, which marks that the held login has reached the sign-in page.
            for (int i = 0; i < 500 && !Accounts.next.isEmpty(); i++) Thread.sleep(20);
            assertEquals("", Accounts.next, "the browser did not reach the sign-in page");
            // Cancel answers at once. The held login, id 1, then fails with an error ending in the
            // cancel message, and status keeps that same text as loginError.
            assertEquals("İptal istendi.", ai(host, "cancel", "{}").getString("data"));
            String error = host.await(line -> line.optInt("id") == 1 && line.has("error"), 10000).getString("error");
            assertTrue(error.endsWith(": İşlem iptal edildi."), error);
            assertEquals(error, ok(host, "status", "{}").getString("loginError"));
        }
    }

    @Test void anIdTokenWithAWrongNonceIsRefused() throws Exception {
        try (Host host = Bridge.start(Https.OPTIONS)) {
            Accounts.next = "nonce";
            // A nonce mismatch fails the login; the assertions below show that no account is
            // stored and status keeps the same error text as loginError.
            assertEquals("Hesap kimliği doğrulama: Hesap kimliği doğrulanamadı.", ai(host, "login", "{}").getString("error"));
            JSONObject status = ok(host, "status", "{}");
            assertEquals(0, status.getJSONArray("accounts").length());
            assertEquals("Hesap kimliği doğrulama: Hesap kimliği doğrulanamadı.", status.getString("loginError"));
        }
    }

    @Test void anUnknownAccountOrATokenWithin30SecondsOfExpiryIsRefused() throws Exception {
        try (Host host = Bridge.start(Https.OPTIONS)) {
            String account = ok(host, "login", "{}").getString("active");
            // Selecting an account id that is not stored is refused.
            assertEquals("Hesap bulunamadı.", ai(host, "select", "{\"account\":\"app_unknown\"}").getString("error"));
            JSONObject accounts = Https.vault(host, "coderon_ai_accounts");
            // expires_at is set 20 seconds ahead, inside the 30-second margin the test name gives,
            // and written back to the vault; status then reports not connected, and models asks
            // the user to sign in again.
            accounts.getJSONObject(account).put("expires_at", System.currentTimeMillis() + 20000);
            Https.vault(host, "coderon_ai_accounts", accounts);
            assertFalse(ok(host, "status", "{}").getBoolean("connected"));
            assertEquals("Oturum süresi doldu. Aynı hesabı seçip yeniden giriş yap.", ai(host, "models", "{}").getString("error"));
        }
    }
}
