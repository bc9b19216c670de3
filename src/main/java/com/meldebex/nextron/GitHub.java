/*
 * Connects the app to a GitHub account through the OAuth device flow, keeps the resulting session
 * as JSON in the app's vault, lets the user pick or create an owned repository, and carries
 * project list, read and push calls to that repository. Every UI request enters through request,
 * which runs it on one background thread and answers with app.reply. The pending-login fields
 * (deviceCode, userCode, deadline, nextPoll, interval) are shared by begin, poll and status. The
 * expected order is begin, then repeated poll until a token is saved, then selectRepo, createRepo
 * or prepare, and only then list, read or push. Those last three pass through ready, which checks
 * the account and repository again first.
 */
package com.meldebex.nextron;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

class GitHub {
    /** Stores normalized GitHub API failures with user-facing explanations only. */
    static final class ApiError extends Exception {
        /**
         * Raw HTTP status, kept next to the user-facing message so callers can still branch on the
         * code.
         */
        final int status;

        ApiError(int status) {
            // Picks the message by status: 401 asks the user to reconnect, 403 or 429 points at
            // permissions or rate limits, 409 or 422 says the change was refused, and any other
            // code (for example 500) gets the generic text with the number appended.
            super(status == 401 ? "GitHub oturumu geçersiz. Yeniden bağlan."
                    : status == 403 || status == 429 ? "GitHub erişim izni veya istek sınırı engelledi. İzinleri kontrol edip sonra dene."
                            : status == 404 ? "GitHub deposu veya dosyası bulunamadı."
                                    : status == 409 || status == 422 ? "GitHub değişikliği kabul etmedi. Depo değişmiş, adı kullanılıyor veya dal koruması etkin olabilir. Yenile ve tekrar kontrol et."
                                            : "GitHub bağlantısı tamamlanamadı (HTTP " + status + ").");
            this.status = status;
        }
    }

    final MainActivity app;
    /**
     * Every request runs on this single thread, so begin, poll and status see each other's field
     * writes in order and never overlap.
     */
    final java.util.concurrent.ExecutorService queue = java.util.concurrent.Executors.newSingleThreadExecutor();
    static final String VAULT = "coderon_github_session";
    /**
     * Client id cached by client(); an empty value means it has not been loaded yet or is not
     * configured.
     */
    String client = "";
    /**
     * An empty device code means no device login is pending; several paths clear it to end the
     * flow.
     */
    String deviceCode = "";
    String userCode = "";
    /**
     * Absolute epoch milliseconds after which the pending device code is no longer polled.
     */
    long deadline = 0;
    /**
     * Epoch milliseconds before which poll returns status without a network call.
     */
    long nextPoll = 0;
    /**
     * Poll spacing in seconds, never below 5.
     */
    int interval = 5;
    /**
     * Volatile because close() can run on another thread while http reads a response on the queue
     * thread.
     */
    volatile boolean closed = false;
    volatile java.net.HttpURLConnection active;

    GitHub(MainActivity app) { this.app = app; }

    /**
     * Loads clientId from the bundled asset on first use; when the id is empty the asset is read
     * again on every call.
     */
    String client() throws Exception {
        if (client.isEmpty())
            client = new JSONObject(app.compiler.assetText("github-config.json"))
                    .optString("clientId").trim();
        return client;
    }

    /**
     * A missing vault entry yields an empty object, so callers see no token instead of a parse
     * error.
     */
    JSONObject stored() throws Exception {
        String raw = app.stored(VAULT);
        return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    }

    void save(JSONObject session) throws Exception {
        app.store(VAULT, session.toString());
    }

    /**
     * Sets closed so an http call in progress stops at its next read, ends any pending login and
     * interrupts the queue thread.
     */
    void close() { closed = true; deviceCode = ""; var value = active; if (value != null) value.disconnect(); queue.shutdownNow(); }

