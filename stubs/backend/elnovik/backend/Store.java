package elnovik.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in backend's state, in memory: news from the seed file (dates relative to start-up),
 * and everything the app posts (users, comments, votes, tags, community entries, follows, device
 * tokens, invites, share pings). Points and badges are worked out from it on each request.
 */
public final class Store {

    static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    static final int[] LEVELS = {0, 50, 200, 500};
    static final int REPORTS_TO_HIDE = 3;

    final long started = System.currentTimeMillis();
    final SecureRandom random = new SecureRandom();
    JsonObject seed;
    final Map<Long, Cluster> clusters = new LinkedHashMap<>();
    final Map<Long, Item> items = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Long, Cmt> comments = new LinkedHashMap<>();
    final Map<Long, Entry> entries = new LinkedHashMap<>();
    final List<TagVote> tagVotes = new ArrayList<>();
    final List<Device> devices = new ArrayList<>();
    final List<Invite> invites = new ArrayList<>();
    final List<String> sharePings = new ArrayList<>();
    final List<String> feedback = new ArrayList<>();
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final Map<String, Long> trialChecks = new HashMap<>();
    final Set<String> badWords = new HashSet<>();
    long nextId = 100_000;

    static final class User {
        String network, userName, serverKey, login, displayName, tagline;
        int readingPoints, sourcesPoints;
        long created, bannedUntil, inviteEntry;
        final Set<String> linked = new HashSet<>();
        final Set<String> following = new HashSet<>();

        String key() {
            return network + ":" + userName;
        }
    }

    static final class Cluster {
        long id;
        double prominence;
        boolean alert;
        /** The only edition (subsystem) whose feeds list the cluster; null: every edition's. */
        String edition;
        final List<String> topics = new ArrayList<>();

        boolean in(String sub) {
            return edition == null || edition.equals(sub);
        }
        final List<Item> items = new ArrayList<>();

        long time() {
            long t = 0;
            for (Item i : items) {
                t = Math.max(t, i.time);
            }
            return t;
        }
    }

    static final class Item {
        long id, time;
        Cluster cluster;
        String source, title, preview, uri, image, video;
        boolean proprietary;
        int duration, opens;
        final List<String> body = new ArrayList<>();
    }

    static final class Vote {
        final int dir;
        final long time;

        Vote(int dir, long time) {
            this.dir = dir;
            this.time = time;
        }
    }

    /** A comment on an article (type "") or on a community entry (post, poll, question, answer). */
    static final class Cmt {
        long id, forId, time;
        String type;
        User author;
        String body;
        Cmt parent;
        boolean deleted;
        final List<Cmt> replies = new ArrayList<>();
        final Map<String, Vote> votes = new LinkedHashMap<>();
        final Set<String> reporters = new HashSet<>();

        boolean visible() {
            return !deleted && reporters.size() < REPORTS_TO_HIDE && (parent == null || parent.visible());
        }
    }

    /** A community entry: post, poll, question or answer. */
    static final class Entry {
        long id, postTime, updateTime, expires;
        String type, subsystem, mailbox, title, body;
        User author;
        Entry question;
        boolean deleted, accepted, visible = true;
        final List<String> options = new ArrayList<>();
        final Map<String, String> pollVotes = new LinkedHashMap<>();
        final Map<String, Long> pollVoteTimes = new HashMap<>();
        final Map<String, String> readTokens = new HashMap<>();
        final Map<String, Vote> votes = new LinkedHashMap<>();
        final Set<String> reporters = new HashSet<>();

        boolean shown() {
            return !deleted && reporters.size() < REPORTS_TO_HIDE && (question == null || question.shown());
        }
    }

    static final class TagVote {
        User user;
        long itemId, time;
        String tag;
    }

    static final class Device {
        User user;
        String subsystem, token;
        long hash;
        JsonObject registration;
    }

    static final class Invite {
        User from;
        String id, installedDevice;
        long sent;
    }

