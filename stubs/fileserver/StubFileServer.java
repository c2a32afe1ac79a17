/*
 * Stand-in for the corporate file server: a small HTTPS server (JDK com.sun.net.httpserver) that
 * serves a folder on disk as the server's file tree and keeps users, tokens, favorites, comments,
 * shared projects, print jobs, public links, mails and jobs in memory (file data in the folder).
 * Written from the protocol notes and the client code; every answer is computed from that data.
 */
package fileserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubFileServer {

    public static final String VERSION = "9.0";
    /** Folder under the root that holds the server's own data; never listed or reachable. */
    static final String DATA_DIR = ".fileserver";
    static final ObjectMapper JSON = new ObjectMapper();

    /** UserRights SHOW bits the stand-in grants by default: every feature, no restriction or mode switch. */
    public static final long DEFAULT_SHOW = 0x1 | 0x2 | 0x4 | 0x8 | 0x20 | 0x80 | 0x200 | 0x400 | 0x1000
            | 0x10000 | 0x20000 | 0x40000 | 0x80000 | 0x100000 | 0x1000000 | 0x2000000 | 0x4000000;

    final Object lock = new Object();
    final SecureRandom random = new SecureRandom();
    File root;
    File dataDir;
    private HttpsServer server;
    private ExecutorService pool;
    private String baseUrl;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Job> jobs = new LinkedHashMap<>();
    final List<Mail> mails = new ArrayList<>();
    final List<PrintJob> printJobs = new ArrayList<>();
    final Map<String, Link> links = new LinkedHashMap<>();
    final Map<String, List<Comment>> comments = new HashMap<>();
    final Map<String, Project> projects = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, List<Version>> versions = new HashMap<>();
    final Map<String, String> printers = new LinkedHashMap<>();
    final List<String[]> drivers = new ArrayList<>();
    final Map<String, List<String>> driverGroups = new LinkedHashMap<>();
    volatile boolean asyncJobs;
    volatile int jobFailure;
    volatile int licenseError;
    final AtomicInteger pagesRendering = new AtomicInteger();
    volatile long quotaLimit = 10L * 1024 * 1024 * 1024;
    private int counter;

    final FileHandler files = new FileHandler(this);
    final ProjectHandler ops = new ProjectHandler(this);
    final PrintHandler print = new PrintHandler(this);

    public StubFileServer() {
        printers.put("Office-Laser", "\\\\printsrv\\Office-Laser");
        printers.put("Office-Color", "\\\\printsrv\\Office-Color");
        addDriver("HP", "HP LaserJet Pro M404", "HP Universal Printing PCL 6");
        addDriver("HP", "HP Color LaserJet Pro M454", "HP Universal Printing PCL 6");
        addDriver("Brother", "Brother HL-L2350DW", "Brother Laser Type1 Class Driver");
        addDriver("Canon", "Canon i-SENSYS MF443dw", "Canon Generic Plus PCL6");
        driverGroups.put("HP", new ArrayList<>(List.of("HP", "Hewlett-Packard", "Hewlett Packard")));
    }

    /** Starts the server on 127.0.0.1 and a free port, serving the folder root. */
    public static StubFileServer start(File root) throws IOException {
        StubFileServer s = new StubFileServer();
        s.startOn(root);
        return s;
    }

    public synchronized void startOn(File rootFolder) throws IOException {
        root = rootFolder.getCanonicalFile();
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("cannot create " + root);
        dataDir = new File(root, DATA_DIR);
        dataDir.mkdirs();
        try {
            char[] pw = System.getProperty("fileserver.keystorePassword", "changeit").toCharArray();
            File ks = keystoreFile();
            ensureKeystore(ks, new String(pw));
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed", e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-fileserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getRoot() {
        return root;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
    }

    static File keystoreFile() {
        String p = System.getProperty("fileserver.keystore");
        return p != null ? new File(p) : new File(System.getProperty("java.io.tmpdir"), "fileserver-stub.p12");
    }

    /** Creates the PKCS12 keystore with the JDK's keytool when it does not exist yet. */
    static synchronized void ensureKeystore(File ks, String pw) throws IOException, InterruptedException {
        if (ks.isFile()) return;
        if (ks.getAbsoluteFile().getParentFile() != null) ks.getAbsoluteFile().getParentFile().mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "fileserver", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ks.getAbsolutePath(), "-storepass", pw, "-keypass", pw)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        if (!ks.isFile()) throw new IOException("keytool failed: " + out);
    }

    // ---------------------------------------------------------------- users, settings, accessors

    public void addUser(String name, String password) {
        addUser(name, password, name.contains("@") ? name : name + "@example.com");
    }

    public void addUser(String name, String password, String email) {
        synchronized (lock) {
            users.put(name.toLowerCase(Locale.ROOT), new User(name, password, email));
        }
    }

    /** Changes the password and drops the user's tokens, so the next request gets 401. */
    public void setPassword(String name, String password) {
        synchronized (lock) {
            User u = user(name);
            u.password = password;
            tokens.values().removeIf(v -> v.equals(u.key()));
        }
    }

    /** Answers to this user carry X-Notify/X-LockReason until hello_1 acknowledges the bits. */
    public void setNotify(String name, long notifyCode, long lockReason) {
        synchronized (lock) {
            User u = user(name);
            u.notify = notifyCode;
            u.lockReason = lockReason;
        }
    }

    public long getNotify(String name) {
        synchronized (lock) {
            return user(name).notify;
        }
    }

    /** GUI DENY/SHOW flags sent in this user's configuration. */
    public void setRights(String name, long deny, long show) {
        synchronized (lock) {
            User u = user(name);
            u.deny = deny;
            u.show = show;
        }
    }

    public void setOpsAllowed(String name, boolean ops, boolean externals) {
        synchronized (lock) {
            User u = user(name);
            u.opsAllowed = ops;
            u.externalsAllowed = externals;
        }
    }

    /** When on, export, zip and print answer X-CBStatus 129 + X-JobID; status polling then reports the job. */
    public void setAsyncJobs(boolean async) {
        asyncJobs = async;
    }

    /** Non-zero: the jobs started from now on end with this X-JobStatus and leave no result; 0 clears. */
    public void setJobFailure(int status) {
        jobFailure = status;
    }

    /** Non-zero: every request answers 503 + X-CBStatus code (2, 1395, 7056: license errors); 0 clears. */
    public void setLicenseError(int code) {
        licenseError = code;
    }

    /** The next n page previews answer X-CBStatus 880: the page is not rendered yet. */
    public void setPagesRendering(int n) {
        pagesRendering.set(n);
    }

    /** Drops the user's tokens (as if they expired): the next token request gets 401. */
    public void revokeTokens(String name) {
        synchronized (lock) {
            String k = user(name).key();
            tokens.values().removeIf(v -> v.equals(k));
        }
    }

    public void addPrinter(String queue, String networkPath) {
        synchronized (lock) {
            printers.put(queue, networkPath);
        }
    }

    public void addDriver(String manufacturer, String model, String driver) {
        synchronized (lock) {
            drivers.add(new String[]{manufacturer, model, driver});
        }
    }

    public List<Mail> getMails() {
        synchronized (lock) {
            return new ArrayList<>(mails);
        }
    }

    public List<PrintJob> getPrintJobs() {
        synchronized (lock) {
            return new ArrayList<>(printJobs);
        }
    }

    public List<Link> getLinks() {
        synchronized (lock) {
            return new ArrayList<>(links.values());
        }
    }

    public List<Project> getProjects() {
        synchronized (lock) {
            return new ArrayList<>(projects.values());
        }
    }

    /** A shared project owned by owner; proxy = hosted on the proxy (externals need a move first). */
    public Project createProject(String owner, String name, boolean proxy) {
        return ops.newProject(user(owner), name, proxy);
    }

    /** Favorites of a user as backslash paths ("proj|\path" for project files), in sorting order. */
    public List<String> getFavorites(String name) {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (Favorite f : user(name).favorites) out.add((f.proj == null ? "" : f.proj + "|") + f.name);
            return out;
        }
    }

    /** Comments on a file as plain text, oldest first. */
    public List<String> getComments(String folder, String file) {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (Comment c : comments.getOrDefault(key(null, join(folder, file)), List.of()))
                out.add(new String(Base64.getDecoder().decode(c.text), StandardCharsets.UTF_8));
            return out;
        }
    }

    /** Overwrites a file as the user's upload with overwrite does: its old content is kept as the next version. */
    public void overwrite(String name, String folder, String file, String content) throws IOException {
        String rel = join(folder, file).substring(1);
        File f = new File(root, rel.replace('\\', File.separatorChar));
        files.tree.keepVersion(user(name), null, rel, f);
        Files.writeString(f.toPath(), content);
    }

    /** Adds a comment by user on a file, a minute old, as addcmmnt stores it; returns its id. */
    public String addComment(String name, String folder, String file, String text) {
        Comment c = new Comment();
        String k = key(null, join(folder, file));
        c.id = newId();
        c.fileId = sha1(k).substring(0, 16);
        c.creator = user(name).name;
        c.created = c.modified = System.currentTimeMillis() / 1000 - 60;
        c.text = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        synchronized (lock) {
            comments.computeIfAbsent(k, x -> new ArrayList<>()).add(c);
        }
        return c.id;
    }

    /** Number of versions kept for a file (older contents replaced by overwrites). */
    public int getVersionCount(String folder, String file) {
        synchronized (lock) {
            return versions.getOrDefault(key(null, join(folder, file)), List.of()).size();
        }
    }

    User user(String name) {
        User u = users.get(name.toLowerCase(Locale.ROOT));
        if (u == null) throw new IllegalArgumentException("no user " + name);
        return u;
    }

    User userByEmailOrName(String s) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(s) || u.name.equalsIgnoreCase(s)) return u;
        return null;
    }

    String newId() {
        synchronized (lock) {
            return Long.toString(System.currentTimeMillis(), 36) + Integer.toString(++counter, 36);
        }
    }

    // ---------------------------------------------------------------- data classes

    public static final class User {
        public final String name;
        public final String email;
        volatile String password;
        long notify;
        long lockReason;
        long deny;
        long show = DEFAULT_SHOW;
        boolean opsAllowed = true;
        boolean externalsAllowed = true;
        final List<Favorite> favorites = new ArrayList<>();

        User(String name, String password, String email) {
            this.name = name;
            this.password = password;
            this.email = email;
        }

        String key() {
            return name.toLowerCase(Locale.ROOT);
        }
    }

    static final class Favorite {
        String name;
        String proj;
        long added;
    }

    public static final class Mail {
        public final String from;
        public final String to;
        public final String subject;
        public final String body;
        public final String attachmentName;
        public final byte[] attachment;
        public final String link;

        Mail(String from, String to, String subject, String body, String attachmentName, byte[] attachment, String link) {
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.body = body;
            this.attachmentName = attachmentName;
            this.attachment = attachment;
            this.link = link;
        }

        @Override
        public String toString() {
            return "Mail[" + from + " -> " + to + ": " + subject + (attachmentName != null ? ", " + attachmentName : "")
                    + (link != null ? ", " + link : "") + "]";
        }
    }

    public static final class PrintJob {
        public String id;
        public String user;
        public String printer;
        public String printerPath;
        public String driver;
        public String model;
        public String folder;
        public String file;
        public String project;
        public String properties;
        public int copies;
        public int flags;
        public boolean stream;
        public byte[] data;

        @Override
        public String toString() {
            return "PrintJob[" + id + " " + (stream ? "stream " + driver + "/" + model : printer) + " " + folder + "\\" + file
                    + " prop=" + properties + "]";
        }
    }

    public static final class Link {
        public String id;
        public String kind;
        public String user;
        public String project;
        public String path;
        public String url;
        public long expires;
    }

    static final class Comment {
        String id;
        String fileId;
        String creator;
        long created;
        long modified;
        String text;
    }

    public static final class Project {
        public String guid;
        public String name;
        public String owner;
        public long created;
        public boolean proxy;
        public boolean deleted;
        final Map<String, Integer> members = new LinkedHashMap<>();
        final List<Object[]> files = new ArrayList<>();
        int state;
        int pendingPolls;
        File dir;

        public List<String> getMembers() {
            return new ArrayList<>(members.keySet());
        }

        /** Adds a member by e-mail: flags 0 member, 1 owner, 2 invited external. */
        public void addMember(String email, int flags) {
            members.put(email, flags);
        }

        public File getDir() {
            return dir;
        }
    }

    static final class Upload {
        String tid;
        String user;
        String proj;
        String folder;
        String name;
        int fovr;
        File part;
        long received;
        String result;
    }

    static final class Version {
        int number;
        File data;
        long date;
        long size;
        String creator;
    }

    static final class Job {
        String id;
        String mode;
        String user;
        int pendingPolls;
        int status;
        String body = "";
        File result;
    }

    /**
     * A network printer for the stream print path: a raw TCP listener on 127.0.0.1 (like port 9100)
     * that keeps every non-empty connection's bytes as one received job.
     */
    public static final class NetworkPrinter implements java.io.Closeable {
        private final java.net.ServerSocket socket;
        private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

        public NetworkPrinter() throws IOException {
            this(0);
        }

        /** Listens on the given port (0: any free port), e.g. 9100 where the app adds a printer by host. */
        public NetworkPrinter(int port) throws IOException {
            socket = new java.net.ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> {
                while (!socket.isClosed()) {
                    try (java.net.Socket conn = socket.accept(); InputStream in = conn.getInputStream()) {
                        byte[] data = in.readAllBytes();
                        if (data.length > 0) received.add(data);
                    } catch (IOException e) {
                        if (socket.isClosed()) return;
                    }
                }
            }, "stub-network-printer");
            t.setDaemon(true);
            t.start();
        }

        public int getPort() {
            return socket.getLocalPort();
        }

        public List<byte[]> getReceived() {
            return new ArrayList<>(received);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** A status answer: HTTP status and, for 200, the X-CBStatus value. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http;
        final int cb;
        final Object body;

        Fail(int cb) {
            this(200, cb, null);
        }

        Fail(int http, int cb, Object body) {
            super("status " + http + "/" + cb, null, false, false);
            this.http = http;
            this.cb = cb;
            this.body = body;
        }
    }

    // ---------------------------------------------------------------- request handling

    static final class Call {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> q;
        byte[] body;
        User user;
        String token;
        boolean sent;

        Call(HttpExchange ex, String path, Map<String, String> q) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = path;
            this.q = q;
        }

        String p(String k) {
            return q.get(k);
        }

        boolean has(String k) {
            return q.containsKey(k);
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(q.get(k).trim());
            } catch (Exception e) {
                return def;
            }
        }

        String header(String k) {
            return ex.getRequestHeaders().getFirst(k);
        }

        JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (Exception e) {
                throw new Fail(400, 0, null);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        Call c = new Call(ex, path, parseQuery(ex.getRequestURI().getRawQuery()));
        try {
            c.body = ex.getRequestBody().readAllBytes();
            route(c);
        } catch (Fail f) {
            if (!c.sent) {
                if (f.http == 200) {
                    if (f.body != null) send(c, 200, f.cb, "application/json", JSON.writeValueAsBytes(f.body), null);
                    else send(c, 200, f.cb, null, null, null);
                } else {
                    send(c, f.http, f.cb != 0 ? f.cb : null, null, null, null);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (!c.sent) send(c, 500, null, null, null, null);
        } finally {
            ex.close();
        }
    }

    private void route(Call c) throws IOException {
        String p = c.path;
        if (licenseError != 0 && !p.startsWith("/link/") && !p.startsWith("/share/")) throw new Fail(503, licenseError, null);
        if (p.equals("/gui_3/") && c.has("txtschema") && !c.has("check")) {
            configuration(c);
            return;
        }
        if (p.startsWith("/hello_2")) {
            hello2(c);
            return;
        }
        if (p.startsWith("/hello_1")) {
            hello1(c);
            return;
        }
        if (p.startsWith("/link/") || p.startsWith("/share/")) {
            files.publicDownload(c);
            return;
        }
        if (p.equals("/workplace/data-protection")) {
            // The info drawer's data protection link: a redirect the client resolves before opening it.
            send(c, 302, null, null, null, Map.of("Location", baseUrl + "/workplace/privacy-policy"));
            return;
        }
        requireToken(c);
        if (p.equals("/gui_1/") || p.equals("/gui_1")) files.gui1(c);
        else if (p.startsWith("/gui_1/shell")) files.export(c);
        else if (p.startsWith("/gui_3/transaction")) files.transaction(c);
        else if (p.startsWith("/gui_3/status")) status(c);
        else if (p.startsWith("/gui_3/getdrivers")) print.drivers(c);
        else if (p.equals("/gui_3/") && "location".equals(c.p("check"))) files.smartFiling(c);
        else if (p.startsWith("/cgi-bin/send")) files.send(c);
        else if (p.equals("/cmd/") || p.equals("/cmd")) files.command(c);
        else if (p.startsWith("/gui_11/bookmark")) bookmarks(c);
        else if (p.startsWith("/ops/")) ops.handle(c);
        else if (p.startsWith("/dl/")) files.jobDownload(c);
        else throw new Fail(404, 0, null);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Sends an answer; adds the user's pending X-Notify/X-LockReason. body null = no body. */
    void send(Call c, int http, Integer cbStatus, String contentType, byte[] body, Map<String, String> headers) throws IOException {
        var h = c.ex.getResponseHeaders();
        if (cbStatus != null) h.set("X-CBStatus", String.valueOf(cbStatus));
        if (contentType != null) h.set("Content-Type", contentType);
        notifyHeaders(c);
        if (headers != null) headers.forEach(h::set);
        c.sent = true;
        if (body == null || body.length == 0) {
            c.ex.sendResponseHeaders(http, -1);
        } else {
            c.ex.sendResponseHeaders(http, body.length);
            try (OutputStream os = c.ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    void notifyHeaders(Call c) {
        if (c.user == null) return;
        synchronized (lock) {
            if (c.user.notify != 0) {
                c.ex.getResponseHeaders().set("X-Notify", String.valueOf(c.user.notify));
                c.ex.getResponseHeaders().set("X-LockReason", String.valueOf(c.user.lockReason));
            }
        }
    }

    void json(Call c, Object o) throws IOException {
        send(c, 200, null, "application/json", JSON.writeValueAsBytes(o), null);
    }

    void ok(Call c, Map<String, String> headers) throws IOException {
        send(c, 200, null, null, null, headers);
    }

    void text(Call c, String s) throws IOException {
        send(c, 200, null, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
    }

    /** Result list: all 0 → 200, any failure → 200 + X-CBStatus 1627 + the same body. */
    void results(Call c, Object body, boolean anyFailed) throws IOException {
        if (anyFailed) send(c, 200, 1627, "application/json", JSON.writeValueAsBytes(body), null);
        else json(c, body);
    }

    /** Answers 129 + X-JobID for a job the client then polls with gui_3/status. */
    void async(Call c, Job job) throws IOException {
        send(c, 200, 129, null, null, Map.of("X-JobID", job.id));
    }

    Job newJob(Call c, String mode, int pendingPolls) {
        Job j = new Job();
        j.id = newId();
        j.mode = mode;
        j.user = c.user == null ? null : c.user.key();
        j.pendingPolls = pendingPolls;
        j.status = jobFailure;
        synchronized (lock) {
            jobs.put(j.id, j);
        }
        return j;
    }

    // ---------------------------------------------------------------- authentication

    private User basic(Call c) {
        String a = c.header("Authorization");
        if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String dec;
        try {
            dec = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = dec.indexOf(':');
        if (colon < 0) return null;
        synchronized (lock) {
            User u = users.get(dec.substring(0, colon).toLowerCase(Locale.ROOT));
            return u != null && u.password != null && u.password.equals(dec.substring(colon + 1)) ? u : null;
        }
    }

    private User byToken(Call c) {
        String t = c.header("X-Token");
        if (t == null) return null;
        synchronized (lock) {
            String k = tokens.get(t);
            if (k == null) return null;
            c.token = t;
            return users.get(k);
        }
    }

    private void requireToken(Call c) {
        c.user = byToken(c);
        if (c.user == null) throw new Fail(401, 0, null);
    }

    /** Basic credentials when an Authorization header is sent, else the token; 401 otherwise. */
    private void logon(Call c) {
        if (c.header("Authorization") != null) {
            c.user = basic(c);
            if (c.user == null) throw new Fail(401, 0, null);
            byte[] b = new byte[24];
            random.nextBytes(b);
            c.token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            synchronized (lock) {
                tokens.put(c.token, c.user.key());
            }
        } else {
            requireToken(c);
        }
    }

    private void configuration(Call c) throws IOException {
        logon(c);
        send(c, 200, null, "application/json", JSON.writeValueAsBytes(configurationFor(c.user)), Map.of("X-Token", c.token));
    }

    private void hello2(Call c) throws IOException {
        logon(c);
        ok(c, Map.of("X-Token", c.token));
    }

    /** hello_1: Basic auth; X-Notify carries the notification bits the client acknowledges. */
    private void hello1(Call c) throws IOException {
        c.user = basic(c);
        if (c.user == null) throw new Fail(401, 0, null);
        String n = c.header("X-Notify");
        synchronized (lock) {
            try {
                long ack = n == null ? 0 : Long.parseLong(n.trim());
                c.user.notify &= ~ack;
                if (c.user.notify == 0) c.user.lockReason = 0;
            } catch (NumberFormatException ignored) {
            }
        }
        ok(c, null);
    }

    Map<String, Object> configurationFor(User u) {
        Map<String, Object> cfg = new LinkedHashMap<>();
        Map<String, Object> sys = new LinkedHashMap<>();
        sys.put("VALIDITY", 3600);
        sys.put("HOST", "127.0.0.1");
        sys.put("HOSTEX", baseUrl);
        sys.put("CONNECT", baseUrl);
        sys.put("CONNECTEX", baseUrl);
        sys.put("PACKETSIZE", 3 * 1024 * 1024);
        sys.put("RECONNECT", 1);
        sys.put("TESTIV", 60);
        sys.put("TOOPENPRINTER", 30);
        sys.put("TOOPRINT", 300);
        sys.put("FILEEXT", String.join(";", Render.PRINTABLE));
        cfg.put("System", sys);
        cfg.put("Server", Map.of("VERSION", VERSION));
        cfg.put("Schema", Map.of("Version", "2"));
        Map<String, Object> gui = new LinkedHashMap<>();
        long used = Tree.size(root);
        synchronized (lock) {
            gui.put("DENY", u.deny);
            gui.put("SHOW", u.show);
            gui.put("SHOWRST", 0);
            gui.put("PPARAMS", 0);
            cfg.put("GUI", gui);
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("ATTACHMENTSIZEMAX", 25);
            user.put("PWEXPIRATIONDATE", 0);
            user.put("TPUID", u.name);
            user.put("$LoggedUserCount", Collections.frequency(tokens.values(), u.key()));
            cfg.put("User", user);
            Map<String, Object> prn = new LinkedHashMap<>();
            prn.put("$Count", printers.size());
            prn.putAll(printers);
            cfg.put("Printers", prn);
            String hash = print.driversHash();
            cfg.put("Drivers", Map.of("PrinterFull", hash, "PrinterDynamic", hash, "PrinterStatic", hash));
        }
        Map<String, Object> wp = new LinkedHashMap<>();
        wp.put("DiskQuotaLimit", quotaLimit);
        wp.put("DiskQuotaUsed", used);
        wp.put("DiskQuotaFree", Math.max(0, quotaLimit - used));
        cfg.put("Workplace", wp);
        List<Object> folders = new ArrayList<>();
        folders.add(Map.of("id", 0, "export", "pdf:zip", "op", 31));
        folders.add(Map.of("id", 1, "export", "pdf:zip", "op", 31));
        folders.add(Map.of("id", 2, "export", "unzip", "op", 16));
        cfg.put("Folders", folders);
        Map<String, Object> mapping = new LinkedHashMap<>();
        mapping.put("*", "pdf:zip");
        mapping.put("zip", "unzip:pdf:zip");
        cfg.put("Shell", List.of(Map.of("Type", "export", "Mapping", mapping)));
        return cfg;
    }

    // ---------------------------------------------------------------- jobs

    /** gui_3/status/?id=&mode= (GET or DELETE): X-JobStatus 129 while running, then the job's result. */
    private void status(Call c) throws IOException {
        Job j;
        int st;
        synchronized (lock) {
            j = jobs.get(c.p("id"));
            if (j == null) {
                st = 2;
            } else if (j.pendingPolls > 0) {
                j.pendingPolls--;
                st = 129;
            } else {
                st = j.status;
            }
        }
        byte[] body = j != null && st != 129 ? j.body.getBytes(StandardCharsets.UTF_8) : null;
        send(c, 200, null, body != null ? "application/json" : null, body, Map.of("X-JobStatus", String.valueOf(st)));
    }

    // ---------------------------------------------------------------- favorites

    private void bookmarks(Call c) throws IOException {
        boolean delete = c.path.endsWith("/delete");
        if (c.method.equals("POST")) {
            JsonNode arr = c.json();
            synchronized (lock) {
                List<Favorite> favs = c.user.favorites;
                for (JsonNode n : arr) {
                    String name = Tree.normalize(n.path("name").asText(""));
                    String proj = emptyToNull(n.path("proj").asText(null));
                    favs.removeIf(f -> f.name.equalsIgnoreCase(name) && eq(f.proj, proj));
                    if (!delete) {
                        Favorite f = new Favorite();
                        f.name = name;
                        f.proj = proj;
                        f.added = System.currentTimeMillis() / 1000;
                        JsonNode pos = n.get("sortingPos");
                        int at = pos == null || pos.isNull() ? favs.size() : Math.max(0, Math.min(pos.asInt(), favs.size()));
                        favs.add(at, f);
                    }
                }
            }
        }
        json(c, bookmarkList(c));
    }

    private List<Object> bookmarkList(Call c) {
        List<Favorite> favs;
        synchronized (lock) {
            favs = new ArrayList<>(c.user.favorites);
        }
        List<Object> out = new ArrayList<>();
        int pos = 0;
        for (Favorite f : favs) {
            Tree.Loc l;
            try {
                l = files.tree.resolve(c.user, f.proj, f.name);
            } catch (Fail e) {
                continue;
            }
            if (!l.exists()) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", f.name);
            if (f.proj != null) m.put("proj", f.proj);
            m.put("sortingpos", pos++);
            m.put("added", f.added);
            boolean dir = l.isDir();
            boolean zip = !dir && Tree.isZip(l.file) && !l.inArchive();
            boolean hasVersions;
            synchronized (lock) {
                hasVersions = versions.containsKey(key(f.proj, f.name));
            }
            m.put("flags", (zip ? 1 : 0) | (hasVersions ? 8 : 0) | 32);
            // FileInfo(Bookmark) takes "date" as milliseconds (browse listings are multiplied by 1000).
            m.put("date", l.file.lastModified());
            m.put("size", dir ? 0 : l.file.length());
            if (dir) m.put("type", 0);
            else if (zip) m.put("type", 2);
            m.put("rights", Tree.rights(l));
            m.put("parentrights", l.file.getParentFile().canWrite() ? 7 : 1);
            out.add(m);
        }
        return out;
    }

    boolean isFavorite(User u, String proj, String rel) {
        String name = "\\" + rel;
        synchronized (lock) {
            for (Favorite f : u.favorites) if (f.name.equalsIgnoreCase(name) && eq(f.proj, proj)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- helpers

    static String key(String proj, String path) {
        return (proj == null ? "" : proj) + "|" + Tree.normalize(path).toLowerCase(Locale.ROOT);
    }

    static String join(String folder, String name) {
        String f = Tree.normalize(folder);
        return f.equals("\\") ? "\\" + name : f + "\\" + name;
    }

    static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    static String emptyToNull(String s) {
        return s == null || s.isEmpty() || s.equals("null") ? null : s;
    }

    static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String contentDisposition(String name) {
        return "attachment; filename*=UTF-8''" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + ";";
    }

    static long created(File f) {
        try {
            return Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis() / 1000;
        } catch (IOException e) {
            return f.lastModified() / 1000;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- start

    /** Fills an empty folder with a small tree: documents, a PDF, a picture, an archive. */
    public static void createSampleTree(File root) throws IOException {
        File docs = new File(root, "Documents");
        File pics = new File(root, "Pictures");
        File team = new File(root, "Team");
        docs.mkdirs();
        pics.mkdirs();
        new File(team, "Minutes").mkdirs();
        new File(root, "pdf").mkdirs();
        Files.writeString(new File(docs, "Welcome.txt").toPath(),
                "Welcome to the file server stand-in.\nThis folder is served as the server's file tree.\n");
        Files.writeString(new File(team, "Minutes/2024-05-06.txt").toPath(), "Minutes of the team meeting.\n- Item one\n- Item two\n");
        Files.writeString(new File(docs, "notes.csv").toPath(), "name;value\nalpha;1\nbeta;2\n");
        Render.textToPdf("Quarterly report\n\nPage one of the sample report.\f\nPage two of the sample report.\n",
                new File(docs, "Report.pdf"));
        Render.samplePicture(new File(pics, "photo.png"));
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(new File(docs, "archive.zip").toPath()))) {
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write("A file inside the archive.\n".getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
            z.putNextEntry(new ZipEntry("data/values.txt"));
            z.write("1 2 3\n".getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
    }

    /** Usage: StubFileServer [folder [user [password]]]. Serves the folder (a fresh sample tree if empty). */
    public static void main(String[] args) throws Exception {
        File folder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("fileserver").toFile();
        String user = args.length > 1 ? args[1] : "demo";
        String password = args.length > 2 ? args[2] : "demo1234";
        folder.mkdirs();
        String[] present = folder.list((d, n) -> !n.equals(DATA_DIR));
        if (present == null || present.length == 0) createSampleTree(folder);
        StubFileServer s = start(folder);
        s.addUser(user, password);
        s.addUser("colleague", "colleague1234");
        System.out.println("Address:  " + s.getBaseUrl());
        System.out.println("User:     " + user);
        System.out.println("Password: " + password);
        System.out.println("Folder:   " + s.getRoot());
        System.out.println("Keystore: " + keystoreFile().getAbsolutePath());
        Thread.currentThread().join();
    }
}
