/*
 * Keeps one RobotBluetooth per Bluetooth address in a concurrent map and routes connect, request,
 * discovery, status, build-service binding, upload and restart-read calls to the right one. Each
 * call locks that RobotBluetooth object before using it, so a link runs one operation at a time. A
 * device id is resolved either by scanning links for a matching currentId or through the
 * "bluetooth" shared preferences, which map an id to an address. A build-service inspection stores
 * a Binding in the shared ServiceReadiness, and boundUpload consumes it, so the inspection must
 * come first.
 */
package com.meldebex.nextron;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

class DeviceLinks {
    final MainActivity app;
    /**
     * Keyed by address. Entries are created only by link() and removed only by close(), so an
     * entry outlives a disconnect.
     */
    final Map<String, RobotBluetooth> links = new ConcurrentHashMap<>();
    /**
     * Maps an address to the wall-clock millis of its last failed connect. connect and discover
     * remove the entry after a success, and discover skips the address for 15 seconds after a
     * failure.
     */
    final Map<String, Long> failed = new ConcurrentHashMap<>();
    /**
     * One three-thread pool serves both discover and status probes. Each task still takes its
     * link's lock, so two tasks on the same link run one after the other.
     */
    final ExecutorService discovery = Executors.newFixedThreadPool(3);
    final ServiceReadiness readiness;

