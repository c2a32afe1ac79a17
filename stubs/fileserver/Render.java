/*
 * Stand-in for the corporate file server: its document renderer. Preview pages are plain PNG page
 * images (PDF pages through PDFBox, pictures scaled, text laid out on A4 pages, other files as an
 * information page), and "export to PDF" writes a PDF of the same pages.
 */
package fileserver;

import fileserver.StubFileServer.Fail;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

final class Render {

    /** Extensions the server accepts for printing (configuration System.FILEEXT). */
    static final List<String> PRINTABLE = List.of("pdf", "txt", "csv", "log", "xml", "json", "html", "htm", "rtf",
            "png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp");
    static final Set<String> IMAGES = Set.of("png", "jpg", "jpeg", "gif", "bmp", "wbmp", "tif", "tiff");
    static final int DEFAULT_WIDTH = 880;
    private static final float PAGE_W = 595, PAGE_H = 842, MARGIN = 50, LEADING = 13, FONT_SIZE = 10;
    private static final int LINES_PER_PAGE = (int) ((PAGE_H - 2 * MARGIN) / LEADING);
    private static final int CHARS_PER_LINE = 80;

    static final class Page {
        byte[] png;
        int width, height, pages, maxWidth, maxHeight;
    }

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private Render() {
    }

    static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static double scaleFor(double w, double h, int xres, int yres) {
        if (xres <= 0 && yres <= 0) return DEFAULT_WIDTH / w;
        double sx = xres > 0 ? xres / w : Double.MAX_VALUE;
        double sy = yres > 0 ? yres / h : Double.MAX_VALUE;
        return Math.min(sx, sy);
    }

    /** Page pageNo (from 1) of the file as a PNG; a page out of range answers X-CBStatus 2. */
    static Page page(File f, String name, int pageNo, int xres, int yres) throws IOException {
        String ext = ext(name);
        if (ext.equals("pdf")) {
            try (PDDocument doc = PDDocument.load(f)) {
                int count = doc.getNumberOfPages();
                if (pageNo < 1 || pageNo > count) throw new Fail(2);
                PDPage p = doc.getPage(pageNo - 1);
                PDRectangle box = p.getCropBox();
                boolean turned = p.getRotation() % 180 != 0;
                double w = turned ? box.getHeight() : box.getWidth(), h = turned ? box.getWidth() : box.getHeight();
                float scale = (float) scaleFor(w, h, xres, yres);
                BufferedImage img = new PDFRenderer(doc).renderImage(pageNo - 1, scale);
                return result(img, count, (int) Math.round(w * 200 / 72), (int) Math.round(h * 200 / 72));
            } catch (IOException unreadable) {
                // not a readable PDF: shown as a plain page below
            }
        }
        if (IMAGES.contains(ext)) {
            BufferedImage img = ImageIO.read(f);
            if (img != null) {
                if (pageNo != 1) throw new Fail(2);
                double scale = scaleFor(img.getWidth(), img.getHeight(), xres, yres);
                BufferedImage out = scaled(img, scale);
                return result(out, 1, img.getWidth(), img.getHeight());
            }
        }
        List<List<String>> pages = paginate(lines(f, name));
        if (pageNo < 1 || pageNo > pages.size()) throw new Fail(2);
        double scale = scaleFor(PAGE_W, PAGE_H, xres, yres);
        BufferedImage img = new BufferedImage((int) Math.round(PAGE_W * scale), (int) Math.round(PAGE_H * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.scale(scale, scale);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, (int) FONT_SIZE));
        float y = MARGIN + LEADING;
        for (String line : pages.get(pageNo - 1)) {
            g.drawString(line, MARGIN, y);
            y += LEADING;
        }
        g.dispose();
        return result(img, pages.size(), (int) (PAGE_W * 200 / 72), (int) (PAGE_H * 200 / 72));
    }

    private static Page result(BufferedImage img, int pages, int maxW, int maxH) throws IOException {
        Page p = new Page();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        p.png = out.toByteArray();
        p.width = img.getWidth();
        p.height = img.getHeight();
        p.pages = pages;
        p.maxWidth = Math.max(maxW, p.width);
        p.maxHeight = Math.max(maxH, p.height);
        return p;
    }

