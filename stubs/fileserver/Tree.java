/*
 * Stand-in for the corporate file server: maps the server's Windows-style paths ("\a\b", rooted at
 * "\", per project with proj=<guid>) onto the served folder, including paths into zip archives
 * and "name:N" file versions, and builds the folder/file JSON nodes of browse answers.
 */
package fileserver;

import fileserver.StubFileServer.Fail;
import fileserver.StubFileServer.Project;
import fileserver.StubFileServer.User;
import fileserver.StubFileServer.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class Tree {

    private final StubFileServer s;

    Tree(StubFileServer s) {
        this.s = s;
    }

    /** A resolved server path. */
    static final class Loc {
        String proj;
        File base;
        /** The file on disk (for archive paths: the zip file). */
        File file;
        /** Set when the path points into an archive; entry is the path inside it ("" = its root). */
        File zip;
        String entry;
        /** Backslash path below the tree root without leading backslash ("" = root). */
        String rel;
        /** For archive paths: rel of the zip file itself. */
        String zipRel;
        /** Version number for "name:N", else 0. */
        int version;

        boolean inArchive() {
            return zip != null;
        }

        String name() {
            if (inArchive() && !entry.isEmpty()) return entry.substring(entry.lastIndexOf('/') + 1);
            return rel.isEmpty() ? "" : rel.substring(rel.lastIndexOf('\\') + 1);
        }

        String path() {
            return "\\" + rel;
        }

        boolean exists() {
            if (inArchive()) {
                if (entry.isEmpty()) return true;
                try (ZipFile z = open(zip)) {
                    return entryNode(z, entry) != null;
                } catch (IOException e) {
                    return false;
                }
            }
            return file.exists();
        }

        boolean isDir() {
            if (inArchive()) {
                if (entry.isEmpty()) return true;
                try (ZipFile z = open(zip)) {
                    ZipEntry e = entryNode(z, entry);
                    return e != null && e.isDirectory();
                } catch (IOException e) {
                    return false;
                }
            }
            return file.isDirectory();
        }
    }

    // ------------------------------------------------------------ path resolution

    static String normalize(String p) {
        if (p == null) return "\\";
        String n = p.replace('/', '\\').replaceAll("\\\\{2,}", "\\\\");
        if (!n.startsWith("\\")) n = "\\" + n;
        while (n.length() > 1 && n.endsWith("\\")) n = n.substring(0, n.length() - 1);
        return n;
    }

    static List<String> segments(String p) {
        List<String> out = new ArrayList<>();
        for (String seg : normalize(p).split("\\\\")) if (!seg.isEmpty()) out.add(seg);
        return out;
    }

    /** Root folder of the tree: the served folder, or a shared project's folder the user belongs to. */
    File base(User u, String proj) {
        if (proj == null) return s.root;
        synchronized (s.lock) {
            Project p = s.projects.get(proj);
            if (p == null) throw new Fail(2);
            if (p.deleted) throw new Fail(4312);
            if (u != null && !ProjectHandler.isMember(p, u)) throw new Fail(5);
            return p.dir;
        }
    }

    Loc resolve(User u, String proj, String path) {
        Loc l = new Loc();
        l.proj = StubFileServer.emptyToNull(proj);
        l.base = base(u, l.proj);
        List<String> segs = segments(path);
        File cur = l.base;
        StringBuilder rel = new StringBuilder();
        for (int i = 0; i < segs.size(); i++) {
            String seg = segs.get(i);
            if (seg.equals(".") || seg.equals("..")) throw new Fail(2);
            if (i == 0 && l.proj == null && seg.equalsIgnoreCase(StubFileServer.DATA_DIR)) throw new Fail(2);
            if (cur.isFile()) {
                if (!isZip(cur)) throw new Fail(2);
                l.zip = cur;
                l.zipRel = rel.toString();
                l.entry = String.join("/", segs.subList(i, segs.size()));
                l.file = cur;
                l.rel = rel + (rel.length() > 0 ? "\\" : "") + String.join("\\", segs.subList(i, segs.size()));
                return l;
            }
            if (i == segs.size() - 1) {
                int colon = seg.lastIndexOf(':');
                if (colon > 0 && seg.substring(colon + 1).matches("\\d+")) {
                    l.version = Integer.parseInt(seg.substring(colon + 1));
                    seg = seg.substring(0, colon);
                }
            }
            cur = child(cur, seg);
            if (rel.length() > 0) rel.append('\\');
            rel.append(cur.getName());
        }
        l.file = cur;
        l.rel = rel.toString();
        return l;
    }

    /** Resolves fldr + name; the result must exist. */
    Loc existing(User u, String proj, String folder, String name) {
        Loc l = resolve(u, proj, name == null ? folder : StubFileServer.join(folder, name));
        if (!l.exists()) throw new Fail(2);
        if (l.version > 0 && version(l) == null) throw new Fail(2);
        return l;
    }

    /** A folder on disk to write into (not inside an archive). */
    Loc writableDir(User u, String proj, String folder, boolean create) {
        Loc l = resolve(u, proj, folder);
        if (l.inArchive()) throw new Fail(5);
        if (!l.file.isDirectory()) {
            if (!create || l.file.exists()) throw new Fail(2);
            if (!l.file.mkdirs()) throw new Fail(5);
        }
        return l;
    }

    /** Existing child, matched case-insensitively like a Windows file system. */
    static File child(File dir, String name) {
        File f = new File(dir, name);
        if (f.exists()) return f;
        String[] names = dir.list();
        if (names != null) for (String n : names) if (n.equalsIgnoreCase(name)) return new File(dir, n);
        return f;
    }

    static boolean isZip(File f) {
        return f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    static boolean hidden(String name) {
        return name.startsWith(".");
    }

    static int rights(Loc l) {
        if (l.inArchive() || l.version > 0) return 1;
        return writable(l.file) ? 7 : 1;
    }

    /** The owner's write bit, which also counts when the server runs as root. */
    static boolean writable(File f) {
        try {
            return f.canWrite() && Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
        } catch (IOException e) {
            return false;
        }
    }

    static long size(File f) {
        if (f.isFile()) return f.length();
        long total = 0;
        File[] kids = f.listFiles((d, n) -> !hidden(n));
        if (kids != null) for (File k : kids) total += size(k);
        return total;
    }

    Version version(Loc l) {
        synchronized (s.lock) {
            for (Version v : s.versions.getOrDefault(StubFileServer.key(l.proj, l.path()), List.of()))
                if (v.number == l.version) return v;
        }
        return null;
    }

    // ------------------------------------------------------------ reading content

    static ZipFile open(File zip) throws IOException {
        try {
            ZipFile z = new ZipFile(zip, StandardCharsets.UTF_8);
            z.entries().hasMoreElements();
            return z;
        } catch (ZipException | IllegalArgumentException e) {
            return new ZipFile(zip, java.nio.charset.Charset.forName("IBM437"));
        }
    }

    /** The entry for a path inside an archive; directories may be implied by deeper entries. */
    static ZipEntry entryNode(ZipFile z, String entry) {
        ZipEntry e = z.getEntry(entry);
        if (e != null) return e;
        e = z.getEntry(entry + "/");
        if (e != null) return e;
        String prefix = entry + "/";
        for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
            ZipEntry x = en.nextElement();
            if (x.getName().startsWith(prefix)) return new ZipEntry(prefix);
            if (x.getName().equalsIgnoreCase(entry)) return x;
        }
        return null;
    }

    /** The file content as a file on disk (archive entries are extracted to a temp file). */
    File content(Loc l) throws IOException {
        if (l.version > 0) {
            Version v = version(l);
            if (v == null) throw new Fail(2);
            return v.data;
        }
        if (!l.inArchive() || l.entry.isEmpty()) return l.file;
        try (ZipFile z = open(l.zip)) {
            ZipEntry e = entryNode(z, l.entry);
            if (e == null || e.isDirectory()) throw new Fail(2);
            File tmp = File.createTempFile("entry", "-" + l.name(), new File(s.dataDir.getPath()));
            tmp.deleteOnExit();
            try (InputStream in = z.getInputStream(e)) {
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            tmp.setLastModified(e.getTime());
            return tmp;
        }
    }

    static boolean isTemp(File f, Loc l) {
        return l.inArchive() && !f.equals(l.zip);
    }

    // ------------------------------------------------------------ writing

    /**
     * Where a new item named name goes in dir. fovr 0: fail with 183 when it exists; 1: overwrite
     * (the old file content is kept as a version); 2, 3: keep both, the new one as "name(n).ext".
     */
    File target(User u, Loc dirLoc, String name, int fovr) throws IOException {
        if (name == null || name.isEmpty() || name.contains("\\") || name.contains("/") || name.equals("..") || name.equals("."))
            throw new Fail(123);
        File dir = dirLoc.file;
        File existing = child(dir, name);
        if (!existing.exists()) return new File(dir, name);
        switch (fovr) {
            case 1:
                if (existing.isFile()) keepVersion(u, dirLoc.proj, join(dirLoc.rel, existing.getName()), existing);
                else deleteRecursively(existing);
                return existing;
            case 2:
            case 3:
                return unique(dir, name);
            default:
                throw new Fail(183);
        }
    }

    static String join(String rel, String name) {
        return rel.isEmpty() ? name : rel + "\\" + name;
    }

    static File unique(File dir, String name) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) dot = name.length();
        for (int n = 1; ; n++) {
            File f = new File(dir, name.substring(0, dot) + "(" + n + ")" + name.substring(dot));
            if (!child(dir, f.getName()).exists()) return f;
        }
    }

    /** Keeps the current content of rel as the next version before it is overwritten. */
    void keepVersion(User u, String proj, String rel, File current) throws IOException {
        String key = StubFileServer.key(proj, "\\" + rel);
        synchronized (s.lock) {
            List<Version> list = s.versions.computeIfAbsent(key, k -> new ArrayList<>());
            Version v = new Version();
            v.number = list.isEmpty() ? 1 : list.get(list.size() - 1).number + 1;
            File dir = new File(s.dataDir, "versions" + File.separator + StubFileServer.sha1(key));
            dir.mkdirs();
            v.data = new File(dir, v.number + "-" + current.getName());
            Files.copy(current.toPath(), v.data.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            v.date = current.lastModified() / 1000;
            v.size = current.length();
            v.creator = u == null ? "" : u.name;
            list.add(v);
        }
    }

    /** Moves the versions and comments of a renamed or moved file along with it. */
    void moveMeta(String fromProj, String fromPath, String toProj, String toPath, boolean copy) {
        String a = StubFileServer.key(fromProj, fromPath);
        String b = StubFileServer.key(toProj, toPath);
        synchronized (s.lock) {
            List<Version> v = s.versions.get(a);
            if (v != null && !copy) {
                s.versions.remove(a);
                s.versions.put(b, v);
            }
            if (!copy && s.comments.containsKey(a)) s.comments.put(b, s.comments.remove(a));
        }
    }

    static void copyRecursively(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] kids = from.listFiles();
            if (kids != null) for (File k : kids) copyRecursively(k, new File(to, k.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    static void deleteRecursively(File f) throws IOException {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        Files.deleteIfExists(f.toPath());
    }

    static boolean isInside(File child, File parent) throws IOException {
        String c = child.getCanonicalPath() + File.separator;
        String p = parent.getCanonicalPath() + File.separator;
        return c.startsWith(p);
    }

    static void zip(List<File> items, File dest) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(dest.toPath()))) {
            for (File f : items) addToZip(z, f, f.getName());
        }
    }

    private static void addToZip(ZipOutputStream z, File f, String name) throws IOException {
        if (f.isDirectory()) {
            ZipEntry e = new ZipEntry(name + "/");
            e.setTime(f.lastModified());
            z.putNextEntry(e);
            z.closeEntry();
            File[] kids = f.listFiles();
            if (kids != null) {
                Arrays.sort(kids);
                for (File k : kids) addToZip(z, k, name + "/" + k.getName());
            }
        } else {
            ZipEntry e = new ZipEntry(name);
            e.setTime(f.lastModified());
            z.putNextEntry(e);
            Files.copy(f.toPath(), z);
            z.closeEntry();
        }
    }

    /** Extracts an archive (or one folder/file of it when prefix is set) into dir. */
    static void unzip(File zip, String prefix, File dir) throws IOException {
        dir.mkdirs();
        String pre = prefix == null || prefix.isEmpty() ? "" : prefix.endsWith("/") ? prefix : prefix + "/";
        String single = prefix == null || prefix.isEmpty() ? null : prefix;
        try (ZipFile z = open(zip)) {
            for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                String n = e.getName();
                String out;
                if (single != null && n.equals(single)) out = n.substring(n.lastIndexOf('/') + 1);
                else if (n.startsWith(pre)) out = (single != null ? single.substring(single.lastIndexOf('/') + 1) + "/" : "") + n.substring(pre.length());
                else continue;
                if (out.isEmpty()) continue;
                File target = new File(dir, out);
                if (!isInside(target, dir)) continue;
                if (e.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                if (e.getTime() > 0) target.setLastModified(e.getTime());
            }
        }
    }

    static void copy(InputStream in, OutputStream out, long skip, long length) throws IOException {
        in.skipNBytes(skip);
        byte[] buf = new byte[65536];
        long left = length;
        while (left > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (n < 0) break;
            out.write(buf, 0, n);
            left -= n;
        }
    }

    // ------------------------------------------------------------ JSON nodes

    Map<String, Object> fileNode(User u, Loc parent, File f, boolean rights) {
        Map<String, Object> m = new LinkedHashMap<>();
        String rel = join(parent.rel, f.getName());
        m.put("name", f.getName());
        m.put("size", f.length());
        m.put("date", StubFileServer.created(f));
        m.put("mdate", f.lastModified() / 1000);
        m.put("flags", flags(u, parent.proj, rel, false));
        if (rights) m.put("rights", writable(f) ? 7 : 1);
        m.put("uncsize", f.length());
        return m;
    }

    int flags(User u, String proj, String rel, boolean archive) {
        int flags = archive ? 1 : 0;
        synchronized (s.lock) {
            if (s.versions.containsKey(StubFileServer.key(proj, "\\" + rel))) flags |= 8;
        }
        if (s.isFavorite(u, proj, rel)) flags |= 32;
        return flags;
    }

    /** A folder node; with children, its "folder", "archive" and "file" lists (one level). */
    Map<String, Object> folderNode(User u, Loc l, File dir, boolean rights, boolean children) {
        String rel = dir.equals(l.file) ? l.rel : join(l.rel, dir.getName());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", rel.isEmpty() ? "" : dir.getName());
        m.put("date", StubFileServer.created(dir));
        m.put("mdate", dir.lastModified() / 1000);
        long size = size(dir);
        m.put("size", size);
        m.put("flags", flags(u, l.proj, rel, false));
        if (rights) m.put("rights", writable(dir) ? 7 : 1);
        m.put("uncsize", size);
        File[] kids = dir.listFiles((d, n) -> !hidden(n));
        if (kids == null) kids = new File[0];
        Arrays.sort(kids, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        int subs = 0, fileCount = 0;
        for (File k : kids) if (k.isDirectory()) subs++; else fileCount++;
        m.put("files", fileCount);
        m.put("sub", subs);
        m.put("type", 0);
        if (children) {
            Loc inner = new Loc();
            inner.proj = l.proj;
            inner.rel = rel;
            List<Object> folders = new ArrayList<>(), archives = new ArrayList<>(), files = new ArrayList<>();
            for (File k : kids) {
                if (k.isDirectory()) folders.add(folderNode(u, inner, k, rights, false));
                else if (isZip(k)) archives.add(archiveSummary(u, inner, k, rights));
                else files.add(fileNode(u, inner, k, rights));
            }
            m.put("folder", folders);
            m.put("archive", archives);
            m.put("file", files);
        }
        return m;
    }

    private Map<String, Object> archiveSummary(User u, Loc parent, File zip, boolean rights) {
        Map<String, Object> m = new LinkedHashMap<>();
        String rel = join(parent.rel, zip.getName());
        long unc = 0;
        int fileCount = 0;
        TreeSet<String> top = new TreeSet<>();
        try (ZipFile z = open(zip)) {
            for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                if (!e.isDirectory()) unc += Math.max(0, e.getSize());
                String n = e.getName();
                int slash = n.indexOf('/');
                if (slash >= 0) top.add(n.substring(0, slash));
                else if (!e.isDirectory()) fileCount++;
            }
        } catch (IOException ignored) {
        }
        m.put("name", zip.getName());
        m.put("date", StubFileServer.created(zip));
        m.put("mdate", zip.lastModified() / 1000);
        m.put("size", zip.length());
        m.put("flags", flags(u, parent.proj, rel, true));
        if (rights) m.put("rights", writable(zip) ? 7 : 1);
        m.put("uncsize", unc);
        m.put("files", fileCount);
        m.put("sub", top.size());
        m.put("type", 2);
        return m;
    }

    /** The node of a folder inside an archive (entry "" = the archive itself) with its children. */
    Map<String, Object> archiveNode(User u, Loc l, boolean rights) throws IOException {
        String prefix = l.entry.isEmpty() ? "" : l.entry + "/";
        TreeMap<String, Long> dirs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String, ZipEntry> files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        boolean found = prefix.isEmpty();
        long total = 0;
        try (ZipFile z = open(l.zip)) {
            for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                String n = e.getName();
                if (!n.startsWith(prefix)) continue;
                found = true;
                String rest = n.substring(prefix.length());
                if (rest.isEmpty()) continue;
                int slash = rest.indexOf('/');
                if (!e.isDirectory()) total += Math.max(0, e.getSize());
                if (slash >= 0) dirs.merge(rest.substring(0, slash), e.getTime(), Math::max);
                else if (!e.isDirectory()) files.put(rest, e);
            }
        }
        if (!found) throw new Fail(2);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", l.name());
        m.put("date", StubFileServer.created(l.zip));
        m.put("mdate", l.zip.lastModified() / 1000);
        m.put("size", l.entry.isEmpty() ? l.zip.length() : total);
        m.put("flags", 1);
        if (rights) m.put("rights", 1);
        m.put("uncsize", total);
        m.put("files", files.size());
        m.put("sub", dirs.size());
        m.put("type", 2);
        List<Object> folderList = new ArrayList<>(), fileList = new ArrayList<>();
        for (Map.Entry<String, Long> d : dirs.entrySet()) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", d.getKey());
            f.put("date", Math.max(0, d.getValue()) / 1000);
            f.put("mdate", Math.max(0, d.getValue()) / 1000);
            f.put("size", 0);
            f.put("flags", 0);
            if (rights) f.put("rights", 1);
            f.put("type", 2);
            folderList.add(f);
        }
        for (Map.Entry<String, ZipEntry> fe : files.entrySet()) {
            ZipEntry e = fe.getValue();
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", fe.getKey());
            f.put("size", Math.max(0, e.getCompressedSize()));
            f.put("date", Math.max(0, e.getTime()) / 1000);
            f.put("mdate", Math.max(0, e.getTime()) / 1000);
            f.put("flags", 0);
            if (rights) f.put("rights", 1);
            f.put("uncsize", Math.max(0, e.getSize()));
            fileList.add(f);
        }
        m.put("folder", folderList);
        m.put("file", fileList);
        return m;
    }

    /** Walks the tree below dir; visits files and folders (hidden names skipped). */
    static void walk(File dir, String rel, java.util.function.BiConsumer<File, String> visit) {
        File[] kids = dir.listFiles((d, n) -> !hidden(n));
        if (kids == null) return;
        for (File k : kids) {
            String r = join(rel, k.getName());
            visit.accept(k, r);
            if (k.isDirectory()) walk(k, r, visit);
        }
    }
}