    static Store load() {
        Store s = new Store();
        InputStream in = Store.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IllegalStateException("elnovik/backend/seed.json is not on the class path");
        }
        s.seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        s.loadSeed();
        return s;
    }

    private long ago(JsonObject o) {
        return started - (o.has("minutesAgo") ? o.get("minutesAgo").getAsLong() * MINUTE : 0)
                - (o.has("hoursAgo") ? o.get("hoursAgo").getAsLong() * HOUR : 0);
    }

    private void loadSeed() {
        for (JsonElement w : seed.getAsJsonArray("badWords")) {
            badWords.add(w.getAsString().toLowerCase(Locale.ROOT));
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(o.get("network").getAsString(), o.get("userName").getAsString(), o.get("login").getAsString());
            u.displayName = o.get("displayName").getAsString();
            u.tagline = o.has("tagline") ? o.get("tagline").getAsString() : null;
            u.readingPoints = o.has("readingPoints") ? o.get("readingPoints").getAsInt() : 0;
            u.sourcesPoints = o.has("sourcesPoints") ? o.get("sourcesPoints").getAsInt() : 0;
            u.bannedUntil = o.has("bannedHours") ? started + o.get("bannedHours").getAsLong() * HOUR : 0;
            u.created = started - 30 * DAY;
            if (o.has("follows")) {
                for (JsonElement f : o.getAsJsonArray("follows")) {
                    u.following.add(f.getAsString());
                }
            }
        }
        Map<String, JsonObject> sources = new HashMap<>();
        for (JsonElement e : seed.getAsJsonArray("sources")) {
            sources.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("clusters")) {
            JsonObject o = e.getAsJsonObject();
            Cluster c = new Cluster();
            c.id = o.get("id").getAsLong();
            c.prominence = o.get("prominence").getAsDouble();
            c.alert = o.has("alert") && o.get("alert").getAsBoolean();
            c.edition = o.has("edition") ? o.get("edition").getAsString() : null;
            for (JsonElement t : o.getAsJsonArray("topics")) {
                c.topics.add(t.getAsString());
            }
            for (JsonElement ie : o.getAsJsonArray("items")) {
                JsonObject io = ie.getAsJsonObject();
                Item i = new Item();
                i.id = io.get("id").getAsLong();
                i.cluster = c;
                i.time = ago(io);
                i.source = io.get("source").getAsString();
                i.title = io.get("title").getAsString();
                i.preview = io.get("preview").getAsString();
                i.image = io.has("image") ? io.get("image").getAsString() : null;
                i.proprietary = io.has("proprietary") && io.get("proprietary").getAsBoolean();
                i.duration = io.has("duration") ? io.get("duration").getAsInt() : 0;
                i.video = io.has("video") ? io.get("video").getAsString() : null;
                i.uri = "http://" + sources.get(i.source).get("host").getAsString() + "/article/" + i.id;
                if (io.has("body")) {
                    for (JsonElement p : io.getAsJsonArray("body")) {
                        i.body.add(p.getAsString());
                    }
                }
                c.items.add(i);
                items.put(i.id, i);
            }
            c.items.sort(Comparator.comparingLong((Item i) -> i.time).reversed());
            clusters.put(c.id, c);
        }
        for (JsonElement e : seed.getAsJsonArray("entries")) {
            seedEntry(e.getAsJsonObject(), null);
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            seedComment(e.getAsJsonObject(), null);
        }
        for (JsonElement e : seed.getAsJsonArray("tagVotes")) {
            JsonObject o = e.getAsJsonObject();
            TagVote t = new TagVote();
            t.user = users.get(o.get("by").getAsString());
            t.itemId = o.get("item").getAsLong();
            t.tag = o.get("tag").getAsString();
            t.time = ago(o);
            tagVotes.add(t);
        }
    }

    private void seedVotes(JsonObject o, Map<String, Vote> votes, long time) {
        for (String dir : new String[]{"up", "down"}) {
            if (o.has(dir)) {
                for (JsonElement v : o.getAsJsonArray(dir)) {
                    votes.put(v.getAsString(), new Vote(dir.equals("up") ? 1 : -1, time + MINUTE));
                }
            }
        }
    }

    private void seedEntry(JsonObject o, Entry question) {
        Entry en = new Entry();
        en.id = o.get("id").getAsLong();
        en.type = o.get("type").getAsString();
        en.author = users.get(o.get("by").getAsString());
        en.postTime = en.updateTime = ago(o);
        en.question = question;
        en.subsystem = question != null ? question.subsystem : o.get("subsystem").getAsString();
        en.mailbox = question != null ? question.mailbox : o.get("mailbox").getAsString();
        en.title = o.has("title") ? o.get("title").getAsString() : null;
        en.body = o.has("body") ? o.get("body").getAsString() : null;
        en.accepted = o.has("accepted") && o.get("accepted").getAsBoolean();
        seedVotes(o, en.votes, en.postTime);
        if (o.has("options")) {
            for (JsonElement op : o.getAsJsonArray("options")) {
                en.options.add(op.getAsString());
            }
            en.expires = en.postTime + o.get("hoursOpen").getAsLong() * HOUR;
            for (Map.Entry<String, JsonElement> v : o.getAsJsonObject("pollVotes").entrySet()) {
                en.pollVotes.put(v.getKey(), v.getValue().getAsString());
                en.pollVoteTimes.put(v.getKey(), en.postTime + HOUR);
                en.readTokens.put(v.getKey(), newToken());
            }
        }
        entries.put(en.id, en);
        if (o.has("answers")) {
            for (JsonElement a : o.getAsJsonArray("answers")) {
                seedEntry(a.getAsJsonObject(), en);
            }
        }
    }

    private void seedComment(JsonObject o, Cmt parent) {
        Cmt c = new Cmt();
        c.id = o.get("id").getAsLong();
        c.author = users.get(o.get("by").getAsString());
        c.body = o.get("body").getAsString();
        c.time = ago(o);
        c.parent = parent;
        c.type = parent != null ? parent.type : o.has("type") ? o.get("type").getAsString() : "";
        c.forId = parent != null ? parent.forId : o.get("for").getAsLong();
        seedVotes(o, c.votes, c.time);
        if (parent != null) {
            parent.replies.add(c);
        }
        comments.put(c.id, c);
        if (o.has("replies")) {
            for (JsonElement r : o.getAsJsonArray("replies")) {
                seedComment(r.getAsJsonObject(), c);
            }
        }
    }

    String newToken() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    User newUser(String network, String userName, String login) {
        User u = new User();
        u.network = network;
        u.userName = userName;
        u.login = login;
        u.serverKey = newToken();
        u.created = System.currentTimeMillis();
        users.put(u.key(), u);
        return u;
    }

    /** Host names the TLS certificate covers: the seed's hosts and the publishers' sites. */
    List<String> tlsHosts() {
        List<String> hosts = new ArrayList<>();
        for (JsonElement h : seed.getAsJsonArray("hosts")) {
            hosts.add(h.getAsString());
        }
        for (JsonElement s : seed.getAsJsonArray("sources")) {
            hosts.add(s.getAsJsonObject().get("host").getAsString());
        }
        return hosts;
    }

    boolean hasBadWords(String text) {
        if (text != null) {
            for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (badWords.contains(word)) {
                    return true;
                }
            }
        }
        return false;
    }

    Cluster clusterFor(long id) {
        Cluster c = clusters.get(id);
        return c != null ? c : items.containsKey(id) ? items.get(id).cluster : null;
    }

    /** Visible top-level comments on one target, newest first. */
    List<Cmt> commentsOn(String type, long forId) {
        List<Cmt> list = new ArrayList<>();
        for (Cmt c : comments.values()) {
            if (c.parent == null && c.forId == forId && c.type.equals(type) && c.visible()) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingLong((Cmt c) -> c.time).reversed());
        return list;
    }

    /** All visible comments and replies on one target. */
    List<Cmt> allCommentsOn(String type, long forId) {
        List<Cmt> list = new ArrayList<>();
        for (Cmt c : comments.values()) {
            if (c.forId == forId && c.type.equals(type) && c.visible()) {
                list.add(c);
            }
        }
        return list;
    }

    int clusterCommentCount(Cluster c) {
        int n = 0;
        for (Item i : c.items) {
            n += allCommentsOn("", i.id).size();
        }
        return n;
    }

    static int count(Map<String, Vote> votes, int dir) {
        int n = 0;
        for (Vote v : votes.values()) {
            n += v.dir == dir ? 1 : 0;
        }
        return n;
    }

    /** Points for commenting (comments, community entries, and up votes on them) and for tagging. */
    int commentingPoints(User u, long until) {
        int points = 0;
        for (Cmt c : comments.values()) {
            if (c.author == u && c.visible()) {
                points += c.time <= until ? 10 : 0;
                for (Vote v : c.votes.values()) {
                    points += v.dir > 0 && v.time <= until ? 2 : 0;
                }
            }
        }
        for (Entry e : entries.values()) {
            if (e.author == u && e.shown()) {
                points += e.postTime <= until ? 5 : 0;
                for (Vote v : e.votes.values()) {
                    points += v.dir > 0 && v.time <= until ? 2 : 0;
                }
            }
        }
        return points;
    }

    int editingPoints(User u, long until) {
        int points = 0;
        for (TagVote t : tagVotes) {
            points += t.user == u && t.time <= until ? 5 : 0;
        }
        return points;
    }

    static int level(int points) {
        int level = 0;
        for (int i = 1; i < LEVELS.length; i++) {
            level = points >= LEVELS[i] ? i : level;
        }
        return level;
    }

    /** Times at which the user did something earning points of the given badge type, oldest first. */
    List<Long> activityTimes(User u, String badgeType) {
        List<Long> times = new ArrayList<>();
        if (badgeType.equals("editor")) {
            for (TagVote t : tagVotes) {
                if (t.user == u) {
                    times.add(t.time);
                }
            }
        } else {
            for (Cmt c : comments.values()) {
                if (c.author == u && c.visible()) {
                    times.add(c.time);
                    c.votes.values().forEach(v -> times.add(v.time));
                }
            }
            for (Entry e : entries.values()) {
                if (e.author == u && e.shown()) {
                    times.add(e.postTime);
                    e.votes.values().forEach(v -> times.add(v.time));
                }
            }
        }
        Collections.sort(times);
        return times;
    }

    /** Whether a badge of the given kind has seen no activity for two weeks. */
    boolean dusty(User u, String badgeType, long now) {
        List<Long> times = activityTimes(u, badgeType);
        return !times.isEmpty() && now - times.get(times.size() - 1) > 14 * DAY;
    }

    /** Everything the app has sent, as the tests look at it. */
    synchronized View view() {
        View v = new View();
        for (Cmt c : comments.values()) {
            v.comments.add(new CommentView(c.id, c.type, c.forId, c.parent == null ? 0 : c.parent.id,
                    c.author.key(), c.body, count(c.votes, 1), count(c.votes, -1), c.reporters.size(), c.deleted));
        }
        for (Entry e : entries.values()) {
            v.entries.add(new EntryView(e.id, e.type, e.mailbox, e.title, e.body, e.author.key(), e.question == null ? 0 : e.question.id,
                    e.accepted, e.shown(), count(e.votes, 1), count(e.votes, -1), new LinkedHashMap<>(e.pollVotes)));
        }
        for (Device d : devices) {
            v.deviceTokens.add(new DeviceView(d.user.key(), d.subsystem, d.token, d.hash, String.valueOf(d.registration)));
        }
        for (Invite i : invites) {
            v.invites.add(new InviteView(i.from.key(), i.id, i.installedDevice));
        }
        for (User u : users.values()) {
            v.users.add(new UserView(u.key(), u.displayName, u.tagline, new ArrayList<>(u.following),
                    commentingPoints(u, Long.MAX_VALUE) + editingPoints(u, Long.MAX_VALUE) + u.readingPoints + u.sourcesPoints));
        }
        v.sharePings.addAll(sharePings);
        synchronized (requests) {
            v.requests.addAll(requests);
        }
        return v;
    }

    /** A snapshot of the state for tests. */
    public static final class View {
        public final List<CommentView> comments = new ArrayList<>();
        public final List<EntryView> entries = new ArrayList<>();
        public final List<DeviceView> deviceTokens = new ArrayList<>();
        public final List<InviteView> invites = new ArrayList<>();
        public final List<UserView> users = new ArrayList<>();
        /** "PUT url" for each share ping. */
        public final List<String> sharePings = new ArrayList<>();
        /** "METHOD url" for each request served. */
        public final List<String> requests = new ArrayList<>();
    }

    /** parentId is 0 for a top-level comment; type is "" for an article (forId = item id). */
    public record CommentView(long id, String type, long forId, long parentId, String author, String body,
                              int upVotes, int downVotes, int reports, boolean deleted) {
    }

    /** A community entry; questionId is 0 but for answers; shown is false once deleted or hidden by reports. */
    public record EntryView(long id, String type, String mailbox, String title, String body, String author, long questionId,
                            boolean accepted, boolean shown, int upVotes, int downVotes, Map<String, String> pollVotes) {
    }

    /** registration: the last registration body the device sent (JSON). */
    public record DeviceView(String user, String subsystem, String token, long hash, String registration) {
    }

    /** key is "network:userName"; following holds such keys; points is the profile's total. */
    public record UserView(String key, String displayName, String tagline, List<String> following, int points) {
    }

    /** installedDevice is null until someone installs from the invite. */
    public record InviteView(String from, String inviteId, String installedDevice) {
    }

    static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }
}
