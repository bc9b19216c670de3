/*
 * Runs a bridge process that reads one JSON object per line from standard input and writes JSON
 * lines to standard output, serving a front end that controls robot boards. main sends each
 * request line to handle, which routes by "channel" to helper objects or to the single worker
 * thread; lines carrying "rpcReply" instead complete a pending rpc call that a worker task is
 * blocked on. Firmware bytes, the OTA "sending" flag and the last verified upload tag are shared
 * between the stdin thread and the worker. Restart-read jobs add a deadline scheduler, a progress
 * observer and a registry keyed by request id so a later cancel request can reach them.
 */
package com.meldebex.nextron;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Mirrors a few Android-style entry points (getSharedPreferences, runOnUiThread, startActivity,
 * getFilesDir) on top of plain files and the stdout event stream, so the helper objects built in
 * the constructor can call back into it.
 */
public class MainActivity extends Context {
    final File assets, home;
    final LocalCompiler compiler;
    final CodeRonAI ai;
    final GitHub github;
    final RobotBluetooth bluetooth;
    final RobotWifi radio;
    final UsbTools usb;
    final DeviceLinks links;
    /**
     * One thread runs all blocking work, so bridge requests, uploads, build-service checks and
     * restart reads run strictly one after another.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Currently selected firmware image used by the HTTP "upload" action. The "firmware" channel
     * writes it on the stdin thread, while the worker writes and reads it.
     */
    byte[] firmware;
    String firmwareName = "";
    String firmwareModel = "";
    /**
     * True only while the HTTP upload is streaming. handle reads it on the stdin thread to turn
     * away most channels.
     */
    volatile boolean sending = false;
    /**
     * Pending outbound rpc calls keyed by sequence id. main completes them from "rpcReply" lines,
     * and rpc removes its own entry whether it succeeds, fails or times out.
     */
    final java.util.concurrent.ConcurrentHashMap<Integer,CompletableFuture<JSONObject>> rpcWait=new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.concurrent.atomic.AtomicInteger rpcSeq=new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Live restart-read jobs keyed by the caller's request id. The key is what lets
     * "remoteRestartCancel" find a job. Only restartRead registers jobs here.
     */
    final java.util.concurrent.ConcurrentHashMap<Integer, RestartReadJob> restartReads=new java.util.concurrent.ConcurrentHashMap<>();
    final PortTrace.Domain portTraceDomain = new PortTrace.Domain();
    final RestartNativeCapture restartNativeCapture;
    final ServiceReadiness serviceReadiness;
    /**
     * Set together to "deviceId/model" and an image tag after a verified bound upload, and cleared
     * before each new one. restartRead attaches the tag only when the request names the same
     * target.
     */
    volatile String diagnosticUploadTarget = "";
    volatile String diagnosticUploadImage = "";
    /**
     * Both schedulers use daemon threads, so pending deadlines or observers never keep the process
     * alive after main's finally runs.
     */
    final java.util.concurrent.ScheduledExecutorService restartDeadlines = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "restart-read-deadlines"); t.setDaemon(true); return t;});
    final java.util.concurrent.ScheduledExecutorService restartObservers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "restart-read-observer"); t.setDaemon(true); return t;});
    MainActivity(File assets, File home){this(assets,home,null);}
    /**
     * A null processFactory selects the ServiceReadiness constructor without a factory. The system
     * properties "coderon.restartServiceReady" and "coderon.restartBootCapture" choose the capture
     * subdirectory under home; the service-ready property wins when both are set.
     */
    MainActivity(File assets, File home, ServiceReadiness.ProcessFactory processFactory){
        this.assets=assets; this.home=home; this.home.mkdirs();
        serviceReadiness=processFactory==null?new ServiceReadiness(assets.toPath(), Boolean.getBoolean("coderon.restartServiceReady")):
                new ServiceReadiness(assets.toPath(),Boolean.getBoolean("coderon.restartServiceReady"),processFactory);
        restartNativeCapture=new RestartNativeCapture(
                Boolean.getBoolean("coderon.restartNativeCapture"), home.toPath().resolve(
                Boolean.getBoolean("coderon.restartServiceReady")?"restart-service-ready-v4":
                Boolean.getBoolean("coderon.restartBootCapture")?"restart-boot-observer-v1":"restart-native-observer"));
        // Helpers receive this object while it is still being built, so their constructors run
        // after every field above has been assigned.
        compiler=new LocalCompiler(this); ai=new CodeRonAI(this); github=new GitHub(this); bluetooth=new RobotBluetooth(this); radio=new RobotWifi(this); usb=new UsbTools(this); links=new DeviceLinks(this);
    }
    public static void main(String[] args) throws Exception {
        // args[0] is the assets directory and args[1] the writable home directory. Both are
        // required, and a missing argument ends startup with an exception.
        MainActivity app = new MainActivity(new File(args[0]), new File(args[1]));
        // The anonymous stream always reports zero bytes available.
        try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FileDescriptor.in){public int available(){return 0;}}, "UTF-8"))) {
            for(String line; (line = in.readLine()) != null;) {
                // A line that is not a JSON object throws out of the loop and ends the process,
                // running the shutdown in finally. The same happens if handle throws, for example
                // when "id" or "channel" is missing.
                JSONObject message = new JSONObject(line);
                // A reply whose id has no waiter (already timed out or never issued) is dropped.
                // It is never treated as a request.
                if(message.has("rpcReply")){CompletableFuture<JSONObject> f=app.rpcWait.get(message.getInt("rpcReply")); if(f!=null)f.complete(message); continue;}
                app.handle(message);
            }
        } finally { app.usb.close(); app.links.close(); app.bluetooth.close(); app.radio.close(); app.ai.cancel(); app.compiler.cancel(); app.github.close(); app.ai.queue.shutdownNow(); app.compiler.queue.shutdownNow(); app.worker.shutdownNow(); }
    }
    /**
     * Synchronized so lines written from the stdin thread, the worker and the schedulers never
     * interleave on stdout. The flush keeps the reader from waiting on buffered output.
     */
    synchronized void output(JSONObject value) { System.out.println(value.toString()); System.out.flush(); }
    /**
     * jsonValue must be JSON text: "true" becomes a boolean, "42" a number, and a plain word needs
     * JSONObject.quote first, as startActivity does.
     */
    void emit(String event, String jsonValue) { output(new JSONObject().put("event", event).put("value", new JSONTokener(jsonValue).nextValue())); }
    void reply(int id, Object data, String error) { output(new JSONObject().put("id", id).put("data", data == null ? JSONObject.NULL : data).put("error", error == null ? JSONObject.NULL : error)); }
    /**
     * Writes {"rpc":id,"op":...,"args":...} and blocks up to 180 seconds for the matching rpcReply
     * line. A reply with an "error" key becomes an IOException. It must not run on the stdin
     * thread, because that thread is the one that delivers the reply.
     */
    JSONObject rpc(String op,JSONObject args)throws Exception{int id=rpcSeq.incrementAndGet();CompletableFuture<JSONObject> f=new CompletableFuture<>();rpcWait.put(id,f);
        output(new JSONObject().put("rpc",id).put("op",op).put("args",args));
        try{JSONObject r=f.get(180,TimeUnit.SECONDS); if(r.has("error"))throw new IOException(r.getString("error"));return r;}
        finally{rpcWait.remove(id);}}
    /**
     * Reads a secret by key through the host's vault rpc. optString makes a missing value come
     * back as an empty string.
     */
    String stored(String id)throws Exception{return rpc("vaultGet",new JSONObject().put("key",id)).optString("value");}
    void store(String id,String value)throws Exception{rpc("vaultSet",new JSONObject().put("key",id).put("value",value));}
    SharedPreferences getSharedPreferences(String name, int mode) { return new SharedPreferences(this, name); }
    /**
     * Runs the task right away on the calling thread, so emitted events are ordered with the
     * caller's own output.
     */
    void runOnUiThread(Runnable task) { task.run(); }
    void startActivity(Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.action)) throw new IllegalArgumentException("No activity for " + intent.action);
        emit("browser", JSONObject.quote(intent.uri.toString()));
    }
    File getFilesDir() { return home; }
    File getCacheDir() { File value=new File(home,"cache");value.mkdirs();return value; }
    Assets getAssets() { return new Assets(assets); }
    /**
     * Hands the bytes to the host as Base64 through the "save" rpc and answers request id with the
     * host's "message" text, or with the failure message.
     */
    void saveFile(int id, String name, byte[] data) { try { reply(id, rpc("save",new JSONObject().put("name",name).put("bytes",java.util.Base64.getEncoder().encodeToString(data))).optString("message"), null); } catch(Exception e) { reply(id, null, e.getMessage()); } }
    /**
     * Falls back to a fixed user-facing text when an exception has no message.
     */
    String error(Exception exception) { return exception.getMessage() == null ? "İşlem tamamlanamadı." : exception.getMessage(); }
    Network wifi() { return new Network(); }
    /** The board's address for HTTP and TCP Wi-Fi: the system property coderon.boardHost, else 192.168.4.1. */
    static String boardHost() { return System.getProperty("coderon.boardHost", "192.168.4.1"); }
    /**
     * Builds a request to the board's fixed HTTP address with redirects disabled, a 3.5 s connect
     * and 5 s read timeout, and Basic credentials for user "admin". It does not connect; the
     * caller sets the method and body and must disconnect.
     */
    HttpURLConnection open(Network network, String path, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(new URL("http://" + boardHost() + path));
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Authorization","Basic " + Base64.encodeToString(("admin:" + password).getBytes("UTF-8"), Base64.NO_WRAP));
        return connection;
    }
    /**
     * The error stream is read for codes of 400 and above so the board's error body can go into
     * the exception text. The size check runs after each chunk is written, so up to 32768 plus one
     * 1024-byte chunk is buffered before it throws.
     */
    String result(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if(stream != null) {
            byte[] buffer = new byte[1024];
            int read;
            while((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                if(output.size() > 32768) throw new Exception("Yanıt boyutu beklenenden büyük.");
            }
            stream.close();
        }
        String body = output.toString("UTF-8");
        // 401 gets its own password message and is checked before the generic range test. Because
        // redirects are off, a 3xx also lands in the generic failure.
        if(code == 401) throw new Exception("Şifre yanlış. Cihazın panel şifresini kontrol edin.");
        if(code < 200 || code >= 300) throw new Exception("Kart yanıtı " + code + ": " + body);
        return body;
    }
    /**
     * Asks the board for /info, which must carry a 12-hex-digit "id" and a "token" (getString
     * throws if either is missing). An empty expectedId skips the same-robot check. The token
     * stays in the result for later POST headers, so callers strip it before replying.
     */
    JSONObject info(Network network,String password,String expectedId)throws Exception{JSONObject j;HttpURLConnection c=open(network,"/info",password);try{j=new JSONObject(result(c));}finally{c.disconnect();}
        String id=j.getString("id");if(!id.matches("[A-Fa-f0-9]{12}"))throw new Exception("Uyumlu NEXTRON bulunamadı.");if(expectedId.length()>0&&!expectedId.equals(id))throw new Exception("Farklı robota bağlısınız. Seçili robotun Wi-Fi ağına geçin.");j.getString("token");return j;}
    void bindBuildService(int id,String request){inspectBuildService(id,request,false);}
    /**
     * Queues a 15-second build-service check on the worker. The job is never put in restartReads,
     * so only the timer, not a cancel request, can stop it. Authorization needs readiness enabled
     * and the host's remoteValidate rpc to answer allowed=true.
     */
    void inspectBuildService(int callId,String payload,boolean readOnly){
        RestartReadJob job=new RestartReadJob(callId,15000L);
        // If the timer fires first it cancels the job with "read_timeout", and the next job.check
        // in the task throws.
        job.timer=restartDeadlines.schedule(()->job.cancel("read_timeout"),15000L,TimeUnit.MILLISECONDS);
        worker.execute(()->{job.thread=Thread.currentThread();try{job.stage("authorize");JSONObject r=new JSONObject(payload);
            if(!serviceReadiness.enabled||!rpc("remoteValidate",new JSONObject().put("nonce",r.getString("remoteNonce"))).optBoolean("allowed"))throw new IOException("Islem izni yok.");
            job.check();
            // Every failure gets the same reply text. A failed bind (not readOnly) also clears
            // buildBinding, so a half-made binding is not kept. Thread.interrupted clears any
            // interrupt left on the shared worker thread so the next queued task does not start
            // interrupted.
            JSONObject result=readOnly?links.readBuildTarget(r,job):links.bindBuildService(r,job);job.check();reply(callId,result,null);}
        catch(Exception e){if(!readOnly)serviceReadiness.buildBinding=null;reply(callId,null,"Mevcut servis adi hedefle dogrulanamadi.");}finally{job.finish();Thread.interrupted();}});
    }
    /**
     * Validates and registers a restart read, then runs it on the worker. budgetMs must be 1 to
     * 15000, and an id already in restartReads is refused. The deadline timer fires after whatever
     * is left of job.deadline, at least 1 ms.
     */
    void restartRead(int id,String requestPayload){
        JSONObject request;RestartReadJob job;
        try{request=new JSONObject(requestPayload);long requested=request.getLong("budgetMs");
            if(requested<1||requested>15_000)throw new IOException();
            job=new RestartReadJob(id,requested);
            // Progress events carry the request id and a "read_progress" diagnostic, so the front
            // end can tie them to this read.
            job.progressSink=()->output(new JSONObject().put("event","restartReadProgress").put("id",id).put("diagnostic",job.diagnostic("read_progress")));
            if(restartReads.putIfAbsent(id,job)!=null)throw new IOException();
        }catch(Exception e){output(new JSONObject().put("id",id).put("data",JSONObject.NULL).put("error","Restart read refused.").put("diagnostic",new JSONObject().put("restartReadCategory","invalid_target").put("restartReadStage","queue")));return;}
        // Deadline and observer run on their own schedulers, outside the worker.
        job.timer=restartDeadlines.schedule(()->job.cancel("read_timeout"),
                Math.max(1,(job.deadline-System.nanoTime())/1_000_000),TimeUnit.MILLISECONDS);
        // Calls job.observe every 2 seconds, starting 2 seconds after scheduling, on the observer
        // thread and not the worker.
        job.observer=restartObservers.scheduleAtFixedRate(job::observe,2,2,TimeUnit.SECONDS);
        worker.execute(()->{
            job.thread=Thread.currentThread();JSONObject result=null;String error=null;
            // The host must assert the nonce. Any exception while the stage is still "authorize"
            // is reported as "binding_changed".
            try{job.stage("authorize");JSONObject auth=rpc("remoteAssert",new JSONObject().put("nonce",request.getString("remoteNonce")));
                job.check();if(!auth.optBoolean("allowed"))throw new DeviceLinks.RestartReadFailure("binding_changed");
                // The image tag is attached only when deviceId/model equals the last verified
                // bound upload. For example, "A1B2C3D4E5F6/SPEEDRON" matches only after an upload
                // of that same pair verified.
                job.diagnosticImageTag=diagnosticUploadTarget.equals(request.optString("deviceId")+"/"+request.optString("model"))?diagnosticUploadImage:"";
                job.nativeCapture=restartNativeCapture.begin(job,request.optBoolean("captureNative"));
                // The final check turns a cancel or timeout that arrives during restartPoll into a
                // failure even though a result came back.
                result=links.restartPoll(request,job);job.check();
            }catch(Exception e){error=!job.cancelReason.isEmpty()?job.cancelReason:e instanceof DeviceLinks.RestartReadFailure?
                    ((DeviceLinks.RestartReadFailure)e).category:
                    job.stage.equals("authorize")?"binding_changed":"read_unavailable";}finally{
            // Seal the job first, then drain it and free its registry slot.
            synchronized(job){try{job.check();}catch(DeviceLinks.RestartReadFailure cancelled){error=cancelled.category;result=null;}job.finish();}
            // remove(id, job) frees the slot only if it still holds this job, so another job under
            // the same id is never removed by mistake.
            job.drainClose();job.nativeCapture.finish(error);restartReads.remove(id,job);Thread.interrupted();
            // Errors pick the first that applies: the cancel reason, the failure's own category,
            // "binding_changed" during authorize, or "read_unavailable". The category goes in the
            // diagnostic, while the error text stays fixed.
            if(error==null)reply(id,result,null); else output(new JSONObject().put("id",id).put("data",JSONObject.NULL)
                    .put("error","Yeniden baglanti kimligi dogrulanamadi.").put("diagnostic",job.diagnostic(error)));}
        });
    }
    /**
     * Runs on the stdin thread. Cheap channels reply inline, and anything blocking goes to the
     * worker, a helper or a restart job, so the loop keeps reading rpc replies.
     */
    void handle(JSONObject message) {
        int id = message.getInt("id");
        String channel = message.getString("channel"), action = message.optString("action"), data = message.optString("data", "{}");
        // While an HTTP upload is streaming only "ai", "github" and "remoteRestartCancel" go
        // through, so a cancel can still reach a running restart read.
        if(sending && !channel.equals("ai") && !channel.equals("github") && !channel.equals("remoteRestartCancel")) { reply(id,null,"OTA sürüyor."); return; }
        switch(channel) {
            case "remoteBuildService": bindBuildService(id,data); break;
            case "remoteBuildTarget": inspectBuildService(id,data,true); break;
            // Any parse or lookup failure is answered as a normal reply carrying an
            // "invalid_selection" unavailable target, not as an error.
            case "bluetoothCachedTarget": try{reply(id,links.cachedTarget(new JSONObject(data)),null);}catch(Exception e){reply(id,CachedBluetoothTarget.unavailable("invalid_selection"),null);}break;
            // The cancel request reuses the read's id, and an unknown id is ignored without any
            // reply.
            case "remoteRestartCancel": RestartReadJob job=restartReads.get(id);if(job!=null)job.cancel("read_cancelled");break;
            case "remoteRestartRead": restartRead(id,data);break;
            case "remoteUpload": case "remoteCompiledUpload": worker.execute(() -> {
                // The selected firmware fields are saved here and restored in finally, so a remote
                // upload never changes what the HTTP "upload" action will send.
                byte[] previousImage=firmware;String previousModel=firmwareModel;String previousName=firmwareName;try{JSONObject request=new JSONObject(data);byte[] bytes=java.util.Base64.getDecoder().decode(request.getString("bytes"));
                // Accepts 256 to 1966080 (0x1E0000) bytes whose first byte is 0xE9.
                if(bytes.length<256||bytes.length>0x1E0000||(bytes[0]&0xff)!=0xE9)throw new IOException("Gecersiz OTA uygulamasi.");
                // ISO-8859-1 maps each byte to one char, so the contains test is an exact byte
                // search for the marker "CODERON_SERVICE_<model>_121" with only the two listed
                // models allowed.
                String model=request.getString("model");if(!Arrays.asList("NEXTRON","SPEEDRON").contains(model)||!new String(bytes,StandardCharsets.ISO_8859_1).contains("CODERON_SERVICE_"+model+"_121"))throw new IOException("Servis isareti dogrulanamadi.");
                // Compiled uploads need readiness enabled plus valid compiledEvidence for the
                // model. Plain uploads must pass requireFirmware instead.
                boolean compiled=channel.equals("remoteCompiledUpload");if(compiled){if(!serviceReadiness.enabled)throw new IOException("Derlenmis dosya hedef bagi gerekli.");CompiledArtifact.validate(bytes,request.getJSONObject("compiledEvidence"),model);}else serviceReadiness.requireFirmware(bytes);
                // The diagnostic pair is cleared before the transfer and set only when the result
                // says verified, so a failed or unverified upload leaves no tag for restartRead to
                // match.
                firmware=bytes;firmwareModel=model;firmwareName=request.getString("name");diagnosticUploadImage="";diagnosticUploadTarget="";JSONObject done=links.boundUpload(new JSONObject().put("deviceId",request.getString("deviceId")).put("model",model).put("serviceBinding",request.optString("serviceBinding")).put("remoteNonce",request.getString("remoteNonce")).put("transport","bluetooth").put("compiledEvidence",compiled?request.getJSONObject("compiledEvidence"):JSONObject.NULL),bytes);if(done.optBoolean("verified")){diagnosticUploadImage=BootDiagnostics.imageTag(bytes);diagnosticUploadTarget=request.getString("deviceId")+"/"+model;}reply(id,done,null);}
                catch(Exception e){reply(id,null,e.getMessage());}
                finally{firmware=previousImage;firmwareModel=previousModel;firmwareName=previousName;}});break;
            case "ai": ai.request(id, action, data); break;
            case "github": github.request(id, action, data); break;
            case "compiler": compiler.request(id, action, data); break;
            // Each call builds a new Bridge. It holds no state of its own and queues its work on
            // the shared worker.
            case "request": new Bridge().request(id, action, data); break;
            // Runs inline on the stdin thread, unlike the remote uploads, and accepts up to
            // 4194304 (0x400000) bytes.
            case "firmware":
                try {
                    JSONObject firmwarePayload = new JSONObject(data);
                    byte[] bytes = java.util.Base64.getDecoder().decode(firmwarePayload.getString("bytes"));
                    if(bytes.length < 256 || bytes.length > 0x400000 || (bytes[0] & 0xff) != 0xE9) throw new IOException("Geçerli ESP32 uygulama dosyası değil.");
                    firmware = bytes;
                    // optString leaves the model empty when the payload has none, while a missing
                    // "name" throws and gets an error reply.
                    firmwareModel = firmwarePayload.optString("model");
                    firmwareName = firmwarePayload.getString("name");
                    reply(id, new JSONObject().put("name", firmwareName).put("size", bytes.length), null);
                } catch(Exception e) { reply(id, null, e.getMessage()); }
                break;
            default: reply(id, null, "Bilinmeyen işlem."); break;
        }
    }
    static class Assets { final File root; Assets(File root){this.root=root;} InputStream open(String name) throws IOException { return new FileInputStream(new File(root,name)); } }
    /**
     * Accepts only a JSON number with a whole, finite value in [lo, hi]: 12 and 12.0 give 12,
     * while 12.5, NaN, "12" or 256 against a 255 limit throw.
     */
    class Bridge{int strictInt(JSONObject o,String key,int lo,int hi)throws Exception{Object v=o.get(key);if(!(v instanceof Number))throw new Exception("Gecersiz sayi.");double d=((Number)v).doubleValue();if(!Double.isFinite(d)||d!=Math.rint(d)||d<lo||d>hi)throw new Exception("Adim degeri aralik disinda.");return(int)d;}
        public void request(int id, String action, String data) {
            worker.execute(() -> {
                try {
                    JSONObject request;
                    // A malformed payload becomes an IOException naming the action, so the user
                    // sees which request failed.
                    try {request=new JSONObject(data);} catch(JSONException parse) {throw new IOException("İstek okunamadı ("+action+"). Uygulamayı yeniden açın.",parse);}
                    // Routing goes in order: usb/serial prefixes, forget, the bt* actions,
                    // migrationStage, any Bluetooth transport, TCP Wi-Fi when the wifiProtocol
                    // flag is set, then the HTTP board path below.
                    if(action.startsWith("usb")||action.startsWith("serial"))reply(id,usb.request(action,request),null);
                    else if(action.equals("forget")){
                        String shortId=request.getString("deviceId");
                        // Drops the saved secret, the Bluetooth record and the Wi-Fi protocol flag
                        // for the device, then closes its live links.
                        getSharedPreferences("vault",MODE_PRIVATE).edit().remove(shortId).commit();
                        getSharedPreferences("bluetooth",MODE_PRIVATE).edit().remove(shortId).commit();
                        getSharedPreferences("wifiProtocol",MODE_PRIVATE).edit().remove(shortId).commit();
                        links.disconnectId(shortId);
                        // Closes the Wi-Fi link only when it is connected to this device.
                        if(shortId.equals(radio.currentId))radio.disconnect();
                        reply(id,new JSONObject(),null);
                    } else if(action.equals("btAutoConnect"))reply(id,links.autoConnect(request),null);
                    else if(action.equals("btDiscover"))reply(id,links.discover(request),null);
                    else if(action.equals("btStatus"))reply(id,links.status(),null);
                    else if(action.equals("btScan"))reply(id,bluetooth.ports(),null);
                    else if(action.equals("migrationStage")){firmware=Files.readAllBytes(new File(assets,"service.bin").toPath());firmwareName="CodeRon-service.bin";reply(id,new JSONObject().put("name",firmwareName).put("size",firmware.length),null);}
                    else if(action.equals("btConnect")||request.optString("transport").equals("bluetooth"))reply(id,links.request(action,request),null);
                    else if(action.equals("wifiCheck")||request.optString("transport").equals("wifi")&&
                            getSharedPreferences("wifiProtocol",MODE_PRIVATE).getBoolean(request.optString("deviceId"),false))
                        reply(id,radio.request(action,request),null);
                    else {if(action.equals("connect")){try{reply(id,radio.connect(request),null);return;}catch(java.net.ConnectException | java.net.SocketTimeoutException absent){radio.disconnect();}}
                    // Reached only by actions not routed above. A "connect" that the TCP radio
                    // refused or timed out on falls through here after radio.disconnect and is
                    // retried over HTTP.
                    if(action.startsWith("pid"))throw new IOException("PID i\u00e7in Bluetooth veya g\u00fcncel TCP Wi-Fi servisine ba\u011flan\u0131n. Eski HTTP servisi desteklenmez.");
                    String deviceId = request.optString("deviceId"), password = request.optString("password");
                    if(action.equals("forget")){ getSharedPreferences("vault",MODE_PRIVATE).edit().remove(deviceId).commit(); reply(id,new JSONObject(),null); return; }
                    // A missing password is looked up in the vault under the request's deviceId.
                    // With neither present, the empty password is sent and the board decides.
                    if(password.isEmpty() && !deviceId.isEmpty()) password = stored(deviceId);
                    Network network = wifi();
                    // Every HTTP action starts with /info. This checks the robot's identity and
                    // gets the token that POSTs send as X-Nextron-Token.
                    JSONObject info = info(network, password, deviceId);
                    if(action.equals("sequenceRead") || action.equals("sequenceWrite")) {
                        // Masks 0 to 14 are accepted. The error text says the remaining value is
                        // reserved.
                        int mask=request.getInt("mask");if(mask<0||mask>14)throw new Exception("Dort ON servis icin ayrildi.");
                        String fullProfileId=request.getString("projectId");if(fullProfileId.length()>120||fullProfileId.isEmpty())throw new Exception("Proje kimligi gecersiz.");
                        // The board stores the project only as this hash of its id, so profile
                        // comparisons are between hashes.
                        String profile=LocalCompiler.hash(fullProfileId.getBytes("UTF-8"));
                        if(info.optInt("runtime")!=1||!info.optBoolean("sequenceEnabled"))throw new Exception("Kartta kodsuz taktik destekli proje yok. Once bu projeyi derleyip yukle.");
                        if(!profile.equals(info.optString("profile")))throw new Exception("Kartta farkli proje yuklu. Dogru projeyi sec veya once bu projeyi yukle.");
                        HttpURLConnection connection=open(network,"/sequence?mask="+mask+"&profile="+profile,password);try{
                        // Steps encode as "left,right,ms;" one after another. For example,
                        // {100,-100,500} and {0,0,200} give "100,-100,500;0,0,200;", which is
                        // URL-encoded into one form field.
                        if(action.equals("sequenceWrite")){JSONArray steps=request.getJSONArray("steps");if(steps.length()>32)throw new Exception("En fazla 32 adim eklenebilir.");StringBuilder encoded=new StringBuilder();
                            for(int index=0;index<steps.length();index++){JSONObject step=steps.getJSONObject(index);int left=strictInt(step,"left",-255,255),right=strictInt(step,"right",-255,255),durationMs=strictInt(step,"ms",1,60000);encoded.append(left).append(',').append(right).append(',').append(durationMs).append(';');}
                            byte[] body=("mask="+mask+"&profile="+profile+"&finishStop="+(request.getBoolean("finishStop")?1:0)+"&steps="+URLEncoder.encode(encoded.toString(),"UTF-8")).getBytes("UTF-8");
                            connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");connection.setRequestProperty("X-Nextron-Token",info.getString("token"));connection.setFixedLengthStreamingMode(body.length);try(OutputStream stream=connection.getOutputStream()){stream.write(body);}}
                        // The board must echo schema 1, the same mask and the same profile.
                        // Otherwise the reply is rejected rather than shown as if it were this
                        // project's data.
                        JSONObject response=new JSONObject(result(connection));if(response.getInt("schema")!=1||response.getInt("mask")!=mask||!profile.equals(response.getString("profile")))throw new Exception("Kart yaniti uyusmuyor.");reply(id,response,null);}finally{connection.disconnect();}
                        return;
                    } else if(action.equals("tuneRead")||action.equals("tuneWrite")) {
                        // Same 0 to 14 mask range as sequences. Reads use GET and writes use POST
                        // on the same URL.
                        int mask=request.getInt("mask");if(mask<0||mask>14)throw new Exception("Taktik seçimi geçersiz.");HttpURLConnection connection=open(network,"/tactics?mask="+mask,password);try{
                        if(action.equals("tuneWrite")){connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");connection.setRequestProperty("X-Nextron-Token",info.getString("token"));
                            // The five values are checked in step with their limits by index:
                            // speed and turnSpeed up to 255, turnMs up to 5000, both thresholds up
                            // to 4095.
                            StringBuilder body=new StringBuilder("mask="+mask);JSONObject values=request.getJSONObject("values");String[] names={"speed","turnSpeed","turnMs","lineThreshold","opponentThreshold"};int[] limits={255,255,5000,4095,4095};for(int i=0;i<names.length;i++){int value=values.getInt(names[i]);if(value<0||value>limits[i])throw new Exception("Ayar aralık dışında.");body.append("&").append(names[i]).append("=").append(value);}byte[] bytes=body.toString().getBytes("UTF-8");connection.setFixedLengthStreamingMode(bytes.length);try(OutputStream stream=connection.getOutputStream()){stream.write(bytes);}}
                        // The 404 check comes before result, which would otherwise throw its
                        // generic code message in place of the missing-support text.
                        if(connection.getResponseCode()==404)throw new Exception("Kartta taktik ayar desteği yok. Firmware entegrasyonu gerekiyor.");JSONObject response=new JSONObject(result(connection));if(response.getInt("schema")!=1||response.getInt("mask")!=mask)throw new Exception("Taktik yanıtı uyumsuz.");reply(id,response,null);}finally{connection.disconnect();}
                        return;
                    } else if(action.equals("connect")) {
                        // The password is stored under the board's reported id, not the request's
                        // deviceId, so later requests can fill it in by device.
                        store(info.getString("id"), password);
                        // The token is removed before info goes back to the front end.
                        info.remove("token");
                        reply(id, info, null);
                        return;
                    } else if(action.equals("poll")) {
                        // Adds the /adc reading to info, then falls through to the shared reply at
                        // the end.
                        HttpURLConnection connection=open(network,"/adc",password);try{info.put("adcData",new JSONObject(result(connection)));}finally{connection.disconnect();}
                        info.remove("token");
                    } else if(action.equals("settings")) {
                        String name=request.getString("name"), newPassword=request.optString("newPassword");
                        // The name must be 1 to 32 letters, digits, '_' or '-'. A new password is
                        // either empty (meaning unchanged here) or 8 to 63 printable ASCII
                        // characters with no space.
                        if(!name.matches("[A-Za-z0-9_-]{1,32}")||!(newPassword.isEmpty()||newPassword.matches("[!-~]{8,63}")))throw new Exception("Ad veya şifre biçimi geçersiz.");
                        HttpURLConnection connection=open(network,"/settings",password);try{
                        connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setRequestProperty("X-Nextron-Token",info.getString("token"));connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                        byte[] body=("name="+URLEncoder.encode(name,"UTF-8")+"&password="+URLEncoder.encode(newPassword,"UTF-8")).getBytes("UTF-8");connection.setFixedLengthStreamingMode(body.length);connection.getOutputStream().write(body);connection.getOutputStream().close();
                        // The vault is updated only after the board accepted the change, so a
                        // failed request keeps the old stored password.
                        String response=result(connection);if(!newPassword.isEmpty())store(deviceId,newPassword);reply(id,response,null);
                        return;}finally{connection.disconnect();}
                    } else if(action.equals("upload")) {
                        if(firmware == null) throw new Exception("Önce uygulama .bin dosyasını seçin.");
                        // Set before the first byte so handle turns other channels away. The
                        // finally below and the outer catch both clear it.
                        sending = true;
                        runOnUiThread(() -> emit("uploadLock", "true"));
                        String boundary = "NextronForm921";
                        byte[] head = ("--"+boundary+"\r\nContent-Disposition: form-data; name=\"firmware\"; filename=\"nextron.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"), tail = ("\r\n--"+boundary+"--\r\n").getBytes("UTF-8");
                        HttpURLConnection connection = open(network, "/update", password);
                        try {
                            connection.setReadTimeout(30000);
                            connection.setRequestMethod("POST"); connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
                            connection.setRequestProperty("X-Nextron-Token", info.getString("token"));
                            connection.setRequestProperty("X-Firmware-Size", String.valueOf(firmware.length));
                            // Fixed-length streaming needs the exact body size: the multipart
                            // head, the image and the closing boundary.
                            connection.setFixedLengthStreamingMode(head.length + firmware.length + tail.length);
                            OutputStream output = connection.getOutputStream();
                            output.write(head);
                            int sent = 0, last = -1;
                            while(sent < firmware.length) {
                                int count = Math.min(4096, firmware.length - sent);
                                output.write(firmware, sent, count);
                                sent += count;
                                // Integer percent. Progress is emitted only when it changes, so a
                                // 1,000,000-byte image sends at most 101 events, and its first
                                // 4096-byte chunk reports 0. At the 4194304-byte limit, sent*100
                                // still fits in an int.
                                int percent = sent * 100 / firmware.length;
                                if(percent != last) { last = percent; emit("uploadProgress", String.valueOf(percent)); }
                            }
                            output.write(tail); output.close();
                            // The board's reply body is forwarded as plain text once the whole
                            // body is written.
                            reply(id, result(connection), null);
                        } finally { connection.disconnect(); sending = false; runOnUiThread(() -> emit("uploadLock", "false")); }
                        return;
                    } else throw new Exception("Bilinmeyen işlem.");
                    // Only "poll" reaches here: info now has adcData and no token.
                    reply(id, info, null);}
                } catch(Exception error) { sending = false; reply(id, null, error(error)); }
            });
        }
    }
}
