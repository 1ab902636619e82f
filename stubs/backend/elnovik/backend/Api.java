package elnovik.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elnovik.backend.LocalBackend.Request;
import elnovik.backend.LocalBackend.Response;
import elnovik.backend.Store.Cluster;
import elnovik.backend.Store.Cmt;
import elnovik.backend.Store.Device;
import elnovik.backend.Store.Entry;
import elnovik.backend.Store.Invite;
import elnovik.backend.Store.Item;
import elnovik.backend.Store.TagVote;
import elnovik.backend.Store.User;
import elnovik.backend.Store.Vote;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static elnovik.backend.Store.DAY;
import static elnovik.backend.Store.HOUR;
import static elnovik.backend.Store.LEVELS;
import static elnovik.backend.Store.count;

/**
 * The stand-in backend's endpoints, as the app's callers use them, and the outside hosts the app
 * reaches (ad config, trial server, link and invite hosts, Play Store pages, avatars, thumbnails,
 * publishers' pages). Every answer is worked out from the Store.
 */
final class Api {

    private static final Gson GSON = new Gson();
    private static final Set<String> NETWORKS = new HashSet<>(Arrays.asList("Facebook", "Twitter", "Google", "AndroidDevice"));
    private static final String BOT = "Elnovik_AnswerBot";

    private final Store store;
    private final Set<String> backendHosts = new HashSet<>();
    private final Map<String, String> publisherHosts = new TreeMap<>();
    private final List<Route> routes = new ArrayList<>();

    private interface Handler {
        Object run(Request r, String[] g, JsonObject body) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    /** An error answer: {success:false, error} with the given status (and headers). */
    static final class Fail extends RuntimeException {
        final int code;
        final Map<String, String> headers = new LinkedHashMap<>();

        Fail(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    Api(Store store) {
        this.store = store;
        for (JsonElement h : store.seed.getAsJsonArray("backendHosts")) {
            backendHosts.add(h.getAsString());
        }
        for (JsonElement s : store.seed.getAsJsonArray("sources")) {
            publisherHosts.put(s.getAsJsonObject().get("host").getAsString(), s.getAsJsonObject().get("name").getAsString());
        }
        news();
        comments();
        people();
        community();
    }

    private void on(String method, String regex, Handler h) {
        routes.add(new Route(method, regex, h));
    }

    Response handle(Request r) {
        store.requests.add(r.method + " " + r.url());
        try {
            synchronized (store) {
                Object out = route(r);
                return out instanceof Response ? (Response) out : json(200, (JsonElement) out);
            }
        } catch (Fail f) {
            Response resp = json(f.code, o("success", false, "error", f.getMessage()));
            resp.headers.putAll(f.headers);
            return resp;
        } catch (Exception e) {
            return json(500, o("success", false, "error", String.valueOf(e)));
        }
    }

    private Object route(Request r) throws Exception {
        List<String> seg = r.segments();
        if (backendHosts.contains(r.host) && !seg.isEmpty()) {
            String rest = r.path.substring(r.path.indexOf('/', 1) + 1);
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(rest);
                if (route.method.contains(r.method) && m.matches()) {
                    String[] g = new String[m.groupCount() + 1];
                    g[0] = seg.get(0);
                    for (int i = 1; i < g.length; i++) {
                        g[i] = m.group(i) == null ? null : Request.decode(m.group(i));
                    }
                    JsonObject body = r.body.length == 0 ? new JsonObject() : parse(r.bodyText());
                    return route.handler.run(r, g, body);
                }
            }
            throw new Fail(404, "No such endpoint: " + rest);
        }
        return otherHost(r, seg);
    }

    private static JsonObject parse(String text) {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "Body is not a JSON object");
        }
    }

    // ---------------------------------------------------------------- news

    private void news() {
        on("GET", "api6/([^/]+)/get_mixed_summary_global/(\\d+)/([^/]+)/(\\d+)/(\\d+)\\.json", (r, g, b) ->
                feed(r, g[0], Integer.parseInt(g[2]), g[3].equals("All Topics") ? List.of() : List.of(g[3]),
                        Integer.parseInt(g[4]), Integer.parseInt(g[5])));
        on("GET", "api6/([^/]+)/get_my_news_global/(\\d+)/(\\d+)/(\\d+)/(.+)\\.json", (r, g, b) -> {
            List<String> topics = new ArrayList<>();
            for (String t : r.path.replaceFirst(".*/get_my_news_global/\\d+/\\d+/\\d+/", "").replaceFirst("\\.json$", "").split("/")) {
                topics.add(Request.decode(t));
            }
            return feed(r, g[0], Integer.parseInt(g[2]), topics, Integer.parseInt(g[3]), Integer.parseInt(g[4]));
        });
        on("GET", "api6/([^/]+)/get_cluster_global/(\\d+)\\.json", (r, g, b) ->
                clusterJson(cluster(Long.parseLong(g[2])), g[0], "1".equals(r.query.get("proprietaryContent"))));
        on("GET", "api3/([^/]+)/get_notifications_summary/(\\d+)/(\\d+)\\.json", (r, g, b) -> {
            List<Cluster> list = new ArrayList<>();
            for (Cluster c : store.clusters.values()) {
                if (c.alert) {
                    list.add(c);
                }
            }
            list.sort(Comparator.comparingLong(Cluster::time).reversed());
            return page(list, g[0], true, Integer.parseInt(g[2]), Integer.parseInt(g[3]));
        });
        on("GET", "api3/([^/]+)/get_item/(\\d+)\\.json", (r, g, b) -> {
            Item i = item(Long.parseLong(g[2]));
            return o("itemId", i.id, "clusterID", i.cluster.id, "locale", g[0], "previewText", i.preview,
                    "uniqueTopic", i.cluster.topics.get(0));
        });
        on("GET", "api3/android/get_item/(\\d+)\\.html", (r, g, b) -> {
            Item i = item(Long.parseLong(g[1]));
            StringBuilder html = new StringBuilder("<html><body>");
            List<String> paragraphs = i.body.isEmpty() ? List.of(i.preview) : i.body;
            for (int p = 0; p < paragraphs.size(); p++) {
                html.append("<p>").append(esc(paragraphs.get(p))).append("</p>");
                if (p == 0 && i.image != null) {
                    html.append("<img src=\"").append(imageUrl(g[0], i.image)).append("\"/>");
                }
                if (p == 0 && i.video != null) {
                    html.append("<video src=\"").append(esc(i.video)).append("\"></video>");
                }
            }
            return new Response(200, "text/html; charset=utf-8", html.append("</body></html>").toString());
        });
        on("GET", "api2/get_item/(\\d+)\\.json", (r, g, b) -> itemJson(item(Long.parseLong(g[1])), g[0]));
        on("GET", "config/([^/]+)/sections\\.json", (r, g, b) -> Store.strings(topicsByPopularity(g[0])));
        on("GET", "config/([^/]+)/recommendations\\.json", (r, g, b) -> o("apps_v2", store.seed.get("apps")));
        on("GET", "api4/([^/]+)/autocomplete/([^/]+)\\.json", (r, g, b) -> {
            String q = g[2].trim().toLowerCase(Locale.ROOT);
            List<String> starts = new ArrayList<>(), contains = new ArrayList<>();
            for (String t : topicsByPopularity(g[0])) {
                String lower = t.toLowerCase(Locale.ROOT);
                (lower.startsWith(q) ? starts : lower.contains(q) ? contains : new ArrayList<String>()).add(t);
            }
            starts.addAll(contains);
            return Store.strings(starts.subList(0, Math.min(10, starts.size())));
        });
        on("GET", "api3/([^/]+)/search/([^/]+)\\.json", (r, g, b) -> {
            String[] words = g[2].toLowerCase(Locale.ROOT).trim().split("\\s+");
            List<Item> found = new ArrayList<>();
            for (Item i : store.items.values()) {
                String text = (i.title + " " + i.preview).toLowerCase(Locale.ROOT);
                if (i.cluster.in(g[0]) && Arrays.stream(words).allMatch(text::contains)) {
                    found.add(i);
                }
            }
            found.sort(Comparator.comparingLong((Item i) -> i.time).reversed());
            JsonArray arr = new JsonArray();
            found.forEach(i -> arr.add(itemJson(i, g[0])));
            return o("maxResults", found.size(), "items", arr);
        });
        on("GET", "wimg/([^/]+)", (r, g, b) -> {
            String name = g[1].replaceFirst("\\..*$", "");
            int w = 320, h = 180;
            for (Item i : store.items.values()) {
                if (i.image != null && i.image.startsWith(name + "_")) {
                    String[] dims = i.image.replaceFirst("\\..*$", "").split("_");
                    w = Integer.parseInt(dims[1]);
                    h = Integer.parseInt(dims[2]);
                }
            }
            return image(name, w, h, g[1]);
        });
        on("POST", "api/([^/]+)/item_opened\\.json", (r, g, b) -> {
            for (Item i : store.items.values()) {
                if (i.uri.equals(str(b, "url"))) {
                    i.opens++;
                    return o("success", true, "opens", i.opens);
                }
            }
            throw new Fail(404, "No such item");
        });
    }

