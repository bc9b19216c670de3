/*
 * Tests the bridge's github channel against a local HTTPS server. login runs once before all
 * tests: it completes a device login and copies the saved session out of that host's vault into
 * the static session. connected() writes it into each new bridge's vault, so later tests start
 * signed in without logging in again. The tests cover cancelling a login, creating and choosing a
 * repository, pushing and reading project revisions, name and id checks, token refresh and
 * disconnect, and the server is stopped after the last test.
 */
package com.meldebex.nextron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meldebex.stubs.Host;
import com.sun.net.httpserver.HttpsServer;

class GitHubTest {
    /**
     * Started in login and stopped in stop; every test of the class shares it.
     */
    static HttpsServer server;
    /** The session a device login saved in the host's vault; each test's bridge starts from it. */
    static JSONObject session;

    /**
     * Returns the raw reply, error included, with a 60000 wait.
     */
    static JSONObject gh(Host host, String action, JSONObject data) throws Exception { return host.call("github", action, data, 60000); }

    static JSONObject ok(Host host, String action, JSONObject data) throws Exception {
        JSONObject reply = gh(host, action, data);
        // The message comes from a method reference, so the reply is turned into text only when
        // the assertion fails.
        assertTrue(reply.isNull("error"), reply::toString);
        return reply.getJSONObject("data");
    }

    static JSONObject ok(Host host, String action) throws Exception { return ok(host, action, new JSONObject()); }

    /**
     * Logs in once for the class through status, begin, the authorize page (which approves the
     * code) and poll until the token is saved; the first poll waits the 5 s interval GitHub gives.
     */
    @BeforeAll static void login() throws Exception {
        // The server must be up before the bridge makes its first request.
        server = Https.start();
        // Https.OPTIONS give the bridge a hosts file and trust store, so its HTTPS requests reach
        // the local server.
        try (Host host = Bridge.start(Https.OPTIONS)) {
            JSONObject status = ok(host, "status");
            assertTrue(status.getBoolean("configured"));
            // Configured but not yet connected before the login starts.
            assertFalse(status.getBoolean("connected"));
            JSONObject begun = ok(host, "begin");
            assertTrue(begun.getBoolean("pending"));
            ok(host, "authorize");
            // The bridge reports the device login page as an event value, and the test waits for
            // that URL.
            host.await(line -> "https://github.com/login/device".equals(line.opt("value")), 1000);
            long end = System.currentTimeMillis() + 20000;
            while (!(status = ok(host, "poll")).getBoolean("connected") && System.currentTimeMillis() < end) Thread.sleep(250);
            assertEquals("nextron-dev", status.getString("login"));
            // pending is dropped from the status once connected.
            assertFalse(status.has("pending"));
            // The vault stores the session as JSON text, which Https.vault parses.
            session = Https.vault(host, GitHub.VAULT);
            // 4242 is the account id later tests put in their request ids.
            assertEquals(4242, session.getLong("accountId"));
        }
    }

    /**
     * A delay of 0 stops the server without waiting for open exchanges.
     */
    @AfterAll static void stop() { server.stop(0); }

    static Host connected() throws Exception {
        Host host = Bridge.start(Https.OPTIONS);
        // Each bridge has a new temporary home, so the session is written into its vault before
        // any call; the caller owns the returned host and must close it.
        Https.vault(host, GitHub.VAULT, session);
        return host;
    }

    @Test void cancelEndsAPendingLogin() throws Exception {
        try (Host host = Bridge.start(Https.OPTIONS)) {
            assertTrue(ok(host, "begin").getBoolean("pending"));
            // cancel returns a status without pending, and the next poll shows neither a login in
            // progress nor a connection.
            assertFalse(ok(host, "cancel").has("pending"));
            JSONObject status = ok(host, "poll");
            assertFalse(status.has("pending") || status.getBoolean("connected"));
        }
    }

