// Stand-in for stand votes, ratings, surveys, B2Match and the news API (stubs/data/*.json).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.sqlite.SQLiteDataSource;

/**
 * Stands in for the smaller outside services the app calls, each computed from stubs/data and the
 * request: stand votes (/standvote), ratings (/RatingProxy), external surveys (/survey-list),
 * B2Match meetings (/b2match) and the news API (/oauth2/token, /1.1/...).
 */
final class Services {
    private final StubServer server;
    final List<String> votes = Collections.synchronizedList(new ArrayList<>());
    final List<String> ratingLog = Collections.synchronizedList(new ArrayList<>());
    /** Votes per "congressId/type/id"; seeded from ratings.json. */
    private final Map<String, List<Integer>> ratings = new LinkedHashMap<>();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final java.util.concurrent.atomic.AtomicLong tokenCount = new java.util.concurrent.atomic.AtomicLong();

    Services(StubServer server) throws java.io.IOException {
        this.server = server;
        for (JsonElement e : json("ratings.json").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            List<Integer> v = ratings.computeIfAbsent(
                    o.get("congressId").getAsInt() + "/" + o.get("type").getAsString() + "/" + o.get("id").getAsInt(),
                    k -> new ArrayList<>());
            for (JsonElement n : o.getAsJsonArray("votes")) {
                v.add(n.getAsInt());
            }
        }
    }

