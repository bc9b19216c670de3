/*
 * Stand-in for the desktop front end (the host) that starts the bridge. It starts
 * com.meldebex.nextron.MainActivity with an assets and a home folder, passes each line typed on
 * its stdin to the bridge, prints every reply and event, and answers the bridge's rpc calls
 * itself: a vault kept in home/host-vault.json, remoteAssert and remoteValidate (allowed for a
 * non-empty nonce unless named with --refuse), and save into the home folder. A "browser" event
 * is opened as a browser would: the address is fetched and its redirects followed, in a JVM of
 * its own with the bridge's options (Host --open ADDRESS).
 * Usage: java [-D options for the bridge] -cp target/nextron-1.0.jar:target/test-classes
 *        com.meldebex.stubs.Host ASSETS HOME [--refuse NONCE]...
 * The tests drive the same class through call() and await().
 */
package com.meldebex.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class Host implements AutoCloseable {
    public final File home;
    final Set<String> refused;
    final boolean print;
    final Process bridge;
    final List<String> options;
    final Writer input;
    /** Every reply, event and rpc call the bridge wrote, in order. */
    public final List<JSONObject> seen = new ArrayList<>();
    final AtomicInteger ids = new AtomicInteger(1000);

    public Host(File assets, File home, Collection<String> refused, List<String> bridgeOptions, boolean print) throws Exception {
        this.home = home; this.refused = new HashSet<>(refused); this.print = print; this.options = bridgeOptions; home.mkdirs();
        bridge = new ProcessBuilder(java("com.meldebex.nextron.MainActivity", assets.getAbsolutePath(), home.getAbsolutePath()))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        input = new OutputStreamWriter(bridge.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::read, "host-reader"); reader.setDaemon(true); reader.start();
    }

    /** A command that runs the class in a JVM with the bridge's options and this classpath. */
    List<String> java(String main, String... args) {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
        command.addAll(options);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), main));
        command.addAll(List.of(args));
        return command;
    }

    public static void main(String[] args) throws Exception {
        if (args[0].equals("--open")) { open(args[1]); return; }
        List<String> refused = new ArrayList<>();
        for (int i = 2; i + 1 < args.length; i += 2) if (args[i].equals("--refuse")) refused.add(args[i + 1]);
        List<String> options = new ArrayList<>();
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) if (option.startsWith("-D")) options.add(option);
        try (Host host = new Host(new File(args[0]), new File(args[1]), refused, options, true);
             BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            List<Integer> asked = new ArrayList<>();
            for (String line; (line = typed.readLine()) != null; ) {
                if (line.isBlank()) continue;
                JSONObject request = new JSONObject(line);
                if (request.has("channel") && !request.getString("channel").equals("remoteRestartCancel")) asked.add(request.getInt("id"));
                host.send(request);
            }
            // At the end of the typed lines every request still gets its reply before the bridge stops.
            for (int id : asked) host.await(reply -> reply.optInt("id", -1) == id && reply.has("error"), 600000);
            host.input.close();
            host.bridge.waitFor(30, TimeUnit.SECONDS);
        }
    }

    void read() {
        try (BufferedReader output = new BufferedReader(new InputStreamReader(bridge.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = output.readLine()) != null; ) {
                if (print) System.out.println(line);
                if (!line.startsWith("{")) continue;
                JSONObject message = new JSONObject(line);
                synchronized (this) { seen.add(message); notifyAll(); }
                if (message.has("rpc")) new Thread(() -> answer(message)).start();
                else if ("browser".equals(message.optString("event"))) new Thread(() -> browse(message.getString("value"))).start();
            }
        } catch (Exception ended) { }
    }

    void answer(JSONObject call) {
        JSONObject reply = new JSONObject().put("rpcReply", call.getInt("rpc"));
        try {
            JSONObject args = call.getJSONObject("args");
            switch (call.getString("op")) {
                case "vaultGet": reply.put("value", vault().optString(args.getString("key"))); break;
                case "vaultSet": synchronized (this) { save(vault().put(args.getString("key"), args.getString("value"))); } break;
                case "vaultEdit": synchronized (this) {
                    JSONObject vault = vault(), changes = args.getJSONObject("changes");
                    for (String key : changes.keySet()) { if (changes.isNull(key)) vault.remove(key); else vault.put(key, changes.getString(key)); }
                    save(vault); } break;
                case "remoteAssert": case "remoteValidate": {
                    String nonce = args.optString("nonce");
                    reply.put("allowed", !nonce.isEmpty() && !refused.contains(nonce)); break; }
                case "save": {
                    File file = new File(home, new File(args.getString("name")).getName());
                    Files.write(file.toPath(), Base64.getDecoder().decode(args.getString("bytes")));
                    reply.put("message", file.getName() + " kaydedildi: " + file.getAbsolutePath()); break; }
                default: reply.put("error", "Bilinmeyen işlem: " + call.getString("op"));
            }
        } catch (Exception error) { reply.put("error", String.valueOf(error.getMessage())); }
        send(reply);
    }

    public synchronized JSONObject vault() throws Exception {
        File file = new File(home, "host-vault.json");
        return file.exists() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
    }

    public void save(JSONObject vault) throws Exception { Files.writeString(new File(home, "host-vault.json").toPath(), vault.toString()); }

    /**
     * Opens the address as a browser on this machine would: in a JVM of its own with the bridge's
     * options, so the same hosts file (-Djdk.net.hosts.file) and trust store hold for it.
     */
    void browse(String address) {
        try { new ProcessBuilder(java(Host.class.getName(), "--open", address)).redirectErrorStream(true)
                .redirectOutput(print ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.DISCARD).start().waitFor(); }
        catch (Exception error) { if (print) System.out.println("# browser " + address + ": " + error); }
    }

    /** Fetches the address and follows its redirects, as a browser opening it would. */
    static void open(String address) {
        try {
            for (int hop = 0; hop < 5 && address != null; hop++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                String next = connection.getHeaderField("Location");
                System.out.println("# browser " + address + " -> " + code);
                connection.disconnect();
                address = code / 100 == 3 ? next : null;
            }
        } catch (Exception error) { System.out.println("# browser " + address + ": " + error); }
    }

    public synchronized void send(JSONObject line) {
        try { input.write(line + "\n"); input.flush(); } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /** Waits up to the given time for a line the test matches, counting from the first seen. */
    public synchronized JSONObject await(Predicate<JSONObject> match, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (int index = 0; ; ) {
            for (; index < seen.size(); index++) if (match.test(seen.get(index))) return seen.get(index);
            long left = end - System.currentTimeMillis();
            if (left <= 0) throw new AssertionError("Yanıt gelmedi: " + seen);
            wait(left);
        }
    }

    /** Sends one request and waits for its reply ({"id","data","error"}). */
    public JSONObject call(String channel, String action, JSONObject data, long millis) throws InterruptedException {
        int id = ids.incrementAndGet();
        send(new JSONObject().put("id", id).put("channel", channel).put("action", action).put("data", data.toString()));
        return await(line -> line.has("id") && line.getInt("id") == id && line.has("error"), millis);
    }

    public JSONObject call(String channel, String action, JSONObject data) throws InterruptedException { return call(channel, action, data, 30000); }

    @Override public void close() throws Exception {
        try { input.close(); } catch (Exception ignored) { }
        if (!bridge.waitFor(10, TimeUnit.SECONDS)) bridge.destroyForcibly();
    }
}
