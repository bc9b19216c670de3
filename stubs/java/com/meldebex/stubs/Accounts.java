/*
 * Stand-in for the outside services the bridge signs in to, one HTTPS server on 127.0.0.1:443 that
 * answers by the Host header: the ChatGPT sign-in server (auth.openai.com: discovery, signing keys,
 * authorize with client registration, token, revocation), the ChatGPT API (api.openai.com: models,
 * streamed responses), GitHub's sign-in pages (github.com: device code, device page, access token,
 * the pages the app opens) and the GitHub API (api.github.com: user, repositories, contents, blobs).
 * One signed-in user on each side; all state is kept in memory.
 * Usage: java -cp 'target/test-classes:target/lib/*' com.meldebex.stubs.Accounts DIR/server.p12
 * (the store stubs/https-setup.sh makes). Tests call start() and steer the next sign-in through
 * "next": "nonce" gives the next ID token a wrong nonce, "hold" leaves the next authorize page
 * waiting for a user instead of redirecting.
 */
package com.meldebex.stubs;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves one in-memory copy of the sign-in and API endpoints over HTTPS, picking the handler by
 * the request's Host header and running each request under one lock on the class, so the shared
 * maps need no other guarding. An authorize call stores a one-time code that the token call
 * removes and checks against the client, the redirect address and the SHA-256 of the PKCE verifier
 * before issuing tokens that openai() looks up. GitHub device codes wait in devices until the
 * device page approves them, and the tokens they yield unlock api(). Tests steer one sign-in at a
 * time through next, which take() clears once read.
 */
