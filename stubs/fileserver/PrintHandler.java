/*
 * Stand-in for the corporate file server: printing. Printers come from the server's printer list
 * (configuration "Printers"), drivers from its driver catalogue (gui_3//getdrivers/); print jobs
 * and streamed print data are recorded (getPrintJobs()). The stream is PJL-wrapped PDF data.
 */
package fileserver;

import fileserver.StubFileServer.Call;
import fileserver.StubFileServer.Fail;
import fileserver.StubFileServer.Job;
import fileserver.StubFileServer.PrintJob;
import fileserver.Tree.Loc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PrintHandler {

    /** X-CBStatus for an unknown printer, as PrinterRequestService reads it. */
    static final int PRINTER_NOT_FOUND = 0x32a;
    private final StubFileServer s;

    PrintHandler(StubFileServer s) {
        this.s = s;
    }

    /** Called with s.lock held. */
    String driversHash() {
        StringBuilder sb = new StringBuilder();
        for (String[] d : s.drivers) sb.append(String.join("|", d)).append('\n');
        sb.append(s.driverGroups);
        return StubFileServer.sha1(sb.toString());
    }

    /**
     * The driver catalogue. Keys of the httplibrary model (Version, Manufacturers[Manufacturer,
     * Models[Model, Driver]], Grouping[Alias, Manufacturer]) plus the names the app's printer
     * driver code reads (Name, DisplayName, Members, Hash.PrinterFull); unknown keys are ignored.
     */
    void drivers(Call c) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        synchronized (s.lock) {
            String hash = driversHash();
            out.put("Version", Map.of("Checksum", hash, "LastUpdate", s.root.lastModified() / 1000));
            out.put("Hash", Map.of("PrinterFull", hash, "PrinterDynamic", hash, "PrinterStatic", hash, "FullHash", hash));
            Map<String, List<Object>> byMaker = new LinkedHashMap<>();
            for (String[] d : s.drivers) {
                Map<String, Object> model = new LinkedHashMap<>();
                model.put("Model", d[1]);
                model.put("Name", d[1]);
                model.put("DisplayName", d[1]);
                model.put("Driver", d[2]);
                byMaker.computeIfAbsent(d[0], k -> new ArrayList<>()).add(model);
            }
            List<Object> makers = new ArrayList<>();
            byMaker.forEach((maker, models) -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("Manufacturer", maker);
                m.put("Name", maker);
                m.put("Models", models);
                makers.add(m);
            });
            out.put("Manufacturers", makers);
            List<Object> groups = new ArrayList<>();
            s.driverGroups.forEach((alias, members) -> {
                Map<String, Object> g = new LinkedHashMap<>();
                g.put("Alias", alias);
                g.put("Name", alias);
                g.put("Manufacturer", members);
                g.put("Members", members);
                groups.add(g);
            });
            out.put("Grouping", groups);
        }
        s.json(c, out);
    }

    private String printerPath(String printer) {
        synchronized (s.lock) {
            for (Map.Entry<String, String> p : s.printers.entrySet())
                if (p.getKey().equalsIgnoreCase(printer) || p.getValue().equalsIgnoreCase(printer)) return p.getValue();
        }
        return null;
    }

    private static int copies(String prop) {
        String[] p = prop == null ? new String[0] : prop.split(",", -1);
        try {
            return p.length > 4 && !p[4].isEmpty() ? Integer.parseInt(p[4]) : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private PrintJob job(Call c, Loc l, byte[] data) {
        PrintJob j = new PrintJob();
        j.id = s.newId();
        j.user = c.user.name;
        j.folder = c.p("fldr");
        j.file = c.p("file");
        j.project = StubFileServer.emptyToNull(c.p("proj"));
        j.properties = c.p("prop");
        j.copies = copies(j.properties);
        j.flags = c.i("flags", 0);
        j.data = data;
        return j;
    }

    /** gui_1/?fldr&file&frmt=<printer>&prop=paper,orient,color,duplex,copies,blcopies[&proj][&flags=4]. */
    void print(Call c) throws IOException {
        String path = printerPath(c.p("frmt"));
        if (path == null) throw new Fail(PRINTER_NOT_FOUND);
        Loc l = s.files.tree.existing(c.user, StubFileServer.emptyToNull(c.p("proj")), c.p("fldr"), c.p("file"));
        if (l.isDir()) throw new Fail(5);
        File f = s.files.tree.content(l);
        PrintJob pj = job(c, l, Files.readAllBytes(f.toPath()));
        if (Tree.isTemp(f, l)) f.delete();
        pj.printer = c.p("frmt");
        pj.printerPath = path;
        // Files uploaded to ".print" for printing (flags 4) are consumed by the job.
        if ((pj.flags & 4) == 4 && !l.inArchive() && l.rel.toLowerCase().startsWith(".print")) Files.deleteIfExists(l.file.toPath());
        Job j = s.newJob(c, "print", s.asyncJobs ? 1 : 0);
        pj.id = j.id;
        synchronized (s.lock) {
            s.printJobs.add(pj);
        }
        if (s.asyncJobs) s.async(c, j);
        else s.ok(c, Map.of("X-JobID", pj.id));
    }

    /** gui_1/?drv=<printer>&drvx=<model>&fldr&file&prop&stream=1: print data for a network printer. */
    void stream(Call c) throws IOException {
        Loc l = s.files.tree.existing(c.user, StubFileServer.emptyToNull(c.p("proj")), c.p("fldr"), c.p("file"));
        if (l.isDir()) throw new Fail(5);
        File f = s.files.tree.content(l);
        File pdf = new File(s.dataDir, "tmp-" + s.newId() + ".pdf");
        byte[] body;
        try {
            Render.toPdf(f, l.name(), pdf);
            String model = c.p("drvx") == null ? "" : c.p("drvx");
            String driver = null;
            synchronized (s.lock) {
                for (String[] d : s.drivers) if (d[1].equalsIgnoreCase(model)) driver = d[2];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String uel = "\u001b%-12345X";
            String head = uel + "@PJL JOB NAME=\"" + l.name() + "\"\r\n"
                    + "@PJL COMMENT PRINTER=\"" + (c.p("drv") == null ? "" : c.p("drv")) + "\" MODEL=\"" + model
                    + "\" DRIVER=\"" + (driver == null ? "generic" : driver) + "\"\r\n"
                    + "@PJL SET COPIES=" + copies(c.p("prop")) + "\r\n"
                    + "@PJL ENTER LANGUAGE=PDF\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(Files.readAllBytes(pdf.toPath()));
            out.write((uel + "@PJL EOJ NAME=\"" + l.name() + "\"\r\n" + uel).getBytes(StandardCharsets.ISO_8859_1));
            body = out.toByteArray();
            PrintJob pj = job(c, l, body);
            pj.stream = true;
            pj.printer = c.p("drv");
            pj.model = model;
            pj.driver = driver;
            synchronized (s.lock) {
                s.printJobs.add(pj);
            }
        } finally {
            if (Tree.isTemp(f, l)) f.delete();
            pdf.delete();
        }
        s.send(c, 200, null, "application/octet-stream", body, null);
    }
}
