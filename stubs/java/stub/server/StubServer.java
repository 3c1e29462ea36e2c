/*
 * Stand-in for the two servers the app talks to, neither of which can be reached here:
 *  - the company backend: the "user/..." calls under ApiUrls.getBaseUrl() that ApiService (Retrofit)
 *    and the activities and upload services (android-async-http) make;
 *  - the Vimeo API under ApiUrls.getVimeoApiUrl() ("<this server>/vimeo"): the upload ticket
 *    (POST /me/videos), the upload_link it hands out, and the project move (PUT /me/projects/...).
 * Written from those callers. It keeps its own state in memory: users (and any doctors they start
 * with) from <dataDir>/users.json, pin codes from <dataDir>/pincodes.json, logins, doctors, counts
 * and Vimeo tickets as the app sends them, uploaded files in a temporary folder.
 * Backend answers: statuscode 1 success, 4 failure (with msg), 8 "log in again".
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves three route families from one loopback HttpServer: the app's "user/..." calls, a small
 * Vimeo-like API under /vimeo/, and stored uploads under /files/. All state lives in memory: the
 * constructor reads users.json and pincodes.json once, and doctors, sessions, counts and Vimeo
 * tickets added later are lost when the process ends. handle gathers the query string and any
 * urlencoded or multipart body into fields and files, then runs every dispatch under the instance
 * lock, so requests are processed one at a time. start must be called before any request arrives.
 * stop deletes the temporary upload folder together with every file stored in it.
 */
public class StubServer {

    /** A doctor as the app reads it (model DoctorData); the transient fields stay on the server. */
    public static class Doctor {
        public int doctor_id;
        public String name, speciality, mobile, hospital, address, city, pincode, photo;
        public int is_whd_video;
        /** Path of the video uploaded to user/addDoctorVideoDetails, or the vemio_url sent instead. */
        public transient String video_file, vemio_url;
    }

    /** A Vimeo upload ticket: file is null until its upload_link has received the video. */
    public static class Video {
        public String uri, link, owner, project;
        public long size;
        public File file;
    }

    static class User {
        String user_name, password, name, uid, manager_name, me_grade, me_hq, me_region;
        boolean is_server_upload_video, is_compress_format, is_universal_format, is_universal_format_delete;
        String bearer_token, project_id;
        List<Doctor> doctors = new ArrayList<>();
    }

    static class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** The fields of a doctor that the app's forms send, named as in DoctorData. */
    private static final String[] DETAILS = {"name", "speciality", "mobile", "hospital", "address", "city", "pincode"};
    private static final Pattern BEARER = Pattern.compile("(?i)bearer\\s+(\\S+)");

    private final Gson gson = new Gson();
    private final String requestToken;
    private final List<User> users;
    private final Map<String, String> pinCodes;
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, Video> videos = new HashMap<>();
    private final File uploads;
    private int nextDoctorId = 1, nextVideoId = 1000, nextFile = 1;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(File dataDir, String requestToken) throws IOException {
        this.requestToken = requestToken;
        try (Reader r = Files.newBufferedReader(new File(dataDir, "users.json").toPath(), StandardCharsets.UTF_8)) {
            users = new ArrayList<>(Arrays.asList(gson.fromJson(r, User[].class)));
        }
        try (Reader r = Files.newBufferedReader(new File(dataDir, "pincodes.json").toPath(), StandardCharsets.UTF_8)) {
            pinCodes = gson.fromJson(r, new TypeToken<Map<String, String>>() {
            }.getType());
        }
        for (User u : users) {
            if (u.doctors == null) u.doctors = new ArrayList<>();
            for (Doctor d : u.doctors) nextDoctorId = Math.max(nextDoctorId, d.doctor_id + 1);
        }
        uploads = Files.createTempDirectory("stub-server-uploads").toFile();
    }

    /** Listens on the loopback address; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        File[] files = uploads.listFiles();
        if (files != null) for (File f : files) f.delete();
        uploads.delete();
    }

    // Accessors for tests

    public synchronized List<Doctor> doctors(String userName) {
        User u = user(userName);
        return u == null ? Collections.<Doctor>emptyList() : new ArrayList<>(u.doctors);
    }

    /** How often user/updateCountPledge was called for this doctor and occasion. */
    public synchronized int count(int doctorId, String occasion) {
        Integer n = counts.get(doctorId + "/" + occasion);
        return n == null ? 0 : n;
    }

    /** The Vimeo ticket with this uri ("/videos/1000"), or null. */
    public synchronized Video vimeoVideo(String uri) {
        return videos.get(uri);
    }