    private static BufferedImage scaled(BufferedImage img, double scale) {
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale)), h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Text lines of a text file, or the lines of an information page for other files. */
    static List<String> lines(File f, String name) throws IOException {
        byte[] data = Files.readAllBytes(f.toPath());
        String text = decodeText(data);
        if (text == null) {
            List<String> info = new ArrayList<>();
            info.add(name);
            info.add("");
            info.add("Size: " + data.length + " bytes");
            info.add("Type: " + (ext(name).isEmpty() ? "unknown" : ext(name).toUpperCase(Locale.ROOT)));
            info.add("");
            info.add("The server shows this file as a plain page.");
            return info;
        }
        List<String> out = new ArrayList<>();
        for (String raw : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            String line = raw.replace("\t", "    ");
            while (true) {
                int ff = line.indexOf('\f');
                if (ff < 0) break;
                addWrapped(out, line.substring(0, ff));
                out.add("\f");
                line = line.substring(ff + 1);
            }
            addWrapped(out, line);
        }
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        return out;
    }

    private static void addWrapped(List<String> out, String line) {
        if (line.isEmpty()) {
            out.add("");
            return;
        }
        for (int i = 0; i < line.length(); i += CHARS_PER_LINE) out.add(line.substring(i, Math.min(line.length(), i + CHARS_PER_LINE)));
    }

    private static String decodeText(byte[] data) {
        int probe = Math.min(data.length, 8192);
        for (int i = 0; i < probe; i++) if (data[i] == 0) return null;
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            return new String(data, StandardCharsets.ISO_8859_1);
        }
    }

    private static List<List<String>> paginate(List<String> lines) {
        List<List<String>> pages = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        for (String l : lines) {
            if (l.equals("\f") || cur.size() == LINES_PER_PAGE) {
                pages.add(cur);
                cur = new ArrayList<>();
                if (l.equals("\f")) continue;
            }
            cur.add(l);
        }
        pages.add(cur);
        return pages;
    }

    /** Writes a PDF of the file: PDFs as they are, pictures on a page, everything else as text pages. */
    static void toPdf(File f, String name, File dest) throws IOException {
        String ext = ext(name);
        if (ext.equals("pdf")) {
            Files.copy(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        if (IMAGES.contains(ext)) {
            BufferedImage img = ImageIO.read(f);
            if (img != null) {
                try (PDDocument doc = new PDDocument()) {
                    float w = img.getWidth() * 72f / 96f, h = img.getHeight() * 72f / 96f;
                    PDPage page = new PDPage(new PDRectangle(w, h));
                    doc.addPage(page);
                    PDImageXObject x = LosslessFactory.createFromImage(doc, img);
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                        cs.drawImage(x, 0, 0, w, h);
                    }
                    doc.save(dest);
                }
                return;
            }
        }
        linesToPdf(lines(f, name), dest);
    }

    static void textToPdf(String text, File dest) throws IOException {
        File tmp = File.createTempFile("text", ".txt");
        try {
            Files.writeString(tmp.toPath(), text);
            linesToPdf(lines(tmp, "text.txt"), dest);
        } finally {
            tmp.delete();
        }
    }

    private static void linesToPdf(List<String> lines, File dest) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (List<String> pageLines : paginate(lines)) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, FONT_SIZE);
                    cs.setLeading(LEADING);
                    cs.newLineAtOffset(MARGIN, PAGE_H - MARGIN - LEADING);
                    for (String l : pageLines) {
                        cs.showText(winAnsi(l));
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            doc.save(dest);
        }
    }

    private static String winAnsi(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) sb.append((ch >= 0x20 && ch < 0x7F) || (ch >= 0xA0 && ch <= 0xFF) ? ch : '?');
        return sb.toString();
    }

    /** A small drawn picture for the sample tree. */
    static void samplePicture(File dest) throws IOException {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(0x87CEEB), 0, 480, new Color(0xF0F8FF)));
        g.fillRect(0, 0, 640, 480);
        g.setColor(new Color(0x2E8B57));
        g.fillRect(0, 340, 640, 140);
        g.setColor(new Color(0xFFD700));
        g.fillOval(470, 50, 100, 100);
        g.setColor(new Color(0x8B4513));
        g.setStroke(new BasicStroke(4));
        g.fillRect(120, 250, 160, 110);
        g.setColor(new Color(0xB22222));
        g.fillPolygon(new int[]{100, 200, 300}, new int[]{250, 170, 250}, 3);
        g.dispose();
        ImageIO.write(img, "png", dest);
    }
}
