/*
 * Serves the "compiler" channel: compiles a sketch with OfflineCompiler over the toolchain in the
 * assets folder, keeps the image of the last successful compile and selects it as the firmware,
 * and hands that image to the host's save rpc. Compiles and saves run one after another on queue;
 * cancel runs on the caller's thread and stops the compile in progress.
 */
package com.meldebex.nextron;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class LocalCompiler {
    final MainActivity app; final ExecutorService queue = Executors.newSingleThreadExecutor();
    /** The last successful compile's image and its hash; a failed compile leaves neither. */
    volatile byte[] binary; volatile String binaryHash = "";
    volatile OfflineCompiler active;
    LocalCompiler(MainActivity app) { this.app = app; }

    static String hash(byte[] value) throws Exception { return OfflineCompiler.hash(value); }

    String assetText(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    void cancel() { OfflineCompiler compiler = active; if (compiler != null) compiler.cancel(); }

    JSONObject compile(JSONObject request) throws Exception {
        binary = null; binaryHash = "";
        Map<String, String> headers = new LinkedHashMap<>();
        JSONObject given = request.optJSONObject("headers");
        if (given != null) for (String name : given.keySet()) headers.put(name, given.getString(name));
        File toolchain = new File(app.assets, "toolchain");
        OfflineCompiler compiler = new OfflineCompiler(toolchain, toolchain, new File(app.getCacheDir(), "build"));
        active = compiler;
        try {
            JSONObject report = compiler.compile(request.getString("source"),
                message -> app.emit("buildUpdate", new JSONObject().put("message", message).toString()),
                headers, request.optString("preamble"));
            if (compiler.binary != null) {
                binaryHash = report.getString("sha256"); binary = compiler.binary;
                app.firmware = compiler.binary; app.firmwareModel = request.optString("model"); app.firmwareName = "CodeRon.bin";
            }
            return report;
        } finally { active = null; }
    }

    void request(int id, String action, String payload) {
        if (action.equals("cancel")) { cancel(); app.reply(id, "İptal istendi.", null); return; }
        queue.execute(() -> {
            try {
                JSONObject request = new JSONObject(payload);
                if (action.equals("compile")) app.reply(id, compile(request), null);
                else if (action.equals("save")) {
                    byte[] image = binary;
                    if (image == null) throw new Exception("Önce kodu derleyin.");
                    app.saveFile(id, request.getString("name"), image);
                } else throw new Exception("Bilinmeyen derleme işlemi.");
            } catch (Exception error) { app.reply(id, null, app.error(error)); }
        });
    }
}
