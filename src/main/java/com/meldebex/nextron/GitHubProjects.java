/*
 * Keeps projects in the selected GitHub repository: one JSON file per key under projects/ on the
 * session's branch, through the contents API. A revision is the file's blob sha, so a push with a
 * stale revision is refused by GitHub (409 or 422) and a read by revision fetches that blob.
 */
package com.meldebex.nextron;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

class GitHubProjects {
    /** One API call (GitHub.api with the session's token): a top-level array comes as "items". */
    interface Api { JSONObject call(String method, String path, JSONObject body) throws Exception; }

    /**
     * login and repoName form every path as /repos/login/repoName, and branch goes out twice: as
     * the ref query on reads and as the branch field on pushes, so listing, reading and writing
     * all use the same branch.
     */
    final Api api; final String login, branch, repoName;
    GitHubProjects(Api api, String login, String branch, String repoName) {
        this.api = api; this.login = login; this.branch = branch; this.repoName = repoName;
    }

    String repo() { return "/repos/" + login + "/" + repoName; }

    /**
     * The check limits a key to 1 to 120 letters, digits, underscores and hyphens, so no slash or
     * dot can reach the contents path: "my-bot_2" is returned unchanged, "../x" or an empty key
     * throws.
     */
    static String key(String key) throws Exception {
        if (!key.matches("[A-Za-z0-9_-]{1,120}")) throw new Exception("Geçersiz proje adı.");
        return key;
    }

    /**
     * URLEncoder keeps a branch with reserved characters as one query value: "feature/x" becomes
     * "?ref=feature%2Fx".
     */
    String ref() throws Exception { return "?ref=" + java.net.URLEncoder.encode(branch, "UTF-8"); }

    static JSONObject project(JSONObject file) {
        // Whitespace is removed before decoding with NO_WRAP because the content field can carry
        // line breaks inside the base64 text; the contents reply and the blob reply both carry
        // content and sha, so read can use this for either.
        return new JSONObject(new String(Base64.decode(file.getString("content").replaceAll("\\s", ""), Base64.NO_WRAP), StandardCharsets.UTF_8));
    }

    JSONObject list() throws Exception {
        JSONArray projects = new JSONArray();
        JSONArray items;
        // A 404 means the branch has no projects folder yet and counts as an empty list; any other
        // error is thrown. If the reply has no "items" array, items is null and the loop below
        // ends at once.
        try { items = api.call("GET", repo() + "/contents/projects" + ref(), null).optJSONArray("items"); }
        catch (GitHub.ApiError error) { if (error.status != 404) throw error; items = new JSONArray(); }
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String name = item.getString("name");
            // Folders and files that are not a valid key plus ".json" are skipped; substring drops
            // the five characters of ".json", so "demo.json" lists as key "demo".
            if (!"file".equals(item.optString("type")) || !name.matches("[A-Za-z0-9_-]{1,120}\\.json")) continue;
            projects.put(new JSONObject().put("key", name.substring(0, name.length() - 5))
                    .put("revision", item.getString("sha")).put("size", item.optLong("size")));
        }
        return new JSONObject().put("projects", projects);
    }

    JSONObject read(String key, String revision) throws Exception {
        key(key);
        JSONObject file;
        // An empty revision reads the file as it is now on the branch; any other revision must be
        // 40 to 64 lowercase hex characters and is fetched as a blob by sha.
        if (revision.isEmpty()) file = api.call("GET", repo() + "/contents/projects/" + key + ".json" + ref(), null);
        else {
            if (!revision.matches("[0-9a-f]{40,64}")) throw new Exception("Geçersiz proje sürümü.");
            file = api.call("GET", repo() + "/git/blobs/" + revision, null);
        }
        return new JSONObject().put("key", key).put("revision", file.getString("sha")).put("project", project(file));
    }

    JSONObject push(String key, String revision, JSONObject project, String message) throws Exception {
        key(key);
        JSONObject body = new JSONObject().put("message", message.isEmpty() ? "CodeRon: " + key + " kaydedildi" : message)
                .put("content", Base64.encodeToString(project.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .put("branch", branch);
        // Without a sha GitHub creates the file; with one, the sha must match the file's current
        // blob or the push is refused. The returned revision is the new blob sha, to be passed to
        // the next push.
        if (!revision.isEmpty()) body.put("sha", revision);
        JSONObject done = api.call("PUT", repo() + "/contents/projects/" + key + ".json", body);
        return new JSONObject().put("key", key).put("revision", done.getJSONObject("content").getString("sha"))
                .put("commit", done.getJSONObject("commit").getString("sha"));
    }
}