    private JsonObject feed(Request r, String sub, int hours, List<String> topics, int offset, int amount) {
        long now = System.currentTimeMillis();
        boolean proprietary = "1".equals(r.query.get("proprietaryContent"));
        String sortBy = r.query.getOrDefault("sortBy", "");
        List<Cluster> list = new ArrayList<>();
        for (Cluster c : store.clusters.values()) {
            boolean inTopics = topics.isEmpty() || c.topics.stream().anyMatch(t -> topics.stream().anyMatch(t::equalsIgnoreCase));
            boolean shown = (proprietary || c.items.stream().anyMatch(i -> !i.proprietary)) && c.in(sub);
            if ((hours == 0 || c.time() >= now - hours * HOUR) && inTopics && shown) {
                list.add(c);
            }
        }
        Comparator<Cluster> newest = Comparator.comparingLong(Cluster::time).reversed();
        if (sortBy.equals("newest")) {
            list.sort(newest);
        } else if (sortBy.equals("discussed")) {
            list.sort(Comparator.comparingInt(store::clusterCommentCount).reversed().thenComparing(newest));
        } else {
            list.sort(Comparator.comparingDouble((Cluster c) -> c.prominence).reversed().thenComparing(newest));
        }
        return page(list, sub, proprietary, offset, amount);
    }

