// Stand-in for the master server's signed congress catalogue (stubs/data/congresses.json).
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the conference (master) server's congress catalogue: reads the sample congresses of
 * stubs/data/congresses.json, places them in time relative to today, and answers the signed
 * "tCongresses" lists ("&lt;Base64 SHA1withRSA signature&gt;;&lt;JSON&gt;") for filter pages, ids and keywords.
 */
final class Catalog {

    /** Zone of the sample congresses' local times. */
    static final ZoneId ZONE = ZoneId.of("Europe/Warsaw");

    /** One sample congress as stored in congresses.json. */
    static final class Def {
        int id;
        int localId;
        String name;
        String longname;
        String place;
        /** First day, in days from today (negative: past). */
        int startInDays;
        int days = 3;
        String version = "1";
        String db = "default.sql";
        String priv;
        /** Access keyword of a private congress; never sent. */
        String keyword;
        Map<String, String> params;

        LocalDate firstDay() {
            return LocalDate.now(ZONE).plusDays(startInDays);
        }

        LocalDate day(int n) {
            return firstDay().plusDays(Math.max(0, Math.min(n, days - 1)));
        }

        ZonedDateTime start() {
            return firstDay().atTime(9, 0).atZone(ZONE);
        }

        ZonedDateTime end() {
            return day(days - 1).atTime(18, 0).atZone(ZONE);
        }
    }

    final List<Def> defs;
    private final PrivateKey key;
    /** Current database version per congress name; starts at the data's version. */
    private final Map<String, String> versions = new ConcurrentHashMap<>();

    Catalog(Path data) throws IOException {
        String json = new String(Files.readAllBytes(data.resolve("congresses.json")), StandardCharsets.UTF_8);
        defs = new Gson().fromJson(json, new TypeToken<List<Def>>() { }.getType());
        for (Def d : defs) {
            versions.put(d.name, d.version);
        }
        try {
            key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(data.resolve("stub_private_key.pk8"))));
        } catch (Exception e) {
            throw new IOException("stub key", e);
        }
    }

    Def byName(String name) {
        for (Def d : defs) {
            if (d.name.equals(name)) {
                return d;
            }
        }
        return null;
    }

    Def byId(int id) {
        for (Def d : defs) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    String version(String name) {
        return versions.get(name);
    }

    /** Raises a congress's database version by one (a new database "published"). */
    String bumpVersion(String name) {
        return versions.computeIfPresent(name, (k, v) -> String.valueOf(Integer.parseInt(v) + 1));
    }

    /**
     * Congresses of a filter: "all" (newest first), "current" (running now), "coming" (soonest
     * first), "past" (latest first). Null for an unknown filter.
     */
    List<Def> filter(String filter) {
        if (!List.of("all", "current", "coming", "past").contains(filter)) {
            return null;
        }
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        List<Def> out = new ArrayList<>();
        for (Def d : defs) {
            boolean past = d.end().isBefore(now);
            boolean coming = d.start().isAfter(now);
            if (filter.equals("all") || filter.equals("past") && past || filter.equals("coming") && coming
                    || filter.equals("current") && !past && !coming) {
                out.add(d);
            }
        }
        Comparator<Def> byStart = Comparator.comparing(Def::start);
        out.sort(filter.equals("coming") || filter.equals("current") ? byStart : byStart.reversed());
        return out;
    }

    /** The tCongresses JSON of the given congresses, as the app's CongressLoader reads it. */
    String toJson(List<Def> list, String base) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone(ZONE));
        JsonArray arr = new JsonArray();
        for (Def d : list) {
            JsonObject o = new JsonObject();
            o.addProperty("startDate", f.format(Date.from(d.start().toInstant())));
            o.addProperty("endDate", f.format(Date.from(d.end().toInstant())));
            o.addProperty("path", "/congress/" + d.name);
            o.addProperty("id", d.id);
            o.addProperty("localId", d.localId);
            o.addProperty("name", d.name);
            o.addProperty("longname", d.longname);
            o.addProperty("place", d.place);
            JsonArray ver = new JsonArray();
            JsonObject v = new JsonObject();
            v.addProperty("version", version(d.name));
            ver.add(v);
            o.add("ver", ver);
            JsonArray params = new JsonArray();
            if (d.params != null) {
                for (Map.Entry<String, String> e : d.params.entrySet()) {
                    JsonObject p = new JsonObject();
                    p.addProperty("keyV", e.getKey());
                    p.addProperty("valV", e.getValue().replace("{base}", base).replace("{name}", d.name));
                    params.add(p);
                }
            }
            o.add("and_p", params);
            o.addProperty("icon", base + "/images/96x96/" + colour(d) + ".png");
            o.addProperty("banner", base + "/images/640x200/" + colour(d) + ".png");
            if (d.priv != null) {
                o.addProperty("priv", d.priv);
            }
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("tCongresses", arr);
        return root.toString();
    }

    /** A colour of its own per congress for its icon and banner. */
    static String colour(Def d) {
        return String.format("%06X", (d.id * 0x3A5F1D) & 0x7F7F7F | 0x202020);
    }

    /** "&lt;Base64 signature&gt;;&lt;content&gt;", SHA1withRSA over the UTF-8 content. */
    String sign(String content) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            s.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign()) + ";" + content;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
