package com.meldebex.nextron;

import java.net.BindException;

import org.json.JSONObject;

import com.meldebex.stubs.Accounts;
import com.meldebex.stubs.Host;
import com.sun.net.httpserver.HttpsServer;

/** Starts the HTTPS stand-in for the sign-in and GitHub services; OPTIONS point a bridge at it. */
final class Https {
    static final String[] OPTIONS = {"-Djdk.net.hosts.file=stubs/hosts", "-Djavax.net.ssl.trustStore=target/https/trust.p12",
            "-Djavax.net.ssl.trustStorePassword=changeit"};

    static HttpsServer start() throws Exception {
        if (new ProcessBuilder("sh", "stubs/https-setup.sh", "target/https").inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("https-setup.sh failed");
        // Another test run on this machine may hold port 443 for a while: wait for it, up to a minute.
        for (int wait = 0; ; wait++)
            try { return Accounts.start("target/https/server.p12"); } catch (BindException busy) { if (wait == 600) throw busy; Thread.sleep(100); }
    }

    /** The host's vault entry, parsed. */
    static JSONObject vault(Host host, String key) throws Exception { return new JSONObject(host.vault().getString(key)); }

    static void vault(Host host, String key, JSONObject value) throws Exception { host.save(host.vault().put(key, value.toString())); }
}