public final class Accounts {
    static final String ISSUER = "https://auth.openai.com", LOGIN = "nextron-dev";
    static final long USER_ID = 4242;
    /** Test control for the next sign-in: "nonce" or "hold"; consumed by its use. */
    public static volatile String next = "";
    static final KeyPair KEY;
    static { try { KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048); KEY = g.generateKeyPair(); } catch (Exception e) { throw new IllegalStateException(e); } }
    static final Map<String, JSONObject> codes = new HashMap<>(), devices = new HashMap<>(), repos = new HashMap<>();
    static final Map<String, Long> aiTokens = new HashMap<>();
    static final Map<String, String> aiRefresh = new HashMap<>(), ghTokens = new HashMap<>();
    static final Set<String> ghRefresh = new HashSet<>(), clients = new HashSet<>();
    static final AtomicLong ids = new AtomicLong(700000);

    public static void main(String[] args) throws Exception { start(args[0]); System.out.println("HTTPS stand-in on 127.0.0.1:443"); }

    public static HttpsServer start(String keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", ""), path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (Accounts.class) {
                    if (host.equals("auth.openai.com")) auth(exchange, path, body);
                    else if (host.equals("api.openai.com")) openai(exchange, path, body);
                    else if (host.equals("github.com")) github(exchange, path, form(body));
                    else if (host.equals("api.github.com")) api(exchange, path, body);
                    else send(exchange, 404, "{}");
                }
            } catch (Exception error) { error.printStackTrace(); send(exchange, 500, "{}"); }
            finally { exchange.close(); }
        });
        server.start();
        return server;
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String part : text == null ? new String[0] : text.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    static void send(HttpExchange exchange, int code, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "application/json");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) { }
    }

    static void redirect(HttpExchange exchange, String location) throws Exception {
        exchange.getResponseHeaders().set("Location", location); exchange.sendResponseHeaders(302, -1);
    }

    static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
    static String token(String prefix) { return prefix + UUID.randomUUID().toString().replace("-", ""); }
    static String take() { String value = next; next = ""; return value; }
    static String sha1(byte[] bytes) throws Exception { return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes))); }

    static String jwt(JSONObject claims) throws Exception {
        String signed = b64(new JSONObject().put("alg", "RS256").put("kid", "k1").put("typ", "JWT").toString().getBytes(StandardCharsets.UTF_8))
                + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA"); signature.initSign(KEY.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + b64(signature.sign());
    }

    static void auth(HttpExchange exchange, String path, String body) throws Exception {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery()), post = form(body);
        if (path.equals("/.well-known/openid-configuration")) send(exchange, 200, new JSONObject().put("issuer", ISSUER)
                .put("authorization_endpoint", ISSUER + "/api/accounts/authorize").put("token_endpoint", ISSUER + "/api/accounts/oauth/token")
                .put("jwks_uri", ISSUER + "/.well-known/jwks.json").put("revocation_endpoint", ISSUER + "/api/accounts/oauth/revoke").toString());
        else if (path.equals("/.well-known/jwks.json")) {
            RSAPublicKey key = (RSAPublicKey) KEY.getPublic();
            send(exchange, 200, new JSONObject().put("keys", new JSONArray().put(new JSONObject().put("kty", "RSA").put("kid", "k1").put("alg", "RS256")
                    .put("n", b64(key.getModulus().toByteArray())).put("e", b64(key.getPublicExponent().toByteArray())))).toString());
        } else if (path.equals("/api/accounts/authorize")) {
            String client = query.getOrDefault("client_id", ""), back = query.getOrDefault("redirect_uri", "");
            String state = "&state=" + java.net.URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
            if (!back.startsWith("http://127.0.0.1:") || !"code".equals(query.get("response_type")) || !"S256".equals(query.get("code_challenge_method"))) { send(exchange, 400, "{\"error\":\"invalid_request\"}"); return; }
            if (client.equals("dynamic_agent_client")) clients.add(client = token("app_"));
            if (!clients.contains(client)) { redirect(exchange, back + "?error=invalid_client" + state); return; }
            if (next.equals("hold")) { take(); send(exchange, 200, "<!doctype html><title>Sign in</title><p>Sign in to continue.</p>"); return; }
            String code = token("code_");
            codes.put(code, new JSONObject().put("client", client).put("redirect", back).put("nonce", query.get("nonce")).put("challenge", query.get("code_challenge")));
            redirect(exchange, back + "?code=" + code + state + "&client_id=" + client);
        } else if (path.equals("/api/accounts/oauth/token")) {
            JSONObject grant = codes.remove(post.getOrDefault("code", ""));
            if (grant == null || !grant.getString("client").equals(post.get("client_id")) || !grant.getString("redirect").equals(post.get("redirect_uri"))
                    || !b64(MessageDigest.getInstance("SHA-256").digest(post.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII))).equals(grant.getString("challenge"))) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}"); return;
            }
            String spoil = take(), access = token("at_"), refresh = token("rt_");
            long now = System.currentTimeMillis() / 1000;
            aiTokens.put(access, now + 3600); aiRefresh.put(refresh, access);
            JSONObject claims = new JSONObject().put("iss", ISSUER).put("aud", grant.getString("client"))
                    .put("nonce", spoil.equals("nonce") ? "another_nonce" : grant.getString("nonce")).put("sub", "user-" + USER_ID)
                    .put("email", "robot@nextron.example").put("iat", now).put("exp", now + 3600);
            send(exchange, 200, new JSONObject().put("access_token", access).put("refresh_token", refresh).put("id_token", jwt(claims)).put("token_type", "Bearer")
                    .put("scope", "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct").put("expires_in", 3600).toString());
        } else if (path.equals("/api/accounts/oauth/revoke")) {
            String access = aiRefresh.remove(post.getOrDefault("token", ""));
            if (access != null) aiTokens.remove(access);
            send(exchange, 200, "{}");
        } else send(exchange, 404, "{\"error\":\"not_found\"}");
    }

    static void openai(HttpExchange exchange, String path, String body) throws Exception {
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        if (aiTokens.getOrDefault(bearer, 0L) <= System.currentTimeMillis() / 1000) { send(exchange, 401, "{\"error\":{\"code\":\"invalid_token\"}}"); return; }
        JSONArray models = new JSONArray().put(new JSONObject().put("slug", "gpt-5-codex").put("display_name", "GPT-5 Codex").put("visibility", "list"))
                .put(new JSONObject().put("slug", "gpt-5-mini").put("visibility", "list")).put(new JSONObject().put("slug", "internal-eval").put("visibility", "hide"));
        if (path.equals("/v1/models") && exchange.getRequestMethod().equals("GET")) { send(exchange, 200, new JSONObject().put("models", models).toString()); return; }
        if (!path.equals("/v1/responses")) { send(exchange, 404, "{}"); return; }
        JSONObject request = new JSONObject(body);
        boolean known = false;
        for (int i = 0; i < models.length(); i++) known |= models.getJSONObject(i).getString("slug").equals(request.optString("model"));
        if (!known) { send(exchange, 400, "{\"error\":{\"code\":\"model_not_found\",\"param\":\"model\"}}"); return; }
        JSONArray input = request.getJSONArray("input");
        // Unlike the real API, no model runs: the reply is a fixed C++ block whose comment line is
        // the last input item's content with newlines turned into spaces, so content "blink led"
        // yields "// blink led" followed by an empty robotLoop().
        String text = "```cpp\n// " + input.getJSONObject(input.length() - 1).getString("content").replace('\n', ' ') + "\nvoid robotLoop() {}\n```";
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        String id = token("resp_");
        StringBuilder events = new StringBuilder(event(new JSONObject().put("type", "response.created").put("response", new JSONObject().put("id", id))));
        for (int at = 0; at < text.length(); at += 16)
            events.append(event(new JSONObject().put("type", "response.output_text.delta").put("delta", text.substring(at, Math.min(text.length(), at + 16)))));
        events.append(event(new JSONObject().put("type", "response.completed").put("response", new JSONObject().put("id", id).put("status", "completed"))));
        // All events are built first and go out in one write, so a client gets every delta at
        // once, not spread out over time as from a live stream.
        out.write(events.toString().getBytes(StandardCharsets.UTF_8)); out.flush();
    }

    static String event(JSONObject data) { return "event: " + data.getString("type") + "\ndata: " + data + "\n\n"; }

    static JSONObject ghToken() {
        String access = token("ghu_"), refresh = token("ghr_");
        ghTokens.put(access, LOGIN); ghRefresh.add(refresh);
        // The expires_in of 28800 is only reported: api() checks a GitHub token just for presence
        // in ghTokens, so these tokens never expire here, unlike GitHub, where such user tokens
        // lapse after eight hours.
        return new JSONObject().put("access_token", access).put("token_type", "bearer").put("scope", "repo").put("expires_in", 28800).put("refresh_token", refresh);
    }

    static void github(HttpExchange exchange, String path, Map<String, String> post) throws Exception {
        if (path.equals("/login/device/code")) {
            if (post.getOrDefault("client_id", "").isEmpty()) { send(exchange, 200, "{\"error\":\"unauthorized_client\"}"); return; }
            String device = token("dc_"), user = String.format("%04X-%04X", ids.incrementAndGet() & 0xFFFF, device.hashCode() & 0xFFFF);
            devices.put(device, new JSONObject().put("approved", false).put("scope", post.getOrDefault("scope", "")));
            // expires_in and interval are reported but never enforced: a device code stays usable
            // until exchanged, and polling faster than the interval never gets GitHub's slow_down
            // error.
            send(exchange, 200, new JSONObject().put("device_code", device).put("user_code", user).put("verification_uri", "https://github.com/login/device")
                    .put("expires_in", 900).put("interval", 5).toString());
        } else if (path.equals("/login/device")) {
            // Opening the device page stands for the signed-in user entering the code: it approves every pending one.
            for (JSONObject device : devices.values()) device.put("approved", true);
            send(exchange, 200, "<!doctype html><title>Device activation</title><p>Device connected.</p>");
        } else if (path.equals("/login/oauth/access_token")) {
            if ("refresh_token".equals(post.get("grant_type"))) {
                // A refresh token is good once; the access token it came with stays valid until it expires.
                if (!ghRefresh.remove(post.getOrDefault("refresh_token", ""))) { send(exchange, 200, "{\"error\":\"bad_refresh_token\"}"); return; }
                send(exchange, 200, ghToken().toString()); return;
            }
            JSONObject device = devices.get(post.getOrDefault("device_code", ""));
            if (device == null) send(exchange, 200, "{\"error\":\"expired_token\"}");
            // Not yet approved: only opening the device page approves it.
            else if (!device.getBoolean("approved")) send(exchange, 200, "{\"error\":\"authorization_pending\"}");
            else { devices.values().remove(device); send(exchange, 200, ghToken().toString()); }
        } else {
            String[] part = path.split("/");
            boolean page = path.startsWith("/settings/connections/applications/") || part.length == 3 && part[1].equals(LOGIN) && repos.containsKey(part[2].toLowerCase());
            send(exchange, page ? 200 : 404, page ? "<!doctype html><title>" + path + "</title>" : "{\"message\":\"Not Found\"}");
        }
    }

    static void api(HttpExchange exchange, String path, String body) throws Exception {
        String method = exchange.getRequestMethod(), bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (!ghTokens.containsKey(bearer)) { send(exchange, 401, "{\"message\":\"Bad credentials\"}"); return; }
        JSONObject owner = new JSONObject().put("login", LOGIN).put("id", USER_ID);
        if (path.equals("/user")) { send(exchange, 200, owner.toString()); return; }
        if (path.equals("/user/repos") && method.equals("GET")) {
            JSONArray all = new JSONArray();
            repos.values().stream().sorted((a, b) -> Long.compare(b.getLong("updated"), a.getLong("updated"))).forEach(repo -> all.put(view(repo)));
            // per_page is used as given with no upper bound, unlike GitHub, which caps it at 100;
            // a page past the end yields an empty array.
            int size = Integer.parseInt(query.getOrDefault("per_page", "30")), from = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * size;
            JSONArray page = new JSONArray();
            for (int i = from; i < Math.min(all.length(), from + size); i++) page.put(all.get(i));
            send(exchange, 200, page.toString()); return;
        }
        if (path.equals("/user/repos") && method.equals("POST")) {
            JSONObject request = new JSONObject(body);
            String name = request.getString("name");
            if (!name.matches("[A-Za-z0-9_.-]{1,100}") || repos.containsKey(name.toLowerCase())) { send(exchange, 422, "{\"message\":\"Repository creation failed.\"}"); return; }
            JSONObject repo = new JSONObject().put("id", ids.incrementAndGet()).put("name", name).put("full_name", LOGIN + "/" + name).put("owner", owner)
                    .put("private", request.optBoolean("private")).put("description", request.optString("description")).put("archived", false).put("disabled", false)
                    .put("default_branch", "main").put("permissions", new JSONObject().put("admin", true).put("push", true).put("pull", true))
                    .put("files", new JSONObject()).put("blobs", new JSONObject()).put("head", "").put("updated", ids.incrementAndGet());
            repos.put(name.toLowerCase(), repo);
            if (request.optBoolean("auto_init")) write(repo, "README.md", ("# " + name + "\n").getBytes(StandardCharsets.UTF_8), "Initial commit");
            send(exchange, 201, view(repo).toString()); return;
        }
        String[] part = path.split("/", 6);
        JSONObject repo = part.length >= 4 && part[1].equals("repos") && part[2].equals(LOGIN) ? repos.get(part[3].toLowerCase()) : null;
        if (repo == null) { send(exchange, 404, "{\"message\":\"Not Found\"}"); return; }
        if (part.length == 4) { send(exchange, 200, view(repo).toString()); return; }
        JSONObject files = repo.getJSONObject("files"), blobs = repo.getJSONObject("blobs");
        if (part.length == 6 && part[4].equals("git") && part[5].startsWith("blobs/")) {
            String sha = part[5].substring(6);
            if (!blobs.has(sha)) send(exchange, 404, "{\"message\":\"Not Found\"}");
            else send(exchange, 200, blob(sha, blobs.getString(sha)).toString());
            return;
        }
        if (part.length != 6 || !part[4].equals("contents")) { send(exchange, 404, "{\"message\":\"Not Found\"}"); return; }
        String file = part[5];
        if (method.equals("PUT")) {
            JSONObject request = new JSONObject(body);
            if (!request.optString("branch", "main").equals("main")) { send(exchange, 404, "{\"message\":\"Branch not found\"}"); return; }
            if (!files.optString(file).equals(request.optString("sha"))) { send(exchange, 409, "{\"message\":\"" + file + " does not match " + request.optString("sha") + "\"}"); return; }
            boolean created = !files.has(file);
            String commit = write(repo, file, Base64.getMimeDecoder().decode(request.getString("content")), request.getString("message"));
            send(exchange, created ? 201 : 200, new JSONObject().put("content", entry(file, files.getString(file), blobs))
                    .put("commit", new JSONObject().put("sha", commit).put("message", request.getString("message"))).toString());
            return;
        }
        if (!query.getOrDefault("ref", "main").equals("main")) { send(exchange, 404, "{\"message\":\"No commit found for the ref\"}"); return; }
        if (files.has(file)) { send(exchange, 200, entry(file, files.getString(file), blobs).put("encoding", "base64").put("content", blob(files.getString(file), blobs.getString(files.getString(file))).getString("content")).toString()); return; }
        JSONArray listing = new JSONArray();
        for (String name : files.keySet()) if (name.startsWith(file + "/") && name.indexOf('/', file.length() + 1) < 0) listing.put(entry(name, files.getString(name), blobs));
        send(exchange, listing.isEmpty() ? 404 : 200, listing.isEmpty() ? "{\"message\":\"Not Found\"}" : listing.toString());
    }

    /** The repository as the API shows it, without the stand-in's own fields. */
    static JSONObject view(JSONObject repo) {
        JSONObject shown = new JSONObject(repo.toString());
        for (String field : new String[]{"files", "blobs", "head", "updated"}) shown.remove(field);
        return shown;
    }

    static JSONObject entry(String path, String sha, JSONObject blobs) {
        return new JSONObject().put("type", "file").put("name", path.substring(path.lastIndexOf('/') + 1)).put("path", path).put("sha", sha)
                .put("size", Base64.getDecoder().decode(blobs.getString(sha)).length);
    }

    static JSONObject blob(String sha, String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64);
        return new JSONObject().put("sha", sha).put("size", bytes.length).put("encoding", "base64").put("content", Base64.getMimeEncoder().encodeToString(bytes) + "\n");
    }

    /** Stores the bytes as a git blob (its id is the SHA-1 of "blob SIZE\0" and the bytes) and commits it; returns the commit id. */
    static String write(JSONObject repo, String path, byte[] bytes, String message) throws Exception {
        byte[] head = ("blob " + bytes.length + "\0").getBytes(StandardCharsets.US_ASCII), all = new byte[head.length + bytes.length];
        System.arraycopy(head, 0, all, 0, head.length); System.arraycopy(bytes, 0, all, head.length, bytes.length);
        String sha = sha1(all);
        repo.getJSONObject("blobs").put(sha, Base64.getEncoder().encodeToString(bytes));
        repo.getJSONObject("files").put(path, sha);
        // Unlike GitHub, the commit id is not the hash of a git commit object but of a plain line
        // of previous head, path, blob id and message, so the same history gives the same id but
        // no real git commit matches it.
        String commit = sha1(("commit " + repo.getString("head") + " " + path + " " + sha + " " + message).getBytes(StandardCharsets.UTF_8));
        repo.put("head", commit).put("updated", ids.incrementAndGet());
        return commit;
    }
}