    private JsonElement json(String file) throws java.io.IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(server.data.resolve(file)), StandardCharsets.UTF_8));
    }

    int handle(HttpExchange ex, String path, String query) throws Exception {
        String[] seg = path.split("/");
        if (path.equals("/standvote/resources/vote")) {
            String code = query != null && query.startsWith("vote=") ? query.substring(5) : "";
            return StubServer.send(ex, 200, "text/plain", vote(StubServer.decode(code)) ? "ok" : "error");
        }
        if (path.equals("/RatingProxy/resources/rating/add") && "POST".equals(ex.getRequestMethod())) {
            String vote = StubServer.params(StubServer.body(ex)).get("vote");
            return vote == null ? StubServer.send(ex, 400, "text/plain", "no vote") : StubServer.send(ex, 200, "application/json", rate(vote));
        }
        if (path.equals("/RatingProxy/resources/rating/stats")) {
            Map<String, String> p = StubServer.params(query);
            JsonArray out = new JsonArray();
            synchronized (ratings) {
                for (Map.Entry<String, List<Integer>> e : ratings.entrySet()) {
                    String[] k = e.getKey().split("/");
                    if (k[0].equals(p.get("congressId")) && k[1].equals(p.get("type"))) {
                        out.add(stat(k, e.getValue()));
                    }
                }
            }
            return StubServer.send(ex, 200, "application/json", out.toString());
        }
        if (path.equals("/survey-list/surveys")) {
            return StubServer.send(ex, 200, "application/json", surveys(StubServer.param(query, "congressId")));
        }
        if (seg.length == 4 && seg[1].equals("b2match")) {
            return StubServer.send(ex, 200, "application/json", b2match(StubServer.decode(seg[2]), StubServer.decode(seg[3])));
        }
        if (path.equals("/oauth2/token") && "POST".equals(ex.getRequestMethod())) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String body = StubServer.body(ex);
            // Any Base64 text containing a colon passes as credentials, unlike Twitter, which
            // checks the consumer key and secret themselves and refuses unknown ones with this
            // 403.
            if (auth == null || !auth.startsWith("Basic ") || !body.contains("grant_type=client_credentials")
                    || !new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).contains(":")) {
                return StubServer.send(ex, 403, "application/json", "{\"errors\":[{\"code\":99,\"message\":\"Unable to verify your credentials\"}]}");
            }
            // A new token is made on every call and all of them stay valid, unlike Twitter, which
            // hands back the same bearer token for an application until it is invalidated.
            String token = "stub" + hex(MessageDigest.getInstance("SHA-256").digest((auth + tokenCount.incrementAndGet()).getBytes(StandardCharsets.UTF_8)));
            tokens.add(token);
            JsonObject o = new JsonObject();
            o.addProperty("token_type", "bearer");
            o.addProperty("access_token", token);
            return StubServer.send(ex, 200, "application/json", o.toString());
        }
        if (path.equals("/1.1/statuses/user_timeline.json") || path.equals("/1.1/search/tweets.json")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
                return StubServer.send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            }
            Map<String, String> p = StubServer.params(query);
            // Only since_id is read; count, max_id and the other Twitter parameters are ignored,
            // so every match comes back, where Twitter returns 20 timeline or 15 search results by
            // default.
            long since = p.containsKey("since_id") ? Long.parseLong(p.get("since_id")) : 0;
            if (path.endsWith("user_timeline.json")) {
                return StubServer.send(ex, 200, "application/json", tweets(p.get("screen_name"), null, since).toString());
            }
            JsonObject o = new JsonObject();
            // Only statuses is sent; Twitter's search answer also carries search_metadata.
            o.add("statuses", tweets(null, p.get("q"), since));
            return StubServer.send(ex, 200, "application/json", o.toString());
        }
        return StubServer.send(ex, 404, "text/plain", "not found");
    }

    /**
     * Checks a vote code: Base64 of gzip of "serial(10)checksum(4),congressId;exhibitionId;standId[;b2matchId]".
     * Accepted once per serial, when the checksum fits and the stand is in a votable exhibition of that congress.
     */
    private boolean vote(String code) {
        try {
            byte[] zipped = Base64.getMimeDecoder().decode(code);
            String text = new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8);
            String serial = text.substring(0, text.indexOf(','));
            String[] ids = text.substring(text.indexOf(',') + 1).split(";");
            long source = Long.parseLong(serial.substring(0, 10));
            int[] control = {93, 7, 12, 9, 4, 2, 5, 3, 1, 8};
            long sum = 0;
            int index = 9;
            for (long f = 1; f < 10000000000L; f *= 10) {
                sum += source / f % 10 * control[index--];
            }
            if (serial.length() != 14 || Long.parseLong(serial.substring(10)) != sum) {
                return false;
            }
            Catalog.Def d = congress(ids[0]);
            if (d == null || !standVotable(d, Integer.parseInt(ids[1]), Integer.parseInt(ids[2]))) {
                return false;
            }
            synchronized (votes) {
                for (String v : votes) {
                    if (v.startsWith(serial + ",")) {
                        return false;
                    }
                }
                votes.add(text);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The congress of an id or local id. */
    private Catalog.Def congress(String id) {
        for (Catalog.Def c : server.catalog.defs) {
            if (String.valueOf(c.id).equals(id) || String.valueOf(c.localId).equals(id)) {
                return c;
            }
        }
        return null;
    }

    private boolean standVotable(Catalog.Def d, int exhibitionId, int standId) throws Exception {
        SQLiteDataSource ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + CongressDb.cached(server.data, d, server.catalog.version(d.name), server.base()).toAbsolutePath());
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(
                "select x.extra_json from exhibition_stand es join exhibition_extra x on (x.id = es.exhibition_id) "
                        + "where es.exhibition_id = ? and es.stand_id = ?")) {
            ps.setInt(1, exhibitionId);
            ps.setInt(2, standId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return false;
            }
            JsonObject vote = JsonParser.parseString(rs.getString(1)).getAsJsonObject().getAsJsonObject("vote");
            return vote != null && "1".equals(vote.get("allow").getAsString());
        }
    }

    /** Adds one rating (RateModel JSON) and answers the item's new RateStatModel. */
    private String rate(String json) {
        JsonObject m = JsonParser.parseString(json).getAsJsonObject();
        ratingLog.add(json);
        String[] k = {m.get("congressId").getAsString(), m.get("type").getAsString(), m.get("paperId").getAsString()};
        synchronized (ratings) {
            List<Integer> v = ratings.computeIfAbsent(String.join("/", k), x -> new ArrayList<>());
            v.add(m.get("vote").getAsInt());
            return stat(k, v).toString();
        }
    }

    private static JsonObject stat(String[] k, List<Integer> votes) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(k[2]));
        o.addProperty("congressId", Integer.parseInt(k[0]));
        o.addProperty("type", k[1]);
        o.addProperty("avg", votes.stream().mapToInt(Integer::intValue).average().orElse(0));
        o.addProperty("nov", votes.size());
        return o;
    }

    /** The surveys of a congress (by its id or local id), dates as "yyyy-MM-dd" relative to today. */
    private String surveys(String congressId) throws java.io.IOException {
        Catalog.Def d = congress(congressId);
        congressId = d == null ? congressId : String.valueOf(d.id);
        JsonArray out = new JsonArray();
        for (JsonElement e : json("surveys.json").getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("congressId").getAsString().equals(congressId)) {
                JsonObject o = new JsonObject();
                o.add("id", s.get("id"));
                o.add("title", s.get("title"));
                o.add("description", s.get("description"));
                o.add("url", s.get("url"));
                o.add("active", s.get("active"));
                o.addProperty("startDate", LocalDate.now(Catalog.ZONE).plusDays(s.get("startInDays").getAsInt()).toString());
                o.addProperty("notificationDate", LocalDate.now(Catalog.ZONE).plusDays(s.get("notifyInDays").getAsInt()).toString());
                o.addProperty("notified", false);
                out.add(o);
            }
        }
        return out.toString();
    }

    /** A user's B2Match meetings at a congress, times on the congress days ("...'Z'&lt;zone&gt; &lt;offset&gt;"). */
    private String b2match(String congress, String user) throws java.io.IOException {
        Catalog.Def d = server.catalog.byName(congress);
        JsonObject all = json("b2match.json").getAsJsonObject();
        JsonObject groups = new JsonObject();
        JsonObject byUser = all.has(congress) ? all.getAsJsonObject(congress) : new JsonObject();
        if (d != null && byUser.has(user)) {
            for (JsonElement e : byUser.getAsJsonArray(user)) {
                JsonObject g = e.getAsJsonObject();
                JsonArray meetings = new JsonArray();
                for (JsonElement me : g.getAsJsonArray("meetings")) {
                    JsonObject m = me.getAsJsonObject().deepCopy();
                    LocalDate day = d.day(m.remove("day").getAsInt());
                    m.addProperty("begin", meetingTime(day, m.get("begin").getAsString()));
                    m.addProperty("end", meetingTime(day, m.get("end").getAsString()));
                    meetings.add(m);
                }
                JsonObject session = new JsonObject();
                session.add("title", g.get("title"));
                session.add("meetings", meetings);
                JsonArray sessions = new JsonArray();
                sessions.add(session);
                JsonObject group = new JsonObject();
                group.add("sessions", sessions);
                groups.add(g.get("group").getAsString(), group);
            }
        }
        JsonObject o = new JsonObject();
        o.add("session_groups", groups);
        return o.toString();
    }

    private static String meetingTime(LocalDate day, String hhmm) {
        ZonedDateTime t = day.atTime(java.time.LocalTime.parse(hhmm)).atZone(Catalog.ZONE);
        return day + "T" + hhmm + ":00Z" + Catalog.ZONE.getId() + " " + t.getOffset().getId().replace(":", "");
    }

    /** Tweets of a channel, or matching a search ("#tag"), newer than sinceId, newest first. */
    private JsonArray tweets(String screenName, String q, long sinceId) throws java.io.IOException {
        JsonObject news = json("news.json").getAsJsonObject();
        Map<Long, JsonObject> byId = new LinkedHashMap<>();
        for (JsonElement e : news.getAsJsonArray("tweets")) {
            byId.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject t : byId.values()) {
            String text = t.get("text").getAsString();
            boolean match = screenName != null ? t.get("screen_name").getAsString().equalsIgnoreCase(screenName)
                    : q != null && text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
            if (match && t.get("id").getAsLong() > sinceId) {
                hits.add(t);
            }
        }
        hits.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        JsonArray out = new JsonArray();
        for (JsonObject t : hits) {
            JsonObject o = new JsonObject();
            // real time (java.time), also when loaded in a Robolectric sandbox, whose System.currentTimeMillis is the fake clock
            o.addProperty("created_at", f.format(Date.from(java.time.Instant.now().minusSeconds(t.get("hoursAgo").getAsLong() * 3600))));
            o.add("id", t.get("id"));
            o.addProperty("id_str", t.get("id").getAsString());
            // Both text and full_text are always sent, unlike Twitter, which gives full_text in
            // place of text only when tweet_mode=extended is asked for.
            o.add("text", t.get("text"));
            o.add("full_text", t.get("text"));
            // The user object has only these three fields, where Twitter's carries the full
            // profile.
            JsonObject user = new JsonObject();
            user.add("name", t.get("user"));
            user.addProperty("screen_name", t.get("screen_name").getAsString());
            user.addProperty("profile_image_url", server.base() + "/images/48x48/" + Catalog.colour(idDef(t)) + ".png");
            o.add("user", user);
            JsonObject entities = new JsonObject();
            JsonArray media = new JsonArray();
            if (t.has("media")) {
                // Each media entity carries only media_url; Twitter's also has id, type, indices
                // and sizes.
                JsonObject m = new JsonObject();
                m.addProperty("media_url", server.base() + "/images/" + t.get("media").getAsString() + ".png");
                media.add(m);
            }
            entities.add("media", media);
            o.add("entities", entities);
            if (t.has("retweet_of") && byId.containsKey(t.get("retweet_of").getAsLong())) {
                // Only full_text is set on the retweeted status, where Twitter nests the whole
                // original tweet object.
                JsonObject rt = new JsonObject();
                rt.add("full_text", byId.get(t.get("retweet_of").getAsLong()).get("text"));
                o.add("retweeted_status", rt);
            }
            out.add(o);
        }
        return out;
    }

    /** A stand-in Def whose colour keys a tweet author's avatar. */
    private static Catalog.Def idDef(JsonObject t) {
        Catalog.Def d = new Catalog.Def();
        d.id = t.get("screen_name").getAsString().hashCode() & 0xFFFF;
        return d;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            sb.append(String.format("%02x", b[i]));
        }
        return sb.toString();
    }
}