    public synchronized boolean loggedIn(String userName) {
        for (User u : tokens.values()) if (u.user_name.equals(userName)) return true;
        return false;
    }

    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> fields = new HashMap<>();
            Map<String, Part> files = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), fields);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type;
            if (type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, fields, files);
            } else if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
            }
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + server.getAddress().getPort());
            synchronized (this) {
                if (path.startsWith("/user/")) {
                    reply = backend(ex, path.substring(6), fields, files, base);
                } else if (path.startsWith("/vimeo/")) {
                    reply = vimeo(ex, path.substring(6), body, files, base);
                } else if (path.startsWith("/files/") && ex.getRequestMethod().equals("GET")) {
                    reply = servedFile(path.substring(7));
                } else {
                    reply = json(404, error("Not found: " + path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, error(String.valueOf(e)));
        }
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply backend(HttpExchange ex, String call, Map<String, String> f, Map<String, Part> files, String base)
            throws Exception {
        if (!requestToken.equals(ex.getRequestHeaders().getFirst("Request-Token"))) {
            return json(403, status(4, "Invalid request token"));
        }
        if (call.equals("logIn")) {
            User u = user(f.get("user_name"));
            if (u == null || !u.password.equals(f.get("password"))) {
                return json(200, status(4, "Invalid user name or password"));
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, u);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("auth_token", token);
            data.put("name", u.name);
            data.put("uid", u.uid);
            data.put("user_name", u.user_name);
            data.put("doctor_count", u.doctors.size());
            data.put("me_grade", u.me_grade);
            data.put("me_hq", u.me_hq);
            data.put("me_region", u.me_region);
            data.put("manager_name", u.manager_name);
            return json(200, status(1, "Login successful", "data", data));
        }
        String token = ex.getRequestHeaders().getFirst("Auth-Token");
        User u = token == null ? null : tokens.get(token);
        if (u == null) return json(200, status(8, "Your session has expired, please log in again"));
        Doctor d;
        switch (call) {
            case "logOut":
                tokens.remove(token);
                return json(200, status(1, "Logged out"));
            case "getDoctors":
                Map<String, Object> list = status(1, "Success", "data", u.doctors);
                list.put("bearer_token", u.bearer_token);
                list.put("project_id", u.project_id);
                list.put("is_server_upload_video", u.is_server_upload_video);
                list.put("is_compress_format", u.is_compress_format);
                list.put("is_universal_format", u.is_universal_format);
                list.put("is_universal_format_delete", u.is_universal_format_delete);
                return json(200, list);
            case "addDoctor":
                if (empty(f.get("name"))) return json(200, status(4, "Please enter the doctor name"));
                d = new Doctor();
                d.doctor_id = nextDoctorId++;
                setDetails(d, f);
                u.doctors.add(d);
                return json(200, status(1, "Doctor added", "data", d));
            case "updateDoctor":
                d = doctor(u, f.get("doctor_id"));
                if (d == null) return json(200, status(4, "Doctor not found"));
                setDetails(d, f);
                Part photo = files.get("photo");
                if (photo != null) d.photo = base + "/files/" + store("photo_" + d.doctor_id, photo).getName();
                return json(200, status(1, "Doctor updated", "data", d));
            case "checkPinCode":
                String pin = f.get("pincode");
                if (empty(pin)) return json(200, status(4, "Please enter a pin code"));
                List<Map<String, String>> found = new ArrayList<>();
                if (pinCodes.containsKey(pin)) {
                    Map<String, String> p = new LinkedHashMap<>();
                    p.put("city", pinCodes.get(pin));
                    p.put("pincode", pin);
                    found.add(p);
                }
                return json(200, status(1, "Success", "data", found));
            case "updateCountPledge":
                d = doctor(u, f.get("doctor_id"));
                if (d == null) return json(200, status(4, "Doctor not found"));
                if (empty(f.get("occasion"))) return json(200, status(4, "Occasion missing"));
                counts.merge(d.doctor_id + "/" + f.get("occasion"), 1, Integer::sum);
                return json(200, status(1, "Video count updated"));
            case "addDoctorVideoDetails":
                d = doctor(u, f.get("doctor_id"));
                if (d == null) return json(200, status(4, "Doctor not found"));
                Part video = files.isEmpty() ? null : files.values().iterator().next();
                if (video == null && empty(f.get("vemio_url"))) return json(200, status(4, "No video received"));
                setDetails(d, f);
                if (video != null) {
                    d.video_file = store("video_" + d.doctor_id, video).getPath();
                } else {
                    d.vemio_url = f.get("vemio_url");
                }
                d.is_whd_video = 1;
                return json(200, status(1, "Video details saved"));
            default:
                return json(404, status(4, "Unknown call " + call));
        }
    }

    private Reply vimeo(HttpExchange ex, String path, byte[] body, Map<String, Part> files, String base)
            throws IOException {
        String method = ex.getRequestMethod();
        if (path.startsWith("/upload/") && method.equals("POST")) {
            Video v = videos.get("/videos/" + path.substring(8));
            if (v == null) return json(404, error("Unknown upload link"));
            Part part = files.get("file_data");
            if (part == null) return json(400, error("file_data missing"));
            if (part.data.length != v.size) {
                return json(400, error("Upload has " + part.data.length + " bytes, the ticket " + v.size));
            }
            v.file = store("vimeo_" + v.uri.substring(8), part);
            return json(200, Collections.singletonMap("uri", v.uri));
        }
        Matcher m = BEARER.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        User u = null;
        // Unlike Vimeo, which accepts tokens issued for its own accounts, this stub accepts only a
        // bearer_token value listed in users.json, and the matching user becomes the ticket's
        // owner.
        if (m.matches()) for (User x : users) if (m.group(1).equals(x.bearer_token)) u = x;
        if (u == null) return json(401, error("A valid bearer token is required"));
        if (path.equals("/me/videos") && method.equals("POST")) {
            JsonObject ticket = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            if (ticket == null || !ticket.has("upload") || !ticket.getAsJsonObject("upload").has("size")) {
                return json(400, error("upload.size is required"));
            }
            Video v = new Video();
            int id = nextVideoId++;
            v.uri = "/videos/" + id;
            // Unlike Vimeo's link, which opens a public watch page, this link points to
            // /vimeo/watch/<id>, which this stub does not serve, so a request to it gets the 404
            // answer.
            v.link = base + "/vimeo/watch/" + id;
            v.owner = u.user_name;
            v.size = ticket.getAsJsonObject("upload").get("size").getAsLong();
            videos.put(v.uri, v);
            Map<String, Object> upload = new LinkedHashMap<>();
            upload.put("approach", "post");
            upload.put("size", v.size);
            upload.put("upload_link", base + "/vimeo/upload/" + id);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("uri", v.uri);
            answer.put("name", ticket.has("name") ? ticket.get("name").getAsString() : "");
            answer.put("link", v.link);
            answer.put("upload", upload);
            return json(200, answer);
        }
        if (path.startsWith("/me/projects/") && method.equals("PUT")) {
            String rest = path.substring(13);
            int slash = rest.indexOf('/');
            Video v = slash < 0 ? null : videos.get(rest.substring(slash));
            // The move succeeds only for the caller's own video and only when the project in the
            // path equals that user's project_id from users.json; any other project id gets 404.
            if (v == null || !v.owner.equals(u.user_name) || !rest.substring(0, slash).equals(u.project_id)) {
                return json(404, error("Unknown project or video"));
            }
            v.project = u.project_id;
            return new Reply(204, null, new byte[0]);
        }
        return json(404, error("Not found: " + path));
    }

    private Reply servedFile(String name) throws IOException {
        File f = new File(uploads, name);
        if (name.contains("/") || name.contains("..") || !f.isFile()) return json(404, error("No such file"));
        String type = URLConnection.guessContentTypeFromName(name);
        return new Reply(200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    // Helpers

    private User user(String userName) {
        for (User u : users) if (u.user_name.equals(userName)) return u;
        return null;
    }

    private static Doctor doctor(User u, String id) {
        for (Doctor d : u.doctors) if (String.valueOf(d.doctor_id).equals(id)) return d;
        return null;
    }

    private static void setDetails(Doctor d, Map<String, String> f) throws Exception {
        for (String key : DETAILS) if (f.containsKey(key)) Doctor.class.getField(key).set(d, f.get(key));
    }

    private File store(String prefix, Part part) throws IOException {
        String name = prefix + "_" + (nextFile++) + "_" + part.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        File f = new File(uploads, name);
        Files.write(f.toPath(), part.data);
        return f;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Map<String, Object> status(int code, String msg, Object... more) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("statuscode", code);
        m.put("msg", msg);
        for (int i = 0; i + 1 < more.length; i += 2) m.put((String) more[i], more[i + 1]);
        return m;
    }

    private static Map<String, Object> error(String message) {
        return Collections.<String, Object>singletonMap("error", message);
    }

    private Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the others to fields. */
    static void parseMultipart(byte[] b, String type, Map<String, String> fields, Map<String, Part> files) {
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return;
        byte[] delimiter = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter may open the body without a CRLF before it.
        int pos = indexOf(b, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos < 0) return;
        pos += delimiter.length - 2;
        while (pos + 1 < b.length && !(b[pos] == '-' && b[pos + 1] == '-')) {
            int start = indexOf(b, headEnd, pos);
            int end = start < 0 ? -1 : indexOf(b, delimiter, start + 4);
            if (end < 0) return;
            String head = new String(b, pos, start - pos, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, start + 4, end);
            String name = attribute(head, "name"), fileName = attribute(head, "filename");
            if (name != null && fileName != null) files.put(name, new Part(fileName, data));
            else if (name != null) fields.put(name, new String(data, StandardCharsets.UTF_8));
            pos = end + delimiter.length;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Start command: StubServer [port (8765)] [request token] [data dir (stubs/data)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String token = args.length > 1 ? args[1] : DEFAULT_REQUEST_TOKEN;
        File dataDir = new File(args.length > 2 ? args[2] : "stubs/data");
        StubServer stub = new StubServer(dataDir, token);
        System.out.println("Stand-in server on http://localhost:" + stub.start(port) + "/ (Vimeo API at /vimeo)");
    }

    /** The request token the app's settings (api.properties, request_token) give by default. */
    public static final String DEFAULT_REQUEST_TOKEN = "local-request-token";
}