    /**
     * Takes alternating keys and values, for example ("a","b c","d","e") gives "a=b+c&d=e"; an odd
     * count throws on the missing value.
     */
    static String form(String... values) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i += 2) {
            if (i > 0) out.append('&');
            out.append(java.net.URLEncoder.encode(values[i], "UTF-8")).append('=')
                    .append(java.net.URLEncoder.encode(values[i + 1], "UTF-8"));
        }
        return out.toString();
    }

    /**
     * Sends one request and returns its JSON. Only https URLs for github.com or api.github.com on
     * the default port are accepted, and redirects are never followed, so a 3xx response ends as
     * an ApiError.
     */
    JSONObject http(String location, String method, String body, String token, boolean form) throws Exception {
        if (closed) throw new IOException("Kapatıldı");
        var uri = java.net.URI.create(location);
        // getPort() is -1 only when the URI names no explicit port.
        if (!"https".equals(uri.getScheme()) || (!"api.github.com".equals(uri.getHost()) && !"github.com".equals(uri.getHost())) || uri.getPort() != -1)
            throw new Exception("GitHub adresi geçersiz.");
        var connector = java.net.http.HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(java.net.http.HttpClient.Redirect.NEVER).build();
        var builder = java.net.http.HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json").header("User-Agent", "CodeRon")
                .header("X-GitHub-Api-Version", "2022-11-28");
        // OAuth calls pass a null token, so they carry no Authorization header.
        if (token != null) builder.header("Authorization", "Bearer " + token);
        if (body != null) builder.header("Content-Type", form ? "application/x-www-form-urlencoded" : "application/json");
        builder.method(method, body == null ? java.net.http.HttpRequest.BodyPublishers.noBody()
                : java.net.http.HttpRequest.BodyPublishers.ofString(body));
        // Blocks the queue thread until the response headers arrive or a timeout fires.
        var response = connector.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream());
        try (var input = response.body()) {
            // Any non-2xx status becomes an ApiError before the body is read.
            if (response.statusCode() < 200 || response.statusCode() >= 300)
                throw new ApiError(response.statusCode());
            var output = new java.io.ByteArrayOutputStream();
            var bytes = new byte[8192]; int read;
            while ((read = input.read(bytes)) != -1) {
                // The size is checked before writing, so the buffer never passes 2,200,000 bytes:
                // at 2,195,000 bytes, a full 8192-byte read would exceed the limit and throw.
                if (closed || output.size() + read > 2_200_000) throw new IOException("GitHub yanıtı sınırı aşıldı.");
                output.write(bytes, 0, read);
            }
            // An empty body, as some API responses have, becomes an empty object.
            if (output.size() == 0) return new JSONObject();
            var raw = output.toString("UTF-8").trim();
            // A top-level array, such as the /user/repos listing, is wrapped under "items" so
            // every caller receives a JSONObject.
            return raw.startsWith("[") ? new JSONObject().put("items", new JSONArray(output.toString("UTF-8")))
                    : new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * Device-flow failures can come back as an error field inside a 2xx response, so callers check
     * response.has("error") or optString("error").
     */
    JSONObject oauth(String path, String form) throws Exception {
        return http("https://github.com/login/" + path, "POST", form, null, true);
    }

    JSONObject api(String token, String method, String path, JSONObject body) throws Exception {
        return http("https://api.github.com" + path, method, body == null ? null : body.toString(), token, false);
    }

    /**
     * Requires a plausible login and a positive id, and ties the session to the first account id
     * it sees, so a refreshed token that belongs to another account is rejected.
     */
    static void identity(JSONObject session, JSONObject user) throws Exception {
        var login = user.getString("login"); var id = user.getLong("id");
        if (!login.matches("[A-Za-z0-9-]{1,39}") || id <= 0) throw new Exception("GitHub hesap kimliği doğrulanamadı.");
        if (session.has("accountId") && session.getLong("accountId") != id)
            throw new Exception("GitHub hesabı değişti. Yeniden bağlan.");
        session.put("accountId", id).put("login", login);
    }

    /**
     * Requires a non-empty bearer token. expires becomes absolute milliseconds, for example
     * expires_in 28800 gives now plus 28,800,000, or 0 when no lifetime is given. An old refresh
     * token stays unless a new one arrives.
     */
    void tokens(JSONObject session, JSONObject response) throws Exception {
        var token = response.optString("access_token");
        if (token.isEmpty() || !"bearer".equalsIgnoreCase(response.optString("token_type")))
            throw new Exception("GitHub erişim izni alınamadı. Yeniden bağlan.");
        session.put("token", token)
                .put("expires", response.has("expires_in") ? System.currentTimeMillis() + response.getLong("expires_in") * 1000 : 0);
        if (response.has("refresh_token")) session.put("refresh", response.getString("refresh_token"));
    }

    /**
     * Returns the stored session and refreshes the token once it expires within 60 seconds, for
     * example a token ending 30 seconds from now. A session without expires is used as it is.
     */
    JSONObject session() throws Exception {
        var session = stored();
        if (session.optString("token").isEmpty()) throw new Exception("Önce GitHub hesabına bağlan.");
        if (session.optLong("expires") > 0 && session.optLong("expires") < System.currentTimeMillis() + 60_000) {
            if (session.optString("refresh").isEmpty()) throw new Exception("GitHub oturumu doldu. Yeniden bağlan.");
            var refresh = oauth("oauth/access_token", form("client_id", client(),
                    "grant_type", "refresh_token", "refresh_token", session.getString("refresh")));
            if (refresh.has("error")) throw new Exception("GitHub oturumu yenilenemedi. Yeniden bağlan.");
            // After a refresh the account is checked again before saving, so a token for another
            // user is never stored.
            tokens(session, refresh); identity(session, api(session.getString("token"), "GET", "/user", null));
            save(session);
        }
        return session;
    }

    static String repoName(JSONObject session) {
        // With no stored repoName, a session that already has a repoId gets "NEXTRON-CodeRon" and
        // any other session gets "CodeRon".
        return session.optString("repoName", session.has("repoId") ? "NEXTRON-CodeRon" : "CodeRon");
    }

    /**
     * Builds the snapshot the UI displays. repoPrivate defaults to true when it has never been
     * stored.
     */
    JSONObject status() throws Exception {
        var session = stored();
        var status = new JSONObject().put("configured", !client().isEmpty())
                .put("connected", !session.optString("token").isEmpty())
                .put("accountId", session.optLong("accountId"))
                .put("login", session.optString("login"))
                .put("repoReady", session.optBoolean("repoReady"))
                .put("repoId", session.optLong("repoId"))
                .put("branch", session.optString("branch"))
                .put("repoName", repoName(session))
                .put("repoPrivate", session.optBoolean("repoPrivate", true));
        // Pending-login details are included only while a device code exists and its deadline has
        // not passed.
        if (!deviceCode.isEmpty() && System.currentTimeMillis() < deadline)
            status.put("pending", true).put("userCode", userCode).put("interval", interval).put("expiresAt", deadline);
        return status;
    }

    /**
     * Starts a device login. deviceCode is cleared first so a failed start leaves nothing pending.
     */
    JSONObject begin() throws Exception {
        if (client().isEmpty()) throw new Exception("GitHub bağlantısı için uygulama kaydı henüz yapılandırılmadı.");
        deviceCode = "";
        var response = oauth("device/code", form("client_id", client(), "scope", "repo"));
        if (response.has("error")) throw new Exception("GitHub giriş kaydı veya Device Flow ayarı geçersiz.");
        // The verification address must match exactly before the user is sent there to enter the
        // code.
        if (!"https://github.com/login/device".equals(response.getString("verification_uri")))
            throw new Exception("GitHub doğrulama adresi geçersiz.");
        deviceCode = response.getString("device_code"); userCode = response.getString("user_code");
        interval = Math.max(5, response.getInt("interval"));
        // Lifetime is capped at 900 seconds, so expires_in 1800 still gives a deadline 15 minutes
        // away.
        deadline = System.currentTimeMillis() + Math.min(900, response.getLong("expires_in")) * 1000;
        // The first token request waits a full interval after the code is issued.
        nextPoll = System.currentTimeMillis() + interval * 1000;
        return status();
    }

    /**
     * Meant to be called repeatedly by the UI. It calls GitHub at most once per interval and
     * otherwise returns status.
     */
    JSONObject poll() throws Exception {
        if (deviceCode.isEmpty()) return status();
        long now = System.currentTimeMillis();
        if (now >= deadline) { deviceCode = ""; throw new Exception("GitHub giriş süresi doldu. Yeniden bağlan."); }
        if (now < nextPoll) return status();
        nextPoll = now + interval * 1000;
        var response = oauth("oauth/access_token", form("client_id", client(),
                "device_code", deviceCode,
                "grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
        var error = response.optString("error");
        if ("authorization_pending".equals(error)) return status();
        if ("slow_down".equals(error)) {
            // Each slow_down adds at least 5 seconds, for example 5 becomes 10, unless the server
            // sends a larger interval.
            interval = Math.max(interval + 5, response.optInt("interval", interval + 5));
            nextPoll = System.currentTimeMillis() + interval * 1000; return status();
        }
        if (!error.isEmpty()) {
            deviceCode = ""; throw new Exception("access_denied".equals(error)
                    ? "GitHub bağlantısına izin verilmedi." : "GitHub girişi tamamlanamadı. Yeniden bağlan.");
        }
        // Starts from an empty session, so saving replaces any earlier account lock and repository
        // choice.
        var session = new JSONObject(); tokens(session, response);
        boolean repoScope = false;
        // Scopes may be separated by commas or spaces, so "repo,user" and "user repo" both pass.
        for (var scope : response.optString("scope").split("[, ]+")) repoScope |= "repo".equals(scope);
        if (!repoScope) { deviceCode = ""; throw new Exception("Özel proje deposu için GitHub repo izni gerekli."); }
        identity(session, api(session.getString("token"), "GET", "/user", null));
        save(session); deviceCode = ""; return status();
    }

    /**
     * The repository must be unarchived, owned by the session's account and named like
     * repoName(session), ignoring case. A stored repoId must also still match.
     */
    void checkRepo(JSONObject session, JSONObject repo) throws Exception {
        if (repo.optBoolean("archived") || repo.getJSONObject("owner").getLong("id") != session.getLong("accountId")
                || !repoName(session).equalsIgnoreCase(repo.getString("name")))
            throw new Exception("Kendi hesabındaki etkin bir depo seç.");
        if (session.has("repoId") && session.getLong("repoId") != repo.getLong("id"))
            throw new Exception("Depo kimliği değişmiş. GitHub bağlantısını yeniden kur.");
    }

    GitHubProjects projects(JSONObject session) {
        return makeProjects(session);
    }

    /**
     * The lambda captures this session, so every GitHubProjects call uses its token. A missing
     * login or branch is reported as an IllegalArgumentException, which request still catches.
     */
    GitHubProjects makeProjects(JSONObject session) {
        try {
            return new GitHubProjects((method, path, body) -> api(session.getString("token"), method, path, body),
                    session.getString("login"), session.getString("branch"), repoName(session));
        } catch (Exception error) { throw new IllegalArgumentException("GitHub depo bilgisi eksik."); }
    }

    /**
     * Allows 1 to 100 letters, digits, '_', '.' or '-', and rejects "." and "..", because the name
     * is inserted into URL paths.
     */
    static String safeRepo(String name) throws Exception {
        if (!name.matches("[A-Za-z0-9_.-]{1,100}") || name.equals(".") || name.equals("..")) {
            throw new Exception("Geçersiz depo adı.");
        }
        return name;
    }

    /**
     * Runs selectRepo again with the stored name and id to reload permissions, privacy and default
     * branch.
     */
    void prepare(JSONObject session) throws Exception {
        if (!session.has("repoId")) throw new Exception("Önce bir depo seç.");
        selectRepo(session, repoName(session), session.getLong("repoId"));
    }

    /**
     * A requestedId of 0 or less skips the id comparison. The push check runs only when the
     * response has a permissions object, and the branch falls back to "main".
     */
    void selectRepo(JSONObject session, String requestedName, long requestedId) throws Exception {
        safeRepo(requestedName);
        var repo = api(session.getString("token"), "GET", "/repos/"
                + session.getString("login") + "/" + requestedName, null);
        var permissions = repo.optJSONObject("permissions");
        if (repo.getJSONObject("owner").getLong("id") != session.getLong("accountId") || repo.optBoolean("archived") || repo.optBoolean("disabled")
                || (permissions != null && !permissions.optBoolean("push")))
            throw new Exception("Kendi hesabında yazma iznin olan etkin bir depo seç.");
        if (requestedId > 0 && requestedId != repo.getLong("id")) throw new Exception("Depo kimliği değişti. Listeyi yenile.");
        session.put("repoId", repo.getLong("id")).put("repoName", repo.getString("name"))
                .put("repoPrivate", repo.getBoolean("private"))
                .put("branch", repo.optString("default_branch", "main")).put("repoReady", true);
        save(session);
    }

    /**
     * Pages hold 50 owned repositories and page must be 1 to 1000. Archived or disabled ones are
     * dropped after counting, so a page can show fewer than 50.
     */
    JSONObject repositories(JSONObject session, int page) throws Exception {
        if (page < 1 || page > 1000) throw new Exception("Geçersiz sayfa.");
        var response = api(session.getString("token"), "GET", "/user/repos?affiliation=owner&sort=updated&per_page=50&page=" + page, null);
        var repos = new JSONArray();
        for (int i = 0; i < response.getJSONArray("items").length(); i++) {
            var item = response.getJSONArray("items").getJSONObject(i);
            if (item.getJSONObject("owner").getLong("id") != session.getLong("accountId")
                    || item.optBoolean("archived") || item.optBoolean("disabled")) continue;
            repos.put(new JSONObject().put("id", item.getLong("id"))
                    .put("name", item.getString("name")).put("private", item.getBoolean("private"))
                    .put("description", item.optString("description", "")));
        }
        // more is true whenever GitHub returned exactly 50 items, even if the next page turns out
        // to be empty.
        return new JSONObject().put("repositories", repos).put("page", page)
                .put("more", response.getJSONArray("items").length() == 50);
    }

    /**
     * Checks the name, a description of at most 350 characters and any template names before
     * creating. auto_init defaults to true, and the new repository is then selected by its
     * returned name and id.
     */
    void createRepo(JSONObject session, JSONObject message) throws Exception {
        var name = safeRepo(message.getString("name"));
        var description = message.optString("description");
        if (description.length() > 350) throw new Exception("Açıklama en fazla 350 karakter olmalı.");
        var body = new JSONObject().put("name", name).put("description", description)
                .put("private", message.getBoolean("private"))
                .put("auto_init", message.optBoolean("readme", true));
        for (var field : new String[]{"license_template", "gitignore_template"}) {
            var value = message.optString(field);
            if (value.isEmpty()) continue;
            if (!value.matches("[A-Za-z0-9.+_-]{1,50}")) throw new Exception("Geçersiz depo şablonu.");
            body.put(field, value);
        }
        var repo = api(session.getString("token"), "POST", "/user/repos", body);
        selectRepo(session, repo.getString("name"), repo.getLong("id"));
    }

    /**
     * Runs before every project action. The UI's accountId and repoId must match the session, and
     * the user and repository are fetched again before the session, with its possibly refreshed
     * token and login, is saved.
     */
    JSONObject ready(JSONObject message) throws Exception {
        var session = session();
        if (!session.optBoolean("repoReady")) throw new Exception("Önce GitHub proje alanını hazırla.");
        if (message.getLong("accountId") != session.getLong("accountId")
                || message.getLong("repoId") != session.getLong("repoId"))
            throw new Exception("GitHub hesabı veya deposu değişti. Ekranı yenile.");
        identity(session, api(session.getString("token"), "GET", "/user", null));
        checkRepo(session, api(session.getString("token"), "GET", "/repos/"
                + session.getString("login") + "/" + repoName(session), null));
        save(session);
        return session;
    }

    void browser(String action) throws Exception {
        // The repo action calls session() twice, so it may check token expiry twice.
        var target = action.equals("authorize") ? "https://github.com/login/device"
                : action.equals("permissions")
                ? "https://github.com/settings/connections/applications/" + client()
                : "https://github.com/" + session().getString("login") + "/" + repoName(session());
        // startActivity must run on the UI thread, while this method runs on the queue.
        app.runOnUiThread(() -> app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))));
    }

    /**
     * Parses the payload, dispatches on action and always answers through app.reply, with either a
     * result or a message.
     */
    void request(int id, String action, String payload) {
        queue.execute(() -> {
            try {
                var message = new JSONObject(payload); JSONObject result;
                if (action.equals("status")) result = status();
                else if (action.equals("begin")) result = begin();
                else if (action.equals("poll")) result = poll();
                else if (action.equals("cancel")) { deviceCode = ""; result = status(); }
                else if (action.equals("disconnect")) {
                    deviceCode = "";
                    // commit() writes synchronously and returns false on failure, so a failed
                    // removal is reported instead of showing a disconnected state.
                    if (!app.getSharedPreferences("vault", MainActivity.MODE_PRIVATE).edit().remove(VAULT).commit())
                        throw new Exception("Yerel GitHub bağlantısı silinemedi.");
                    result = status();
                } else if (action.equals("repositories")) result = repositories(session(), message.optInt("page", 1));
                else if (action.equals("selectRepo")) {
                    selectRepo(session(), message.getString("name"), message.getLong("repoId"));
                    result = status();
                } else if (action.equals("createRepo")) { createRepo(session(), message); result = status(); }
                else if (action.equals("prepare")) { prepare(session()); result = status(); }
                else if (action.equals("authorize") || action.equals("permissions") || action.equals("repo")) {
                    browser(action); result = new JSONObject();
                }
                else {
                    // list, read, push and unknown actions all go through ready first, so an
                    // unknown action name is rejected only after the account and repository checks
                    // pass.
                    var owner = ready(message);
                    var projects = projects(owner);
                    if (action.equals("list")) result = projects.list();
                    else if (action.equals("read")) result = projects.read(message.getString("key"), message.optString("revision"));
                    else if (action.equals("push")) result = projects.push(message.getString("key"),
                            message.optString("revision"), message.getJSONObject("project"), message.optString("message"));
                    else throw new Exception("Bilinmeyen GitHub işlemi.");
                    // Stamping account, repository and branch lets the UI send the same ids back,
                    // and ready compares them on the next call.
                    result.put("accountId", owner.getLong("accountId"))
                            .put("repoId", owner.getLong("repoId")).put("branch", owner.getString("branch"));
                }
                app.reply(id, result, null);
            } catch (Exception error) {
                // IOExceptions, which include the closed and size-limit cases, get one connection
                // message warning that a push may already have landed. Other errors show their own
                // message, or a generic one when it is null.
                app.reply(id, null, error instanceof IOException
                        ? "GitHub bağlantısı kesildi. İnternetini kontrol et. Gönderim yaptıysan yeniden denemeden önce listeyi yenileyebilirsin."
                        : error.getMessage() == null ? "GitHub işlemi tamamlanamadı." : error.getMessage());
            }
        });
    }
}
