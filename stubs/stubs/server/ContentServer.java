// Stand-in for the app's content server (the "server" address of app.properties): a local HTTP server
// that computes its answers to the app's album, sound, ad and download requests from a small catalogue
// (catalogue.json beside this file), and serves the files the catalogue points at: WAV tones for the
// sounds, solid-colour PNG covers and APK files. Plain Java, no android.* classes.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ContentServer {
    // 专辑列表每页的条数
    private static final int ALBUM_PAGE_SIZE = 6;

    private final String catalogueText;
    private final JSONObject catalogue;
    private final Map<Long, JSONObject> albums = new LinkedHashMap<>();
    private final Map<Long, List<JSONObject>> albumSounds = new HashMap<>();
    private final Map<Long, JSONObject> sounds = new LinkedHashMap<>();
    private final Map<Long, JSONObject> soundAlbum = new HashMap<>();
    private final Map<Integer, JSONObject> categories = new LinkedHashMap<>();
    private final List<Long> recordedTrackIds = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private long sequence;

    public ContentServer() throws IOException {
        catalogueText = new String(Files.readAllBytes(Paths.get("stubs/stubs/server/catalogue.json")), StandardCharsets.UTF_8);
        catalogue = JSON.parseObject(catalogueText, Feature.OrderedField);
        for (JSONObject c : objects(catalogue.getJSONArray("categories"))) {
            categories.put(c.getIntValue("category_id"), c);
        }
        for (JSONObject a : objects(catalogue.getJSONArray("albums"))) {
            long albumId = a.getLongValue("id");
            albums.put(albumId, a);
            List<JSONObject> list = objects(a.getJSONArray("sounds"));
            albumSounds.put(albumId, list);
            for (int i = 0; i < list.size(); i++) {
                JSONObject s = list.get(i);
                s.put("albumId", albumId);
                s.put("orderNum", i + 1);
                sounds.put(s.getLongValue("trackId"), s);
                soundAlbum.put(s.getLongValue("trackId"), a);
            }
        }
    }

    /** 在本机回环地址的 port 端口（0 为任一空闲端口）上开始服务 */
    public ContentServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** 下载统计（mobile/download/record）收到的声音 id，按收到的顺序 */
    public List<Long> getRecordedTrackIds() {
        return recordedTrackIds;
    }

    public static void main(String[] args) throws IOException {
        ContentServer s = new ContentServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.getBaseUrl());
    }

    // ---- 请求分派 ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            List<String> p = new ArrayList<>();
            for (String seg : ex.getRequestURI().getRawPath().split("/")) {
                if (!seg.isEmpty()) {
                    p.add(URLDecoder.decode(seg, "UTF-8"));
                }
            }
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (p.size() == 2 && p.get(0).equals("audio")) {
                audio(ex, p.get(1));
                return;
            }
            if (p.size() == 2 && p.get(0).equals("cover")) {
                cover(ex, p.get(1));
                return;
            }
            if (p.size() == 2 && p.get(0).equals("apk")) {
                apk(ex, p.get(1));
                return;
            }
            JSONObject answer;
            try {
                answer = answer(p, q);
            } catch (NumberFormatException e) {
                answer = error("参数错误");
            }
            if (answer == null) {
                notFound(ex);
            } else {
                send(ex, 200, "application/json;charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain;charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(List<String> p, Map<String, String> q) {
        String path = String.join("/", p);
        if (p.size() >= 2 && p.get(0).equals("subapp")) {
            return subapp(p.subList(2, p.size()), q);
        }
        if (path.equals("subapp_ad/list")) {
            JSONArray ads = catalogue.getJSONObject("ads").getJSONArray(q.get("name"));
            if (ads == null) {
                return error("广告位不存在");
            }
            return ok("data", absolute(objects(ads)));
        }
        if (path.equals("subapp_ad/page")) {
            List<JSONObject> apps = objects(catalogue.getJSONArray("recommend"));
            JSONObject page = page(absolute(apps), num(q, "page", 1), num(q, "size", 10));
            return ok("size", apps.size(), "data", page.get("list"));
        }
        if (path.equals("mobile/album/track")) {
            JSONObject a = albums.get(Long.parseLong(q.get("albumId")));
            if (a == null) {
                return error("专辑不存在");
            }
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject s : albumSounds.get(a.getLongValue("id"))) {
                list.add(albumSound(s));
            }
            int size = num(q, "pageSize", 20);
            return ok("album", albumModel(a), "tracks", page(list, num(q, "pageId", 1), size > 0 ? size : 20));
        }
        if (p.size() == 5 && path.startsWith("mobile/download/") && p.get(3).equals("track")) {
            JSONObject s = sounds.get(Long.parseLong(p.get(4)));
            if (s == null) {
                return error("声音不存在");
            }
            JSONObject a = soundAlbum.get(s.getLongValue("trackId"));
            long seq;
            synchronized (this) {
                seq = ++sequence;
            }
            return ok("downloadUrl", audioUrl(s, 64), "orderNum", s.get("orderNum"), "downloadType", 0,
                    "sequnceId", p.get(2) + "-" + s.get("trackId") + "-" + seq, "uid", a.get("uid"),
                    "nickname", a.get("nickname"), "smallLogo", avatar(a), "albumId", a.get("id"),
                    "albumTitle", a.get("title"), "albumCoverSmall", cover("album" + a.get("id"), 86));
        }
        if (path.equals("mobile/download/record")) {
            long trackId = Long.parseLong(q.get("trackId"));
            if (!sounds.containsKey(trackId)) {
                return error("声音不存在");
            }
            recordedTrackIds.add(trackId);
            return ok();
        }
        if (path.equals("mobile/track/share/content")) {
            JSONObject s = sounds.get(Long.parseLong(q.get("trackId")));
            if (s == null) {
                return error("声音不存在");
            }
            return ok("msg", "", "url", audioUrl(s, 64), "audioUrl", audioUrl(s, 64),
                    "picUrl", cover("track" + s.get("trackId"), 290), "weixinPic", cover("track" + s.get("trackId"), 86));
        }
        if (path.equals("mobile/track/order")) {
            JSONObject s = sounds.get(Long.parseLong(q.get("trackId")));
            if (s == null || s.getLongValue("albumId") != Long.parseLong(q.get("albumId"))) {
                return error("专辑中没有这个声音");
            }
            return ok("data", obj("orderNum", s.get("orderNum")));
        }
        return null;
    }

    /** subapp/{appid}/... 之后的部分；任何 appid 都一样回答 */
    private JSONObject subapp(List<String> p, Map<String, String> q) {
        int pageId = num(q, "page_id", 1);
        if (p.isEmpty()) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : categories.values()) {
                list.add(obj("category_id", c.get("category_id"), "title", c.get("title"),
                        "cover", cover("category" + c.get("category_id"), 150)));
            }
            JSONObject answer = ok("list", list);
            if (q.containsKey("page_id")) {
                answer.put("albums", page(hotAlbums(a -> true), pageId, ALBUM_PAGE_SIZE));
            }
            return answer;
        }
        String route = p.get(0) + "/" + p.size();
        switch (route) {
            case "category/2":
            case "common_category/2": {
                JSONObject c = categories.get(Integer.parseInt(p.get(1)));
                if (c == null) {
                    return error("分类不存在");
                }
                JSONObject page = page(hotAlbums(a -> a.getIntValue("category_id") == c.getIntValue("category_id")), pageId, ALBUM_PAGE_SIZE);
                return p.get(0).equals("category") ? ok("tags", c.get("tags"), "albums", page) : ok("albums", page);
            }
            case "common_tag/3": {
                JSONObject c = categories.get(Integer.parseInt(p.get(1)));
                String tag = p.get(2);
                if (c == null) {
                    return error("分类不存在");
                }
                if (!tag.equals("all") && (c.getJSONArray("tags") == null || !c.getJSONArray("tags").contains(tag))) {
                    return error("标签不存在");
                }
                JSONObject answer = ok();
                answer.putAll(page(hotAlbums(a -> a.getIntValue("category_id") == c.getIntValue("category_id")
                        && (tag.equals("all") || a.getJSONArray("tags") != null && a.getJSONArray("tags").contains(tag))), pageId, ALBUM_PAGE_SIZE));
                return answer;
            }
            case "selected/2": {
                JSONObject a = albums.get(Long.parseLong(p.get(1)));
                if (a == null || a.getJSONArray("selected") == null) {
                    return error("精选专辑不存在");
                }
                List<JSONObject> list = new ArrayList<>();
                for (Object id : a.getJSONArray("selected")) {
                    list.add(albumModel(albums.get(((Number) id).longValue())));
                }
                JSONObject answer = ok();
                answer.putAll(page(list, pageId, ALBUM_PAGE_SIZE));
                return answer;
            }
            case "albums_uptime/1": {
                List<JSONObject> list = new ArrayList<>();
                String ids = q.getOrDefault("album_ids", "");
                for (String id : ids.isEmpty() ? new String[0] : ids.split(",")) {
                    JSONObject a = albums.get(Long.parseLong(id.trim()));
                    if (a == null) {
                        return error("专辑不存在: " + id);
                    }
                    list.add(obj("albumId", a.get("id"), "updatedAt", a.get("updatedAt")));
                }
                return ok("list", list);
            }
            case "tracks/2": {
                JSONObject s = sounds.get(Long.parseLong(p.get(1)));
                if (s == null) {
                    return error("声音不存在");
                }
                JSONObject a = soundAlbum.get(s.getLongValue("trackId"));
                JSONObject c = categories.get(a.getIntValue("category_id"));
                String key = "track" + s.get("trackId");
                return ok("trackId", s.get("trackId"), "title", s.get("title"), "uid", a.get("uid"),
                        "nickname", a.get("nickname"), "userCoverPath", avatar(a),
                        "coverLarge", cover(key, 290), "coverSmall", cover(key, 86),
                        "albumId", a.get("id"), "albumName", a.get("title"),
                        "categoryId", c.get("category_id"), "categoryName", c.get("title"),
                        "intro", s.get("intro"), "lyric", s.get("lyric"),
                        "playUrl32", audioUrl(s, 32), "playUrl64", audioUrl(s, 64),
                        "duration", s.get("duration"), "create_at", s.get("createdAt"), "orderNum", s.get("orderNum"),
                        "plays_counts", s.get("playtimes"), "favorites_counts", s.get("likes"),
                        "comments_counts", s.get("comments"), "shares_counts", s.get("shares"),
                        "filesize", wavLength(s, 32), "mp3size_64", wavLength(s, 64));
            }
            case "albums/4": {
                JSONObject a = albums.get(Long.parseLong(p.get(1)));
                if (!p.get(2).equals("download") || !p.get(3).equals("new")) {
                    return null;
                }
                if (a == null) {
                    return error("专辑不存在");
                }
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject s : albumSounds.get(a.getLongValue("id"))) {
                    list.add(obj("trackId", s.get("trackId"), "title", s.get("title"), "duration", s.get("duration"),
                            "createdAt", s.get("createdAt"), "playtimes", s.get("playtimes"), "orderNum", s.get("orderNum"),
                            "coverSmall", cover("track" + s.get("trackId"), 86), "albumId", a.get("id"),
                            "downloadUrl", audioUrl(s, 64)));
                }
                return ok("data", list);
            }
            case "app_set/1": {
                JSONObject answer = ok();
                answer.putAll(catalogue.getJSONObject("app_set"));
                return answer;
            }
            case "search/1": {
                String kw = q.getOrDefault("kw", "");
                List<JSONObject> albumList = new ArrayList<>();
                for (JSONObject a : albums.values()) {
                    if (a.getString("title").contains(kw)) {
                        albumList.add(obj("id", a.get("id"), "title", a.get("title"), "updated_at", a.get("updatedAt"),
                                "created_at", a.get("createdAt"), "category_id", a.get("category_id"),
                                "cover_path", cover("album" + a.get("id"), 86), "intro", a.get("intro"), "uid", a.get("uid"),
                                "is_v", a.getBooleanValue("is_v"), "nickname", a.get("nickname"), "avatar_path", avatar(a)));
                    }
                }
                List<JSONObject> soundList = new ArrayList<>();
                for (JSONObject s : sounds.values()) {
                    if (s.getString("title").contains(kw)) {
                        JSONObject a = soundAlbum.get(s.getLongValue("trackId"));
                        soundList.add(obj("id", s.get("trackId"), "title", s.get("title"),
                                "play_path_32", audioUrl(s, 32), "play_path_64", audioUrl(s, 64),
                                "duration", s.get("duration"), "created_at", s.get("createdAt"),
                                "count_play", s.get("playtimes"), "count_like", s.get("likes"), "count_comment", s.get("comments"),
                                "nickname", a.get("nickname"), "uid", a.get("uid"), "album_id", a.get("id"), "album_title", a.get("title"),
                                "smallLogo", cover("track" + s.get("trackId"), 86), "album_cover_path", cover("album" + a.get("id"), 86),
                                "avatar_path", avatar(a)));
                    }
                }
                return ok("albums", albumList, "sounds", soundList);
            }
            default:
                return null;
        }
    }

    // ---- 数据的各种形式 ----

    private List<JSONObject> hotAlbums(Predicate<JSONObject> filter) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : albums.values()) {
            if (filter.test(a)) {
                String key = "album" + a.get("id");
                list.add(obj("id", a.get("id"), "title", a.get("title"), "intro", a.get("intro"),
                        "category_id", a.get("category_id"), "createdAt", a.get("createdAt"), "updatedAt", a.get("updatedAt"),
                        "coverSmall", cover(key, 86), "coverLarge", cover(key, 290), "uid", a.get("uid"),
                        "nickname", a.get("nickname"), "is_v", a.getBooleanValue("is_v"),
                        "album_counts", albumCounts(a), "selected", a.containsKey("selected")));
            }
        }
        return list;
    }

    private JSONObject albumModel(JSONObject a) {
        String key = "album" + a.get("id");
        int tracks = albumSounds.get(a.getLongValue("id")).size();
        return obj("albumId", a.get("id"), "title", a.get("title"), "intro", a.get("intro"),
                "categoryId", a.get("category_id"), "createdAt", a.get("createdAt"), "updatedAt", a.get("updatedAt"),
                "coverSmall", cover(key, 86), "coverLarge", cover(key, 290), "album_cover_path_86", cover(key, 86),
                "uid", a.get("uid"), "nickname", a.get("nickname"), "avatarPath", avatar(a), "smallLogo", avatar(a),
                "isVerified", a.getBooleanValue("is_v"), "album_counts", albumCounts(a),
                "tracks", tracks, "tracks_counts", tracks, "selected", a.containsKey("selected"));
    }

    private JSONObject albumSound(JSONObject s) {
        String key = "track" + s.get("trackId");
        return obj("trackId", s.get("trackId"), "title", s.get("title"), "coverSmall", cover(key, 86),
                "coverLarge", cover(key, 290), "playtimes", s.get("playtimes"), "playUrl32", audioUrl(s, 32),
                "playUrl64", audioUrl(s, 64), "albumId", s.get("albumId"), "duration", s.get("duration"),
                "createdAt", s.get("createdAt"));
    }

    /** 节目数：精选专辑是它列出的专辑数，其他专辑是声音数 */
    private int albumCounts(JSONObject a) {
        JSONArray selected = a.getJSONArray("selected");
        return selected != null ? selected.size() : albumSounds.get(a.getLongValue("id")).size();
    }

    private String cover(String key, int size) {
        return getBaseUrl() + "cover/" + key + "_" + size + "x" + size + ".png";
    }

    private String avatar(JSONObject album) {
        return cover("user" + album.get("uid"), 60);
    }

    private String audioUrl(JSONObject s, int kbps) {
        return getBaseUrl() + "audio/" + s.get("trackId") + "_" + kbps + ".wav";
    }

    /** 目录里的相对地址（cover、link）接上本服务器的根地址 */
    private List<JSONObject> absolute(List<JSONObject> items) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : items) {
            JSONObject copy = new JSONObject(true);
            for (Map.Entry<String, Object> e : item.entrySet()) {
                boolean url = (e.getKey().equals("cover") || e.getKey().equals("link")) && !((String) e.getValue()).startsWith("http");
                copy.put(e.getKey(), url ? getBaseUrl() + e.getValue() : e.getValue());
            }
            list.add(copy);
        }
        return list;
    }

    private static JSONObject page(List<JSONObject> all, int pageId, int pageSize) {
        int from = Math.min(all.size(), Math.max(0, (pageId - 1) * pageSize));
        return obj("totalCount", all.size(), "maxPageId", (all.size() + pageSize - 1) / pageSize, "pageSize", pageSize,
                "list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize))));
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static JSONObject ok(Object... kv) {
        JSONObject o = obj("ret", 0);
        o.putAll(obj(kv));
        return o;
    }

    private static JSONObject error(String msg) {
        return obj("ret", 1, "msg", msg);
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    private static int num(Map<String, String> q, String key, int def) {
        return q.containsKey(key) ? Integer.parseInt(q.get(key)) : def;
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    // ---- 文件 ----

    private interface Source {
        void read(long pos, byte[] buf, int len);
    }

    /** audio/{trackId}_{32|64}.wav：8 位单声道 PCM 的正弦音，32 为 8 kHz，64 为 16 kHz，时长等于声音的 duration */
    private void audio(HttpExchange ex, String name) throws IOException {
        String[] parts = name.split("[_.]");
        JSONObject s = parts.length == 3 && parts[0].matches("\\d+") && parts[2].equals("wav") ? sounds.get(Long.parseLong(parts[0])) : null;
        if (s == null || !(parts[1].equals("32") || parts[1].equals("64"))) {
            notFound(ex);
            return;
        }
        int kbps = Integer.parseInt(parts[1]);
        int rate = kbps * 250;
        long dataLen = wavLength(s, kbps) - 44;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataLen)).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataLen);
        byte[] header = b.array();
        // 频率为整数赫兹，一秒的采样正好是整数个周期，可以循环使用
        int freq = 220 + 20 * (int) (s.getLongValue("trackId") % 12);
        byte[] second = new byte[rate];
        for (int i = 0; i < rate; i++) {
            second[i] = (byte) (128 + Math.round(48 * StrictMath.sin(2 * Math.PI * freq * i / rate)));
        }
        sendFile(ex, "audio/x-wav", wavLength(s, kbps), (pos, buf, len) -> {
            for (int i = 0; i < len; i++) {
                long p = pos + i;
                buf[i] = p < 44 ? header[(int) p] : second[(int) ((p - 44) % rate)];
            }
        });
    }

    private static long wavLength(JSONObject s, int kbps) {
        return 44 + (long) kbps * 250 * s.getIntValue("duration");
    }

    /** cover/{key}_{w}x{h}.png：纯色 PNG，颜色由 key 决定 */
    private void cover(HttpExchange ex, String name) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+?)_(\\d{1,3})x(\\d{1,3})\\.png").matcher(name);
        if (!m.matches()) {
            notFound(ex);
            return;
        }
        int w = Integer.parseInt(m.group(2));
        int h = Integer.parseInt(m.group(3));
        int rgb = (m.group(1).hashCode() * 0x9E3779B1 >>> 8) | 0x303030;
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * (1 + 3 * w) + 1 + 3 * x;
                raw[i] = (byte) (rgb >> 16);
                raw[i + 1] = (byte) (rgb >> 8);
                raw[i + 2] = (byte) rgb;
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(compressed)) {
            d.write(raw);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        byte[] data = png.toByteArray();
        sendFile(ex, "image/png", data.length, (pos, buf, len) -> System.arraycopy(data, (int) pos, buf, 0, len));
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** apk/{name}.apk：主客户端 ting_new 和目录里链接到的安装包，4 KB 由名字决定的字节 */
    private void apk(HttpExchange ex, String name) throws IOException {
        String app = name.endsWith(".apk") ? name.substring(0, name.length() - 4) : "";
        if (app.isEmpty() || !(app.equals("ting_new") || catalogueText.contains("\"apk/" + app + ".apk"))) {
            notFound(ex);
            return;
        }
        byte[] data = new byte[4096];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + app.hashCode());
        }
        sendFile(ex, "application/vnd.android.package-archive", data.length, (pos, buf, len) -> System.arraycopy(data, (int) pos, buf, 0, len));
    }

    /** 回答 GET 和 HEAD，支持 "Range: bytes=N-" 和 "bytes=N-M" */
    private static void sendFile(HttpExchange ex, String type, long total, Source src) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        long start = 0;
        long end = total - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            start = Long.parseLong(r[0].trim());
            if (!r[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(r[1].trim()));
            }
            if (start > end) {
                h.set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long len = end - start + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            h.set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len);
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[8192];
        for (long pos = start; pos <= end; ) {
            int n = (int) Math.min(buf.length, end - pos + 1);
            src.read(pos, buf, n);
            out.write(buf, 0, n);
            pos += n;
        }
        out.close();
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain;charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
