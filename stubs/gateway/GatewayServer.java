/*
 * Stand-in for the gateway server (gateway.php), for tests and local runs: not the real server.
 * It answers the commands that the app's callers (ChecklistSession, WebClient, the activities) use,
 * doing the work on state it keeps. Its data (users, devices, base managers, bases, vehicles, jobs,
 * the checklist template, a previous check-out, signature requests and their PDF) is
 * stubs/gateway/data.json, and the images it serves are in stubs/gateway/img/; both are loaded at
 * start ("{base}" in the data becomes http://127.0.0.1:<port>). All other state lives in memory.
 *
 * Tests start it in-process with GatewayServer.start(8765) and read its state through the public
 * accessors; main starts it alone on 8765, the port of the manifest's BaseUrl (see the README).
 *
 * Stand-in-only request, in place of the back office:
 *   GET /backoffice/confirm?uid=<device number>&identifier=<user identifier>
 * confirms the pending device with that number and binds it to the user with that identifier.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class GatewayServer {
    /** A checklist upload: the bytes received so far, then the stored checklist and its photos. */
    public static class Submission {
        public final String id, vehicleUid, mode, token;
        public final Submission previous;
        public String date;
        public byte[] upload = new byte[0];
        public JSONObject checklist;
        public final List<byte[]> photos = new ArrayList<>();

        Submission(String id, String vehicleUid, String mode, String token, Submission previous) {
            this.id = id;
            this.vehicleUid = vehicleUid;
            this.mode = mode;
            this.token = token;
            this.previous = previous;
        }
    }

    private record Session(String vehicleUid, String mode, Submission previous, Map<String, String> params) {}

    private record Issued(X509Certificate certificate, String udid, String managerUid) {}

    /** An answer with success false; auth marks it auth_error, result goes along when set. */
    static class Fail extends Exception {
        final boolean auth;
        final JSONObject result;

        Fail(String message, boolean auth, JSONObject result) {
            super(message);
            this.auth = auth;
            this.result = result;
        }

        Fail(String message) {
            this(message, false, null);
        }
    }

    private static GatewayServer instance;

    private final Path dir = Paths.get("stubs", "gateway");
    private final SecureRandom random = new SecureRandom();
    private final JSONObject data;
    private final KeyPair caKey;
    private final X509Certificate caCertificate;
    private final HttpServer server;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Submission> submissions = new HashMap<>();
    private final Map<String, Submission> latest = new HashMap<>();
    private final Map<String, Submission> lastCheckout = new HashMap<>();
    private final Map<BigInteger, Issued> issued = new HashMap<>();
    private final Map<String, byte[]> signedDocuments = new HashMap<>();
    private final List<JSONObject> contactRequests = new ArrayList<>();
    private final List<JSONObject> mails = new ArrayList<>();
    private int nextId = 1000;

    /**
     * Starts the stand-in on 127.0.0.1:port, or returns the one already running in this class
     * loader. One started from another class loader (another Robolectric sandbox) is stopped first.
     */
    public static synchronized GatewayServer start(int port) throws Exception {
        if (instance != null)
            return instance;
        Object other = System.getProperties().get("gateway.stop");
        if (other instanceof Runnable)
            ((Runnable) other).run();
        instance = new GatewayServer(port);
        Runnable stop = instance::stop;
        System.getProperties().put("gateway.stop", stop);
        return instance;
    }

    public static synchronized GatewayServer get() {
        return instance;
    }

    public void stop() {
        server.stop(0);
        synchronized (GatewayServer.class) {
            if (instance == this)
                instance = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start(8765);
        System.out.println("Gateway stand-in listening on http://127.0.0.1:8765");
    }

    private GatewayServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dir.resolve("data.json")), UTF_8).replace("{base}", "http://127.0.0.1:" + port));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKey = generator.generateKeyPair();
        caCertificate = issue(new X500Name("CN=Gateway stand-in CA"), SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()), BigInteger.ONE);
        for (JSONObject s : all("submissions", null, null))
            store(new Submission(s.getString("uid"), s.getString("vehicle_uid"), s.getString("mode"), null, null), s.getJSONObject("checklist"), s.getString("date"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    // State for tests

    /** The loaded data, live: users, devices, jobs, the checklist template, signature requests. */
    public synchronized JSONObject data() {
        return data;
    }

    public synchronized JSONObject device(String udid) {
        return find("devices", "udid", udid);
    }

    public synchronized Submission submission(String id) {
        return submissions.get(id);
    }

    /** The vehicle's last stored submission (check-out or check-in), or null. */
    public synchronized Submission latestSubmission(String licensePlate) {
        JSONObject vehicle = find("vehicles", "license_plate", licensePlate);
        return vehicle == null ? null : latest.get(vehicle.optString("uid"));
    }

    public synchronized List<JSONObject> contactRequests() {
        return new ArrayList<>(contactRequests);
    }

    /** The checklist mails sent: {to, submission_id}. */
    public synchronized List<JSONObject> mails() {
        return new ArrayList<>(mails);
    }

    /** The request as kept, with status (open, cancelled, signed) and, once signed, signed_data. */
    public synchronized JSONObject signatureRequest(String uid) {
        return find("signature_requests", "uid", uid);
    }

    public synchronized byte[] signedDocument(String uid) {
        return signedDocuments.get(uid);
    }

    public X509Certificate caCertificate() {
        return caCertificate;
    }

    /** The back office's confirmation of a pending device (also served as /backoffice/confirm). */
    public synchronized JSONObject confirmDevice(String uid, String identifier) throws Exception {
        JSONObject user = find("users", "identifier", identifier);
        for (JSONObject device : all("devices", null, null)) {
            if (user != null && !device.optBoolean("confirmed") && device.optInt("uid") == Integer.parseInt(uid))
                return device.put("confirmed", true).put("user_uid", user.getString("uid"));
        }
        throw new Fail("No pending device " + uid + " for identifier " + identifier);
    }

    // HTTP

    private void handle(HttpExchange exchange) {
        try (exchange) {
            Map<String, String> p = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), p);
            parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8), p);
            String path = exchange.getRequestURI().getPath();
            boolean file = path.startsWith("/img/") || "checklist_photo".equals(p.get("cmd"));
            int status = 200;
            byte[] body;
            try {
                synchronized (this) {
                    if (path.startsWith("/img/"))
                        body = Files.readAllBytes(dir.resolve("img").resolve(Paths.get(path).getFileName()));
                    else if (file)
                        body = photo(p.get("uid"), Integer.parseInt(p.get("pid")));
                    else
                        body = obj("success", true, "result", path.equals("/backoffice/confirm") ? confirmDevice(p.get("uid"), p.get("identifier")) : command(p.getOrDefault("cmd", ""), p)).toString().getBytes(UTF_8);
                }
            } catch (Exception ex) {
                // Failures are answered with 200 and JSON, which is what the callers read; files get a 404.
                Fail fail = ex instanceof Fail ? (Fail) ex : new Fail(ex.toString());
                if (!(ex instanceof Fail) && !file)
                    ex.printStackTrace();
                status = file ? 404 : 200;
                body = obj("success", false, "error", fail.getMessage(), "auth_error", fail.auth ? true : null, "result", fail.result).toString().getBytes(UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", file && status == 200 ? "image/png" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null)
            return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private Object command(String cmd, Map<String, String> p) throws Exception {
        switch (cmd) {
            case "auth":
                return p.containsKey("password") ? login(p) : authenticate(p);
            case "register":
                return register(p);
            case "register_check":
                return registerCheck(p);
            case "":
                return obj("bases", new JSONArray(all("bases", "user_uid", user(p).getString("uid"))));
            case "csr":
                return certificate(p);
            case "operation":
                return job(manager(p), p.get("license_plate"));
            case "checkout":
            case "checkin":
                return checklist(cmd, p);
            case "checkout_submission":
            case "checkin_submission":
                return submission(cmd, p);
            case "checklist_upload":
                return upload(p);
            case "checklist_email":
                return obj("submission_id", mail(uploaded(p)).getString("submission_id"));
            case "contact_request":
                contactRequests.add(new JSONObject(p).put("request", new JSONObject(p.get("request"))));
                return obj();
            case "signature_requests":
                return signatureRequests(p);
            case "signature_request":
                return signatureRequest(p);
            case "signature_request_cancel":
                return obj("uid", request(p, manager(p)).put("status", "cancelled").getString("uid"));
            case "signature_request_submit":
                return submitSignature(p);
            default:
                throw new Fail("Unknown command: " + cmd);
        }
    }

    // Users, devices, base managers

    private JSONObject user(Map<String, String> p) throws Fail {
        JSONObject device = find("devices", "udid", p.get("udid"));
        if (device == null || !device.optBoolean("confirmed"))
            throw new Fail("This device is not registered.", true, null);
        return find("users", "uid", device.optString("user_uid"));
    }

    private JSONObject manager(Map<String, String> p) throws Fail {
        for (JSONObject manager : all("base_managers", "user_uid", user(p).optString("uid"))) {
            if (manager.optString("password").equals(p.get("password")))
                return manager;
        }
        throw new Fail("Wrong password.");
    }

    private JSONObject authenticate(Map<String, String> p) throws Exception {
        JSONObject user = find("users", "identifier", p.get("identifier"));
        if (user == null)
            throw new Fail("Unknown identifier.");
        JSONObject device = find("devices", "udid", p.get("udid"));
        if (device == null || !device.optBoolean("confirmed") || !device.optString("user_uid").equals(user.getString("uid")))
            throw new Fail("This device is not registered for this identifier.", true, obj("user_uid", user.getString("uid")));
        return obj("user_uid", user.getString("uid"), "user", user);
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        JSONObject manager = manager(p);
        JSONArray vehicles = new JSONArray();
        for (JSONObject vehicle : all("vehicles", "user_uid", manager.getString("user_uid")))
            vehicles.put(vehicle(vehicle));
        return obj("user_uid", manager.getString("user_uid"), "vehicle", vehicles, "base_manager", obj("uid", manager.getString("uid"), "name", manager.getString("name"),
                "perm_app_auto_reset", manager.optBoolean("perm_app_auto_reset"), "perm_app_checklist_overwrite", manager.optBoolean("perm_app_checklist_overwrite")));
    }

    /** A new number for the device, pending until the back office confirms it. */
    private JSONObject register(Map<String, String> p) throws Exception {
        int uid = 0;
        for (JSONObject device : all("devices", null, null))
            uid = Math.max(uid, device.optInt("uid"));
        JSONObject device = find("devices", "udid", p.get("udid"));
        if (device == null)
            data.getJSONArray("devices").put(device = new JSONObject());
        device.put("uid", String.valueOf(uid + 1)).put("udid", p.get("udid")).put("model", p.get("model")).put("confirmed", false).remove("user_uid");
        return obj("user_device", obj("uid", device.getString("uid")));
    }

    private JSONObject registerCheck(Map<String, String> p) throws Exception {
        JSONObject device = find("devices", "udid", p.get("udid"));
        if (device == null || device.optInt("uid") != Integer.parseInt(p.get("uid")))
            throw new Fail("Unknown device.");
        return obj("user_device", device.optBoolean("confirmed") ? device : JSONObject.NULL);
    }

    /** A certificate for the request's public key, signed by the stand-in's CA key. */
    private JSONObject certificate(Map<String, String> p) throws Exception {
        JSONObject manager = manager(p);
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(p.get("data").replaceAll("-----[A-Z ]+-----", "")));
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
            throw new Fail("Invalid certificate request.");
        X509Certificate certificate = issue(csr.getSubject(), csr.getSubjectPublicKeyInfo(), new BigInteger(62, random));
        issued.put(certificate.getSerialNumber(), new Issued(certificate, p.get("udid"), manager.getString("uid")));
        return obj("data", pem(certificate.getEncoded()));
    }

    private X509Certificate issue(X500Name subject, SubjectPublicKeyInfo key, BigInteger serial) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Gateway stand-in CA"), serial, new Date(now - 86400000L), new Date(now + 365 * 86400000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(serial.equals(BigInteger.ONE)));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
    }

    private static String pem(byte[] der) {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der) + "\n-----END CERTIFICATE-----\n";
    }

    // Vehicles, jobs, checklists

    private JSONObject vehicle(JSONObject vehicle) throws JSONException {
        return new JSONObject(vehicle.toString()).put("vehicle_type", find("vehicle_types", "uid", vehicle.optString("vehicle_type_id")));
    }

    private JSONObject vehicle(JSONObject manager, String licensePlate) throws Fail {
        JSONObject vehicle = find("vehicles", "license_plate", String.valueOf(licensePlate).trim().toUpperCase(Locale.ROOT));
        if (vehicle == null || !vehicle.optString("user_uid").equals(manager.optString("user_uid")))
            throw new Fail("Unknown licence plate: " + licensePlate);
        return vehicle;
    }

    private JSONObject job(JSONObject manager, String licensePlate) throws Fail {
        JSONObject job = find("jobs", "license_plate", vehicle(manager, licensePlate).optString("license_plate"));
        if (job == null)
            throw new Fail("No open job for " + licensePlate);
        return job;
    }

    /**
     * The template with the vehicle, base, job and contract; a check-in also carries what the
     * vehicle's last check-out submitted (values, notes, damage sheet markers, photos).
     */
    private JSONObject checklist(String cmd, Map<String, String> p) throws Exception {
        JSONObject manager = manager(p), vehicle = vehicle(manager, p.get("license_plate")), base = find("bases", "uid", p.get("base_id"));
        if (base == null || !base.optString("user_uid").equals(manager.optString("user_uid")))
            throw new Fail("Unknown base.");
        JSONObject job = find("jobs", "license_plate", vehicle.getString("license_plate")), c = new JSONObject(data.getJSONObject("checklist").toString());
        if (job == null)
            job = new JSONObject();
        c.put("vehicle", vehicle(vehicle)).put("base_id", base.getString("uid")).put("checkout_operation", p.get("operation"))
                .put("operation_no", job.opt("operation_no")).put("driver_name", job.opt("driver_name"));
        Submission last = null;
        if (cmd.equals("checkout")) {
            c.put("contract_no", p.get("contract_no")).put("contract_name", p.get("contract_name")).put("contract_email", p.get("contract_email"))
                    .put("email", p.containsKey("contract_email") ? p.get("contract_email") : job.opt("client_email")).put("checkout_date", p.get("date"));
        } else {
            c.put("contract_no", job.opt("contract_no")).put("contract_name", job.opt("client_name")).put("contract_email", job.opt("client_email"))
                    .put("email", job.opt("client_email")).put("checkin_date", p.get("date"));
            last = lastCheckout.get(vehicle.getString("uid"));
        }
        if (last != null) {
            Map<String, JSONObject> values = new HashMap<>();
            for (JSONObject item : items(last.checklist))
                values.put(item.optString("uid"), item);
            for (JSONObject item : items(c)) {
                JSONObject value = values.get(item.optString("uid"));
                if (value != null)
                    item.put("checkout_value", value.optInt("value")).put("checkout_notes", value.optString("checkin_notes").isEmpty() ? value.opt("checkout_notes") : value.opt("checkin_notes"));
            }
            c.put("damage_sheet_items", last.checklist.opt("damage_sheet_items")).put("photos", last.checklist.opt("photos"))
                    .put("submission_id", last.id).put("checkout_date", last.date);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(vehicle.getString("uid"), cmd, last, p));
        return obj("session_token", token, "checklist", c);
    }

    private static List<JSONObject> items(JSONObject checklist) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject category : objects(checklist.optJSONArray("categories")))
            for (JSONObject group : objects(category.optJSONArray("groups")))
                items.addAll(objects(group.optJSONArray("items")));
        return items;
    }

    // Submissions

    private JSONObject submission(String cmd, Map<String, String> p) throws Exception {
        Session session = sessions.get(p.get("token"));
        if (session == null || !session.params.get("udid").equals(p.get("udid")))
            throw new Fail("Unknown session.", true, null);
        if (!session.vehicleUid.equals(p.get("vehicle_id")) || !cmd.startsWith(session.mode))
            throw new Fail("The submission does not match the session.");
        Submission submission = new Submission("S" + nextId++, session.vehicleUid, session.mode, p.get("token"), session.previous);
        submissions.put(submission.id, submission);
        return obj("submission_id", submission.id);
    }

    private Submission uploaded(Map<String, String> p) throws Fail {
        Submission submission = submissions.get(p.get("submission_id"));
        if (submission == null || !submission.token.equals(p.get("token")))
            throw new Fail("Unknown submission.", true, null);
        return submission;
    }

    /** Writes the chunk at its offset; the last one stores the checklist and answers the penalties. */
    private JSONObject upload(Map<String, String> p) throws Exception {
        Submission submission = uploaded(p);
        byte[] chunk = Base64.getMimeDecoder().decode(p.get("data"));
        int offset = Integer.parseInt(p.get("offset"));
        if (offset + chunk.length > submission.upload.length)
            submission.upload = Arrays.copyOf(submission.upload, offset + chunk.length);
        System.arraycopy(chunk, 0, submission.upload, offset, chunk.length);
        if (!"1".equals(p.get("done")))
            return obj("submission_id", submission.id);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        store(submission, new JSONObject(new String(submission.upload, UTF_8)), format.format(new Date()));
        if (!"1".equals(p.get("no_email")))
            mail(submission);

        JSONArray penalties = new JSONArray();
        JSONObject report = submission.checklist.optJSONObject("damage_report");
        if (report != null) {
            double amount = -report.optDouble("discount", 0);
            for (JSONObject position : objects(report.optJSONArray("positions")))
                amount += position.optDouble("price", 0);
            penalties.put(obj("amount", amount));
        }
        return obj("submission_id", submission.id, "client_reservation_penalty", penalties);
    }

    /**
     * Keeps the checklist as the vehicle's latest submission. Photos are taken out (inline Base64, a
     * "vehicle_photo:<n>" of the previous check-out, or a file name in img/ for the data's own) and
     * replaced by "vehicle_photo:<n>/<date>"; markers without a uid get one.
     */
    private void store(Submission submission, JSONObject checklist, String date) throws Exception {
        submission.date = date;
        JSONArray photos = checklist.optJSONArray("photos"), references = new JSONArray();
        for (int i = 0; photos != null && i < photos.length(); i++) {
            String photo = photos.getString(i);
            if (photo.startsWith("vehicle_photo:") && submission.previous != null)
                submission.photos.add(submission.previous.photos.get(Integer.parseInt(photo.substring(14).split("/")[0])));
            else if (photo.contains("."))
                submission.photos.add(Files.readAllBytes(dir.resolve("img").resolve(Paths.get(photo).getFileName())));
            else if (!photo.equals("null"))
                submission.photos.add(Base64.getMimeDecoder().decode(photo));
        }
        for (int i = 0; i < submission.photos.size(); i++)
            references.put("vehicle_photo:" + i + "/" + date);
        checklist.put("photos", references);

        JSONObject sides = checklist.optJSONObject("damage_sheet_items");
        int n = 0;
        for (Iterator<String> keys = sides == null ? null : sides.keys(); keys != null && keys.hasNext(); ) {
            for (JSONObject marker : objects(sides.optJSONArray(keys.next())))
                if (!marker.has("uid"))
                    marker.put("uid", submission.id + "-" + ++n);
        }
        submission.checklist = checklist;
        submissions.put(submission.id, submission);
        latest.put(submission.vehicleUid, submission);
        if (submission.mode.equals("checkout"))
            lastCheckout.put(submission.vehicleUid, submission);
    }

    /** Records the mail of the checklist to its email address. */
    private JSONObject mail(Submission submission) throws Exception {
        if (submission.checklist == null)
            throw new Fail("The checklist has not been uploaded.");
        JSONObject mail = obj("to", submission.checklist.optString("email"), "submission_id", submission.id);
        mails.add(mail);
        System.out.println("Gateway stand-in: checklist " + submission.id + " mailed to " + mail.getString("to"));
        return mail;
    }

    private byte[] photo(String submissionId, int index) throws Fail {
        Submission submission = submissions.get(submissionId);
        if (submission == null || index < 0 || index >= submission.photos.size())
            throw new Fail("No such photo.");
        return submission.photos.get(index);
    }

    // Signature requests

    private JSONObject request(Map<String, String> p, JSONObject manager) throws Fail {
        JSONObject request = find("signature_requests", "uid", p.get("uid"));
        if (request == null || !request.optString("user_uid").equals(manager.optString("user_uid")) || !request.optString("status").equals("open"))
            throw new Fail("Unknown signature request.");
        return request;
    }

    /** The request as DocumentRecord reads it, without the stand-in's own keys. */
    private static JSONObject record(JSONObject request) throws JSONException {
        JSONObject record = new JSONObject(request.toString());
        for (String key : new String[]{"user_uid", "otp", "send_otp", "status"})
            record.remove(key);
        return record;
    }

    private JSONObject signatureRequests(Map<String, String> p) throws Exception {
        JSONArray records = new JSONArray();
        for (JSONObject request : all("signature_requests", "user_uid", manager(p).optString("user_uid")))
            if (request.optString("status").equals("open"))
                records.put(record(request));
        return obj("signature_request", records);
    }

    /**
     * The PDF encrypted AES/CBC under PBKDF2(SHA-256(otp), salt), with salt, iv and (when the request
     * sends it) the OTP encrypted to the device certificate's key.
     */
    private JSONObject signatureRequest(Map<String, String> p) throws Exception {
        JSONObject request = request(p, manager(p));
        Issued device = issued.get(new BigInteger(p.get("public_key")));
        if (device == null || !device.udid.equals(p.get("udid")))
            throw new Fail("Unknown certificate.");
        byte[] pdf = data.getString("signature_pdf").getBytes(ISO_8859_1), salt = new byte[16], iv = new byte[16], otp = request.getString("otp").getBytes(UTF_8);
        random.nextBytes(salt);
        random.nextBytes(iv);
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(MessageDigest.getInstance("SHA-256").digest(otp), salt, 128);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(((KeyParameter) generator.generateDerivedParameters(128)).getKey(), "AES"), new IvParameterSpec(iv));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, device.certificate.getPublicKey());
        Base64.Encoder base64 = Base64.getEncoder();
        JSONObject record = record(request);
        record.getJSONObject("data").put("doc_hash", base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(pdf)));
        return record.put("content", base64.encodeToString(aes.doFinal(pdf))).put("cert_chain", pem(caCertificate.getEncoded()))
                .put("data_salt", base64.encodeToString(rsa.doFinal(salt))).put("data_iv", base64.encodeToString(rsa.doFinal(iv)))
                .put("data_otp", request.optBoolean("send_otp") ? base64.encodeToString(rsa.doFinal(otp)) : null);
    }

    /** Checks the CMS signature over the document's ByteRange against the device certificate. */
    private JSONObject submitSignature(Map<String, String> p) throws Exception {
        JSONObject request = request(p, manager(p));
        byte[] pdf = Base64.getMimeDecoder().decode(p.get("document"));
        try {
            String text = new String(pdf, ISO_8859_1);
            int at = text.lastIndexOf("/ByteRange");
            String[] range = text.substring(text.indexOf('[', at) + 1, text.indexOf(']', at)).trim().split("\\s+");
            int start = Integer.parseInt(range[1]), end = Integer.parseInt(range[2]), length = Integer.parseInt(range[3]);
            byte[] signed = Arrays.copyOf(pdf, start + length);
            System.arraycopy(pdf, end, signed, start, length);
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed), ContentInfo.getInstance(new ASN1InputStream(Hex.decode(text.substring(start + 1, end - 1))).readObject()));
            boolean verified = !cms.getSignerInfos().getSigners().isEmpty();
            for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
                Issued device = null;
                for (Issued i : issued.values())
                    if (i.udid.equals(p.get("udid")) && signer.getSID().match(new JcaX509CertificateHolder(i.certificate)))
                        device = i;
                verified &= device != null && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(device.certificate));
            }
            if (!verified)
                throw new Fail("The document's signature does not verify.");
        } catch (Fail ex) {
            throw ex;
        } catch (Exception ex) {
            throw new Fail("The document's signature does not verify: " + ex.getMessage());
        }
        request.put("status", "signed").put("signed_data", new JSONObject(p.get("data")));
        signedDocuments.put(request.getString("uid"), pdf);
        return obj("uid", request.getString("uid"), "status", "signed");
    }

    // JSON helpers

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            if (array.optJSONObject(i) != null)
                objects.add(array.optJSONObject(i));
        return objects;
    }

    /** The objects of a data list whose key has the value (all of them without a key). */
    private List<JSONObject> all(String list, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : objects(data.optJSONArray(list)))
            if (key == null || o.optString(key).equals(value))
                found.add(o);
        return found;
    }

    private JSONObject find(String list, String key, String value) {
        List<JSONObject> found = all(list, key, value);
        return found.isEmpty() ? null : found.get(0);
    }
}