    /**
     * Uses the activity's own ServiceReadiness. The second constructor lets a different one be
     * supplied.
     */
    DeviceLinks(MainActivity app) { this(app, app.serviceReadiness); }
    DeviceLinks(MainActivity app, ServiceReadiness readiness) {
        this.app = app;
        this.readiness = readiness;
    }
    /**
     * Looks up the link whose address equals the selection's port, without taking its lock. An
     * invalid selection or an unknown port yields an "unavailable" object with a reason instead of
     * an exception.
     */
    JSONObject cachedTarget(JSONObject input) {
        if (!CachedBluetoothTarget.validSelection(input))
            return CachedBluetoothTarget.unavailable("invalid_selection");
        RobotBluetooth robot = links.get(input.getString("port"));
        return robot == null ? CachedBluetoothTarget.unavailable("no_current_connection") : robot.cachedTarget(input);
    }
    JSONArray ports() { return app.bluetooth.ports(); }
    JSONObject bindBuildService(JSONObject input, RestartReadJob job) throws Exception { return inspectBuildService(input, job, false); }
    JSONObject readBuildTarget(JSONObject input, RestartReadJob job) throws Exception { return inspectBuildService(input, job, true); }
    /**
     * Serves both bindBuildService (metadataOnly false) and readBuildTarget (true). Clearing
     * buildBinding first means a bind that fails part-way leaves no earlier binding for
     * boundUpload to use.
     */
    JSONObject inspectBuildService(JSONObject input, RestartReadJob job, boolean metadataOnly) throws Exception {
        // The target info is read before and after the service name so that a
        // connection change during the query is rejected.
        if (!metadataOnly) readiness.buildBinding = null;
        String id = input.getString("deviceId"), model = input.getString("model");
        RobotBluetooth owner = null;
        // The id must be exactly 12 hex digits, e.g. "A1B2C3D4E5F6", and the model must be one of
        // the two listed names.
        if (!id.matches("[A-Fa-f0-9]{12}") ||
                !Arrays.asList("NEXTRON", "SPEEDRON").contains(model))
            throw new IOException("Gecersiz hedef.");
        // The loop keeps scanning after a match instead of breaking, so that a second link with
        // the same currentId is detected and rejected.
        for (RobotBluetooth candidate : links.values()) {
            if (!id.equals(candidate.currentId)) continue;
            if (owner != null) throw new IOException("Hedef tekil degil.");
            owner = candidate;
        }
        if (owner == null) throw new IOException("Mevcut Bluetooth baglantisi gerekli.");
        // Holding the owner's lock keeps requests, discovery probes and disconnects on this link
        // out until every check and the binding are done.
        synchronized (owner) {
            job.check();
            if (!owner.connected()) throw new IOException("Baglanti yok.");
            // The port object serves as a connection epoch. A reconnect replaces port, so the
            // later != test catches it even if id and model read back the same.
            SerialPort epoch = owner.port;
            // job.check() follows every blocking step, so its condition is re-tested before the
            // next step starts.
            JSONObject first = owner.checkedInfo(); job.check();
            // The profile must be exactly 64 lowercase hex characters.
            if (!id.equals(first.optString("id")) || !model.equals(first.optString("model")) ||
                    !first.optString("profile").matches("[a-f0-9]{64}"))
                throw new IOException("Hedef bilgisi uyusmuyor.");
            String name = readiness.readCurrentName(owner.address, job); job.check();
            JSONObject second = owner.checkedInfo(); job.check();
            if (owner.port != epoch || !owner.connected() ||
                    !id.equals(second.optString("id")) ||
                    !model.equals(second.optString("model")) ||
                    !first.getString("profile").equals(second.optString("profile")))
                throw new IOException("Hedef sorgu sirasinda degisti.");
            // Permission is asked again after the device reads. Anything other than allowed=true
            // aborts, including a missing field.
            JSONObject valid = app.rpc("remoteAssert", new JSONObject().put("nonce", input.getString("remoteNonce")));
            if (!valid.optBoolean("allowed")) throw new IOException("Islem izni degisti.");
            job.check();
            if (metadataOnly) return CompiledArtifact.target(model, name, second.optInt("maxFirmware"));
            // The Binding captures the owner, the second info and the name. Its token is returned
            // to the caller, and the same object is stored for boundUpload.
            ServiceReadiness.Binding binding = new ServiceReadiness.Binding(owner, second, name);
            readiness.buildBinding = binding;
            return new JSONObject().put("schema", 1).put("name", name)
                    .put("serviceBinding", binding.token);
        }
    }
    /**
     * Needs a Binding left by bindBuildService. Under the owner's lock it re-checks the request,
     * refreshes the device info, revalidates the nonce, and re-reads the service name, which must
     * equal the name read at bind time. The binding is cleared just before the upload request, so
     * one binding serves one successful upload.
     */
    JSONObject boundUpload(JSONObject request, byte[] firmware) throws Exception {
        // Without readiness checks the upload goes through the plain request path.
        if (!readiness.enabled) return request("upload", request);
        ServiceReadiness.Binding binding = readiness.buildBinding;
        if (binding == null) throw new IOException("Derleme servis bagi yok.");
        synchronized (binding.owner) {
            readiness.requireBinding(request, firmware);
            binding.owner.checkedInfo();
            // requireBinding runs again after each step that talks to the device or the app, so
            // its conditions are re-tested after every blocking step.
            readiness.requireBinding(request, firmware);
            // Compiled evidence is checked only when the field is present and not JSON null.
            if (!request.isNull("compiledEvidence"))
                CompiledArtifact.binding(request.getJSONObject("compiledEvidence"), binding, firmware);
            JSONObject valid = app.rpc("remoteValidate", new JSONObject().put("nonce", request.getString("remoteNonce")));
            if (!valid.optBoolean("allowed")) throw new IOException("Islem izni degisti.");
            // A fresh RestartReadJob is built here because an upload has no job from the caller.
            RestartReadJob job = new RestartReadJob(-1, 15000L);
            String name = readiness.readCurrentName(binding.address, job);
            if (!binding.name.equals(name)) throw new IOException("Servis adi derlemeden sonra degisti.");
            readiness.requireBinding(request, firmware);
            readiness.buildBinding = null;
            return binding.owner.request("upload", request);
        }
    }
    /**
     * computeIfAbsent creates the link atomically, so concurrent callers for one address share a
     * single RobotBluetooth and therefore a single lock.
     */
    RobotBluetooth link(String address) {
        return links.computeIfAbsent(address, ignored -> new RobotBluetooth(app));
    }
    /**
     * An already connected link is not reconnected. Its freshly checked info is returned only if
     * the model (default NEXTRON) matches and, when a deviceId is given, the id matches too.
     * Otherwise the method connects and updates the failure timestamp that discover uses.
     */
    JSONObject connect(JSONObject input) throws Exception {
        String address = input.getString("address");
        RobotBluetooth robot = link(address);
        synchronized (robot) {
            if (robot.connected()) {
                JSONObject info = robot.checkedInfo();
                // An empty or absent deviceId skips the id comparison.
                String expected = input.optString("deviceId");
                if (!input.optString("model", "NEXTRON").equals(info.optString("model")) ||
                        (!expected.isEmpty() && !expected.equals(info.optString("id"))))
                    throw new IOException("Seçilen port başka bir karta ait.");
                return info;
            }
            try {
                JSONObject info = robot.connect(input);
                failed.remove(address);
                return info;
            } catch (Exception error) {
                failed.put(address, System.currentTimeMillis());
                // The original exception is rethrown after its timestamp is recorded.
                throw error;
            }
        }
    }
    /**
     * btConnect is routed by address. Every other type is routed by deviceId: first to a live link
     * with that currentId, then through the stored id-to-address preference, which may create a
     * new link that is not yet connected.
     */
    JSONObject request(String type, JSONObject input) throws Exception {
        if (type.equals("btConnect")) return connect(input);
        String id = input.getString("deviceId");
        RobotBluetooth robot = null;
        for (RobotBluetooth candidate : links.values()) {
            if (id.equals(candidate.currentId)) { robot = candidate; break; }
        }
        if (robot == null) {
            String address = app.getSharedPreferences("bluetooth", MainActivity.MODE_PRIVATE)
                    .getString(id, "");
            if (address.isEmpty()) throw new IOException("Cihazı yeniden bağlayın.");
            robot = link(address);
        }
        synchronized (robot) { return robot.request(type, input); }
    }
    /**
     * Every instance carries the same user message, so callers tell failures apart only by
     * category, e.g. "port_draining" or "target_mismatch".
     */
    static class RestartReadFailure extends IOException {
        final String category;
        RestartReadFailure(String category) {
            super("Yeniden ba\u011flant\u0131da kart kimli\u011fi do\u011frulanamad\u0131.");
            this.category = category;
        }
    }
    /**
     * Closes and reopens a known device's port, then reads it back. Stages are recorded on the job
     * in this order: validate the target, look up the address, close the port, await readiness,
     * reconnect, compare id, model and profile, confirm, then read ADC data. Every failure after
     * the reconnect attempt calls disconnect again before throwing.
     */
    JSONObject restartPoll(JSONObject input, RestartReadJob job) throws Exception {
        job.stage("target");
        String id = input.getString("deviceId"), model = input.getString("model"),
                profile = input.getString("profile");
        if (!id.matches("[A-Fa-f0-9]{12}") || !Arrays.asList("NEXTRON", "SPEEDRON").contains(model) ||
                !profile.matches("[a-f0-9]{64}")) throw new RestartReadFailure("invalid_target");
        job.stage("port_lookup");
        String address;
        try { address = app.getSharedPreferences("bluetooth", MainActivity.MODE_PRIVATE).getString(id, ""); }
        catch (Exception e) { job.check(); throw new RestartReadFailure("port_lookup_failed"); }
        if (address.isEmpty()) throw new RestartReadFailure("port_unavailable");
        // The digest ties the job to this address, id, model and profile before the port is
        // touched.
        job.diagnosticBinding = DiagnosticClock.binding(address, id, model, profile);
        RobotBluetooth robot = link(address);
        job.stage("port_lock");
        synchronized (robot) {
            job.check();
            // The traces of the last normal use and the last close are copied onto the job before
            // this close replaces them.
            job.normalPortTrace = robot.normalTrace;
            job.previousCloseTrace = robot.lastCloseTrace;
            job.portTrace = new PortTrace(app.portTraceDomain, "restart", robot.ownerTag,
                    address, robot.heldAddress, job);
            job.stage("port_close");
            if (!robot.disconnect(job.portTrace))
                throw new RestartReadFailure(robot.closingPort != null ? "port_draining" : "port_close_failed");
            job.check();
            readiness.await(address, job);
            job.check();
            JSONObject info;
            try { info = robot.connect(new JSONObject()
                    .put("address", address).put("deviceId", id).put("model", model), job); }
            catch (RobotBluetooth.TargetMismatch e) { robot.disconnect(job.portTrace);
                throw new RestartReadFailure("target_mismatch"); }
            catch (RestartReadFailure e) { robot.disconnect(job.portTrace); throw e; }
            catch (Exception e) { robot.disconnect(job.portTrace); job.check();
                throw new RestartReadFailure("read_unavailable"); }
            job.stage("profile");
            if (!id.equals(info.optString("id")) || !model.equals(info.optString("model")))
            { robot.disconnect(job.portTrace); throw new RestartReadFailure("target_mismatch"); }
            if (!profile.equals(info.optString("profile"))) { robot.disconnect(job.portTrace);
                throw new RestartReadFailure("profile_mismatch"); }
            try { readiness.confirm(info, job); }
            catch (RestartReadFailure e) { robot.disconnect(job.portTrace); throw e; }
            try {
                JSONObject adc = robot.restartCommand(robot.cachedPass, job, "ADC");
                job.check();
                return info.put("adcData", adc);
            } catch (Exception e) { robot.disconnect(job.portTrace); job.check();
                // The same rule applies here: a categorized failure passes through unchanged, and
                // anything else becomes adc_unavailable.
                if (e instanceof RestartReadFailure) throw e;
                throw new RestartReadFailure("adc_unavailable"); }
        }
    }
    /**
     * Probes the listed Bluetooth ports in parallel on the pool, skipping recently failed
     * addresses unless force clears failed. An already connected link counts only if its cached
     * model matches. Other ports are connected with a copy of the input, filling in a stored
     * password for the id last seen on that address. Results are deduplicated by id.
     */
    JSONArray discover(JSONObject input) throws Exception {
        if (input.optBoolean("force")) failed.clear();
        String expectedModel = input.optString("model", "NEXTRON");
        JSONArray candidates = ports();
        List<Future<JSONObject>> futures = new ArrayList<>();
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject item = candidates.getJSONObject(i);
            final String address = item.getString("address");
            if (!item.optBoolean("bluetooth") ||
                    System.currentTimeMillis() - failed.getOrDefault(address, 0L) < 15000) continue;
            futures.add(discovery.submit(() -> {
                RobotBluetooth robot = link(address);
                synchronized (robot) {
                    try {
                        if (robot.connected()) {
                            if (!expectedModel.equals(robot.cachedInfo.optString("model")))
                                return null;
                            return robot.checkedInfo();
                        }
                        // The input is copied through its string form, so each task works on its
                        // own object with its own address.
                        JSONObject copy = new JSONObject(input.toString()).put("address", address);
                        String id = app.getSharedPreferences("portIdentity", MainActivity.MODE_PRIVATE).getString(address, "");
                        if (!id.isEmpty() && copy.optString("password").isEmpty())
                            copy.put("password", app.stored(id));
                        JSONObject info = robot.connect(copy);
                        // Records which id answered on this address, so the next probe can find
                        // its stored password.
                        app.getSharedPreferences("portIdentity", MainActivity.MODE_PRIVATE).edit().putString(address, info.getString("id")).apply();
                        failed.remove(address);
                        return info;
                    } catch (Exception ignored) {
                        failed.put(address, System.currentTimeMillis());
                        return null;
                    }
                }
            }));
        }
        JSONArray found = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (Future<JSONObject> future : futures) {
            // Waiting on the futures in submission order means the earliest listed port wins when
            // two ports report the same id.
            JSONObject info = future.get();
            if (info != null && ids.add(info.getString("id"))) found.put(info);
        }
        return found;
    }
    /**
     * Succeeds only when exactly one distinct board is found. Zero or several boards give
     * different messages.
     */
    JSONObject autoConnect(JSONObject input) throws Exception {
        JSONArray found = discover(input);
        if (found.length() == 1) return found.getJSONObject(0);
        throw new IOException(found.length() > 1 ? "Birden fazla kart bulundu. Bağlanmak istediğiniz cihazı seçin." :
                "Kart bulunamadı. Windows Bluetooth eşleştirmesini ve servis modunu kontrol edin.");
    }
    JSONObject status() throws Exception {
        // Query every connected link in parallel.
        JSONArray devices = new JSONArray();
        List<Future<JSONObject>> futures = new ArrayList<>();
        for (RobotBluetooth robot : links.values()) {
            if (robot.connected()) futures.add(discovery.submit(() -> {
                synchronized (robot) {
                    try {
                        // A link whose probe throws is left out, so devices lists only the links
                        // that answered.
                        JSONObject info = robot.checkedInfo();
                        return new JSONObject()
                                .put("id", info.getString("id"))
                                .put("model", info.getString("model"));
                    } catch (Exception ignored) { return null; }
                }
            }));
        }
        for (Future<JSONObject> future : futures) {
            JSONObject device = future.get();
            if (device != null) devices.put(device);
        }
        return new JSONObject().put("devices", devices);
    }
    /**
     * Disconnects every link whose currentId matches, taking each link's lock in turn.
     */
    void disconnectId(String id) {
        for (RobotBluetooth robot : links.values()) synchronized (robot) {
            if (id.equals(robot.currentId)) robot.disconnect();
        }
    }
    /**
     * An unknown address does nothing. A known link throws when disconnect(null) reports the close
     * as unconfirmed.
     */
    void releasePort(String address) {
        RobotBluetooth robot = links.get(address);
        if (robot != null) synchronized (robot) {
            if (!robot.disconnect(null)) throw new IllegalStateException("Port close unconfirmed.");
        }
    }
    /**
     * A port counts as owned while it is open, opening, closing, or its close is unconfirmed, not
     * only while it is connected.
     */
    boolean ownsPort(String address) {
        RobotBluetooth robot = links.get(address);
        return robot != null && (robot.port != null || robot.closingPort != null ||
                robot.openingPort != null || robot.closeUnconfirmed);
    }
    void close() {
        for (RobotBluetooth robot : links.values()) robot.close();
        links.clear();
        // The pool is shut down after the links are closed. shutdownNow interrupts probes that are
        // still running.
        discovery.shutdownNow();
    }
}