    private JsonObject page(List<Cluster> list, String sub, boolean proprietary, int offset, int amount) {
        JsonArray arr = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + amount); i++) {
            arr.add(clusterJson(list.get(i), sub, proprietary));
        }
        return o("maxResults", list.size(), "clusters", arr);
    }

    private JsonObject clusterJson(Cluster c, String sub, boolean proprietary) {
        JsonArray filed = new JsonArray(), related = new JsonArray();
        c.topics.forEach(t -> filed.add(o("_1", t, "_2", t)));
        c.items.stream().filter(i -> proprietary || !i.proprietary).forEach(i -> related.add(itemJson(i, sub)));
        return o("clusterID", c.id, "prominence", c.prominence, "maxItemsCount", related.size(), "filedUnder", filed,
                "relatedItems", related);
    }

    private JsonObject itemJson(Item i, String sub) {
        return o("itemID", i.id, "clusterID", i.cluster.id, "associatedSource", i.source, "title", i.title, "uri", i.uri,
                "thumbnailUrl", i.image == null ? "None" : imageUrl(sub, i.image), "previewText", i.preview,
                "moreImageNames", i.image == null ? List.of() : List.of(i.image), "proprietaryContent", i.proprietary,
                "durationSeconds", i.duration, "publicationDate", i.time);
    }

    private String imageUrl(String sub, String image) {
        return "http://" + store.seed.get("staticHost").getAsString() + "/" + sub + "/wimg/" + image.split("_")[0]
                + "." + image.split("\\.")[1];
    }

    /** Every topic the edition's news is filed under, most clusters in the last week first. */
    private List<String> topicsByPopularity(String sub) {
        long weekAgo = System.currentTimeMillis() - 7 * DAY;
        Map<String, int[]> counts = new TreeMap<>();
        for (Cluster c : store.clusters.values()) {
            for (String t : c.in(sub) ? c.topics : List.<String>of()) {
                int[] n = counts.computeIfAbsent(t, k -> new int[2]);
                n[0] += c.time() >= weekAgo ? 1 : 0;
                n[1]++;
            }
        }
        List<String> topics = new ArrayList<>(counts.keySet());
        topics.sort(Comparator.comparingInt((String t) -> counts.get(t)[0]).thenComparingInt(t -> counts.get(t)[1]).reversed());
        return topics;
    }

    /** The app asks for a cluster by the id of one of its items (GetSingleClusterTask), or by its own id. */
    private Cluster cluster(long id) {
        Cluster c = store.clusterFor(id);
        if (c == null) {
            throw new Fail(404, "No such cluster");
        }
        return c;
    }

    private Item item(long id) {
        Item i = store.items.get(id);
        if (i == null) {
            throw new Fail(404, "No such item");
        }
        return i;
    }

    // ---------------------------------------------------------------- comments and tags

    private void comments() {
        on("GET", "api3/get_cluster_comments/(\\d+)\\.json", (r, g, b) -> {
            Cluster c = store.clusterFor(Long.parseLong(g[1]));
            if (c == null) {
                throw new Fail(404, "No such cluster");
            }
            JsonArray arr = new JsonArray();
            int total = 0;
            for (Item i : c.items) {
                JsonArray list = new JsonArray();
                store.commentsOn("", i.id).forEach(x -> list.add(commentJson(x, g[0])));
                total += store.allCommentsOn("", i.id).size();
                arr.add(o("itemID", i.id, "comments", list, "tags", tagsJson(i.id)));
            }
            return o("clusterID", c.id, "maxCommentsInCluster", total, "items", arr);
        });
        on("GET", "api3/get_clusters_latest_comment/(.+)\\.json", (r, g, b) -> {
            JsonArray clusters = new JsonArray(), itemsArr = new JsonArray();
            for (String id : g[1].split("/")) {
                Cluster c = store.clusterFor(Long.parseLong(id));
                if (c == null) {
                    continue;
                }
                List<Cmt> all = new ArrayList<>();
                for (Item i : c.items) {
                    all.addAll(store.allCommentsOn("", i.id));
                    itemsArr.add(o("itemID", i.id, "clusterID", c.id, "tags", tagsJson(i.id)));
                }
                Cmt last = all.stream().max(Comparator.comparingLong(x -> x.time)).orElse(null);
                clusters.add(o("clusterID", c.id, "requestedItemID", Long.parseLong(id),
                        "lastComment", last == null ? null : commentJson(last, g[0]), "maxCommentsInCluster", all.size()));
            }
            return o("clusters", clusters, "items", itemsArr);
        });
        on("GET", "api3/get_community_comments/(post|poll|question|answer)/(\\d+)\\.json", (r, g, b) -> {
            JsonArray list = new JsonArray();
            store.commentsOn(g[1], Long.parseLong(g[2])).forEach(x -> list.add(commentJson(x, g[0])));
            return o("comments", list);
        });
        on("POST", "api/post_comment\\.json", (r, g, b) -> postComment(r, g[0], b, 0));
        on("POST", "api/post_reply/(\\d+)\\.json", (r, g, b) -> postComment(r, g[0], b, Long.parseLong(g[1])));
        on("POST", "api/(up|down)_vote/(\\d+)\\.json", (r, g, b) -> {
            User u = notBanned(auth(b));
            Cmt c = comment(Long.parseLong(g[2]));
            if (c.author == u) {
                return o("success", false, "error", "Can't vote on own comment", "upVotes", count(c.votes, 1), "downVotes", count(c.votes, -1));
            }
            c.votes.put(u.key(), new Vote(g[1].equals("up") ? 1 : -1, System.currentTimeMillis()));
            return o("success", true, "upVotes", count(c.votes, 1), "downVotes", count(c.votes, -1));
        });
        on("POST", "api/report_abuse/(\\d+)\\.json", (r, g, b) -> {
            User u = auth(b);
            Cmt c = comment(Long.parseLong(g[1]));
            c.reporters.add(u.key());
            Set<String> reporters = new HashSet<>();
            store.comments.values().stream().filter(x -> x.author == c.author).forEach(x -> reporters.addAll(x.reporters));
            if (reporters.size() >= Store.REPORTS_TO_HIDE && c.author.bannedUntil < System.currentTimeMillis()) {
                c.author.bannedUntil = System.currentTimeMillis() + DAY;
            }
            return o("success", true);
        });
        on("POST", "api/(delete|undo_delete)_comment/(\\d+)\\.json", (r, g, b) -> {
            User u = auth(b);
            Cmt c = store.comments.get(Long.parseLong(g[2]));
            if (c == null) {
                throw new Fail(404, "No such comment");
            }
            if (c.author != u) {
                throw new Fail(403, "Not the comment's author");
            }
            c.deleted = g[1].equals("delete");
            return o("success", true);
        });
        on("GET", "api/tags\\.json", (r, g, b) -> store.seed.get("tags"));
        on("POST", "api/post_tag\\.json", (r, g, b) -> {
            User u = auth(b);
            long itemId = item(b.get("forArticle").getAsLong()).id;
            String tag = str(b, "tag");
            boolean known = false;
            for (JsonElement t : store.seed.getAsJsonArray("tags")) {
                known |= t.getAsJsonObject().get("name").getAsString().equals(tag);
            }
            if (!tag.isEmpty() && !known) {
                throw new Fail(400, "Unknown tag");
            }
            store.tagVotes.removeIf(t -> t.user == u && t.itemId == itemId);
            if (!tag.isEmpty()) {
                TagVote t = new TagVote();
                t.user = u;
                t.itemId = itemId;
                t.tag = tag;
                t.time = System.currentTimeMillis();
                store.tagVotes.add(t);
            }
            return o("success", true, "tags", tagsJson(itemId));
        });
        on("POST", "api/get_user_item_tags\\.json", (r, g, b) -> {
            User u = auth(b);
            JsonArray arr = new JsonArray();
            store.tagVotes.stream().filter(t -> t.user == u).forEach(t -> arr.add(o("tag", t.tag, "itemId", t.itemId)));
            return o("success", true, "userItemTags", arr);
        });
    }

    private JsonObject postComment(Request r, String sub, JsonObject b, long parentId) {
        User u = notBanned(auth(b));
        String type = r.query.getOrDefault("type", "");
        long forId = b.get("forArticle").getAsLong();
        boolean exists = type.isEmpty() ? store.items.containsKey(forId)
                : store.entries.containsKey(forId) && store.entries.get(forId).type.equals(type) && store.entries.get(forId).shown();
        if (!exists) {
            throw new Fail(404, "No such item");
        }
        Cmt parent = parentId == 0 ? null : comment(parentId);
        if (parent != null && (parent.forId != forId || !parent.type.equals(type))) {
            throw new Fail(400, "The parent comment is on another item");
        }
        String text = str(b, "body").trim();
        if (text.isEmpty()) {
            return o("success", false, "error", "Comment body is empty");
        }
        if (store.hasBadWords(text)) {
            return o("success", false, "error", "Comment body contains bad words");
        }
        Cmt c = new Cmt();
        c.id = store.nextId++;
        c.type = type;
        c.forId = forId;
        c.author = u;
        c.body = text;
        c.time = System.currentTimeMillis();
        c.parent = parent;
        if (parent != null) {
            parent.replies.add(c);
        }
        store.comments.put(c.id, c);
        return o("success", true, "comment", commentJson(c, sub));
    }

    private JsonObject commentJson(Cmt c, String sub) {
        JsonArray replies = new JsonArray();
        c.replies.stream().filter(Cmt::visible).forEach(x -> replies.add(commentJson(x, sub)));
        return o("id", c.id, "time", c.time, "upVotes", count(c.votes, 1), "downVotes", count(c.votes, -1),
                "clusterId", c.type.isEmpty() ? store.items.get(c.forId).cluster.id : 0, "articleId", c.forId,
                "displayName", c.author.displayName, "body", c.body, "authorNetwork", c.author.network,
                "authorNetworkID", c.author.userName, "badges", badges(c.author, sub), "replies", replies);
    }

    private Cmt comment(long id) {
        Cmt c = store.comments.get(id);
        if (c == null || !c.visible()) {
            throw new Fail(404, "No such comment");
        }
        return c;
    }

    /** Votes per tag on one item, most votes first. */
    private JsonArray tagsJson(long itemId) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        store.tagVotes.stream().filter(t -> t.itemId == itemId).forEach(t -> counts.merge(t.tag, 1, Integer::sum));
        JsonArray arr = new JsonArray();
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(e -> arr.add(o("name", e.getKey(), "count", e.getValue(), "itemId", itemId)));
        return arr;
    }

    // ---------------------------------------------------------------- identities, profiles, follows, devices, invites

    private void people() {
        on("POST", "api2/login_for_comments\\.json", (r, g, b) -> {
            String network = str(b, "networkName"), token = str(b, "accessToken"), secret = str(b, "accessSecret");
            boolean device = network.equals("AndroidDevice");
            // A device logs in with its id as the secret; its token is "Anonymous" or, once it chose one, its nickname.
            if (!NETWORKS.contains(network) || token.isEmpty() || device && secret.isEmpty()) {
                throw new Fail(400, "Invalid credentials");
            }
            String login = device ? secret : account(token);
            User u = store.users.values().stream().filter(x -> x.network.equals(network) && login.equals(x.login)).findFirst()
                    .orElse(null);
            if (u == null) {
                // New names skip those the seed or earlier sign-ins hold.
                long n;
                String userName;
                do {
                    n = store.nextId++;
                    userName = network.equals("Google") ? "g" + n : device ? "device" + n : String.valueOf(n);
                } while (store.users.containsKey(network + ":" + userName));
                u = store.newUser(network, userName, login);
                u.displayName = (device ? "Guest " : "Reader ") + n;
            }
            JsonArray linked = new JsonArray();
            for (String key : u.linked) {
                User l = store.users.get(key);
                linked.add(o("userName", l.userName, "networkName", l.network, "serverKey", l.serverKey, "displayName", l.displayName));
            }
            return o("success", true, "userName", u.userName, "serverKey", u.serverKey, "displayName", u.displayName,
                    "linkedIdentities", linked);
        });
        on("POST", "api/update_display_name\\.json", (r, g, b) -> {
            User u = notBanned(auth(b));
            String name = str(b, "displayName").trim();
            if (name.isEmpty() || store.hasBadWords(name)) {
                return o("success", false, "error", name.isEmpty() ? "Display name is empty" : "Display name contains bad words");
            }
            for (User other : store.users.values()) {
                if (other != u && name.equalsIgnoreCase(other.displayName)) {
                    return o("success", false, "error", "Duplicate display name");
                }
            }
            u.displayName = name;
            return o("success", true, "displayName", name);
        });
        on("POST", "api/link_identity\\.json", (r, g, b) -> {
            User from = auth(b.getAsJsonObject("from")), to = auth(b.getAsJsonObject("to"));
            if (from == to) {
                throw new Fail(400, "An identity can't be linked to itself");
            }
            from.linked.add(to.key());
            to.linked.add(from.key());
            return o("success", true);
        });
        on("POST", "api/migrate_user_data\\.json", (r, g, b) -> {
            User from = auth(b.getAsJsonObject("from")), to = auth(b.getAsJsonObject("to"));
            if (b.has("migrateAchievements") && b.get("migrateAchievements").getAsBoolean() && from != to) {
                store.comments.values().stream().filter(c -> c.author == from).forEach(c -> c.author = to);
                store.entries.values().stream().filter(e -> e.author == from).forEach(e -> e.author = to);
                store.tagVotes.stream().filter(t -> t.user == from).forEach(t -> t.user = to);
                to.readingPoints += from.readingPoints;
                to.sourcesPoints += from.sourcesPoints;
                from.readingPoints = from.sourcesPoints = 0;
            }
            if (b.has("migrateInviteChallenge") && b.get("migrateInviteChallenge").getAsBoolean() && from != to) {
                store.invites.stream().filter(i -> i.from == from).forEach(i -> i.from = to);
                to.inviteEntry = to.inviteEntry == 0 ? from.inviteEntry : Math.min(to.inviteEntry, Math.max(from.inviteEntry, 1));
                from.inviteEntry = 0;
            }
            return o("success", true);
        });
        // One backend holds every subsystem's data here, so there is nothing to copy between them.
        on("POST", "api/([^/]+)/migrate_user_data_from_subsystem/([^/]+)\\.json", (r, g, b) -> {
            auth(b);
            return o("success", true);
        });
        on("POST", "api/(?:([^/]+)/)?get_personal_profile\\.json", (r, g, b) -> {
            User u = store.users.get(str(b, "networkName") + ":" + str(b, "userName"));
            if (!str(b, "serverKey").isEmpty()) {
                u = auth(b);
            }
            if (u == null) {
                return o("success", false, "error", "No such user");
            }
            int commenting = store.commentingPoints(u, Long.MAX_VALUE), editing = store.editingPoints(u, Long.MAX_VALUE);
            return o("success", true, "details", o("displayName", u.displayName, "tagline", u.tagline,
                    "badges", badges(u, g[1] == null ? g[0] : g[1]),
                    "totalPoints", commenting + editing + u.readingPoints + u.sourcesPoints, "commentingPoints", commenting,
                    "editingPoints", editing, "sourcesPoints", u.sourcesPoints, "readingPoints", u.readingPoints));
        });
        on("POST", "api/update_personal_profile\\.json", (r, g, b) -> {
            User u = auth(b);
            String tagline = str(b, "tagline").trim();
            // The app reads only the HTTP status of this call, so a refusal is an error status.
            if (tagline.isEmpty() || tagline.length() > 100 || store.hasBadWords(tagline)) {
                throw new Fail(400, store.hasBadWords(tagline) ? "Tagline contains bad words" : "Tagline must be 1 to 100 characters");
            }
            u.tagline = tagline;
            return o("success", true);
        });
        on("POST", "api/([^/]+)/get_personal_engagements_feed\\.json", (r, g, b) -> {
            User u = auth(b);
            JsonObject feed = o("success", true, "engagements", engagements(u, g[1]), "infeeds", infeeds(u, str(b, "timezone")));
            feed.add("inviteChallengeConfig", challenge());
            feed.addProperty("adsFree", inviteStatus(u).get("achievedWinState").getAsBoolean());
            return feed;
        });
        on("POST", "api/follow_user\\.json", (r, g, b) -> follow(b, true));
        on("POST", "api/unfollow_user\\.json", (r, g, b) -> follow(b, false));
        on("GET", "api/get_follow(?:ing|ers)/([^/]+)/([^/]+)\\.json", (r, g, b) -> {
            User u = store.users.get(g[1] + ":" + g[2]);
            if (u == null) {
                throw new Fail(404, "No such user");
            }
            JsonArray following = new JsonArray(), followers = new JsonArray();
            u.following.forEach(k -> following.add(identity(store.users.get(k))));
            store.users.values().stream().filter(x -> x.following.contains(u.key())).forEach(x -> followers.add(identity(x)));
            return o("user", identity(u), "following", following, "followers", followers);
        });
        on("POST", "api7/([^/]+)/register_android_device_token\\.do", (r, g, b) -> {
            User u = auth(b);
            String token = str(b, "deviceToken");
            if (token.isEmpty()) {
                throw new Fail(400, "No device token");
            }
            long hash = b.has("deviceHash") ? b.get("deviceHash").getAsLong() : -1;
            Device d = store.devices.stream().filter(x -> x.hash == hash || x.token.equals(token)).findFirst().orElse(null);
            if (d == null) {
                d = new Device();
                d.hash = store.random.nextLong() & Long.MAX_VALUE;
                store.devices.add(d);
            }
            d.user = u;
            d.token = token;
            d.subsystem = g[1];
            d.registration = b;
            return o("success", true, "deviceHash", d.hash);
        });
        on("POST DELETE", "api7/([^/]+)/delete_android_device_token\\.do", (r, g, b) -> {
            long hash = b.has("deviceHash") ? b.get("deviceHash").getAsLong() : -1;
            if (!store.devices.removeIf(d -> d.hash == hash && d.token.equals(str(b, "deviceToken")))) {
                throw new Fail(404, "No such device");
            }
            return o("success", true);
        });
        on("POST", "api/([^/]+)/invite_friends\\.json", (r, g, b) -> {
            User u = auth(b);
            long now = System.currentTimeMillis();
            if (b.has("addInviteIds")) {
                if (u.inviteEntry == 0 && now > challenge().get("allowedToJoinBy").getAsLong()) {
                    return o("success", false, "error", "The invite challenge is closed");
                }
                u.inviteEntry = u.inviteEntry == 0 ? now : u.inviteEntry;
                for (JsonElement id : b.getAsJsonArray("addInviteIds")) {
                    Invite i = new Invite();
                    i.from = u;
                    i.id = id.getAsString();
                    i.sent = now;
                    store.invites.add(i);
                }
            }
            return inviteStatus(u);
        });
        on("POST", "api/([^/]+)/installed_from_invite\\.json", (r, g, b) -> {
            Invite i = store.invites.stream().filter(x -> x.id.equals(str(b, "inviteId"))).findFirst().orElse(null);
            String device = str(b, "deviceId");
            if (i == null || i.installedDevice != null || device.isEmpty() || device.equals(i.from.login)) {
                return o("success", false, "error", i == null ? "No such invite" : "The invite can't be used by this device");
            }
            i.installedDevice = device;
            i.sent = System.currentTimeMillis();
            return o("success", true);
        });
        on("POST", "api/send_feedback\\.json", (r, g, b) -> {
            User u = store.users.get(str(b, "networkName") + ":" + str(b, "userName"));
            String who = u != null && u.serverKey.equals(str(b, "serverKey")) ? u.key() : "anonymous";
            store.feedback.add(who + ": " + str(b, "feedback"));
            return o("success", true, "id", store.feedback.size());
        });
    }

    /** The account a social access token stands for: a JWT's subject, otherwise the token itself. */
    private static String account(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                JsonObject claims = parse(new String(java.util.Base64.getUrlDecoder().decode(parts[1]), java.nio.charset.StandardCharsets.UTF_8));
                if (claims.has("sub")) {
                    return claims.get("sub").getAsString();
                }
            } catch (RuntimeException e) {
                // not a JWT
            }
        }
        return token;
    }

    private User auth(JsonObject b) {
        User u = b == null ? null : store.users.get(str(b, "networkName") + ":" + str(b, "userName"));
        if (u == null || !u.serverKey.equals(str(b, "serverKey"))) {
            throw new Fail(401, "Unknown server key");
        }
        return u;
    }

    private static User notBanned(User u) {
        if (u.bannedUntil > System.currentTimeMillis()) {
            Fail f = new Fail(403, "User is banned");
            f.headers.put("X-Riversip-Banned-Until", String.valueOf(u.bannedUntil));
            throw f;
        }
        return u;
    }

    private JsonObject follow(JsonObject b, boolean add) {
        User from = auth(b.getAsJsonObject("from"));
        JsonObject to = b.getAsJsonObject("to");
        User target = store.users.get(str(to, "networkName") + ":" + str(to, "userName"));
        if (target == null) {
            throw new Fail(404, "No such user");
        }
        if (target == from) {
            throw new Fail(400, "Can't follow yourself");
        }
        if (add) {
            from.following.add(target.key());
        } else {
            from.following.remove(target.key());
        }
        return o("success", true);
    }

    private static JsonObject identity(User u) {
        return o("networkName", u.network, "userName", u.userName, "displayName", u.displayName);
    }

    private JsonArray badges(User u, String sub) {
        JsonArray arr = new JsonArray();
        long now = System.currentTimeMillis();
        for (String type : new String[]{"reader", "commenter", "editor"}) {
            int points = type.equals("reader") ? u.readingPoints
                    : type.equals("commenter") ? store.commentingPoints(u, Long.MAX_VALUE) : store.editingPoints(u, Long.MAX_VALUE);
            int level = Store.level(points);
            arr.add(o("badgeType", type, "subsystem", sub, "ownedLevel", level, "totalPointForOwnedLevel", LEVELS[level],
                    "totalPointsForNextLevel", LEVELS[Math.min(level + 1, LEVELS.length - 1)],
                    "dusty", level > 0 && !type.equals("reader") && store.dusty(u, type, now)));
        }
        return arr;
    }

    /** What happened around the user's comments, tags, badges and community entries, oldest first. */
    private JsonArray engagements(User u, String sub) {
        List<JsonObject> list = new ArrayList<>();
        for (Cmt c : store.comments.values()) {
            if (c.author != u || !c.visible()) {
                continue;
            }
            String commentType = c.type.isEmpty() ? "article" : c.type;
            Cmt last = c.replies.stream().filter(x -> x.visible() && x.author != u).max(Comparator.comparingLong(x -> x.time)).orElse(null);
            if (last != null) {
                long replies = c.replies.stream().filter(x -> x.visible() && x.author != u).count();
                list.add(engagement("GOT-REPLIES-ON-COMMENT", last.time, target(c.type, c.forId, sub, "commentId", c.id,
                        "numReplies", replies, "firstUser", firstUser(last.author), "commentType", commentType)));
            }
            Map.Entry<String, Vote> up = lastVote(c.votes);
            if (up != null) {
                list.add(engagement("GOT-VOTES-ON-COMMENT", up.getValue().time, target(c.type, c.forId, sub, "commentId", c.id,
                        "upvotes", count(c.votes, 1), "downvotes", count(c.votes, -1), "upvotesTotal", count(c.votes, 1),
                        "firstUser", firstUser(store.users.get(up.getKey())), "commentType", commentType)));
            }
        }
        for (TagVote t : store.tagVotes) {
            if (t.user == u) {
                long after = store.tagVotes.stream().filter(x -> x.itemId == t.itemId && x.tag.equals(t.tag) && x.time > t.time).count();
                list.add(engagement("TAGGED-AN-ITEM", t.time, target("", t.itemId, sub, "points", 5, "upvotesAfterMe", after)));
            }
        }
        for (String type : new String[]{"commenter", "editor"}) {
            int level = 0;
            long lastTime = 0;
            for (long time : store.activityTimes(u, type)) {
                int points = type.equals("editor") ? store.editingPoints(u, time) : store.commentingPoints(u, time);
                if (Store.level(points) > level) {
                    level = Store.level(points);
                    list.add(engagement("BADGE-OBTAINED", time, o("badgeType", type, "ownedLevel", level, "subsystem", sub, "points", points)));
                }
                lastTime = time;
            }
            if (level > 0 && store.dusty(u, type, System.currentTimeMillis())) {
                list.add(engagement("BADGE-GOT-DUSTY", lastTime + 14 * DAY, o("badgeType", type, "ownedLevel", level, "subsystem", sub)));
            }
        }
        for (Entry e : store.entries.values()) {
            if (e.author != u || !e.shown()) {
                continue;
            }
            if (!e.pollVotes.isEmpty()) {
                long time = e.pollVoteTimes.values().stream().max(Long::compare).orElse(e.postTime);
                list.add(engagement("POLL-VOTES", time, target(e.type, e.id, sub, "pollID", e.id, "options", e.options,
                        "totalVotes", e.pollVotes.size(), "objectType", "poll", "objectID", e.id)));
            }
            Map.Entry<String, Vote> up = lastVote(e.votes);
            if (up != null) {
                list.add(engagement("UGC-ENTRY-VOTES", up.getValue().time, target(e.type, e.id, sub, "objectType", e.type, "objectID", e.id,
                        "upvotes", count(e.votes, 1), "downvotes", count(e.votes, -1), "firstUser", firstUser(store.users.get(up.getKey())))));
            }
            List<Cmt> others = new ArrayList<>(store.allCommentsOn(e.type, e.id));
            others.removeIf(x -> x.author == u);
            Cmt last = others.stream().max(Comparator.comparingLong(x -> x.time)).orElse(null);
            if (last != null) {
                list.add(engagement("UGC-ENTRY-DISCUSSION", last.time, target(e.type, e.id, sub, "objectType", e.type, "objectID", e.id,
                        "numReplies", others.size(), "firstUser", firstUser(last.author))));
            }
        }
        list.sort(Comparator.comparingLong(j -> j.get("time").getAsLong()));
        JsonArray arr = new JsonArray();
        list.forEach(arr::add);
        return arr;
    }

    private static Map.Entry<String, Vote> lastVote(Map<String, Vote> votes) {
        return votes.entrySet().stream().filter(v -> v.getValue().dir > 0).max(Comparator.comparingLong(v -> v.getValue().time)).orElse(null);
    }

    private static JsonObject engagement(String type, long time, JsonObject details) {
        return o("engagementType", type, "time", time, "details", details);
    }

    /** Engagement details about an article (type "") or a community entry, plus the given fields. */
    private JsonObject target(String type, long id, String sub, Object... kv) {
        JsonObject d = o(kv);
        d.addProperty("itemId", id);
        if (type.isEmpty()) {
            Item i = store.items.get(id);
            d.addProperty("headline", i.title);
            d.add("moreImageNames", GSON.toJsonTree(i.image == null ? List.of() : List.of(i.image)));
        } else {
            Entry e = store.entries.get(id);
            d.addProperty("headline", e.question != null ? e.question.title : e.title);
        }
        d.addProperty("subsystem", sub);
        return d;
    }

    private static JsonObject firstUser(User u) {
        return o("displayName", u.displayName, "networkName", u.network, "networkUserId", u.userName);
    }

    private JsonArray infeeds(User u, String timezone) {
        ZoneId zone;
        try {
            zone = ZoneId.of(timezone);
        } catch (RuntimeException e) {
            zone = ZoneId.of("UTC");
        }
        long dayStart = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
        int votesToday = 0;
        for (Cmt c : store.comments.values()) {
            votesToday += c.author == u ? c.votes.values().stream().filter(v -> v.dir > 0 && v.time >= dayStart).count() : 0;
        }
        for (Entry e : store.entries.values()) {
            votesToday += e.author == u ? e.votes.values().stream().filter(v -> v.dir > 0 && v.time >= dayStart).count() : 0;
        }
        int popularTags = 0;
        for (TagVote t : store.tagVotes) {
            JsonArray tags = tagsJson(t.itemId);
            popularTags += t.user == u && t.time >= dayStart && tags.get(0).getAsJsonObject().get("name").getAsString().equals(t.tag) ? 1 : 0;
        }
        JsonArray arr = new JsonArray();
        arr.add(o("infeedType", "TOTAL-POINTS", "details", o()));
        arr.add(o("infeedType", "NEXT-BADGE", "details", o()));
        if (votesToday > 0) {
            arr.add(o("infeedType", "UPVOTES-STREAK", "details", o("votesReceivedToday", votesToday)));
        }
        if (popularTags > 0) {
            arr.add(o("infeedType", "POPULAR-TAGS-STREAK", "details", o("popularTagsToday", popularTags)));
        }
        return arr;
    }

    private JsonObject challenge() {
        JsonObject c = store.seed.getAsJsonObject("inviteChallenge");
        return o("allowedToJoinBy", store.started + c.get("joinWithinDays").getAsLong() * DAY,
                "requiredInstalls", c.get("requiredInstalls").getAsInt(),
                "daysGivenToComplete", c.get("daysGivenToComplete").getAsInt(), "customMessage", c.get("customMessage").getAsString());
    }

    private JsonObject inviteStatus(User u) {
        JsonObject c = challenge();
        long end = u.inviteEntry + c.get("daysGivenToComplete").getAsLong() * DAY;
        int installs = 0, pending = 0;
        for (Invite i : store.invites) {
            if (i.from == u) {
                installs += i.installedDevice != null && i.sent <= end ? 1 : 0;
                pending += i.installedDevice == null ? 1 : 0;
            }
        }
        return o("success", true, "numInstallsObtained", installs, "numPendingInvites", pending, "entryDate", u.inviteEntry,
                "achievedWinState", u.inviteEntry > 0 && installs >= c.get("requiredInstalls").getAsInt());
    }

    // ---------------------------------------------------------------- community

    private void community() {
        on("GET", "api/([^/]+)/community/mailboxes\\.json", (r, g, b) -> o("mailboxes", store.seed.get("mailboxes")));
        on("GET", "api3?/([^/]+)/community/feed/([^/]+)\\.json", (r, g, b) -> {
            List<Entry> list = new ArrayList<>();
            for (Entry e : store.entries.values()) {
                if (e.question == null && e.shown() && e.subsystem.equals(g[1]) && e.mailbox.equalsIgnoreCase(g[2])) {
                    list.add(e);
                }
            }
            list.sort(Comparator.comparingLong((Entry e) -> e.updateTime).reversed());
            JsonArray arr = new JsonArray();
            list.forEach(e -> arr.add(entryJson(e, false)));
            return o("result", arr, "mailboxes", store.seed.get("mailboxes"));
        });
        on("POST", "api/([^/]+)/community/(post|poll|question)/create/([^/]+)\\.json", (r, g, b) -> {
            User u = notBanned(auth(b.getAsJsonObject("author")));
            Entry e = new Entry();
            e.type = g[2];
            e.subsystem = g[1];
            e.mailbox = g[3];
            e.author = u;
            String error = fill(e, b);
            if (error != null) {
                return o("success", false, "error", error);
            }
            e.id = store.nextId++;
            e.postTime = e.updateTime = System.currentTimeMillis();
            store.entries.put(e.id, e);
            return o("success", true, e.type + "ID", e.id);
        });
        on("POST", "api/community/(post|question|answer)/edit/(\\d+)\\.json", (r, g, b) -> {
            User u = notBanned(auth(b.getAsJsonObject("author")));
            Entry e = entry(g[1], Long.parseLong(g[2]));
            if (e.author != u) {
                return o("success", false, "error", "Not the entry's author");
            }
            Entry edited = new Entry();
            edited.type = e.type;
            String error = fill(edited, b);
            if (error != null) {
                return o("success", false, "error", error);
            }
            e.title = edited.title;
            e.body = edited.body;
            e.updateTime = System.currentTimeMillis();
            return o("success", true);
        });
        on("POST", "api/community/poll/cast_vote\\.json", (r, g, b) -> {
            User u = auth(b.getAsJsonObject("voter"));
            JsonObject vote = b.getAsJsonObject("vote");
            Entry poll = entry("poll", vote.get("forPoll").getAsLong());
            String option = str(vote, "option");
            if (closed(poll) || !poll.options.contains(option)) {
                return o("success", false, "error", closed(poll) ? "Poll is closed" : "No such option", "poll", entryJson(poll, true));
            }
            if (poll.pollVotes.containsKey(u.key())) {
                return o("success", false, "error", "Can't vote twice", "readToken", poll.readTokens.get(u.key()),
                        "votes", pollCounts(poll), "poll", entryJson(poll, true));
            }
            poll.pollVotes.put(u.key(), option);
            poll.pollVoteTimes.put(u.key(), System.currentTimeMillis());
            poll.readTokens.put(u.key(), store.newToken());
            return o("success", true, "poll", entryJson(poll, true), "votes", pollCounts(poll), "readToken", poll.readTokens.get(u.key()));
        });
        on("GET", "api/community/poll/(\\d+)/results\\.json", (r, g, b) -> {
            Entry poll = entry("poll", Long.parseLong(g[1]));
            if (!closed(poll) && !poll.readTokens.containsValue(r.query.getOrDefault("readToken", ""))) {
                return o("success", false, "error", "Poll is still open for votes", "poll", entryJson(poll, true));
            }
            return o("success", true, "poll", entryJson(poll, true), "votes", pollCounts(poll));
        });
        on("POST", "api/community/(post|poll|question|answer)/(up_vote|down_vote|delete|report_abuse)/(\\d+)\\.json", (r, g, b) -> {
            User u = auth(b);
            Entry e = entry(g[1], Long.parseLong(g[3]));
            if (g[2].equals("delete")) {
                e.deleted = e.author == u;
                return e.deleted ? o("success", true) : o("success", false, "error", "Not the entry's author");
            }
            if (g[2].equals("report_abuse")) {
                e.reporters.add(u.key());
                return o("success", true);
            }
            notBanned(u);
            int dir = g[2].equals("up_vote") ? 1 : -1;
            Vote old = e.votes.get(u.key());
            if (e.author == u || old != null && old.dir == dir) {
                return o("success", false, "error", e.author == u ? "Can't vote on own entry" : "Can't vote twice",
                        "upVotes", count(e.votes, 1), "downVotes", count(e.votes, -1));
            }
            e.votes.put(u.key(), new Vote(dir, System.currentTimeMillis()));
            return o("success", true, "upVotes", count(e.votes, 1), "downVotes", count(e.votes, -1));
        });
        on("POST", "api/([^/]+)/community/user_content\\.json", (r, g, b) -> {
            User u = store.users.get(str(b, "networkName") + ":" + str(b, "userName"));
            List<Entry> list = new ArrayList<>();
            for (Entry e : store.entries.values()) {
                // answers are listed inside their questions: the app's entry adapter reads an answer's questionID as a question
                if (u != null && e.author == u && e.question == null && e.shown() && e.subsystem.equals(g[1])) {
                    list.add(e);
                }
            }
            list.sort(Comparator.comparingLong((Entry e) -> e.updateTime).reversed());
            JsonArray arr = new JsonArray();
            list.forEach(e -> arr.add(entryJson(e, false)));
            return arr;
        });
        on("POST", "api/community/question/(\\d+)/answer\\.json", (r, g, b) -> {
            User u = notBanned(auth(b.getAsJsonObject("author")));
            Entry q = entry("question", Long.parseLong(g[1]));
            Entry a = new Entry();
            a.type = "answer";
            String error = fill(a, b);
            if (error != null) {
                return o("success", false, "error", error);
            }
            addAnswer(q, a, u);
            return o("success", true, "answerID", a.id);
        });
        on("POST", "api/community/question/(\\d+)/accept/(\\d+)\\.json", (r, g, b) -> {
            User u = auth(b);
            Entry q = entry("question", Long.parseLong(g[1])), a = entry("answer", Long.parseLong(g[2]));
            if (a.question != q || q.author != u) {
                return o("success", false, "error", a.question != q ? "The answer is to another question" : "Only the asker can accept an answer");
            }
            store.entries.values().stream().filter(x -> x.question == q).forEach(x -> x.accepted = x == a);
            a.visible = true;
            a.updateTime = System.currentTimeMillis();
            return o("success", true);
        });
        on("POST", "api/community/question/(\\d+)/auto_answer\\.json", (r, g, b) -> {
            auth(b);
            Entry q = entry("question", Long.parseLong(g[1]));
            boolean answered = store.entries.values().stream().anyMatch(x -> x.question == q && x.author.userName.equals(BOT));
            Item best = answered ? null : bestItem(q.title + " " + q.body);
            if (best != null) {
                User bot = store.users.get("Elnovik:" + BOT);
                if (bot == null) {
                    bot = store.newUser("Elnovik", BOT, BOT);
                    bot.displayName = "Elnovik Answer Bot";
                }
                Entry a = new Entry();
                a.type = "answer";
                a.body = best.title + "\n" + best.preview + "\n" + best.uri;
                a.visible = false;
                addAnswer(q, a, bot);
            }
            return questionJson(q);
        });
        on("GET", "api/community/question/(\\d+)\\.json", (r, g, b) -> questionJson(entry("question", Long.parseLong(g[1]))));
        on("GET", "api/community/post/(\\d+)\\.json", (r, g, b) -> o("success", true, "post", entryJson(entry("post", Long.parseLong(g[1])), true)));
    }

    /** Takes the entry's text from a create or edit body; the error text when it is refused. */
    private String fill(Entry e, JsonObject b) {
        if (e.type.equals("answer")) {
            e.body = str(b, "answer").trim();
            return e.body.isEmpty() ? "Body is empty" : store.hasBadWords(e.body) ? "Body contains bad words" : null;
        }
        JsonObject p = b.getAsJsonObject(e.type);
        if (p == null) {
            throw new Fail(400, "No " + e.type + " in the body");
        }
        e.title = str(p, "title").trim();
        e.body = str(p, "body");
        if (e.type.equals("poll")) {
            for (JsonElement op : p.getAsJsonArray("options")) {
                if (!op.getAsString().trim().isEmpty()) {
                    e.options.add(op.getAsString().trim());
                }
            }
            long seconds = p.has("expirationDate") ? p.get("expirationDate").getAsLong() : 0;
            e.expires = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : 0;
            if (e.options.size() < 2) {
                return "A poll needs at least two options";
            }
            if (e.options.stream().anyMatch(store::hasBadWords)) {
                return "One of the options contains bad words";
            }
        }
        return e.title.isEmpty() ? "Title is empty" : store.hasBadWords(e.title) ? "Title contains bad words"
                : store.hasBadWords(e.body) ? "Body contains bad words" : null;
    }

    private void addAnswer(Entry q, Entry a, User author) {
        a.id = store.nextId++;
        a.question = q;
        a.author = author;
        a.subsystem = q.subsystem;
        a.mailbox = q.mailbox;
        a.postTime = a.updateTime = System.currentTimeMillis();
        q.updateTime = a.postTime;
        store.entries.put(a.id, a);
    }

    /** The news item sharing the most words of four letters or more with the text, if any. */
    private Item bestItem(String text) {
        Set<String> words = new HashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.length() >= 4) {
                words.add(w);
            }
        }
        Item best = null;
        long bestScore = 0;
        for (Item i : store.items.values()) {
            Set<String> itemWords = new HashSet<>(Arrays.asList((i.title + " " + i.preview).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
            long score = words.stream().filter(itemWords::contains).count();
            if (score > bestScore || score == bestScore && best != null && score > 0 && i.time > best.time) {
                best = i;
                bestScore = score;
            }
        }
        return best;
    }

    private JsonObject questionJson(Entry q) {
        List<Entry> answers = new ArrayList<>();
        store.entries.values().stream().filter(x -> x.question == q && x.shown()).forEach(answers::add);
        answers.sort(Comparator.comparing((Entry a) -> !a.accepted).thenComparing(a -> -count(a.votes, 1)).thenComparingLong(a -> a.postTime));
        JsonArray arr = new JsonArray();
        answers.forEach(a -> arr.add(entryJson(a, true)));
        return o("question", entryJson(q, true), "answers", arr);
    }

    private static boolean closed(Entry poll) {
        return poll.expires > 0 && poll.expires <= System.currentTimeMillis();
    }

    private static JsonObject pollCounts(Entry poll) {
        JsonObject votes = new JsonObject();
        poll.options.forEach(op -> votes.addProperty(op, poll.pollVotes.values().stream().filter(op::equals).count()));
        return votes;
    }

    private Entry entry(String type, long id) {
        Entry e = store.entries.get(id);
        if (e == null || !e.type.equals(type) || !e.shown()) {
            throw new Fail(404, "No such " + type);
        }
        return e;
    }

    /** A community entry as the app's SoapboxEntry types read it; full gives the whole text as previewText. */
    private JsonObject entryJson(Entry e, boolean full) {
        List<Cmt> discussion = store.allCommentsOn(e.type, e.id);
        Set<String> commentators = new LinkedHashSet<>();
        discussion.forEach(c -> commentators.add(c.author.key()));
        Cmt latest = discussion.stream().max(Comparator.comparingLong(c -> c.time)).orElse(null);
        JsonObject j = o("authorNetwork", e.author.network, "authorNetworkID", e.author.userName, "displayName", e.author.displayName,
                "badges", badges(e.author, e.subsystem), "mailbox", e.mailbox, "updateTime", e.updateTime, "postTime", e.postTime,
                "upVotes", count(e.votes, 1), "downVotes", count(e.votes, -1), "commentsCount", discussion.size(),
                "commentatorsCount", commentators.size(), "comment", latest == null ? null : commentJson(latest, e.subsystem),
                "totalVotes", e.type.equals("poll") ? e.pollVotes.size() : e.votes.size());
        String preview = e.body == null || full || e.body.length() <= 200 ? e.body : e.body.substring(0, 200) + "…";
        switch (e.type) {
            case "post":
                return add(j, "postID", e.id, "title", e.title, "body", e.body, "previewText", preview);
            case "poll":
                return add(j, "pollID", e.id, "title", e.title, "options", e.options,
                        "expirationDate", e.expires == 0 ? -1 : Math.max(0, (e.expires - System.currentTimeMillis()) / 1000));
            case "question":
                Entry accepted = store.entries.values().stream().filter(x -> x.question == e && x.accepted && x.shown()).findFirst().orElse(null);
                return add(j, "questionID", e.id, "title", e.title, "body", e.body, "previewText", preview,
                        "answers", store.entries.values().stream().filter(x -> x.question == e && x.shown()).count(),
                        "acceptedAnswer", accepted == null ? null : entryJson(accepted, true));
            default:
                return add(j, "answerID", e.id, "questionID", e.question.id, "isAccepted", e.accepted, "isVisible", e.visible, "body", e.body);
        }
    }

    // ---------------------------------------------------------------- the other hosts

    private Object otherHost(Request r, List<String> seg) throws IOException {
        String host = r.host;
        if (host.equals("ads.adconfig.example")) {
            Matcher m = Pattern.compile("/v1(/.+)/android/([^/]+)/(phone|tablet)").matcher(r.path);
            if (!m.matches()) {
                throw new Fail(404, "No such ad config");
            }
            JsonObject config = store.seed.getAsJsonObject("adConfig").getAsJsonObject(m.group(1));
            JsonArray networks = new JsonArray();
            if (config != null) {
                for (JsonElement n : config.getAsJsonArray("networks")) {
                    JsonObject network = n.getAsJsonObject().deepCopy();
                    if (!network.has("adUnit")) {
                        network.addProperty("adUnit", m.group(1));
                    }
                    networks.add(network);
                }
            }
            return o("sourceUsed", r.query.getOrDefault("source", "default"), "networks", networks,
                    "capLimit", config == null ? null : config.get(m.group(3).equals("tablet") ? "tabletCapLimit" : "capLimit"),
                    "geo", store.seed.get("geo"));
        }
        if (host.equals("iap.billing.example") && seg.size() == 5 && seg.get(2).equals("check_trial")) {
            // The trial server stand-in: a device's trial ends when it is first asked about, so it is always over.
            long first = store.trialChecks.computeIfAbsent(seg.get(3) + "/" + seg.get(4), k -> System.currentTimeMillis());
            return o("isInTrial", false, "timeToExpiration", 0, "trialEndDate", first);
        }
        if (host.equals("go.portal.example") && seg.size() == 3 && seg.get(1).equals("item")) {
            Item i = item(Long.parseLong(seg.get(2)));
            if (r.method.equals("PUT")) {
                store.sharePings.add("PUT " + r.url());
                return o("success", true);
            }
            return page(i.title, "<p>" + esc(i.preview) + "</p><a href=\"" + i.uri + "\">" + esc(i.source) + "</a>");
        }
        if (host.equals("www.invite-host.example") || host.equals("www.portal.example") || host.equals("www.app-vendor.example")) {
            return page(store.seed.get("appTitle").getAsString(), "<p>" + esc(store.seed.get("appTagline").getAsString()) + "</p>");
        }
        if (host.equals("play.google.com")) {
            for (JsonElement a : store.seed.getAsJsonArray("apps")) {
                String pkg = a.getAsJsonObject().get("androidPackage").getAsString();
                if (r.path.equals("/store/apps/details") && pkg.equals(r.query.get("id"))) {
                    return page(a.getAsJsonObject().get("displayName").getAsString(), "<div class=\"details-info\"><div class=\"cover-container\">"
                            + "<img class=\"cover-image\" src=\"/icon/" + pkg + ".png\"/></div></div>");
                }
                if (r.path.equals("/icon/" + pkg + ".png")) {
                    return image(pkg, 96, 96, "icon.png");
                }
            }
        }
        // The stub answers straight away with a generated plain picture, whereas the Graph API's
        // picture edge normally answers with a redirect to the user's profile photo.
        if (host.equals("graph.facebook.com") && seg.size() == 2 && seg.get(1).equals("picture")) {
            return image(seg.get(0), 128, 128, "avatar.jpg");
        }
        if (host.equals("api.twitter.com")) {
            // The stub only checks that an authorization header is present, never that it is
            // valid. It returns just id_str and profile_image_url_https, where Twitter's
            // users/show returns a full user object.
            if (r.path.equals("/1.1/users/show.json") && r.query.containsKey("user_id")) {
                if (r.header("authorization") == null) {
                    throw new Fail(401, "Bad Authentication data");
                }
                return o("id_str", r.query.get("user_id"),
                        "profile_image_url_https", "https://api.twitter.com/avatar/" + r.query.get("user_id") + "_normal.png");
            }
            if (seg.size() == 2 && seg.get(0).equals("avatar")) {
                return image(seg.get(1), 128, 128, seg.get(1));
            }
        }
        if (host.equals("img.youtube.com") && seg.size() == 3) {
            return image(seg.get(1), 480, 360, seg.get(2));
        }
        if (publisherHosts.containsKey(host) && seg.size() == 2 && seg.get(0).equals("article")) {
            Item i = item(Long.parseLong(seg.get(1)));
            StringBuilder body = new StringBuilder("<p><i>" + esc(i.source) + "</i></p>");
            (i.body.isEmpty() ? List.of(i.preview) : i.body).forEach(p -> body.append("<p>").append(esc(p)).append("</p>"));
            return page(i.title, body.toString());
        }
        throw new Fail(404, "Nothing at " + r.url());
    }

    private static Response page(String title, String body) {
        return new Response(200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    /** A plain picture: a colour worked out from the name, lighter towards the bottom. */
    private static Response image(String name, int width, int height, String file) throws IOException {
        String format = file.toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpg";
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0x7f7f7f;
        for (int y = 0; y < height; y++) {
            int lift = (y * 0x60 / height) * 0x010101;
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, rgb + lift);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return new Response(200, format.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
    }

    // ---------------------------------------------------------------- JSON helpers

    private static Response json(int code, JsonElement body) {
        return new Response(code, "application/json; charset=utf-8", GSON.toJson(body));
    }

    /** A JSON object from name/value pairs. */
    static JsonObject o(Object... kv) {
        return add(new JsonObject(), kv);
    }

    private static JsonObject add(JsonObject j, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return j;
    }

    private static String str(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : "";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