    @Test void repositoryChoiceAndProjectsInIt() throws Exception {
        try (Host host = connected()) {
            // The description holds non-ASCII text, which the listing must return unchanged.
            JSONObject created = ok(host, "createRepo", new JSONObject("{\"name\":\"Robot-Flow\",\"private\":true,\"description\":\"Çizgi izleyen\"}"));
            assertEquals("Robot-Flow", created.getString("repoName"));
            assertEquals("main", created.getString("branch"));
            long repoId = created.getLong("repoId");
            JSONObject listed = ok(host, "repositories").getJSONArray("repositories").getJSONObject(0);
            // Compared as exact JSON text, so the listed entry must carry these four keys and no
            // others.
            assertEquals("{\"private\":true,\"name\":\"Robot-Flow\",\"description\":\"Çizgi izleyen\",\"id\":" + repoId + "}", listed.toString());
            // The lowercase name is accepted because the id matches; a wrong id is refused in the
            // next test.
            assertTrue(ok(host, "selectRepo", new JSONObject().put("name", "robot-flow").put("repoId", repoId)).getBoolean("repoReady"));
            assertEquals(repoId, ok(host, "prepare").getLong("repoId"));
            JSONObject ids = new JSONObject().put("accountId", 4242).put("repoId", repoId);
            assertEquals(0, ok(host, "list", ids).getJSONArray("projects").length());
            // ids is copied through its text for each request, so the keys put here never change
            // ids itself; the first push names no revision.
            String first = ok(host, "push", new JSONObject(ids.toString()).put("key", "hat").put("project", new JSONObject().put("code", "v1"))).getString("revision");
            // The second push names the first revision as its base and gets a new revision back.
            JSONObject pushed = ok(host, "push", new JSONObject(ids.toString()).put("key", "hat").put("revision", first).put("project", new JSONObject().put("code", "v2")));
            String second = pushed.getString("revision");
            assertEquals(repoId, pushed.getLong("repoId"));
            // A push still based on the replaced first revision is refused, and the listing below
            // still shows the second revision.
            assertTrue(gh(host, "push", new JSONObject(ids.toString()).put("key", "hat").put("revision", first).put("project", new JSONObject().put("code", "v3")))
                    .getString("error").startsWith("GitHub değişikliği kabul etmedi."));
            assertEquals(second, ok(host, "list", ids).getJSONArray("projects").getJSONObject(0).getString("revision"));
            assertEquals("v2", ok(host, "read", new JSONObject(ids.toString()).put("key", "hat")).getJSONObject("project").getString("code"));
            // Reading with a revision returns that older content; without one, the latest.
            assertEquals("v1", ok(host, "read", new JSONObject(ids.toString()).put("key", "hat").put("revision", first)).getJSONObject("project").getString("code"));
            ok(host, "repo");
            // repo and permissions report a URL as an event, as the login page was reported.
            host.await(line -> "https://github.com/nextron-dev/Robot-Flow".equals(line.opt("value")), 1000);
            ok(host, "permissions");
            host.await(line -> "https://github.com/settings/connections/applications/Iv1.coderonstub0001".equals(line.opt("value")), 1000);
            assertFalse(ok(host, "disconnect").getBoolean("connected"));
            // Disconnect also removes the session from the vault.
            assertFalse(host.vault().has(GitHub.VAULT));
        }
    }

    @Test void namesIdsAndTheTokenLifetimeAreChecked() throws Exception {
        try (Host host = connected()) {
            // A name with ../ is refused.
            assertEquals("Geçersiz depo adı.", gh(host, "createRepo", new JSONObject("{\"name\":\"../Robot\",\"private\":true}")).getString("error"));
            long repoId = ok(host, "createRepo", new JSONObject("{\"name\":\"Robot-Rules\",\"private\":false}")).getLong("repoId");
            // selectRepo and list each refuse an id one above the real one, with different
            // messages.
            assertEquals("Depo kimliği değişti. Listeyi yenile.",
                    gh(host, "selectRepo", new JSONObject().put("name", "Robot-Rules").put("repoId", repoId + 1)).getString("error"));
            assertEquals("GitHub hesabı veya deposu değişti. Ekranı yenile.",
                    gh(host, "list", new JSONObject().put("accountId", 4242).put("repoId", repoId + 1)).getString("error"));
            // A token within 60 s of expiry is refreshed before use.
            JSONObject stored = Https.vault(host, GitHub.VAULT).put("expires", System.currentTimeMillis() + 30000);
            // Writes back the session with expires 30000 ms ahead, inside the 60 s window.
            Https.vault(host, GitHub.VAULT, stored);
            ok(host, "repositories");
            // A different token shows the refresh replaced the stored one.
            assertNotEquals(stored.getString("token"), Https.vault(host, GitHub.VAULT).getString("token"));
            // A stored account id that no longer matches the token's account is refused.
            Https.vault(host, GitHub.VAULT, Https.vault(host, GitHub.VAULT).put("accountId", 99));
            // The vault and the request both say 99, but the token's account is 4242, so the list
            // is refused.
            assertEquals("GitHub hesabı değişti. Yeniden bağlan.",
                    gh(host, "list", new JSONObject().put("accountId", 99).put("repoId", repoId)).getString("error"));
        }
    }
}
