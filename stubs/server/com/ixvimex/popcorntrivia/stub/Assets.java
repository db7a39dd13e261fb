// Part of the stand-in game server (stubs/server); see the class comment below.
package com.ixvimex.popcorntrivia.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Part of the stand-in for the game server (see StubServer): the files it serves. Placeholder art
 * (one solid shape per file, its colour taken from the path) stands in for the movie stills, box
 * art and avatar parts; the data packs are zips of an SQLite question table built from the data.
 */
@SuppressWarnings("unchecked")
final class Assets {
    private static final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    private Assets() { }

    /** A placeholder image for any path: PNG for avatar parts and .png names, JPEG otherwise. */
    static byte[] image(String path) {
        return cache.computeIfAbsent(path, p -> {
            String name = p.substring(p.lastIndexOf('/') + 1).toLowerCase();
            Color c = Color.getHSBColor((p.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
            boolean part = p.contains("/pops_bodyparts/");
            if (part || name.endsWith(".png")) return png(part && !name.startsWith("thumb_") ? bodyPart(name, c) : solid(160, 160, c));
            if (name.startsWith("bg_portrait")) return jpeg(solid(360, 640, c));
            if (name.startsWith("bg")) return jpeg(solid(640, 360, c));
            if (p.contains("/boxart") || name.startsWith("boxart")) return jpeg(solid(200, 300, c));
            return jpeg(solid(320, 180, c));
        });
    }

    static BufferedImage solid(int w, int h, Color c) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /** A transparent 900x1250 layer with the part's shape where that part sits on the avatar. */
    static BufferedImage bodyPart(String name, Color c) {
        BufferedImage img = new BufferedImage(900, 1250, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        if (name.contains("backdrop")) g.fillRect(0, 0, 900, 1250);
        else if (name.contains("body")) g.fillOval(200, 300, 500, 800);
        else if (name.contains("eyes")) { g.fillOval(330, 480, 90, 90); g.fillOval(480, 480, 90, 90); }
        else if (name.contains("mouth")) g.fillRect(360, 680, 180, 50);
        else if (name.contains("hat")) g.fillRect(280, 120, 340, 220);
        else if (name.contains("left")) g.fillRect(60, 600, 160, 90);
        else if (name.contains("gun")) { g.fillRect(680, 600, 160, 90); g.fillRect(800, 520, 60, 100); }
        else if (name.contains("right")) g.fillRect(680, 600, 160, 90);
        else if (name.contains("weapon")) g.fillRect(760, 420, 60, 260);
        else g.fillRect(350, 500, 200, 200);
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) { return encode(img, "png"); }

    static byte[] jpeg(BufferedImage img) { return encode(img, "jpg"); }

    private static byte[] encode(BufferedImage img, String fmt) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, fmt, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The AppleTVAssets files (without .jpg) that the fragment of this question's kind reads. */
    static List<String> assetNames(Map<String, Object> q) {
        Map<String, Object> fu = (Map<String, Object>) q.get("Followup");
        List<Object> ch = (List<Object>) q.get("Choices");
        List<String> answers = new ArrayList<>();
        for (Object o : ch) answers.add(String.valueOf(((Map<String, Object>) o).get("Answer")));
        Set<String> out = new LinkedHashSet<>();
        String f1 = "frame_" + q.get("SnapShotFrame"), f2 = "frame_" + q.get("SnapShotFrame2"), fuFrame = "frame_" + fu.get("SnapShotFrame");
        switch (String.valueOf(q.get("FK_GameTypeID"))) {
            case "1": for (String a : answers) out.add("WhoLUID_" + a); out.add("WhoLUID_" + fu.get("WhoLUID")); break;
            case "12": for (String a : answers) out.add("WhoLUID_" + a); break;
            case "2": case "3": case "6": out.add(f1); out.add(f2); break;
            case "4": case "10": out.add(fuFrame);
                if ("10".equals(q.get("FK_GameTypeID")) && !"0".equals(q.get("FK_WhoLUID"))) out.add("WhoLUID_" + q.get("FK_WhoLUID"));
                break;
            case "5": for (String a : answers) out.add("frame_" + a); out.add(String.valueOf(fu.get("AlbumCover"))); break;
            case "7": for (String a : answers) out.add("WhoLUID_" + a); out.add(f1); break;
            case "8": out.addAll(answers); out.add(fuFrame); break;
            case "9": out.add(f1); out.add(f2);
                if (!String.valueOf(fu.get("BuyLinkActual")).isEmpty()) out.add(String.valueOf(fu.get("ImageFileNameActual")));
                if (!String.valueOf(fu.get("BuyLinkSubstitute")).isEmpty()) out.add(String.valueOf(fu.get("ImageFileNameSubstitute")));
                break;
            case "11": out.add(fuFrame); out.add(f2); break;
            default:
        }
        return new ArrayList<>(out);
    }

    /** Files the multiplayer screen downloads for the question: the background plus its kind's files. */
    static int downloads(Map<String, Object> q) {
        Map<String, Object> fu = (Map<String, Object>) q.get("Followup");
        switch (String.valueOf(q.get("FK_GameTypeID"))) {
            case "1": case "12": return 5;
            case "5": case "7": case "8": return 6;
            case "4": return 2;
            case "10": return "0".equals(q.get("FK_WhoLUID")) ? 2 : 3;
            case "9": return 3 + (String.valueOf(fu.get("BuyLinkActual")).isEmpty() ? 0 : 1)
                    + (String.valueOf(fu.get("BuyLinkSubstitute")).isEmpty() ? 0 : 1);
            default: return 3;
        }
    }

    /** Zip holding id/id.s3db (table Questions) and the images the fragments read under id/. */
    static byte[] dataPack(String id, List<Map<String, Object>> rows, List<Integer> acts) throws Exception {
        File db = File.createTempFile("pack-" + id + "-", ".s3db");
        try {
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
                try (Statement st = c.createStatement()) {
                    st.executeUpdate("CREATE TABLE Questions(Act INTEGER, PlayOrder INTEGER, FK_GameTypeID TEXT, FK_WhoLUID TEXT,"
                            + " LinkID TEXT, SnapShotFrame TEXT, SnapShotFrame2 TEXT, Question TEXT, Followup TEXT, Choices TEXT)");
                }
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO Questions VALUES (?,?,?,?,?,?,?,?,?,?)")) {
                    for (int k = 0; k < rows.size(); k++) {
                        Map<String, Object> q = rows.get(k);
                        ps.setInt(1, acts.get(k));
                        ps.setInt(2, Integer.parseInt(String.valueOf(q.get("PlayOrder"))));
                        String[] cols = {"FK_GameTypeID", "FK_WhoLUID", "LinkID", "SnapShotFrame", "SnapShotFrame2", "Question"};
                        for (int col = 0; col < cols.length; col++) ps.setString(3 + col, String.valueOf(q.get(cols[col])));
                        ps.setString(9, StubServer.write(q.get("Followup")));
                        ps.setString(10, StubServer.write(q.get("Choices")));
                        ps.executeUpdate();
                    }
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(id + "/"));
                zip.putNextEntry(new ZipEntry(id + "/AppleTVAssets/"));
                put(zip, id + "/" + id + ".s3db", Files.readAllBytes(db.toPath()));
                for (String f : new String[]{"BG.jpg", "BG_Portrait.jpg", "Boxart.jpg"})
                    put(zip, id + "/" + f, image("/data-tv/" + id + "/" + f));
                Set<String> names = new LinkedHashSet<>();
                for (Map<String, Object> q : rows) names.addAll(assetNames(q));
                for (String n : names) put(zip, id + "/AppleTVAssets/" + n + ".jpg", image("/data-tv/" + id + "/AppleTVAssets/" + n + ".jpg"));
            }
            return bytes.toByteArray();
        } finally {
            db.delete();
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
