// Stand-in for the data server's congress databases (stubs/data/schema.sql + stubs/data/db/*.sql) and images.
package stub;

import org.sqlite.SQLiteDataSource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the data server's congress databases: builds a congress's SQLite file from
 * stubs/data/schema.sql and the congress's sample data (stubs/data/db/*.sql, dates and names filled
 * in per congress), and packs it as the app's ZipUtils reads it (a zip whose first entry is the
 * database). Also draws the small PNGs the stub serves and stores.
 */
final class CongressDb {

    private static final Pattern TOKEN = Pattern.compile("\\{(d\\d|png:[0-9A-Fa-f]{6}|localId|id|name|longname|place|base)\\}");

    private CongressDb() {
    }

    /** The sample data of a congress with its tokens filled in. */
    static String sampleSql(Path data, Catalog.Def d, String base) throws IOException {
        String sql = new String(Files.readAllBytes(data.resolve("db").resolve(d.db)), StandardCharsets.UTF_8);
        Matcher m = TOKEN.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String t = m.group(1);
            String v;
            if (t.startsWith("d")) {
                v = d.day(t.charAt(1) - '0').toString();
            } else if (t.startsWith("png:")) {
                v = storedBase64(png(64, 64, t.substring(4), null));
            } else if (t.equals("localId")) {
                v = String.valueOf(d.localId);
            } else if (t.equals("id")) {
                v = String.valueOf(d.id);
            } else if (t.equals("name")) {
                v = d.name;
            } else if (t.equals("longname")) {
                v = d.longname.replace("'", "''");
            } else if (t.equals("place")) {
                v = d.place.replace("'", "''");
            } else {
                v = base;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(v));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Builds the database file of a congress at target. */
    static void build(Path data, Catalog.Def d, String base, Path target) throws IOException, SQLException {
        Files.deleteIfExists(target);
        SQLiteDataSource ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + target.toAbsolutePath());
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            c.setAutoCommit(false);
            String schema = new String(Files.readAllBytes(data.resolve("schema.sql")), StandardCharsets.UTF_8);
            for (String s : split(schema + "\n" + sampleSql(data, d, base))) {
                st.execute(s);
            }
            c.commit();
        }
    }

    /**
     * The built database of a congress, kept per congress, version and day (its dates move with
     * the day) in a temporary directory. Read it only; it is shared.
     */
    static synchronized Path cached(Path data, Catalog.Def d, String version, String base) throws IOException, SQLException {
        if (cacheDir == null) {
            cacheDir = Files.createTempDirectory("stubdbs");
            cacheDir.toFile().deleteOnExit();
        }
        Path file = cacheDir.resolve(d.name + "_" + version + "_" + d.firstDay() + "_" + base.hashCode() + ".sqlite");
        if (!Files.exists(file)) {
            Path tmp = cacheDir.resolve(file.getFileName() + ".tmp");
            build(data, d, base, tmp);
            Files.move(tmp, file);
            file.toFile().deleteOnExit();
        }
        return file;
    }

    private static Path cacheDir;

    /** The database of a congress, zipped as its only entry (named after the congress). */
    static byte[] compressed(Path db, String name) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(Files.readAllBytes(db));
            zip.closeEntry();
        }
        return bos.toByteArray();
    }

    /** A floor plan: the map's regions (rooms and stands) drawn with their names, from the congress database. */
    static byte[] plan(Path db, int mapId) throws SQLException {
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF5F5F5));
        g.fillRect(0, 0, 800, 600);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        SQLiteDataSource ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + db.toAbsolutePath());
        try (Connection c = ds.getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(
                "select r.coordinates, coalesce(s.stand_no, p.name, m.name) from region r join map m on (m.id = r.map_id) "
                        + "left join stand s on (s.region_id = r.id) left join place p on (p.region_id = r.id) where r.map_id = ?")) {
            ps.setInt(1, mapId);
            java.sql.ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String[] parts = rs.getString(1).split(";");
                for (int i = 1; i < parts.length; i++) {
                    String[] n = parts[i].split(",");
                    int x;
                    int y;
                    g.setColor(new Color(0x90CAF9));
                    if (parts[0].equals("1")) {
                        int r = Integer.parseInt(n[2].trim());
                        x = Integer.parseInt(n[0].trim()) - r;
                        y = Integer.parseInt(n[1].trim()) - r;
                        g.fillOval(x, y, 2 * r, 2 * r);
                        g.setColor(new Color(0x1565C0));
                        g.drawOval(x, y, 2 * r, 2 * r);
                    } else {
                        int x1 = Integer.parseInt(n[0].trim());
                        int y1 = Integer.parseInt(n[1].trim());
                        int x2 = Integer.parseInt(n[2].trim());
                        int y2 = Integer.parseInt(n[3].trim());
                        x = Math.min(x1, x2);
                        y = Math.min(y1, y2);
                        g.fillRect(x, y, Math.abs(x1 - x2), Math.abs(y1 - y2));
                        g.setColor(new Color(0x1565C0));
                        g.drawRect(x, y, Math.abs(x1 - x2), Math.abs(y1 - y2));
                    }
                    g.setColor(Color.BLACK);
                    g.drawString(String.valueOf(rs.getString(2)), x + 6, y + 20);
                }
            }
        }
        g.dispose();
        return encode(img);
    }

    /** Splits SQL text at the semicolons that end statements (not inside quotes); drops "--" lines. */
    static List<String> split(String sql) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (String line : sql.split("\n")) {
            if (!quoted && line.trim().startsWith("--")) {
                continue;
            }
            for (char ch : (line + "\n").toCharArray()) {
                if (ch == '\'') {
                    quoted = !quoted;
                }
                if (ch == ';' && !quoted) {
                    if (!cur.toString().trim().isEmpty()) {
                        out.add(cur.toString().trim());
                    }
                    cur.setLength(0);
                } else {
                    cur.append(ch);
                }
            }
        }
        if (!cur.toString().trim().isEmpty()) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    /** Base64 with 76-character lines, the line breaks written as the two characters "\n" (as stored). */
    static String storedBase64(byte[] bytes) {
        return Base64.getMimeEncoder().encodeToString(bytes).replace("\r\n", "\\n");
    }

    /** A PNG of the given size and colour (RRGGBB) with a darker frame and an optional label. */
    static byte[] png(int w, int h, String rgb, String label) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = new Color(Integer.parseInt(rgb, 16));
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.darker());
        g.drawRect(0, 0, w - 1, h - 1);
        if (label != null && !label.isEmpty()) {
            g.setColor((c.getRed() + c.getGreen() + c.getBlue()) / 3 > 128 ? Color.BLACK : Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(h / 5, w / Math.max(4, label.length())))));
            g.drawString(label, 8, h / 2);
        }
        g.dispose();
        return encode(img);
    }

    private static byte[] encode(BufferedImage img) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", bos);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }
}
