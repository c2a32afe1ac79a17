/*
 * Stand-in for the corporate file server: the file requests (gui_1 browse, file info, versions,
 * download, preview, comments, sharing, search; gui_1/shell export; gui_3 upload transactions and
 * smart filing; cgi-bin/send upload chunks; cmd/ commands), computed from the served folder.
 */
package fileserver;

import com.fasterxml.jackson.databind.JsonNode;
import fileserver.StubFileServer.Call;
import fileserver.StubFileServer.Comment;
import fileserver.StubFileServer.Fail;
import fileserver.StubFileServer.Job;
import fileserver.StubFileServer.Link;
import fileserver.StubFileServer.Mail;
import fileserver.StubFileServer.Project;
import fileserver.StubFileServer.Upload;
import fileserver.StubFileServer.User;
import fileserver.StubFileServer.Version;
import fileserver.Tree.Loc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FileHandler {

    private final StubFileServer s;
    final Tree tree;

    FileHandler(StubFileServer s) {
        this.s = s;
        this.tree = new Tree(s);
    }

    private static String proj(Call c) {
        return StubFileServer.emptyToNull(c.p("proj"));
    }

    // ------------------------------------------------------------ gui_1 dispatch

    void gui1(Call c) throws IOException {
        if (c.has("resolve")) resolve(c);
        else if (c.has("sendto")) sendMail(c);
        else if (c.has("delcmmntid")) deleteComment(c);
        else if (c.has("find") || c.has("findid")) search(c);
        else if (c.has("fprev")) preview(c);
        else if (c.has("fdn")) download(c);
        else if (c.has("vrs")) versionList(c);
        else if (c.has("stream") || c.has("drv")) s.print.stream(c);
        else if (c.has("frmt")) s.print.print(c);
        else if (c.has("fstat") && c.has("enumcmmnt")) listComments(c);
        else if (c.has("fstat")) fileInfo(c);
        else if (c.has("fldr")) browse(c);
        else throw new Fail(400, 0, null);
    }

    // ------------------------------------------------------------ browse, info, versions

    private void browse(Call c) throws IOException {
        boolean rights = "1".equals(c.p("rights"));
        Loc l = tree.resolve(c.user, proj(c), c.p("fldr"));
        if (l.inArchive() || Tree.isZip(l.file)) {
            if (!l.inArchive()) {
                l.zip = l.file;
                l.entry = "";
            }
            s.json(c, Map.of("archive", tree.archiveNode(c.user, l, rights)));
            return;
        }
        if (!l.file.isDirectory()) throw new Fail(2);
        if (!Files.getPosixFilePermissions(l.file.toPath()).contains(PosixFilePermission.OWNER_READ)) throw new Fail(5);
        s.json(c, Map.of("folder", tree.folderNode(c.user, l, l.file, rights, true)));
    }

    private void fileInfo(Call c) throws IOException {
        Loc l = tree.existing(c.user, proj(c), c.p("fldr"), c.p("fstat"));
        Map<String, Object> fi = new LinkedHashMap<>();
        File f = l.file;
        boolean dir = l.isDir();
        long size = f.length(), arc = f.length(), mtime = f.lastModified() / 1000;
        if (l.inArchive() && !l.entry.isEmpty()) {
            try (var z = Tree.open(l.zip)) {
                var e = Tree.entryNode(z, l.entry);
                size = Math.max(0, e.getSize());
                arc = Math.max(0, e.getCompressedSize());
                mtime = Math.max(0, e.getTime()) / 1000;
            }
        } else if (l.version > 0) {
            Version v = tree.version(l);
            size = arc = v.size;
            mtime = v.date;
        }
        fi.put("Name", l.name() + (l.version > 0 ? ":" + l.version : ""));
        fi.put("FullName", l.path());
        fi.put("Size", dir ? 0 : size);
        fi.put("MTime", mtime);
        fi.put("CTime", StubFileServer.created(f));
        fi.put("ATime", mtime);
        fi.put("Attributes", (dir ? 0x10 : 0x20) | (f.canWrite() ? 0 : 1));
        fi.put("Flags", tree.flags(c.user, l.proj, l.rel, Tree.isZip(f) && !l.inArchive()));
        fi.put("Type", dir ? 0 : -1);
        fi.put("IsZipped", l.inArchive());
        fi.put("ArcSize", dir ? 0 : arc);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("fileinfo", fi);
        out.put("versions", versionEntries(l));
        s.json(c, out);
    }

    /** Earlier contents ("name:N") plus the current one as the highest number, when any exist. */
    private List<Object> versionEntries(Loc l) {
        List<Object> out = new ArrayList<>();
        if (l.inArchive()) return out;
        List<Version> list;
        synchronized (s.lock) {
            list = new ArrayList<>(s.versions.getOrDefault(StubFileServer.key(l.proj, l.path()), List.of()));
        }
        if (list.isEmpty()) return out;
        String name = l.name();
        for (Version v : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", name);
            m.put("fullname", name + ":" + v.number);
            m.put("size", v.size);
            m.put("date", v.date);
            m.put("datecreated", v.date);
            m.put("creator", v.creator);
            m.put("version", v.number);
            out.add(m);
        }
        Map<String, Object> cur = new LinkedHashMap<>();
        cur.put("name", name);
        cur.put("fullname", name);
        cur.put("size", l.file.length());
        cur.put("date", l.file.lastModified() / 1000);
        cur.put("datecreated", StubFileServer.created(l.file));
        cur.put("creator", list.get(list.size() - 1).creator);
        cur.put("version", list.get(list.size() - 1).number + 1);
        out.add(cur);
        return out;
    }

    private void versionList(Call c) throws IOException {
        Loc l = tree.existing(c.user, proj(c), c.p("fldr"), c.p("vrs"));
        s.json(c, versionEntries(l));
    }

    // ------------------------------------------------------------ download

    private void download(Call c) throws IOException {
        Loc l = tree.existing(c.user, proj(c), c.p("fldr"), c.p("fdn"));
        if (l.isDir()) {
            folderDownload(c, l);
            return;
        }
        File f = tree.content(l);
        try {
            long mtime = l.version > 0 ? tree.version(l).date : f.lastModified() / 1000;
            sendFile(c, f, l.name(), mtime);
        } finally {
            if (Tree.isTemp(f, l)) f.delete();
        }
    }

    /** A folder is zipped by a job: 129 + X-JobID, the status body names the location to fetch. */
    private void folderDownload(Call c, Loc l) throws IOException {
        Job j = s.newJob(c, "shell", s.asyncJobs ? 1 : 0);
        File dir = new File(s.dataDir, "jobs" + File.separator + j.id);
        dir.mkdirs();
        String name = (l.name().isEmpty() ? "root" : l.name()) + ".zip";
        File zip = new File(dir, name);
        if (l.inArchive()) {
            File tmp = new File(dir, "content");
            Tree.unzip(l.zip, l.entry, tmp);
            File[] kids = tmp.listFiles();
            Tree.zip(kids == null ? List.of() : List.of(kids), zip);
            Tree.deleteRecursively(tmp);
        } else {
            Tree.zip(List.of(l.file), zip);
        }
        j.result = zip;
        j.body = StubFileServer.JSON.writeValueAsString(Map.of("file", Map.of("location", "/dl/" + j.id + "/" + name, "name", name)));
        s.async(c, j);
    }

    void jobDownload(Call c) throws IOException {
        String[] parts = c.path.split("/");
        Job j;
        synchronized (s.lock) {
            j = parts.length > 2 ? s.jobs.get(parts[2]) : null;
        }
        if (j == null || j.result == null || !j.result.isFile()) throw new Fail(404, 0, null);
        sendFile(c, j.result, j.result.getName(), j.result.lastModified() / 1000);
    }

    /** Public and share links: GET /link/<id> or /share/<id>, no token; expired links are gone. */
    void publicDownload(Call c) throws IOException {
        String[] parts = c.path.split("/");
        Link link;
        synchronized (s.lock) {
            link = parts.length > 2 ? s.links.get(parts[2]) : null;
        }
        if (link == null || (link.expires > 0 && link.expires < System.currentTimeMillis() / 1000))
            throw new Fail(404, 0, null);
        Loc l = tree.resolve(null, link.project, link.path);
        if (!l.exists() || l.isDir()) throw new Fail(404, 0, null);
        File f = tree.content(l);
        try {
            sendFile(c, f, l.name(), f.lastModified() / 1000);
        } finally {
            if (Tree.isTemp(f, l)) f.delete();
        }
    }

    /** Honours "Range: bytes=a-[b]"; sends Content-Range, X-Filetime and Content-Disposition. */
    void sendFile(Call c, File f, String name, long mtime) throws IOException {
        long total = f.length();
        long from = 0, to = total - 1;
        String range = c.header("Range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            try {
                if (!r[0].isEmpty()) from = Long.parseLong(r[0].trim());
                if (r.length > 1 && !r[1].trim().isEmpty()) to = Math.min(to, Long.parseLong(r[1].trim()));
            } catch (NumberFormatException ignored) {
            }
            if (from > total) {
                s.send(c, 416, null, null, null, Map.of("Content-Range", "bytes */" + total));
                return;
            }
            partial = from > 0;
        }
        long len = Math.max(0, to - from + 1);
        var h = c.ex.getResponseHeaders();
        String type = URLConnection.guessContentTypeFromName(name);
        h.set("Content-Type", type == null ? "application/octet-stream" : type);
        h.set("X-Filetime", String.valueOf(mtime));
        h.set("Content-Disposition", StubFileServer.contentDisposition(name));
        h.set("Accept-Ranges", "bytes");
        if (total > 0) h.set("Content-Range", len == 0 ? "bytes */" + total : "bytes " + from + "-" + (from + len - 1) + "/" + total);
        s.notifyHeaders(c);
        c.sent = true;
        if (len == 0) {
            c.ex.sendResponseHeaders(partial ? 206 : 200, -1);
            return;
        }
        c.ex.sendResponseHeaders(partial ? 206 : 200, len);
        try (InputStream in = Files.newInputStream(f.toPath()); OutputStream os = c.ex.getResponseBody()) {
            Tree.copy(in, os, from, len);
        }
    }

    // ------------------------------------------------------------ preview

    private void preview(Call c) throws IOException {
        Loc l = tree.existing(c.user, proj(c), c.p("fldr"), c.p("fprev"));
        if (l.isDir()) throw new Fail(2);
        if (s.pagesRendering.getAndUpdate(n -> Math.max(0, n - 1)) > 0) throw new Fail(880);
        File f = tree.content(l);
        try {
            Render.Page page = Render.page(f, l.name(), c.i("fqppno", 1), c.i("xres", 0), c.i("yres", 0));
            Map<String, String> h = new LinkedHashMap<>();
            h.put("X-PagesCount", String.valueOf(page.pages));
            h.put("X-xRes", String.valueOf(page.width));
            h.put("X-yRes", String.valueOf(page.height));
            h.put("X-xResMax", String.valueOf(page.maxWidth));
            h.put("X-yResMax", String.valueOf(page.maxHeight));
            s.send(c, 200, null, "image/png", page.png, h);
        } finally {
            if (Tree.isTemp(f, l)) f.delete();
        }
    }

    // ------------------------------------------------------------ upload

    /** gui_3/transaction/: a new transaction (X-TID) or, with tid, the bytes held (X-FragSize). */
    void transaction(Call c) throws IOException {
        if (c.has("tid")) {
            Upload u;
            synchronized (s.lock) {
                u = s.uploads.get(c.p("tid"));
            }
            if (u == null || !u.user.equals(c.user.key()) || !u.part.isFile()) throw new Fail(2);
            s.ok(c, Map.of("X-FragSize", String.valueOf(u.part.length())));
            return;
        }
        String folder = c.p("fldrdest");
        String name = c.p("fcpdst");
        if (folder == null || name == null || name.isEmpty()) throw new Fail(400, 0, null);
        tree.writableDir(c.user, proj(c), folder, true);
        Upload u = new Upload();
        u.tid = s.newId();
        u.user = c.user.key();
        u.proj = proj(c);
        u.folder = folder;
        u.name = name;
        u.fovr = c.i("fovr", 0);
        File dir = new File(s.dataDir, "uploads");
        dir.mkdirs();
        u.part = new File(dir, u.tid + ".part");
        Files.write(u.part.toPath(), new byte[0]);
        synchronized (s.lock) {
            s.uploads.put(u.tid, u);
        }
        s.ok(c, Map.of("X-TID", u.tid));
    }

    /** cgi-bin/send/: one multipart chunk (gui, tid, setmdate, [append], ATTFILE). */
    void send(Call c) throws IOException {
        String ct = c.header("Content-Type");
        Map<String, byte[]> parts = multipart(c.body, ct);
        String tid = text(parts.get("tid"));
        Upload u;
        synchronized (s.lock) {
            u = tid == null ? null : s.uploads.get(tid);
        }
        if (u == null || !u.user.equals(c.user.key())) throw new Fail(2);
        byte[] data = parts.get("ATTFILE");
        if (data == null) throw new Fail(400, 0, null);
        String append = text(parts.get("append"));
        boolean fresh = append == null || append.equals("start") || (append.equals("1") && u.part.length() == 0);
        boolean last = append == null || append.equals("end");
        synchronized (u) {
            try (RandomAccessFile raf = new RandomAccessFile(u.part, "rw")) {
                if (fresh) raf.setLength(0);
                raf.seek(raf.length());
                raf.write(data);
            }
            u.received = u.part.length();
            if (last) {
                Loc dir = tree.writableDir(c.user, u.proj, u.folder, true);
                if (Tree.child(dir.file, u.name).isDirectory() && u.fovr < 2) throw new Fail(183);
                File target = tree.target(c.user, dir, u.name, u.fovr);
                Files.move(u.part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                long mdate = 0;
                try {
                    mdate = Long.parseLong(text(parts.get("setmdate")).trim());
                } catch (Exception ignored) {
                }
                if (mdate > 0) target.setLastModified(mdate * 1000);
                u.result = target.getName();
                synchronized (s.lock) {
                    s.uploads.remove(u.tid);
                }
            }
        }
        s.ok(c, Map.of("X-Result", u.result != null ? u.result : u.name));
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8).trim();
    }

    /** Parts of a multipart/form-data body by name (raw bytes). */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) throw new Fail(400, 0, null);
        String b = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        if (b.startsWith("\"")) b = b.substring(1, b.indexOf('"', 1));
        int semi = b.indexOf(';');
        if (semi >= 0) b = b.substring(0, semi);
        byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            byte[] next = ("\r\n--" + b).getBytes(StandardCharsets.ISO_8859_1);
            int end = indexOf(body, next, dataStart);
            if (end < 0) end = body.length;
            String name = null;
            for (String line : headers.split("\r\n")) {
                int i = line.toLowerCase(Locale.ROOT).indexOf("name=\"");
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition") && i >= 0)
                    name = line.substring(i + 6, line.indexOf('"', i + 6));
            }
            if (name != null) out.put(name, java.util.Arrays.copyOfRange(body, dataStart, end));
            pos = end < body.length ? end + 2 : -1;
        }
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------ commands

    void command(Call c) throws IOException {
        JsonNode cmd = c.json();
        String name = cmd.path("cmd").asText("");
        switch (name) {
            case "delete":
                delete(c, cmd.path("params"));
                break;
            case "move":
            case "copy":
                copyOrMove(c, cmd.path("params"), name.equals("move"));
                break;
            case "create":
                create(c, cmd.path("params"));
                break;
            case "zip":
                zipCommand(c, cmd);
                break;
            case "addcmmnt":
                addComments(c, cmd.path("params"));
                break;
            case "modcmmnt":
                modifyComments(c, cmd.path("params"));
                break;
            case "cmmntchngd":
                changedComments(c, cmd.path("params"));
                break;
            case "share":
                share(c, cmd.path("params"));
                break;
            default:
                throw new Fail(50);
        }
    }

    private static List<JsonNode> list(JsonNode params) {
        List<JsonNode> out = new ArrayList<>();
        if (params.isArray()) params.forEach(out::add);
        else if (params.isObject()) out.add(params);
        return out;
    }

    private static String str(JsonNode n, String k) {
        JsonNode v = n.get(k);
        return v == null || v.isNull() ? null : v.asText();
    }

    private Map<String, Object> result(String item, int result, String xResult, String proj) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item", item);
        m.put("result", result);
        if (xResult != null) m.put("x-result", xResult);
        if (proj != null) m.put("proj", proj);
        return m;
    }

    private void answer(Call c, List<Map<String, Object>> results) throws IOException {
        boolean failed = results.stream().anyMatch(r -> ((Integer) r.get("result")) != 0);
        s.results(c, Map.of("results", results), failed);
    }

    private void delete(Call c, JsonNode params) throws IOException {
        List<Map<String, Object>> results = new ArrayList<>();
        for (JsonNode p : list(params)) {
            String item = str(p, "fdel");
            String proj = StubFileServer.emptyToNull(str(p, "proj"));
            int r = 0;
            try {
                Loc l = tree.existing(c.user, proj, str(p, "fldr"), item);
                if (l.version > 0 && !l.inArchive()) {
                    Version v = tree.version(l);
                    synchronized (s.lock) {
                        List<Version> kept = s.versions.get(StubFileServer.key(proj, l.path()));
                        kept.remove(v);
                        if (kept.isEmpty()) s.versions.remove(StubFileServer.key(proj, l.path()));
                    }
                    v.data.delete();
                    results.add(result(item, r, null, proj));
                    continue;
                }
                if (l.inArchive() || l.rel.isEmpty()) throw new Fail(5);
                Tree.deleteRecursively(l.file);
                synchronized (s.lock) {
                    s.versions.remove(StubFileServer.key(proj, l.path()));
                    s.comments.remove(StubFileServer.key(proj, l.path()));
                }
            } catch (Fail f) {
                r = f.cb;
            }
            results.add(result(item, r, null, proj));
        }
        answer(c, results);
    }

    /** move/copy: fldr+fmvsrc|fcpsrc (source project projsrc) to fldrdest[+fmvdst|fcpdst] (project proj). */
    private void copyOrMove(Call c, JsonNode params, boolean move) throws IOException {
        List<Map<String, Object>> results = new ArrayList<>();
        for (JsonNode p : list(params)) {
            String src = str(p, move ? "fmvsrc" : "fcpsrc");
            String dstName = str(p, move ? "fmvdst" : "fcpdst");
            String srcProj = StubFileServer.emptyToNull(str(p, "projsrc"));
            String dstProj = StubFileServer.emptyToNull(str(p, "proj"));
            int fovr = p.path("fovr").asInt(0);
            int r = 0;
            String stored = null;
            try {
                Loc from = tree.existing(c.user, srcProj, str(p, "fldr"), src);
                Loc dir = tree.writableDir(c.user, dstProj, str(p, "fldrdest"), false);
                String name = dstName != null && !dstName.isEmpty() ? dstName : from.name();
                if (move && (from.inArchive() || from.version > 0 || from.rel.isEmpty())) throw new Fail(5);
                File existing = Tree.child(dir.file, name);
                if (!from.inArchive() && from.version == 0 && existing.exists()
                        && existing.getCanonicalFile().equals(from.file.getCanonicalFile())) {
                    if (move && !existing.getName().equals(name)) {
                        File renamed = new File(dir.file, name);
                        if (!from.file.renameTo(renamed)) throw new Fail(5);
                        tree.moveMeta(srcProj, from.path(), dstProj, "\\" + Tree.join(dir.rel, name), false);
                        stored = name;
                    } else if (move) {
                        stored = existing.getName();
                    } else {
                        throw new Fail(183);
                    }
                } else {
                    if (from.isDir() && !from.inArchive() && Tree.isInside(dir.file, from.file)) throw new Fail(5);
                    File target = tree.target(c.user, dir, name, fovr);
                    if (from.inArchive()) {
                        if (from.isDir()) {
                            File tmp = new File(s.dataDir, "tmp-" + s.newId());
                            Tree.unzip(from.zip, from.entry, tmp);
                            File[] kids = tmp.listFiles();
                            if (kids != null && kids.length == 1) Tree.copyRecursively(kids[0], target);
                            Tree.deleteRecursively(tmp);
                        } else {
                            File content = tree.content(from);
                            Files.move(content.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (from.version > 0) {
                        Files.copy(tree.content(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } else if (move) {
                        Files.move(from.file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        tree.moveMeta(srcProj, from.path(), dstProj, "\\" + Tree.join(dir.rel, target.getName()), false);
                    } else {
                        Tree.copyRecursively(from.file, target);
                    }
                    stored = target.getName();
                }
            } catch (Fail f) {
                r = f.cb;
            }
            results.add(result(src, r, stored, dstProj));
        }
        answer(c, results);
    }

    private void create(Call c, JsonNode params) throws IOException {
        List<Map<String, Object>> results = new ArrayList<>();
        for (JsonNode p : list(params)) {
            String name = str(p, "fcr");
            String proj = StubFileServer.emptyToNull(str(p, "proj"));
            int r = 0;
            String stored = null;
            try {
                Loc dir = tree.writableDir(c.user, proj, str(p, "fldr"), false);
                File target = tree.target(c.user, dir, name, p.path("fovr").asInt(0));
                if (!target.mkdirs() && !target.isDirectory()) throw new Fail(5);
                stored = target.getName();
            } catch (Fail f) {
                r = f.cb;
            }
            results.add(result(name, r, stored, proj));
        }
        answer(c, results);
    }

    private void zipCommand(Call c, JsonNode cmd) throws IOException {
        String proj = StubFileServer.emptyToNull(str(cmd, "proj"));
        String dest = Tree.normalize(str(cmd, "dest"));
        int cut = dest.lastIndexOf('\\');
        Loc dir = tree.writableDir(c.user, proj, cut <= 0 ? "\\" : dest.substring(0, cut), false);
        List<File> items = new ArrayList<>();
        List<Map<String, Object>> results = new ArrayList<>();
        List<File> temps = new ArrayList<>();
        for (JsonNode p : list(cmd.path("params"))) {
            String file = str(p, "file");
            String itemProj = StubFileServer.emptyToNull(str(p, "proj"));
            Loc l = tree.existing(c.user, itemProj != null ? itemProj : proj, str(p, "fldr"), file);
            File f = tree.content(l);
            if (Tree.isTemp(f, l) || l.version > 0) {
                File named = new File(s.dataDir, "tmp-" + s.newId() + File.separator + l.name());
                named.getParentFile().mkdirs();
                Files.copy(f.toPath(), named.toPath());
                if (Tree.isTemp(f, l)) f.delete();
                temps.add(named.getParentFile());
                f = named;
            }
            items.add(f);
            results.add(result(file, 0, null, proj));
        }
        File target = tree.target(c.user, dir, dest.substring(cut + 1), cmd.path("fovr").asInt(0));
        File tmp = new File(s.dataDir, "tmp-" + s.newId() + ".zip");
        Tree.zip(items, tmp);
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        for (File t : temps) Tree.deleteRecursively(t);
        results.forEach(m -> m.put("x-result", target.getName()));
        if (s.asyncJobs) {
            Job j = s.newJob(c, "shell", 1);
            j.body = StubFileServer.JSON.writeValueAsString(Map.of("file", Map.of("location", "", "name", target.getName())));
            if (j.status != 0) Files.delete(target.toPath());
            s.async(c, j);
            return;
        }
        s.json(c, Map.of("results", results));
    }

    // ------------------------------------------------------------ export (shell)

    /** gui_1/shell/?shell=export&export=pdf|zip|unzip&fldr&file&fovr&dest[&proj]. */
    void export(Call c) throws IOException {
        String kind = c.p("export");
        String proj = proj(c);
        Loc src = tree.existing(c.user, proj, c.p("fldr"), c.p("file"));
        String dest = Tree.normalize(c.p("dest"));
        int cut = dest.lastIndexOf('\\');
        String destFolder = cut <= 0 ? "\\" : dest.substring(0, cut);
        String destName = dest.substring(cut + 1);
        Loc dir;
        if ("unzip".equals(kind) && src.inArchive()) {
            int k = src.zipRel.lastIndexOf('\\');
            dir = tree.writableDir(c.user, proj, k < 0 ? "\\" : "\\" + src.zipRel.substring(0, k), false);
        } else {
            dir = tree.writableDir(c.user, proj, destFolder, false);
        }
        int fovr = c.i("fovr", 2);
        File result;
        if ("pdf".equals(kind)) {
            if (src.isDir()) throw new Fail(5);
            File in = tree.content(src);
            result = tree.target(c.user, dir, destName, fovr);
            File tmp = new File(s.dataDir, "tmp-" + s.newId() + ".pdf");
            Render.toPdf(in, src.name(), tmp);
            Files.move(tmp.toPath(), result.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (Tree.isTemp(in, src)) in.delete();
        } else if ("zip".equals(kind)) {
            File in = src.inArchive() || src.version > 0 ? tree.content(src) : src.file;
            if (src.inArchive() && src.isDir()) throw new Fail(5);
            result = tree.target(c.user, dir, destName, fovr);
            File tmp = new File(s.dataDir, "tmp-" + s.newId() + ".zip");
            File named = in;
            if (in != src.file) {
                named = new File(s.dataDir, "tmp-" + s.newId() + File.separator + src.name());
                named.getParentFile().mkdirs();
                Files.copy(in.toPath(), named.toPath());
            }
            Tree.zip(List.of(named), tmp);
            Files.move(tmp.toPath(), result.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (named != src.file) Tree.deleteRecursively(named.getParentFile());
            if (Tree.isTemp(in, src)) in.delete();
        } else if ("unzip".equals(kind)) {
            String folderName;
            if (src.inArchive()) {
                folderName = null;
            } else {
                if (!Tree.isZip(src.file)) throw new Fail(5);
                folderName = destName.toLowerCase(Locale.ROOT).endsWith(".unzip") ? destName.substring(0, destName.length() - 6) : destName;
                if (folderName.isEmpty()) folderName = src.name().replaceFirst("(?i)\\.zip$", "");
            }
            if (folderName == null) {
                File tmp = new File(s.dataDir, "tmp-" + s.newId());
                Tree.unzip(src.zip, src.entry, tmp);
                File[] kids = tmp.listFiles();
                result = null;
                if (kids != null) for (File k : kids) {
                    result = tree.target(c.user, dir, k.getName(), fovr);
                    Files.move(k.toPath(), result.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Tree.deleteRecursively(tmp);
            } else {
                result = tree.target(c.user, dir, folderName, fovr);
                Tree.unzip(src.file, "", result);
            }
        } else {
            throw new Fail(50);
        }
        String name = result == null ? "" : result.getName();
        if (s.asyncJobs) {
            Job j = s.newJob(c, "shell", 1);
            j.body = StubFileServer.JSON.writeValueAsString(Map.of("file", Map.of("location", "", "name", name)));
            if (j.status != 0 && result != null) Tree.deleteRecursively(result);
            s.async(c, j);
            return;
        }
        s.send(c, 200, null, null, null, Map.of("X-Result", name));
    }

    // ------------------------------------------------------------ comments

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private Map<String, Object> commentJson(Comment m) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("comment", m.text);
        o.put("commentid", m.id);
        o.put("created", m.created);
        o.put("creator", m.creator);
        o.put("fileid", m.fileId);
        o.put("modified", m.modified);
        return o;
    }

    private String commentKey(Call c, String folder, String file) {
        Loc l = tree.existing(c.user, proj(c), folder, file);
        return StubFileServer.key(l.proj, l.path());
    }

    /** fstat&enumcmmnt=n&start=s: n comments from s (oldest first); s < 0 means the newest n. */
    private void listComments(Call c) throws IOException {
        String key = commentKey(c, c.p("fldr"), c.p("fstat"));
        List<Object> out = new ArrayList<>();
        synchronized (s.lock) {
            List<Comment> all = new ArrayList<>(s.comments.getOrDefault(key, List.of()));
            all.sort(Comparator.comparingLong(x -> x.created));
            int n = c.i("enumcmmnt", all.size());
            if (n <= 0) n = all.size();
            int start = c.i("start", 0);
            if (start < 0) start = Math.max(0, all.size() - n);
            for (int i = start; i < Math.min(all.size(), start + n); i++) out.add(commentJson(all.get(i)));
        }
        s.json(c, Map.of("filecomments", out));
    }

    private void addComments(Call c, JsonNode params) throws IOException {
        List<Object> out = new ArrayList<>();
        for (JsonNode p : list(params)) {
            String key = commentKey(c, str(p, "fldr"), str(p, "file"));
            String text = str(p, "cmmnt");
            try {
                Base64.getDecoder().decode(text == null ? "" : text);
            } catch (IllegalArgumentException e) {
                throw new Fail(87);
            }
            Comment m = new Comment();
            m.id = s.newId();
            m.fileId = StubFileServer.sha1(key).substring(0, 16);
            m.creator = c.user.name;
            m.created = m.modified = now();
            m.text = text == null ? "" : text;
            synchronized (s.lock) {
                s.comments.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
            }
            out.add(commentJson(m));
        }
        s.json(c, out);
    }

    private Comment findComment(String id) {
        for (List<Comment> list : s.comments.values())
            for (Comment m : list) if (m.id.equals(id)) return m;
        return null;
    }

    private void modifyComments(Call c, JsonNode params) throws IOException {
        List<Object> out = new ArrayList<>();
        synchronized (s.lock) {
            for (JsonNode p : list(params)) {
                Comment m = findComment(str(p, "id"));
                if (m == null) throw new Fail(2);
                if (!m.creator.equalsIgnoreCase(c.user.name)) throw new Fail(5);
                m.text = str(p, "cmmnt");
                m.modified = now();
                out.add(commentJson(m));
            }
        }
        s.json(c, out);
    }

    private void deleteComment(Call c) throws IOException {
        synchronized (s.lock) {
            Comment m = findComment(c.p("delcmmntid"));
            if (m == null) throw new Fail(2);
            if (!m.creator.equalsIgnoreCase(c.user.name)) throw new Fail(5);
            s.comments.values().forEach(l -> l.remove(m));
        }
        s.ok(c, null);
    }

    /** cmmntchngd: against the ids the client holds and its "since" time. */
    private void changedComments(Call c, JsonNode params) throws IOException {
        JsonNode p = list(params).isEmpty() ? StubFileServer.JSON.createObjectNode() : list(params).get(0);
        String key = commentKey(c, str(p, "fldr"), str(p, "file"));
        long since = p.path("since").asLong(0);
        List<String> known = new ArrayList<>();
        p.path("commentids").forEach(n -> known.add(n.asText()));
        List<Object> added = new ArrayList<>(), deleted = new ArrayList<>(), modified = new ArrayList<>(), same = new ArrayList<>();
        synchronized (s.lock) {
            List<Comment> all = s.comments.getOrDefault(key, List.of());
            for (Comment m : all) {
                if (!known.contains(m.id)) added.add(commentJson(m));
                else if (m.modified > since) modified.add(commentJson(m));
                else same.add(commentJson(m));
            }
            for (String id : known) {
                if (all.stream().noneMatch(m -> m.id.equals(id))) {
                    Map<String, Object> gone = new LinkedHashMap<>();
                    gone.put("commentid", id);
                    deleted.add(gone);
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("added", added);
        out.put("deleted", deleted);
        out.put("modified", modified);
        out.put("notmodified", same);
        s.json(c, out);
    }

    // ------------------------------------------------------------ sharing

    /** gui_1/?sendto=&fcpsrc=&subject=&body=: the server mails the file (kept in getMails()). */
    private void sendMail(Call c) throws IOException {
        Loc l = tree.existing(c.user, proj(c), c.p("fcpsrc"), null);
        if (l.isDir()) throw new Fail(5);
        File f = tree.content(l);
        byte[] data = Files.readAllBytes(f.toPath());
        if (Tree.isTemp(f, l)) f.delete();
        if (data.length > 25L * 1024 * 1024) throw new Fail(8);
        String subject = c.p("subject") == null ? "" : c.p("subject");
        String body = c.p("body") == null ? "" : c.p("body");
        synchronized (s.lock) {
            for (String to : recipients(c.p("sendto")))
                s.mails.add(new Mail(c.user.email, to, subject, body, l.name(), data, null));
        }
        s.ok(c, null);
    }

    static List<String> recipients(String list) {
        List<String> out = new ArrayList<>();
        if (list != null) for (String r : list.split("[,;\\s]+")) if (!r.isEmpty()) out.add(r);
        return out;
    }

    Link newLink(Call c, String kind, String proj, String path, long expires) {
        Link link = new Link();
        link.id = s.newId() + Long.toString(s.random.nextLong() & Long.MAX_VALUE, 36);
        link.kind = kind;
        link.user = c.user.name;
        link.project = proj;
        link.path = path;
        link.expires = expires;
        link.url = s.getBaseUrl() + "/" + kind + "/" + link.id;
        synchronized (s.lock) {
            s.links.put(link.id, link);
        }
        return link;
    }

    /** cmd share: a link per recipient, mailed; answers an array of share results. */
    private void share(Call c, JsonNode params) throws IOException {
        JsonNode p = list(params).isEmpty() ? StubFileServer.JSON.createObjectNode() : list(params).get(0);
        Loc l = tree.existing(c.user, null, str(p, "file"), null);
        String subject = decode64(str(p, "subject"));
        String text = decode64(str(p, "usertext"));
        List<Object> out = new ArrayList<>();
        for (String to : recipients(str(p, "sendto"))) {
            Link link = newLink(c, "share", null, l.path(), 0);
            String host = s.getBaseUrl().substring("https://".length());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sharelink", link.url);
            m.put("sharelinkmac", link.url);
            m.put("sharelinkccs", "ccs://" + host + "/" + link.id);
            m.put("status", 0);
            m.put("shareid", link.id);
            m.put("recipient", to);
            out.add(m);
            synchronized (s.lock) {
                s.mails.add(new Mail(c.user.email, to, subject, text + "\n" + link.url, null, null, link.url));
            }
        }
        s.json(c, out);
    }

    private static String decode64(String v) {
        if (v == null) return "";
        try {
            return new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return v;
        }
    }

    /** gui_1/?resolve=<link with / → \ and : → _>: the folder and file a share link points to. */
    private void resolve(Call c) throws IOException {
        String key = c.p("resolve");
        String id = key.replace('/', '\\');
        id = id.substring(id.lastIndexOf('\\') + 1);
        Link link;
        synchronized (s.lock) {
            link = s.links.get(id);
        }
        if (link == null || (link.expires > 0 && link.expires < now())) throw new Fail(2);
        String path = Tree.normalize(link.path);
        int cut = path.lastIndexOf('\\');
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("folder", cut <= 0 ? "\\" : path.substring(0, cut));
        info.put("file", path.substring(cut + 1));
        s.json(c, Map.of(key, info));
    }

    /** ops/createlink/ {"file":"\path","validity":minutes} → {"link": public URL}. */
    void createLink(Call c) throws IOException {
        JsonNode n = c.json();
        Loc l = tree.existing(c.user, null, str(n, "file"), null);
        if (l.isDir()) throw new Fail(5);
        long minutes = n.path("validity").asLong(0);
        Link link = newLink(c, "link", null, l.path(), minutes > 0 ? now() + minutes * 60 : 0);
        s.json(c, Map.of("link", link.url));
    }

    // ------------------------------------------------------------ smart filing, search

    /** gui_3/?check=location&file=<name>: folders (and projects) where a file of that name lies. */
    void smartFiling(Call c) throws IOException {
        String name = c.p("file");
        if (name == null) throw new Fail(400, 0, null);
        List<Map<String, Object>> found = new ArrayList<>();
        collectLocations(c.user, null, s.root, name, found);
        List<Project> mine = new ArrayList<>();
        synchronized (s.lock) {
            for (Project p : s.projects.values()) if (!p.deleted && ProjectHandler.isMember(p, c.user)) mine.add(p);
        }
        for (Project p : mine) collectLocations(c.user, p.guid, p.dir, name, found);
        found.sort((a, b) -> Long.compare((Long) b.get("accessed"), (Long) a.get("accessed")));
        long oldest = found.stream().mapToLong(m -> (Long) m.get("created")).min().orElse(0);
        boolean originSet = false;
        for (Map<String, Object> m : found) {
            boolean origin = !originSet && (Long) m.get("created") == oldest;
            originSet |= origin;
            m.put("origin", origin);
            m.remove("created");
        }
        s.json(c, found.size() > 10 ? found.subList(0, 10) : found);
    }

    private void collectLocations(User u, String proj, File base, String name, List<Map<String, Object>> out) {
        Tree.walk(base, "", (f, rel) -> {
            if (!f.isFile() || !f.getName().equalsIgnoreCase(name)) return;
            int cut = rel.lastIndexOf('\\');
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("accessed", f.lastModified() / 1000);
            m.put("id", StubFileServer.sha1(StubFileServer.key(proj, "\\" + rel)).substring(0, 16));
            m.put("path", "\\" + (cut < 0 ? "" : rel.substring(0, cut)));
            if (proj != null) m.put("project", proj);
            m.put("created", StubFileServer.created(f));
            out.add(m);
        });
    }

    /** gui_1/?find=<text>[&fldr][&start]: names containing the text; one pass, so status "done". */
    private void search(Call c) throws IOException {
        String findId = c.has("findid") ? c.p("findid") : s.newId();
        if ("1".equals(c.p("cancel"))) {
            s.ok(c, Map.of("X-FindId", findId, "X-FindStatus", "cancel"));
            return;
        }
        String term = c.p("find") == null ? "" : c.p("find").toLowerCase(Locale.ROOT);
        Loc base = tree.resolve(c.user, null, c.p("fldr") == null ? "\\" : c.p("fldr"));
        List<Object> items = new ArrayList<>();
        int start = Math.max(0, c.i("start", 0));
        long t0 = System.currentTimeMillis();
        if (!term.isEmpty() && base.file.isDirectory()) {
            int[] n = {0};
            Tree.walk(base.file, base.rel, (f, rel) -> {
                if (!f.getName().toLowerCase(Locale.ROOT).contains(term)) return;
                if (n[0]++ < start) return;
                int cut = rel.lastIndexOf('\\');
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", (long) n[0]);
                m.put("type", f.isDirectory() ? 1 : 0);
                m.put("modified", f.lastModified() / 1000);
                m.put("name", f.getName());
                m.put("path", "\\" + rel);
                m.put("parentPath", "\\" + (cut < 0 ? "" : rel.substring(0, cut)));
                items.add(m);
            });
        }
        byte[] body = StubFileServer.JSON.writeValueAsBytes(items);
        s.send(c, 200, null, "application/json", body, Map.of("X-FindId", findId, "X-FindStatus", "done",
                "X-FindTime", String.valueOf(System.currentTimeMillis() - t0)));
    }
}
