/*
 * Stand-in for the corporate file server: shared projects (ops/...). A project has its own file
 * tree (browsed with proj=<guid>), an owner (flags 1) and members by e-mail; server users join as
 * members (flags 0), other addresses as invited externals (flags 2) who get an invitation mail.
 */
package fileserver;

import com.fasterxml.jackson.databind.JsonNode;
import fileserver.StubFileServer.Call;
import fileserver.StubFileServer.Fail;
import fileserver.StubFileServer.Job;
import fileserver.StubFileServer.Mail;
import fileserver.StubFileServer.Project;
import fileserver.StubFileServer.User;
import fileserver.Tree.Loc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ProjectHandler {

    private final StubFileServer s;

    ProjectHandler(StubFileServer s) {
        this.s = s;
    }

    static boolean isMember(Project p, User u) {
        return p.owner.equalsIgnoreCase(u.name) || memberKey(p, u.email) != null;
    }

    static String memberKey(Project p, String who) {
        for (String k : p.members.keySet()) if (k.equalsIgnoreCase(who)) return k;
        return null;
    }

    void handle(Call c) throws IOException {
        String op = c.path.substring("/ops/".length()).replaceAll("/+$", "");
        if (op.equals("createlink")) {
            s.files.createLink(c);
            return;
        }
        if (!c.user.opsAllowed) throw new Fail(5);
        switch (op) {
            case "listproj": {
                List<Object> out = new ArrayList<>();
                synchronized (s.lock) {
                    for (Project p : s.projects.values()) if (!p.deleted && isMember(p, c.user)) out.add(json(p, c.user));
                }
                s.json(c, out);
                return;
            }
            case "getproj": {
                Map<String, Object> out;
                synchronized (s.lock) {
                    out = json(find(c, c.p("proj"), false), c.user);
                }
                s.json(c, out);
                return;
            }
            case "createproj":
                create(c);
                return;
            case "adduser":
                addUsers(c);
                return;
            case "removeuser":
                removeUsers(c);
                return;
            case "renameproj": {
                JsonNode n = c.json();
                String name = n.path("dispname").asText("").trim();
                if (name.isEmpty()) throw new Fail(123);
                Map<String, Object> out;
                synchronized (s.lock) {
                    Project p = find(c, n.path("proj").asText(null), true);
                    p.name = name;
                    out = json(p, c.user);
                }
                s.json(c, out);
                return;
            }
            case "deleteproj":
                delete(c);
                return;
            case "moveproj":
            case "moveprojback":
                move(c, op.equals("moveproj"));
                return;
            case "getstate": {
                Map<String, Object> out = new LinkedHashMap<>();
                synchronized (s.lock) {
                    Project p = s.projects.get(c.p("proj"));
                    if (p == null) throw new Fail(2);
                    int state = 0;
                    if (p.pendingPolls > 0) {
                        p.pendingPolls--;
                        state = p.state;
                    } else {
                        p.state = 0;
                    }
                    out.put("proj", p.guid);
                    out.put("state", state);
                }
                s.json(c, out);
                return;
            }
            case "removemyself": {
                synchronized (s.lock) {
                    Project p = find(c, c.p("proj"), false);
                    if (p.owner.equalsIgnoreCase(c.user.name)) throw new Fail(5);
                    p.members.remove(memberKey(p, c.user.email));
                }
                s.text(c, "0");
                return;
            }
            case "resendinv": {
                int sent = 0;
                synchronized (s.lock) {
                    Project p = find(c, c.json().path("proj").asText(null), true);
                    for (Map.Entry<String, Integer> m : p.members.entrySet()) {
                        if (m.getValue() == 2) {
                            invite(c.user, p, m.getKey());
                            sent++;
                        }
                    }
                }
                s.text(c, String.valueOf(sent));
                return;
            }
            default:
                throw new Fail(404, 0, null);
        }
    }

    private Project find(Call c, String guid, boolean ownerOnly) {
        Project p = guid == null ? null : s.projects.get(guid);
        if (p == null) throw new Fail(2);
        if (p.deleted) throw new Fail(4312);
        if (!isMember(p, c.user)) throw new Fail(5);
        if (ownerOnly && !p.owner.equalsIgnoreCase(c.user.name)) throw new Fail(5);
        return p;
    }

    /** Project as the client reads it; ProjectUser entries carry exactly email, flags, result. */
    Map<String, Object> json(Project p, User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("proj", p.guid);
        m.put("dispname", p.name);
        long flags = (p.owner.equalsIgnoreCase(u.name) ? 1 : 0) | (p.proxy ? 2 : 0)
                | (p.pendingPolls > 0 && p.state == 1 ? 4 : 0) | (p.pendingPolls > 0 && p.state == 3 ? 8 : 0);
        m.put("flags", flags);
        m.put("created", p.created);
        List<Object> users = new ArrayList<>();
        for (Map.Entry<String, Integer> e : p.members.entrySet()) users.add(projectUser(e.getKey(), e.getValue(), 0));
        m.put("users", users);
        List<Object> files = new ArrayList<>();
        for (Object[] f : p.files) {
            Map<String, Object> pf = new LinkedHashMap<>();
            pf.put("file", f[0]);
            pf.put("result", f[1]);
            files.add(pf);
        }
        m.put("files", files);
        return m;
    }

    private static Map<String, Object> projectUser(String email, int flags, int result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("email", email);
        m.put("flags", flags);
        m.put("result", result);
        return m;
    }

    /** Creates a project owned by owner (for tests and for ops/createproj). */
    Project newProject(User owner, String name, boolean proxy) {
        Project p = new Project();
        p.guid = UUID.randomUUID().toString().toUpperCase();
        p.name = name;
        p.owner = owner.name;
        p.created = System.currentTimeMillis() / 1000;
        p.proxy = proxy;
        p.dir = new File(s.dataDir, "projects" + File.separator + p.guid);
        p.dir.mkdirs();
        p.members.put(owner.email, 1);
        synchronized (s.lock) {
            s.projects.put(p.guid, p);
        }
        return p;
    }

    private void create(Call c) throws IOException {
        JsonNode n = c.json();
        String name = n.path("dispname").asText("").trim();
        if (name.isEmpty()) throw new Fail(123);
        Project p = newProject(c.user, name, false);
        Loc dir = s.files.tree.resolve(c.user, p.guid, "\\");
        for (JsonNode f : n.path("files")) {
            String path = f.asText();
            int r = 0;
            try {
                Loc src = s.files.tree.existing(c.user, null, path, null);
                if (src.inArchive()) throw new Fail(5);
                File target = s.files.tree.target(c.user, dir, src.name(), 2);
                Tree.copyRecursively(src.file, target);
            } catch (Fail e) {
                r = e.cb;
            }
            p.files.add(new Object[]{path, r});
        }
        Map<String, Object> out;
        synchronized (s.lock) {
            for (JsonNode u : n.path("users")) add(c.user, p, u.asText());
            out = json(p, c.user);
        }
        s.json(c, out);
    }

    /** Adds one member; the result code as the client reads it. */
    private int add(User owner, Project p, String who) {
        who = who.trim();
        if (memberKey(p, who) != null) return 183;
        User su = s.userByEmailOrName(who);
        if (su != null) {
            if (memberKey(p, su.email) != null) return 183;
            p.members.put(su.email, 0);
            return 0;
        }
        int at = who.indexOf('@');
        if (at <= 0 || at == who.length() - 1) return 1317;
        if (!owner.externalsAllowed) return 897;
        if (p.proxy) return 592;
        p.members.put(who, 2);
        invite(owner, p, who);
        return 0;
    }

    private void invite(User from, Project p, String to) {
        s.mails.add(new Mail(from.email, to, "Invitation to the shared project " + p.name,
                from.name + " invites you to the shared project \"" + p.name + "\".", null, null, null));
    }

    private void addUsers(Call c) throws IOException {
        JsonNode n = c.json();
        List<Object> out = new ArrayList<>();
        boolean failed = false;
        synchronized (s.lock) {
            Project p = find(c, n.path("proj").asText(null), true);
            for (JsonNode u : n.path("users")) {
                int r = add(c.user, p, u.asText());
                failed |= r != 0;
                String key = memberKey(p, u.asText().trim());
                User su = s.userByEmailOrName(u.asText().trim());
                if (key == null && su != null) key = memberKey(p, su.email);
                out.add(projectUser(key != null ? key : u.asText().trim(), key != null ? p.members.get(key) : 0, r));
            }
        }
        s.results(c, out, failed);
    }

    private void removeUsers(Call c) throws IOException {
        JsonNode n = c.json();
        List<Object> out = new ArrayList<>();
        boolean failed = false;
        synchronized (s.lock) {
            Project p = find(c, n.path("proj").asText(null), true);
            User owner = s.users.get(p.owner.toLowerCase());
            for (JsonNode u : n.path("users")) {
                String who = u.asText().trim();
                String key = memberKey(p, who);
                User su = s.userByEmailOrName(who);
                if (key == null && su != null) key = memberKey(p, su.email);
                int r;
                int flags = key == null ? 0 : p.members.get(key);
                if (key == null) r = 2;
                else if (owner != null && key.equalsIgnoreCase(owner.email)) r = 5;
                else {
                    p.members.remove(key);
                    r = 0;
                }
                failed |= r != 0;
                out.add(projectUser(key != null ? key : who, flags, r));
            }
        }
        s.results(c, out, failed);
    }

    /** DELETE ops/deleteproj?proj=&save=1|0: save=1 keeps the files as a folder in the owner's tree. */
    private void delete(Call c) throws IOException {
        Project p;
        synchronized (s.lock) {
            p = find(c, c.p("proj"), true);
            p.deleted = true;
        }
        if ("1".equals(c.p("save"))) {
            String folder = p.name.replaceAll("[\\\\/:*?\"<>|]", "_");
            File target = Tree.child(s.root, folder);
            if (target.exists()) target = Tree.unique(s.root, folder);
            Files.move(p.dir.toPath(), target.toPath());
        } else {
            Tree.deleteRecursively(p.dir);
        }
        synchronized (s.lock) {
            String prefix = p.guid + "|";
            s.versions.keySet().removeIf(k -> k.startsWith(prefix));
            s.comments.keySet().removeIf(k -> k.startsWith(prefix));
            p.state = 3;
            p.pendingPolls = s.asyncJobs ? 1 : 0;
        }
        if (s.asyncJobs) {
            Job j = s.newJob(c, "shell", 0);
            s.async(c, j);
        } else {
            s.ok(c, null);
        }
    }

    /** moveproj takes the project off the proxy (externals allowed); moveprojback puts it back. */
    private void move(Call c, boolean away) throws IOException {
        JsonNode n = c.json();
        synchronized (s.lock) {
            Project p = find(c, n.path("proj").asText(null), true);
            if (away) {
                p.proxy = false;
            } else {
                boolean externals = p.members.containsValue(2);
                if (externals && n.path("force").asInt(0) != 1) throw new Fail(592);
                p.members.values().removeIf(f -> f == 2);
                p.proxy = true;
            }
            p.state = 1;
            p.pendingPolls = s.asyncJobs ? 1 : 0;
        }
        if (away && s.asyncJobs) {
            s.async(c, s.newJob(c, "shell", 0));
        } else if (away) {
            s.ok(c, null);
        } else {
            s.text(c, "0");
        }
    }
}
