// Stand-in for the app's own server (api.stationapp.example), which cannot be had; see StubServer.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Data.City;
import stubserver.Data.Line;
import stubserver.Data.Option;
import stubserver.Data.Question;
import stubserver.Data.Station;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;
import stubserver.StubServer.Upload;

/**
 * Stand-in for the app's server: its state (users, tokens, check-ins, meets, posts, comments,
 * attitudes, follows, blocks, visits, chats, notices, answers) and every API call, answered in
 * the envelope {"status", "data", "error_message"} the app's parsers read. Status 0 is success,
 * 3 an unknown or expired token; 1 bad input, 2 a bad signature, 4 something missing, 5 not
 * allowed. Times are epoch seconds. One lock (this object) serialises all requests.
 */
class Store {

    static final int OK = 0;
    static final int BAD_REQUEST = 1;
    static final int BAD_SIGN = 2;
    static final int BAD_TOKEN = 3;
    static final int NOT_FOUND = 4;
    static final int FORBIDDEN = 5;

    /** Two users meet when one checks in at a station the other checked in at within 2 hours. */
    static final long MEET_WINDOW = 2 * 3600;
    /** A meet stays in the encounter list for 7 days. */
    static final int MEET_DAYS = 7;
    /** Check-ins farther than this from every station are refused. */
    static final double SIGN_RADIUS = 3000;

    private static final String DEFAULT_KEY = "YOUR_HTTP_CLIENT_KEY";
    private static final long DEFAULT_TTL = 30L * 24 * 3600;

    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class User {
        int id;
        String provider;
        String accessToken;
        String channel = "";
        String screenName = "";
        String sex = "";
        String birthday = "";
        String signature = "";
        String tags = "";
        int city;
        int homeStation;
        int workStation;
        boolean regCompleted;
        boolean share;
        Media.Image avatar;
        long registerTime;
        long lastActionTime;
        double lat;
        double lng;
        String pushUserId = "";
        String pushChannelId = "";
        long disappearCheck;
        long followersRead;
        long visitorsRead;
        long systemRead;
        long commentsRead;
        final Map<Integer, Long> chatRead = new HashMap<Integer, Long>();
    }

    static class Token {
        String token;
        int userId;
        long issued;
    }

    static class Photo {
        int id;
        Media.Image image;
        long time;
    }

    static class Post {
        int id;
        int type;
        int userId;
        int stationId;
        String title = "";
        String content = "";
        final List<Photo> photos = new ArrayList<Photo>();
        long time;
        long seq;
        boolean deleted;
        Question question;
        String lat = "";
        String lng = "";
    }

    static class Comment {
        int id;
        int postId;
        int parentId;
        int userId;
        int stationId;
        int floor;
        String content;
        long time;
        long seq;
    }

    static class Attitude {
        int id;
        int postId;
        int userId;
        int attitude;
        long time;
        long seq;
    }

    static class Follow {
        int from;
        int to;
        long time;
        long seq;
    }

    static class Block {
        int from;
        int to;
        long time;
    }

    static class Visit {
        int visitor;
        int visited;
        long time;
        long seq;
    }

    static class ChatMsg {
        int id;
        int from;
        int to;
        String type;
        String content;
        Media.Image image;
        long time;
        long seq;
    }

    static class Sign {
        int userId;
        int stationId;
        long time;
        double lat;
        double lng;
    }

    static class Meet {
        int a;
        int b;
        int stationId;
        long time;
    }

    static class Notice {
        int id;
        int userId;
        String targetType = "";
        int targetId;
        String content;
        Media.Image picture;
        long time;
        long seq;
    }

    static class Answer {
        int userId;
        int questionId;
        String content;
        long time;
    }

    private Data data;
    private final Media media = new Media();
    private final long startTime = System.currentTimeMillis() / 1000;

    private long seq;
    private int nextUser;
    private int nextPost;
    private int nextPhoto;
    private int nextComment;
    private int nextAttitude;
    private int nextChat;
    private int nextNotice;

    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, User> identities = new HashMap<String, User>();
    private final Map<String, Token> tokens = new HashMap<String, Token>();
    private final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
    private final List<Comment> comments = new ArrayList<Comment>();
    private final List<Attitude> attitudes = new ArrayList<Attitude>();
    private final List<Follow> follows = new ArrayList<Follow>();
    private final List<Block> blocks = new ArrayList<Block>();
    private final List<Visit> visits = new ArrayList<Visit>();
    private final List<ChatMsg> chats = new ArrayList<ChatMsg>();
    private final List<Sign> signs = new ArrayList<Sign>();
    private final List<Meet> meets = new ArrayList<Meet>();
    private final List<Notice> notices = new ArrayList<Notice>();
    private final List<Answer> answers = new ArrayList<Answer>();
    /** "userId:questionId:day" of questions ignored on that day. */
    private final Set<String> ignored = new HashSet<String>();
    private final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
    private final List<int[]> reports = new ArrayList<int[]>();

    /** Base URL ("http://host") of the request being answered; media URLs are built on it. */
    private String base;
    /**
     * Time of the request being answered, in seconds: the clock plus stub.clock.offset (seconds,
     * default 0), so a test can make a user act in the past (a meet days ago).
     */
    private long now;

    Store() {
        reset();
    }

    synchronized void reset() {
        data = Data.load();
        media.reset();
        seq = 0;
        nextUser = 1;
        nextPost = 1;
        nextPhoto = 1;
        nextComment = 1;
        nextAttitude = 1;
        nextChat = 1;
        nextNotice = 1;
        users.clear();
        identities.clear();
        tokens.clear();
        posts.clear();
        comments.clear();
        attitudes.clear();
        follows.clear();
        blocks.clear();
        visits.clear();
        chats.clear();
        signs.clear();
        meets.clear();
        notices.clear();
        answers.clear();
        ignored.clear();
        feedbacks.clear();
        reports.clear();
    }

    // ------------------------------------------------------------------ dispatch

    synchronized Resp handle(Req req) {
        base = req.base;
        now = System.currentTimeMillis() / 1000 + Long.getLong("stub.clock.offset", 0);
        String path = req.path;
        if (path.equals("/ag/coord/convert")) {
            return Resp.text(200, "text/javascript; charset=utf-8", CoordConverter.answer(req.get("x"),
                    req.get("y"), req.get("from"), req.get("to"), req.get("callback")));
        }
        if (path.equals("/recapp") || path.equals("/eula.html") || path.matches("/advert/\\d+\\.html")) {
            return page(path);
        }
        if (path.startsWith("/media/")) {
            Media.Blob blob = media.get(path);
            if (blob == null) {
                return Resp.text(404, "text/plain; charset=utf-8", "not found");
            }
            Resp r = new Resp();
            r.contentType = blob.contentType;
            r.body = blob.bytes;
            return r;
        }
        if (path.startsWith("/download/")) {
            return download(req);
        }
        try {
            Object result = api(req, path);
            if (result == null) {
                return Resp.text(404, "text/plain; charset=utf-8", "no such call: " + path);
            }
            return Resp.json(obj("status", OK, "data", result, "error_message", ""));
        } catch (ApiError e) {
            return Resp.json(obj("status", e.status, "data", JSONObject.NULL, "error_message", e.getMessage()));
        }
    }

    /** Answers an API call, or returns null for a path that is no call. */
    private Object api(Req req, String path) {
        if (!isApi(path)) {
            return null;
        }
        checkSign(req);
        if (path.equals("/auth/weibo")) {
            return auth(req, "weibo");
        } else if (path.equals("/auth/qq")) {
            return auth(req, "qq");
        } else if (path.equals("/user/count")) {
            return users.size();
        } else if (path.equals("/version/new")) {
            return versionNew(req);
        } else if (path.equals("/subway/lines")) {
            return subwayLines(req);
        } else if (path.equals("/subway/stations")) {
            return subwayStations(req);
        }
        User me = me(req);
        if (path.equals("/user/detail")) {
            return "POST".equals(req.method) ? editProfile(req, me) : profile(req, me);
        } else if (path.equals("/user/logout")) {
            tokens.remove(req.get("token"));
            return true;
        } else if (path.equals("/user/bind_baidu")) {
            me.pushUserId = text(req, "user_id");
            me.pushChannelId = text(req, "channel_id");
            return true;
        } else if (path.equals("/feedback/add")) {
            return feedback(req, me);
        } else if (path.equals("/group/getcitygroup")) {
            return cityGroups(req);
        } else if (path.equals("/sign/auto")) {
            return signAuto(req, me);
        } else if (path.equals("/question/get")) {
            return questionData(me);
        } else if (path.equals("/question/ignore")) {
            return questionIgnore(req, me);
        } else if (path.equals("/question/answer")) {
            return questionAnswer(req, me);
        } else if (path.equals("/post/094_listbygroup")) {
            return postsOfStation(req, me);
        } else if (path.equals("/post/094_listbycity")) {
            return postsOfCity(req, me);
        } else if (path.equals("/post/mine")) {
            return postsMine(req, me);
        } else if (path.equals("/post/comments")) {
            return postComments(req, me);
        } else if (path.equals("/post/is_deleted")) {
            Post p = posts.get(intParam(req, "post_id", 0));
            return p == null || p.deleted;
        } else if (path.equals("/post/attitude")) {
            return postAttitude(req, me);
        } else if (path.equals("/post/addcomment")) {
            return postAddComment(req, me);
        } else if (path.equals("/post/delete")) {
            return postDelete(req, me);
        } else if (path.equals("/post/report")) {
            Post p = visiblePost(req, me);
            reports.add(new int[] { me.id, p.id, (int) now });
            return true;
        } else if (path.equals("/post/userqa")) {
            return userAnswers(req, me);
        } else if (path.equals("/user/photos")) {
            return userPhotos(req, me);
        } else if (path.equals("/photo/upload")) {
            return photoUpload(req, me);
        } else if (path.equals("/meet/neighbor")) {
            return peopleOfStation(req, me);
        } else if (path.equals("/meet/city")) {
            return peopleOfCity(req, me);
        } else if (path.equals("/friends/follow")) {
            return follow(req, me, true);
        } else if (path.equals("/friends/unfollow")) {
            return follow(req, me, false);
        } else if (path.equals("/user/block")) {
            return block(req, me, true);
        } else if (path.equals("/user/unblock")) {
            return block(req, me, false);
        } else if (path.equals("/user/blocklist")) {
            return blockList(req, me);
        } else if (path.equals("/meet/followings")) {
            return followList(req, me, false);
        } else if (path.equals("/meet/followers")) {
            return followList(req, me, true);
        } else if (path.equals("/meet/list")) {
            return meetList(req, me);
        } else if (path.equals("/meet/disappeard_count")) {
            return disappeared(me);
        } else if (path.equals("/meet/diary")) {
            return meetDiary(req, me);
        } else if (path.equals("/user/visitors")) {
            return visitorList(req, me);
        } else if (path.equals("/chat/detail")) {
            return chatList(req, me, false);
        } else if (path.equals("/chat/new")) {
            return chatList(req, me, true);
        } else if (path.equals("/chat/add")) {
            return chatAdd(req, me);
        } else if (path.equals("/feed/list")) {
            return feedList(req, me);
        } else if (path.equals("/feed/comment")) {
            return commentFeed(req, me);
        } else if (path.equals("/feed/system")) {
            return systemFeed(req, me);
        } else if (path.equals("/advert/list")) {
            return advert();
        }
        return null;
    }

    private static final String[] API = { "/auth/weibo", "/auth/qq", "/user/count", "/version/new",
            "/subway/lines", "/subway/stations", "/user/detail", "/user/logout", "/user/bind_baidu",
            "/feedback/add", "/group/getcitygroup", "/sign/auto", "/question/get", "/question/ignore",
            "/question/answer", "/post/094_listbygroup", "/post/094_listbycity", "/post/mine",
            "/post/comments", "/post/is_deleted", "/post/attitude", "/post/addcomment", "/post/delete",
            "/post/report", "/post/userqa", "/user/photos", "/photo/upload", "/meet/neighbor",
            "/meet/city", "/friends/follow", "/friends/unfollow", "/user/block", "/user/unblock",
            "/user/blocklist", "/meet/followings", "/meet/followers", "/meet/list",
            "/meet/disappeard_count", "/meet/diary", "/user/visitors", "/chat/detail", "/chat/new",
            "/chat/add", "/feed/list", "/feed/comment", "/feed/system", "/advert/list" };

    private static boolean isApi(String path) {
        for (String p : API) {
            if (p.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The signature rule of Utils.getSign: every text parameter but "sign", sorted by name,
     * joined as name=value with "&" (raw), then the client key, MD5 in lowercase hex.
     */
    private static void checkSign(Req req) {
        List<String[]> pairs = new ArrayList<String[]>();
        for (String[] pair : req.pairs) {
            if (!"sign".equals(pair[0])) {
                pairs.add(pair);
            }
        }
        Collections.sort(pairs, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int c = a[0].compareTo(b[0]);
                return c != 0 ? c : a[1].compareTo(b[1]);
            }
        });
        StringBuilder joined = new StringBuilder();
        for (String[] pair : pairs) {
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(pair[0]).append('=').append(pair[1]);
        }
        joined.append(System.getProperty("stub.client.key", DEFAULT_KEY));
        String expected = md5(joined.toString());
        if (!expected.equals(req.get("sign"))) {
            throw new ApiError(BAD_SIGN, "签名错误");
        }
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Token lifetime in seconds, stub.token.ttl (default 30 days), read at each use. */
    private static long ttl() {
        return Long.parseLong(System.getProperty("stub.token.ttl", String.valueOf(DEFAULT_TTL)));
    }

    /**
     * The user of the request's token; status 3 when it is missing, unknown or expired (older
     * than stub.token.ttl as it is set now, so a test can end every session by lowering it).
     */
    private User me(Req req) {
        Token token = tokens.get(req.get("token"));
        if (token == null || now > token.issued + ttl()) {
            throw new ApiError(BAD_TOKEN, "登录已过期，请重新登录");
        }
        User me = users.get(token.userId);
        me.lastActionTime = now;
        return me;
    }

    // ------------------------------------------------------------------ accounts

    private Object auth(Req req, String provider) {
        String accessToken = text(req, "access_token");
        if (accessToken.length() == 0) {
            throw new ApiError(BAD_REQUEST, "登录失败：缺少授权");
        }
        String identity = provider + ":" + accessToken;
        User user = identities.get(identity);
        if (user == null) {
            user = new User();
            user.id = nextUser++;
            user.provider = provider;
            user.accessToken = accessToken;
            user.registerTime = now;
            user.disappearCheck = now;
            users.put(user.id, user);
            identities.put(identity, user);
            Media.Image welcome = new Media.Image();
            welcome.path = media.drawn("welcome", 480, 320, "#30A0C0");
            welcome.thumbPath = media.drawn("welcome", 240, 160, "#30A0C0");
            welcome.width = 480;
            welcome.height = 320;
            welcome.thumbWidth = 240;
            welcome.thumbHeight = 160;
            notice(user, "", 0, "欢迎来到站台！在地铁站签到，就能遇见和你同路的人。", welcome);
        }
        user.channel = text(req, "channelID");
        user.lastActionTime = now;
        Token token = new Token();
        token.token = UUID.randomUUID().toString().replace("-", "");
        token.userId = user.id;
        token.issued = now;
        tokens.put(token.token, token);
        return obj("token", obj("token", token.token, "expires", now + ttl()), "user", userJson(user));
    }

    private Object editProfile(Req req, User me) {
        City city = me.city == 0 ? null : data.cities.get(me.city);
        if (req.get("city") != null) {
            int cityId = intParam(req, "city", 0);
            city = data.cities.get(cityId);
            if (city == null) {
                throw new ApiError(BAD_REQUEST, "未知的城市：" + req.get("city"));
            }
        }
        int home = stationParam(req, "home_station", me.homeStation);
        int work = stationParam(req, "work_station", me.workStation);
        String sex = req.get("sex");
        if (sex != null && !sex.equals("male") && !sex.equals("female")) {
            throw new ApiError(BAD_REQUEST, "性别只能是 male 或 female");
        }
        String birthday = req.get("birthday");
        if (birthday != null && birthday.length() > 0 && parseDay(birthday) == null) {
            throw new ApiError(BAD_REQUEST, "生日格式应为 yyyy-MM-dd");
        }
        if (req.get("screen_name") != null) {
            me.screenName = req.get("screen_name").trim();
        }
        if (req.get("signature") != null) {
            me.signature = req.get("signature");
        }
        if (sex != null) {
            me.sex = sex;
        }
        if (birthday != null) {
            me.birthday = birthday;
        }
        if (req.get("share") != null) {
            me.share = "1".equals(req.get("share"));
        }
        if (req.get("lat") != null && req.get("lng") != null) {
            me.lat = doubleParam(req, "lat");
            me.lng = doubleParam(req, "lng");
        }
        me.city = city == null ? 0 : city.id;
        me.homeStation = home;
        me.workStation = work;
        Upload image = req.files.get("image");
        if (image != null && image.bytes.length > 0) {
            me.avatar = media.storeUpload(image.bytes);
        }
        me.regCompleted = true;
        return userJson(me);
    }

    private int stationParam(Req req, String name, int current) {
        if (req.get(name) == null) {
            return current;
        }
        int id = intParam(req, name, 0);
        if (id != 0 && !data.stations.containsKey(id)) {
            throw new ApiError(BAD_REQUEST, "未知的站台：" + req.get(name));
        }
        return id;
    }

    private Object profile(Req req, User me) {
        User user = user(intParam(req, "id", me.id));
        if (user != me) {
            Visit visit = new Visit();
            visit.visitor = me.id;
            visit.visited = user.id;
            visit.time = now;
            visit.seq = ++seq;
            visits.add(visit);
        }
        JSONObject o = user == me ? userJson(me) : new JSONObject();
        if (user == me) {
            put(o, "push_channel_id", me.pushChannelId); // what /user/bind_baidu stored
        }
        put(o, "id", user.id);
        put(o, "screen_name", user.screenName);
        put(o, "avatar_small", avatarSmall(user));
        put(o, "avatar_huge", avatarHuge(user));
        put(o, "sex", user.sex);
        put(o, "age", age(user));
        put(o, "birthday", user.birthday);
        put(o, "tags", user.tags);
        put(o, "signature", user.signature);
        City city = city(user);
        put(o, "city_name", city == null ? "" : city.name);
        put(o, "home_station_name", stationName(user.homeStation));
        put(o, "home_station_time", stationTime(user, user.homeStation));
        put(o, "work_station_name", stationName(user.workStation));
        put(o, "work_station_time", stationTime(user, user.workStation));
        put(o, "followings", followings(user).size());
        put(o, "followers", followers(user).size());
        put(o, "footprints", footprints(user));
        put(o, "join_days", joinDays(user));
        int score = score(user);
        int higher = 0;
        int lower = 0;
        for (User u : users.values()) {
            int s = score(u);
            if (s > score) {
                higher++;
            } else if (s < score) {
                lower++;
            }
        }
        put(o, "score", score);
        put(o, "rank", higher + 1);
        put(o, "beat_absolute", lower);
        put(o, "is_star", isStar(user));
        if (user != me) {
            List<Meet> together = meetsBetween(me.id, user.id);
            put(o, "meet_count", together.size());
            if (!together.isEmpty()) {
                Meet last = together.get(together.size() - 1);
                put(o, "last_meet", obj("meet_time", last.time, "meet_time_tr", timeStr(last.time), "group_name",
                        stationName(last.stationId)));
            }
            put(o, "following", isFollowing(me.id, user.id));
            put(o, "blocked", isBlocking(me.id, user.id));
            put(o, "meets", diaryJson(together, 0, 20));
        }
        List<Photo> photos = photosOf(user, me);
        put(o, "photo_count", photos.size());
        put(o, "post_count", postsOf(user, me).size());
        JSONArray photoArray = new JSONArray();
        for (Photo photo : page(photos, 0, 10)) {
            photoArray.put(photoJson(photo, me));
        }
        put(o, "phtos", photoArray);
        JSONArray qa = new JSONArray();
        for (Post p : page(answersOf(user, me), 0, 20)) {
            qa.put(postJson(p, me));
        }
        put(o, "posts", qa);
        return o;
    }

    private Object feedback(Req req, User me) {
        String content = text(req, "content").trim();
        if (content.length() == 0) {
            throw new ApiError(BAD_REQUEST, "反馈内容不能为空");
        }
        feedbacks.add(obj("user_id", me.id, "content", content, "time", now));
        return true;
    }

    /**
     * The version offered: build from stub.version.build; "new" when it beats the client's,
     * "force" when the client's build is at or below stub.version.deprecated (the last build that
     * must update, default 0: none).
     */
    private Object versionNew(Req req) {
        int build = Integer.parseInt(System.getProperty("stub.version.build", "2"));
        String name = System.getProperty("stub.version.name", "2.0");
        int clientBuild = -1;
        if (req.userAgent != null) {
            Matcher m = Pattern.compile("build (\\d+)").matcher(req.userAgent);
            if (m.find()) {
                clientBuild = Integer.parseInt(m.group(1));
            }
        }
        int deprecated = Integer.parseInt(System.getProperty("stub.version.deprecated", "0"));
        boolean force = clientBuild >= 0 && clientBuild <= deprecated;
        byte[] bytes = media.packageBytes(build);
        return obj("new", build > clientBuild, "changelog", "版本 " + name + "：改进了站台的稳定性。", "force", force,
                "build", build, "url", base + "/download/station-" + build + ".apk", "version", name,
                "deprecated_build", String.valueOf(deprecated), "deprecated_version", "", "sign",
                Media.md5Hex(bytes));
    }

    /** The update package, with Content-Length, answering Range: bytes=a-b with 206. */
    private Resp download(Req req) {
        Matcher m = Pattern.compile("/download/station-(\\d+)\\.apk").matcher(req.path);
        if (!m.matches()) {
            return Resp.text(404, "text/plain; charset=utf-8", "not found");
        }
        byte[] bytes = media.packageBytes(Integer.parseInt(m.group(1)));
        Resp r = new Resp();
        r.contentType = "application/vnd.android.package-archive";
        r.headers.put("Accept-Ranges", "bytes");
        if (req.range == null) {
            r.body = bytes;
            return r;
        }
        Matcher rm = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(req.range.trim());
        long first;
        long last;
        if (!rm.matches() || (rm.group(1).length() == 0 && rm.group(2).length() == 0)) {
            return unsatisfiable(bytes.length);
        }
        if (rm.group(1).length() == 0) {
            first = Math.max(0, bytes.length - Long.parseLong(rm.group(2)));
            last = bytes.length - 1;
        } else {
            first = Long.parseLong(rm.group(1));
            last = rm.group(2).length() == 0 ? bytes.length - 1 : Math.min(Long.parseLong(rm.group(2)), bytes.length - 1);
        }
        if (first >= bytes.length || first > last) {
            return unsatisfiable(bytes.length);
        }
        r.status = 206;
        r.body = new byte[(int) (last - first + 1)];
        System.arraycopy(bytes, (int) first, r.body, 0, r.body.length);
        r.headers.put("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
        return r;
    }

    private static Resp unsatisfiable(int length) {
        Resp r = Resp.text(416, "text/plain; charset=utf-8", "range not satisfiable");
        r.headers.put("Content-Range", "bytes */" + length);
        return r;
    }

    private Resp page(String path) {
        String title;
        String body;
        if (path.equals("/recapp")) {
            title = "推荐应用";
            body = "<p>站台推荐的应用。</p>";
        } else if (path.equals("/eula.html")) {
            title = "站台用户协议";
            body = "<p>使用站台即表示你同意遵守本协议。</p>";
        } else {
            Matcher m = Pattern.compile("/advert/(\\d+)\\.html").matcher(path);
            if (!m.matches() || data.advert.optInt("advert_id") != Integer.parseInt(m.group(1))) {
                return Resp.text(404, "text/plain; charset=utf-8", "not found");
            }
            title = data.advert.optString("title");
            body = "<p>" + title + "</p>";
        }
        return Resp.text(200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>\n");
    }

    // ------------------------------------------------------------------ stations and location

    private Object subwayLines(Req req) {
        City city = data.cityByLabel(req.get("city"));
        if (city == null) {
            throw new ApiError(NOT_FOUND, "未知的城市：" + req.get("city"));
        }
        JSONArray array = new JSONArray();
        for (Line line : city.lines) {
            array.put(obj("id", line.id, "name", line.name));
        }
        return array;
    }

    private Object subwayStations(Req req) {
        Line line = data.lines.get(intParam(req, "line_id", 0));
        if (line == null) {
            throw new ApiError(NOT_FOUND, "未知的线路：" + req.get("line_id"));
        }
        JSONArray array = new JSONArray();
        for (Station s : line.stations) {
            array.put(obj("id", s.id, "name", s.name, "name_pinyin", s.pinyin));
        }
        return array;
    }

    private Object cityGroups(Req req) {
        City city = data.cities.get(intParam(req, "city_id", 0));
        if (city == null) {
            throw new ApiError(NOT_FOUND, "未知的城市：" + req.get("city_id"));
        }
        if (String.valueOf(data.version).equals(req.get("version"))) {
            return data.version;
        }
        JSONArray lines = new JSONArray();
        for (Line line : city.lines) {
            JSONArray groups = new JSONArray();
            for (Station s : line.stations) {
                groups.put(obj("id", s.id, "name", s.name, "name_pinyin", s.pinyin));
            }
            lines.put(obj("id", line.id, "name", line.name, "groups", groups));
        }
        return obj("version", String.valueOf(data.version), "lines", lines);
    }

    /**
     * Checks the user in at the station nearest the point. The app sends the point shifted back
     * by the converter's offset (about WGS-84), so it is converted to BD-09 before the stations
     * (BD-09) are compared. Users whose latest check-in was at the same station within
     * MEET_WINDOW meet (once a day per station).
     */
    private Object signAuto(Req req, User me) {
        double lat = doubleParam(req, "lat");
        double lng = doubleParam(req, "lng");
        double[] bd = CoordConverter.wgsToBd(lat, lng);
        double[] distance = new double[1];
        Station station = data.nearest(bd[0], bd[1], distance);
        if (station == null || distance[0] > SIGN_RADIUS) {
            throw new ApiError(NOT_FOUND, "附近没有站台");
        }
        for (User other : users.values()) {
            if (other == me || hidden(me.id, other.id)) {
                continue;
            }
            Sign last = lastSign(other);
            if (last == null || last.stationId != station.id || now - last.time > MEET_WINDOW) {
                continue;
            }
            List<Meet> together = meetsBetween(me.id, other.id);
            boolean today = false;
            for (Meet m : together) {
                if (m.stationId == station.id && sameDay(m.time, now)) {
                    today = true;
                }
            }
            if (today) {
                continue;
            }
            Meet meet = new Meet();
            meet.a = me.id;
            meet.b = other.id;
            meet.stationId = station.id;
            meet.time = now;
            meets.add(meet);
            if (together.isEmpty()) {
                notice(me, "user", other.id, "你和" + other.screenName + "在" + station.name + "相遇了", null);
                notice(other, "user", me.id, "你和" + me.screenName + "在" + station.name + "相遇了", null);
            }
        }
        Sign sign = new Sign();
        sign.userId = me.id;
        sign.stationId = station.id;
        sign.time = now;
        sign.lat = lat;
        sign.lng = lng;
        signs.add(sign);
        me.lat = lat;
        me.lng = lng;
        return obj("id", station.id, "name", station.name, "name_pinyin", station.pinyin, "city", station.city.id,
                "members", membersAt(station));
    }

    // ------------------------------------------------------------------ questions

    /** The day's question of the user's station (current check-in, else home station). */
    private Object questionData(User me) {
        Station station = currentStation(me);
        Question question = dayQuestion(me);
        JSONObject stationJson = null;
        if (station != null) {
            int distance = 0;
            Sign last = lastSign(me);
            if (last != null) {
                double[] bd = CoordConverter.wgsToBd(last.lat, last.lng);
                distance = (int) Math.round(Data.distanceMetres(bd[0], bd[1], station.lat, station.lng));
            }
            stationJson = obj("id", station.id, "distance", distance, "name", station.name, "name_pinyin",
                    station.pinyin, "online", membersAt(station), "cover",
                    base + media.drawn("station-" + station.id, 640, 320, "#4070A0"));
        }
        JSONObject questionJson = null;
        if (question != null) {
            JSONArray options = new JSONArray();
            for (Option o : question.options) {
                JSONObject option = obj("id", o.id, "content", o.content, "type", question.type == 3 ? "image" : "text");
                if (question.type == 3) {
                    put(option, "width", 320);
                    put(option, "height", 320);
                    put(option, "thumb_url", base + media.drawn("option-" + o.id, 160, 160, o.color));
                    put(option, "thumb_width", 160);
                    put(option, "thumb_height", 160);
                }
                options.put(option);
            }
            int participants = 0;
            for (Answer a : answers) {
                if (a.questionId == question.id) {
                    participants++;
                }
            }
            questionJson = obj("id", question.id, "type", question.type, "mandatory", question.mandatory, "question",
                    question.text, "participants", participants, "options", options);
        }
        return obj("station", stationJson == null ? JSONObject.NULL : stationJson, "question",
                questionJson == null ? JSONObject.NULL : questionJson, "message",
                question == null ? "今天的问题都回答完了" : "", "can_answer", question != null);
    }

    /**
     * The first question, counting from (days since 1970) mod count, that the user has not
     * answered and has not ignored today.
     */
    private Question dayQuestion(User me) {
        int n = data.questions.size();
        if (n == 0) {
            return null;
        }
        long day = dayNumber(now);
        for (int i = 0; i < n; i++) {
            Question q = data.questions.get((int) ((day + i) % n));
            if (!hasAnswered(me, q.id) && !ignored.contains(me.id + ":" + q.id + ":" + day)) {
                return q;
            }
        }
        return null;
    }

    private boolean hasAnswered(User me, int questionId) {
        for (Answer a : answers) {
            if (a.userId == me.id && a.questionId == questionId) {
                return true;
            }
        }
        return false;
    }

    private Question question(Req req) {
        int id = intParam(req, "question_id", 0);
        for (Question q : data.questions) {
            if (q.id == id) {
                return q;
            }
        }
        throw new ApiError(NOT_FOUND, "问题不存在");
    }

    private Object questionIgnore(Req req, User me) {
        Question q = question(req);
        ignored.add(me.id + ":" + q.id + ":" + dayNumber(now));
        return questionData(me);
    }

    /**
     * Records the answer (text for type 1, an option id for types 2 and 3) and posts it at the
     * user's station as a type 4 post, with the option's picture for type 3.
     */
    private Object questionAnswer(Req req, User me) {
        Question q = question(req);
        String content = text(req, "content").trim();
        if (hasAnswered(me, q.id)) {
            throw new ApiError(BAD_REQUEST, "这个问题已经回答过了");
        }
        String shown = content;
        Option option = null;
        if (q.type == 1) {
            if (content.length() == 0) {
                throw new ApiError(BAD_REQUEST, "回答不能为空");
            }
        } else {
            option = q.option(content);
            if (option == null) {
                throw new ApiError(BAD_REQUEST, "请选择一个选项");
            }
            shown = option.content;
        }
        Answer answer = new Answer();
        answer.userId = me.id;
        answer.questionId = q.id;
        answer.content = content;
        answer.time = now;
        answers.add(answer);
        Station station = currentStation(me);
        if (station != null) {
            Post post = newPost(me, 4, station, shown);
            post.question = q;
            if (option != null && q.type == 3) {
                Media.Image image = new Media.Image();
                image.path = media.drawn("option-" + option.id, 320, 320, option.color);
                image.thumbPath = media.drawn("option-" + option.id, 160, 160, option.color);
                image.width = 320;
                image.height = 320;
                image.thumbWidth = 160;
                image.thumbHeight = 160;
                addPhoto(post, image);
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ posts

    private Post newPost(User me, int type, Station station, String content) {
        Post post = new Post();
        post.id = nextPost++;
        post.type = type;
        post.userId = me.id;
        post.stationId = station.id;
        post.content = content;
        post.time = now;
        post.seq = ++seq;
        posts.put(post.id, post);
        return post;
    }

    private void addPhoto(Post post, Media.Image image) {
        Photo photo = new Photo();
        photo.id = nextPhoto++;
        photo.image = image;
        photo.time = post.time;
        post.photos.add(photo);
    }

    private Object photoUpload(Req req, User me) {
        Station station;
        String group = req.get("group_id");
        if (group != null && group.length() > 0) {
            station = data.stations.get(intParam(req, "group_id", 0));
            if (station == null) {
                throw new ApiError(NOT_FOUND, "站台不存在");
            }
        } else {
            station = currentStation(me);
            if (station == null) {
                throw new ApiError(BAD_REQUEST, "还没有所在的站台");
            }
        }
        Upload image = req.files.get("image");
        String content = text(req, "content").trim();
        if ((image == null || image.bytes.length == 0) && content.length() == 0) {
            throw new ApiError(BAD_REQUEST, "内容不能为空");
        }
        Post post = newPost(me, 0, station, content);
        post.lat = text(req, "lat");
        post.lng = text(req, "lng");
        if (image != null && image.bytes.length > 0) {
            addPhoto(post, media.storeUpload(image.bytes));
        }
        return postJson(post, me);
    }

    /** Posts the viewer may see, newest first: not deleted, author not blocked either way. */
    private List<Post> visiblePosts(User viewer) {
        List<Post> list = new ArrayList<Post>();
        for (Post p : posts.values()) {
            if (!p.deleted && !hidden(viewer.id, p.userId)) {
                list.add(p);
            }
        }
        Collections.sort(list, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post b) {
                return Long.compare(b.seq, a.seq);
            }
        });
        return list;
    }

    private Object postsOfStation(Req req, User me) {
        Station station = data.stations.get(intParam(req, "group_id", 0));
        if (station == null) {
            throw new ApiError(NOT_FOUND, "站台不存在");
        }
        List<Post> list = new ArrayList<Post>();
        for (Post p : visiblePosts(me)) {
            if (p.stationId == station.id) {
                list.add(p);
            }
        }
        return obj("post", postArray(page(list, req), me));
    }

    private Object postsOfCity(Req req, User me) {
        City city = city(me);
        List<Post> list = new ArrayList<Post>();
        for (Post p : visiblePosts(me)) {
            if (city != null && data.stations.get(p.stationId).city == city) {
                list.add(p);
            }
        }
        return postArray(page(list, req), me);
    }

    private Object postsMine(Req req, User me) {
        return obj("post", postArray(page(postsOf(me, me), req), me));
    }

    private Post visiblePost(Req req, User me) {
        Post p = posts.get(intParam(req, "post_id", 0));
        if (p == null || p.deleted) {
            throw new ApiError(NOT_FOUND, "动态已被删除");
        }
        if (hidden(me.id, p.userId)) {
            throw new ApiError(FORBIDDEN, "无法查看这条动态");
        }
        return p;
    }

    /** Comments of a post, newest first. */
    private List<Comment> commentsOf(Post p) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments) {
            if (c.postId == p.id) {
                list.add(c);
            }
        }
        Collections.sort(list, new Comparator<Comment>() {
            @Override
            public int compare(Comment a, Comment b) {
                return Long.compare(b.seq, a.seq);
            }
        });
        return list;
    }

    /**
     * A page of comments, newest first; with comment_id, the whole post whose comments run from
     * the newest down to that one (at least a page).
     */
    private Object postComments(Req req, User me) {
        Post p = visiblePost(req, me);
        List<Comment> list = commentsOf(p);
        String commentId = req.get("comment_id");
        if (commentId == null) {
            JSONArray array = new JSONArray();
            for (Comment c : page(list, req)) {
                array.put(commentJson(c, true));
            }
            return array;
        }
        int count = intParam(req, "limit", 10);
        for (int i = 0; i < list.size(); i++) {
            if (String.valueOf(list.get(i).id).equals(commentId)) {
                count = Math.max(count, i + 1);
            }
        }
        JSONObject json = postJson(p, me);
        JSONArray array = new JSONArray();
        for (Comment c : page(list, 0, count)) {
            array.put(commentJson(c, true));
        }
        put(json, "comments", array);
        return json;
    }

    private Object postAttitude(Req req, User me) {
        Post p = visiblePost(req, me);
        int value = intParam(req, "attitude", 0);
        if (value < 1 || value > 5) {
            throw new ApiError(BAD_REQUEST, "表态只能是 1 到 5");
        }
        Attitude attitude = null;
        for (Attitude a : attitudes) {
            if (a.postId == p.id && a.userId == me.id) {
                attitude = a;
            }
        }
        if (attitude == null) {
            attitude = new Attitude();
            attitude.id = nextAttitude++;
            attitude.postId = p.id;
            attitude.userId = me.id;
            attitudes.add(attitude);
        }
        attitude.attitude = value;
        attitude.time = now;
        attitude.seq = ++seq;
        return obj("views", viewsJson(p), "views_count", attitudesOf(p).size());
    }

    private Object postAddComment(Req req, User me) {
        Post p = visiblePost(req, me);
        String content = text(req, "content").trim();
        if (content.length() == 0) {
            throw new ApiError(BAD_REQUEST, "评论不能为空");
        }
        int parentId = 0;
        String parent = req.get("parent_id");
        if (parent != null && parent.length() > 0) {
            Comment pc = comment(intParam(req, "parent_id", 0));
            if (pc == null || pc.postId != p.id) {
                throw new ApiError(NOT_FOUND, "回复的评论不存在");
            }
            parentId = pc.id;
        }
        Comment c = new Comment();
        c.id = nextComment++;
        c.postId = p.id;
        c.parentId = parentId;
        c.userId = me.id;
        Station station = currentStation(me);
        c.stationId = station == null ? 0 : station.id;
        c.content = content;
        c.time = now;
        c.seq = ++seq;
        c.floor = commentsOf(p).size() + 1;
        comments.add(c);
        JSONObject json = commentJson(c, true);
        put(json, "comments_count", commentsOf(p).size());
        return json;
    }

    private Object postDelete(Req req, User me) {
        Post p = visiblePost(req, me);
        if (p.userId != me.id) {
            throw new ApiError(FORBIDDEN, "只能删除自己的动态");
        }
        p.deleted = true;
        return true;
    }

    /** The user's posts the viewer may see, newest first. */
    private List<Post> postsOf(User user, User viewer) {
        List<Post> list = new ArrayList<Post>();
        for (Post p : visiblePosts(viewer)) {
            if (p.userId == user.id) {
                list.add(p);
            }
        }
        return list;
    }

    private List<Post> answersOf(User user, User viewer) {
        List<Post> list = new ArrayList<Post>();
        for (Post p : postsOf(user, viewer)) {
            if (p.type == 4) {
                list.add(p);
            }
        }
        return list;
    }

    private List<Photo> photosOf(User user, User viewer) {
        List<Photo> list = new ArrayList<Photo>();
        for (Post p : postsOf(user, viewer)) {
            if (p.type == 0) {
                list.addAll(p.photos);
            }
        }
        return list;
    }

    private Post postOf(Photo photo) {
        for (Post p : posts.values()) {
            if (p.photos.contains(photo)) {
                return p;
            }
        }
        return null;
    }

    private Object userAnswers(Req req, User me) {
        User user = user(intParam(req, "user_id", me.id));
        return postArray(page(answersOf(user, me), req), me);
    }

    private Object userPhotos(Req req, User me) {
        User user = user(intParam(req, "user_id", me.id));
        List<Photo> photos = photosOf(user, me);
        JSONArray items = new JSONArray();
        for (Photo photo : page(photos, req)) {
            items.put(photoJson(photo, me));
        }
        return obj("count", photos.size(), "items", items);
    }

    // ------------------------------------------------------------------ people and meets

    private Object peopleOfStation(Req req, User me) {
        Station station = data.stations.get(intParam(req, "group_id", 0));
        if (station == null) {
            throw new ApiError(NOT_FOUND, "站台不存在");
        }
        List<User> list = new ArrayList<User>();
        for (User u : byLastSign()) {
            Sign last = lastSign(u);
            if (u != me && !hidden(me.id, u.id) && last != null && last.stationId == station.id) {
                list.add(u);
            }
        }
        return personArray(page(list, req), me);
    }

    private Object peopleOfCity(Req req, User me) {
        City city = city(me);
        List<User> list = new ArrayList<User>();
        for (User u : byLastSign()) {
            if (u != me && !hidden(me.id, u.id) && city != null && city(u) == city) {
                list.add(u);
            }
        }
        return personArray(page(list, req), me);
    }

    /** Users, latest check-in first (never checked in last, newest user first among them). */
    private List<User> byLastSign() {
        List<User> list = new ArrayList<User>(users.values());
        Collections.sort(list, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                Sign sa = lastSign(a);
                Sign sb = lastSign(b);
                long ta = sa == null ? -1 : sa.time;
                long tb = sb == null ? -1 : sb.time;
                return ta != tb ? Long.compare(tb, ta) : Integer.compare(b.id, a.id);
            }
        });
        return list;
    }

    private JSONArray personArray(List<User> list, User me) {
        JSONArray array = new JSONArray();
        for (User u : list) {
            Sign last = lastSign(u);
            array.put(obj("id", u.id, "screen_name", u.screenName, "sex", u.sex, "avatar_small", avatarSmall(u),
                    "avatar_huge", avatarHuge(u), "age", age(u), "birthday", u.birthday, "signature", u.signature,
                    "reg_completed", u.regCompleted, "meet_count", meetsBetween(me.id, u.id).size(), "last_sign_time",
                    last == null ? 0 : last.time, "last_sign_time_str", last == null ? "" : timeStr(last.time),
                    "is_star", isStar(u)));
        }
        return array;
    }

    /**
     * One row per user met within MEET_DAYS, for the latest meet: rows of the same days-left and
     * station come together, groups ordered by their latest meet.
     */
    private Object meetList(Req req, User me) {
        final List<Meet> rows = activeMeets(me);
        final Map<String, Long> groupLatest = new HashMap<String, Long>();
        for (Meet m : rows) {
            String key = leftDays(m) + ":" + m.stationId;
            Long t = groupLatest.get(key);
            if (t == null || m.time > t) {
                groupLatest.put(key, m.time);
            }
        }
        Collections.sort(rows, new Comparator<Meet>() {
            @Override
            public int compare(Meet a, Meet b) {
                String ka = leftDays(a) + ":" + a.stationId;
                String kb = leftDays(b) + ":" + b.stationId;
                if (!ka.equals(kb)) {
                    int c = Long.compare(groupLatest.get(kb), groupLatest.get(ka));
                    return c != 0 ? c : ka.compareTo(kb);
                }
                return Long.compare(b.time, a.time);
            }
        });
        JSONArray array = new JSONArray();
        for (Meet m : page(rows, req)) {
            User u = users.get(other(m, me.id));
            long left = m.time + MEET_DAYS * 86400L - now;
            array.put(obj("id", u.id, "screen_name", u.screenName, "sex", u.sex, "age", age(u), "avatar_small",
                    avatarSmall(u), "following", isFollowing(me.id, u.id), "is_star", isStar(u), "meet_count",
                    meetsBetween(me.id, u.id).size(), "meet_status_percent",
                    (int) Math.max(0, Math.min(100, left * 100 / (MEET_DAYS * 86400L))), "meet_group_id", m.stationId,
                    "meet_group_name", stationName(m.stationId), "meet_time_str", timeStr(m.time), "left_days",
                    leftDays(m)));
        }
        return array;
    }

    /** The latest meet with each other user, when it is still within MEET_DAYS. */
    private List<Meet> activeMeets(User me) {
        List<Meet> rows = new ArrayList<Meet>();
        for (Meet m : latestMeets(me).values()) {
            if (m.time + MEET_DAYS * 86400L > now) {
                rows.add(m);
            }
        }
        return rows;
    }

    private Map<Integer, Meet> latestMeets(User me) {
        Map<Integer, Meet> latest = new LinkedHashMap<Integer, Meet>();
        for (Meet m : meets) {
            if (m.a != me.id && m.b != me.id) {
                continue;
            }
            int other = other(m, me.id);
            if (hidden(me.id, other)) {
                continue;
            }
            Meet known = latest.get(other);
            if (known == null || m.time >= known.time) {
                latest.put(other, m);
            }
        }
        return latest;
    }

    /** Days left before the meet leaves the list, counting a started day: 7 down to 1. */
    private int leftDays(Meet m) {
        long left = m.time + MEET_DAYS * 86400L - now;
        return (int) Math.max(0, (left + 86399) / 86400);
    }

    /**
     * Users whose latest meet ran out since the last time the user asked (the encounter screen
     * shows them leaving), the stations of those meets, and how many encounters are still on.
     */
    private Object disappeared(User me) {
        JSONArray images = new JSONArray();
        Set<Integer> stations = new HashSet<Integer>();
        for (Meet m : latestMeets(me).values()) {
            long end = m.time + MEET_DAYS * 86400L;
            if (end <= now && end > me.disappearCheck) {
                images.put(obj("image", avatarSmall(users.get(other(m, me.id)))));
                stations.add(m.stationId);
            }
        }
        me.disappearCheck = now;
        return obj("disappeared", images.length(), "stations", stations.size(), "available", activeMeets(me).size(),
                "users", images);
    }

    private Object meetDiary(Req req, User me) {
        User user = user(intParam(req, "user_id", 0));
        List<Meet> together = meetsBetween(me.id, user.id);
        return diaryJson(together, intParam(req, "offset", 0), intParam(req, "limit", 20));
    }

    /** Meets (oldest first in the list) as diary rows, newest first. */
    private JSONArray diaryJson(List<Meet> together, int offset, int limit) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (int i = together.size() - 1; i >= 0; i--) {
            Meet m = together.get(i);
            rows.add(obj("meet_time_str", timeStr(m.time), "group_name", stationName(m.stationId), "index_str",
                    "第" + (i + 1) + "次相遇", "total", together.size(), "index", i + 1, "type", 0, "description",
                    "在" + stationName(m.stationId) + "相遇"));
        }
        JSONArray array = new JSONArray();
        for (JSONObject row : page(rows, offset, limit)) {
            array.put(row);
        }
        return array;
    }

    private List<Meet> meetsBetween(int a, int b) {
        List<Meet> list = new ArrayList<Meet>();
        for (Meet m : meets) {
            if ((m.a == a && m.b == b) || (m.a == b && m.b == a)) {
                list.add(m);
            }
        }
        return list;
    }

    private static int other(Meet m, int me) {
        return m.a == me ? m.b : m.a;
    }

    // ------------------------------------------------------------------ follows, blocks, visits

    private Object follow(Req req, User me, boolean on) {
        User user = user(intParam(req, "uid", 0));
        if (user == me) {
            throw new ApiError(BAD_REQUEST, "不能关注自己");
        }
        Follow existing = null;
        for (Follow f : follows) {
            if (f.from == me.id && f.to == user.id) {
                existing = f;
            }
        }
        if (on && existing == null) {
            Follow f = new Follow();
            f.from = me.id;
            f.to = user.id;
            f.time = now;
            f.seq = ++seq;
            follows.add(f);
        } else if (!on && existing != null) {
            follows.remove(existing);
        }
        return true;
    }

    private Object block(Req req, User me, boolean on) {
        User user = user(intParam(req, "id", 0));
        if (user == me) {
            throw new ApiError(BAD_REQUEST, "不能屏蔽自己");
        }
        Block existing = null;
        for (Block b : blocks) {
            if (b.from == me.id && b.to == user.id) {
                existing = b;
            }
        }
        if (on && existing == null) {
            Block b = new Block();
            b.from = me.id;
            b.to = user.id;
            b.time = now;
            blocks.add(b);
        } else if (!on && existing != null) {
            blocks.remove(existing);
        }
        return true;
    }

    private Object blockList(Req req, User me) {
        List<Block> list = new ArrayList<Block>();
        for (int i = blocks.size() - 1; i >= 0; i--) {
            if (blocks.get(i).from == me.id) {
                list.add(blocks.get(i));
            }
        }
        JSONArray array = new JSONArray();
        for (Block b : page(list, req)) {
            User u = users.get(b.to);
            array.put(obj("id", u.id, "screen_name", u.screenName, "avatar_small", avatarSmall(u), "age", age(u),
                    "sex", u.sex, "meet_count", meetsBetween(me.id, u.id).size()));
        }
        return array;
    }

    private boolean isFollowing(int from, int to) {
        for (Follow f : follows) {
            if (f.from == from && f.to == to) {
                return true;
            }
        }
        return false;
    }

    private boolean isBlocking(int from, int to) {
        for (Block b : blocks) {
            if (b.from == from && b.to == to) {
                return true;
            }
        }
        return false;
    }

    /** True when either user blocked the other. */
    private boolean hidden(int a, int b) {
        return isBlocking(a, b) || isBlocking(b, a);
    }

    /** Follows by the user, newest first. */
    private List<Follow> followings(User user) {
        List<Follow> list = new ArrayList<Follow>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            if (follows.get(i).from == user.id) {
                list.add(follows.get(i));
            }
        }
        return list;
    }

    /** Follows of the user, newest first. */
    private List<Follow> followers(User user) {
        List<Follow> list = new ArrayList<Follow>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            if (follows.get(i).to == user.id) {
                list.add(follows.get(i));
            }
        }
        return list;
    }

    /** Followings or followers; reading the followers marks new followers as seen. */
    private Object followList(Req req, User me, boolean ofMe) {
        List<Follow> list = new ArrayList<Follow>();
        for (Follow f : ofMe ? followers(me) : followings(me)) {
            if (!hidden(f.from, f.to)) {
                list.add(f);
            }
        }
        JSONArray array = new JSONArray();
        for (Follow f : page(list, req)) {
            User u = users.get(ofMe ? f.from : f.to);
            JSONObject o = obj("id", u.id, "screen_name", u.screenName, "sex", u.sex, "avatar_small", avatarSmall(u),
                    "avatar_huge", avatarHuge(u), "age", age(u), "birthday", u.birthday, "signature", u.signature,
                    "reg_completed", u.regCompleted);
            List<Meet> together = meetsBetween(me.id, u.id);
            put(o, "meet_count", together.size());
            if (!together.isEmpty()) {
                Meet last = together.get(together.size() - 1);
                put(o, "last_meet", obj("meet_time", last.time, "meet_time_tr", timeStr(last.time), "group_name",
                        stationName(last.stationId)));
            }
            put(o, "follow_time", f.time);
            put(o, "follow_time_str", timeStr(f.time));
            put(o, "tags", u.tags);
            put(o, "is_star", isStar(u));
            array.put(o);
        }
        if (ofMe) {
            me.followersRead = seq;
        }
        return obj("total", list.size(), "users", array);
    }

    /** Latest visit of each visitor, newest first. */
    private List<Visit> visitsOf(User user) {
        List<Visit> list = new ArrayList<Visit>();
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = visits.size() - 1; i >= 0; i--) {
            Visit v = visits.get(i);
            if (v.visited == user.id && !hidden(v.visitor, v.visited) && seen.add(v.visitor)) {
                list.add(v);
            }
        }
        return list;
    }

    private Object visitorList(Req req, User me) {
        User user = user(intParam(req, "id", me.id));
        JSONArray array = new JSONArray();
        for (Visit v : page(visitsOf(user), req)) {
            User u = users.get(v.visitor);
            array.put(obj("id", u.id, "screen_name", u.screenName, "sex", u.sex, "is_star", isStar(u), "avatar_small",
                    avatarSmall(u), "avatar_huge", avatarHuge(u), "age", age(u), "birthday", u.birthday, "signature",
                    u.signature, "reg_completed", u.regCompleted, "visit_time", v.time, "visit_time_str",
                    timeStr(v.time)));
        }
        if (user == me) {
            me.visitorsRead = seq;
        }
        return array;
    }

    // ------------------------------------------------------------------ chat

    private List<ChatMsg> conversation(int a, int b) {
        List<ChatMsg> list = new ArrayList<ChatMsg>();
        for (ChatMsg m : chats) {
            if ((m.from == a && m.to == b) || (m.from == b && m.to == a)) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * History (older than time, the newest `limit` of them) or new messages (newer than time, the
     * oldest `limit` of them); both newest first. Reading marks the conversation as seen.
     */
    private Object chatList(Req req, User me, boolean newer) {
        User user = user(intParam(req, "uid", 0));
        int limit = intParam(req, "limit", 20);
        String timeParam = req.get("time");
        long time = timeParam == null || timeParam.length() == 0 ? -1 : longParam(req, "time");
        List<ChatMsg> list = new ArrayList<ChatMsg>();
        for (ChatMsg m : conversation(me.id, user.id)) {
            if (time < 0 || (newer ? m.time > time : m.time < time)) {
                list.add(m);
            }
        }
        List<ChatMsg> chosen;
        if (newer) {
            chosen = new ArrayList<ChatMsg>(list.subList(0, Math.min(limit, list.size())));
        } else {
            chosen = new ArrayList<ChatMsg>(list.subList(Math.max(0, list.size() - limit), list.size()));
        }
        Collections.reverse(chosen);
        JSONArray array = new JSONArray();
        for (ChatMsg m : chosen) {
            array.put(messageJson(m));
        }
        me.chatRead.put(user.id, seq);
        return array;
    }

    /**
     * Stores a text, image or location message. Its time is now, or one second after the
     * conversation's last message, so that paging by time (seconds) never splits or skips one.
     */
    private Object chatAdd(Req req, User me) {
        User user = user(intParam(req, "uid", 0));
        if (user == me) {
            throw new ApiError(BAD_REQUEST, "不能给自己发消息");
        }
        if (isBlocking(user.id, me.id)) {
            throw new ApiError(FORBIDDEN, "对方不接收你的消息");
        }
        String type = text(req, "content_type");
        ChatMsg m = new ChatMsg();
        m.type = type;
        if (type.equals("text")) {
            m.content = text(req, "content");
            if (m.content.trim().length() == 0) {
                throw new ApiError(BAD_REQUEST, "消息不能为空");
            }
            // 140 characters at most, a face code (face_001) counting as one
            if (m.content.replaceAll("face_\\d{3}", "F").length() > 140) {
                throw new ApiError(BAD_REQUEST, "消息不能超过140个字");
            }
        } else if (type.equals("image")) {
            Upload image = req.files.get("image");
            if (image == null || image.bytes.length == 0) {
                throw new ApiError(BAD_REQUEST, "没有收到图片");
            }
            m.image = media.storeUpload(image.bytes);
            m.content = "";
        } else if (type.equals("location")) {
            m.content = doubleParam(req, "lat") + "," + doubleParam(req, "lng");
        } else {
            throw new ApiError(BAD_REQUEST, "未知的消息类型：" + type);
        }
        m.id = nextChat++;
        m.from = me.id;
        m.to = user.id;
        m.time = now;
        for (ChatMsg earlier : conversation(me.id, user.id)) {
            m.time = Math.max(m.time, earlier.time + 1);
        }
        m.seq = ++seq;
        chats.add(m);
        return messageJson(m);
    }

    private JSONObject messageJson(ChatMsg m) {
        User u = users.get(m.from);
        JSONObject o = obj("id", m.id, "user_id", m.from, "content_type", m.type, "content", m.content, "create_time",
                m.time, "create_time_str", timeStr(m.time));
        if (m.image != null) {
            put(o, "image", obj("small", base + m.image.thumbPath, "small_width", m.image.thumbWidth, "small_height",
                    m.image.thumbHeight, "large", base + m.image.path));
        }
        put(o, "user", obj("id", u.id, "username", username(u), "screen_name", u.screenName, "sex", u.sex, "birthday",
                u.birthday, "lat", u.lat, "lng", u.lng, "register_time", u.registerTime, "register_time_str",
                timeStr(u.registerTime), "last_action_time", u.lastActionTime, "signature", u.signature, "enabled",
                "1", "age", age(u), "is_star", isStar(u), "avatar", obj("small", avatarSmall(u), "huge", avatarHuge(u))));
        return o;
    }

    private static String preview(ChatMsg m) {
        if ("image".equals(m.type)) {
            return "[图片]";
        }
        if ("location".equals(m.type)) {
            return "[位置]";
        }
        return m.content;
    }

    // ------------------------------------------------------------------ feeds

    /**
     * The side menu's feed, newest first: one Friend item (followers), one Visitor item, one Chat
     * item per conversation, one System item and one Comment item, each present once there is
     * something to show; badge = what arrived since the matching list was last read.
     */
    private Object feedList(Req req, User me) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        List<Follow> fans = new ArrayList<Follow>();
        for (Follow f : followers(me)) {
            if (!hidden(f.from, me.id)) {
                fans.add(f);
            }
        }
        if (!fans.isEmpty()) {
            int badge = 0;
            JSONArray extra = new JSONArray();
            for (Follow f : fans) {
                if (f.seq > me.followersRead) {
                    badge++;
                }
                if (extra.length() < 6) {
                    User u = users.get(f.from);
                    extra.put(obj("id", u.id, "thumb", avatarSmall(u), "sex", u.sex, "is_star", isStar(u)));
                }
            }
            User latest = users.get(fans.get(0).from);
            items.add(feedItem(1, me, fans.get(0).time, badge, "新的关注", latest.screenName + "关注了你", "Friend",
                    latest, extra));
        }
        List<Visit> seen = visitsOf(me);
        if (!seen.isEmpty()) {
            int badge = 0;
            JSONArray extra = new JSONArray();
            for (Visit v : seen) {
                if (v.seq > me.visitorsRead) {
                    badge++;
                }
                if (extra.length() < 6) {
                    User u = users.get(v.visitor);
                    extra.put(obj("id", u.id, "thumb", avatarSmall(u), "sex", u.sex, "is_star", isStar(u)));
                }
            }
            User latest = users.get(seen.get(0).visitor);
            items.add(feedItem(2, me, seen.get(0).time, badge, "谁看过我", latest.screenName + "看过你", "Visitor",
                    latest, extra));
        }
        Map<Integer, ChatMsg> lastOf = new LinkedHashMap<Integer, ChatMsg>();
        Map<Integer, Integer> unread = new HashMap<Integer, Integer>();
        for (ChatMsg m : chats) {
            if (m.from != me.id && m.to != me.id) {
                continue;
            }
            int partner = m.from == me.id ? m.to : m.from;
            if (hidden(me.id, partner)) {
                continue;
            }
            lastOf.put(partner, m);
            Long read = me.chatRead.get(partner);
            if (m.to == me.id && m.seq > (read == null ? 0 : read)) {
                Integer n = unread.get(partner);
                unread.put(partner, n == null ? 1 : n + 1);
            }
        }
        for (Map.Entry<Integer, ChatMsg> e : lastOf.entrySet()) {
            User partner = users.get(e.getKey());
            ChatMsg m = e.getValue();
            Integer n = unread.get(partner.id);
            JSONObject item = feedItem(100000 + partner.id, me, m.time, n == null ? 0 : n, partner.screenName,
                    preview(m), "Chat", partner, obj("feed_title", partner.screenName, "feed_content", preview(m)));
            items.add(item);
        }
        List<Notice> mine = noticesOf(me);
        if (!mine.isEmpty()) {
            int badge = 0;
            for (Notice n : mine) {
                if (n.seq > me.systemRead) {
                    badge++;
                }
            }
            Notice latest = mine.get(0);
            JSONObject item = feedItem(3, me, latest.time, badge, "系统消息", latest.content, "System", null,
                    obj("feed_title", "系统消息", "feed_content", latest.content));
            put(item, "target_id", latest.id);
            put(item, "image", base + media.drawn("system", 120, 120, "#30A0C0"));
            items.add(item);
        }
        List<JSONObject> reactions = reactions(me);
        if (!reactions.isEmpty()) {
            int badge = 0;
            for (JSONObject r : reactions) {
                if (r.optLong("seq") > me.commentsRead) {
                    badge++;
                }
            }
            JSONObject latest = reactions.get(0);
            User u = users.get(latest.optInt("user_id"));
            boolean attitude = "attitude".equals(latest.optString("comment_type"));
            String content = attitude ? u.screenName + "对你的动态表了态" : latest.optString("content");
            JSONObject extra = obj("type", latest.optString("comment_type"), "user_id", u.id, "sex", u.sex, "is_star",
                    isStar(u), "screen_name", u.screenName, "image", avatarSmall(u), "feed_title", u.screenName,
                    "feed_content", content);
            if (attitude) {
                put(extra, "face", latest.optInt("attitude"));
            }
            JSONObject item = feedItem(4, me, latest.optLong("time"), badge, "评论", content, "Comment", u, extra);
            put(item, "target_id", latest.optInt("post_id"));
            items.add(item);
        }
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = Long.compare(b.optLong("timestamp"), a.optLong("timestamp"));
                return c != 0 ? c : Integer.compare(a.optInt("id"), b.optInt("id"));
            }
        });
        JSONArray array = new JSONArray();
        for (JSONObject item : page(items, req)) {
            array.put(item);
        }
        return array;
    }

    private JSONObject feedItem(int id, User me, long time, int badge, String title, String content, String type,
            User about, Object extra) {
        JSONObject o = obj("id", id, "user_id", me.id, "timestamp", time, "badge", badge, "title", title, "content",
                content, "type", type, "target_id", about == null ? 0 : about.id, "timestamp_str", timeStr(time),
                "image", about == null ? "" : avatarSmall(about));
        if (about != null) {
            put(o, "sex", about.sex);
        }
        put(o, "is_star", about != null && isStar(about));
        put(o, "extra", extra);
        return o;
    }

    /**
     * Comments and attitudes by others on the user's posts, and replies to the user's comments,
     * newest first, as feed rows (with "seq", "time", "user_id", "post_id" for the menu).
     */
    private List<JSONObject> reactions(User me) {
        List<Object[]> found = new ArrayList<Object[]>();
        for (Comment c : comments) {
            Post p = posts.get(c.postId);
            if (c.userId == me.id || p.deleted || hidden(me.id, c.userId)) {
                continue;
            }
            Comment parent = c.parentId == 0 ? null : comment(c.parentId);
            if (p.userId == me.id || (parent != null && parent.userId == me.id)) {
                found.add(new Object[] { c.seq, c });
            }
        }
        for (Attitude a : attitudes) {
            Post p = posts.get(a.postId);
            if (a.userId != me.id && p.userId == me.id && !p.deleted && !hidden(me.id, a.userId)) {
                found.add(new Object[] { a.seq, a });
            }
        }
        Collections.sort(found, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Long.compare((Long) b[0], (Long) a[0]);
            }
        });
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (Object[] f : found) {
            JSONObject row;
            User u;
            Post p;
            long time;
            if (f[1] instanceof Comment) {
                Comment c = (Comment) f[1];
                u = users.get(c.userId);
                p = posts.get(c.postId);
                time = c.time;
                row = obj("comment_type", "comment", "comment", obj("id", c.id, "content", c.content), "content",
                        c.content);
            } else {
                Attitude a = (Attitude) f[1];
                u = users.get(a.userId);
                p = posts.get(a.postId);
                time = a.time;
                row = obj("comment_type", "attitude", "comment", obj("id", a.id, "attitude", a.attitude), "attitude",
                        a.attitude);
            }
            put(row, "post", obj("id", p.id, "type", p.type));
            put(row, "comment_user", obj("id", u.id, "screen_name", u.screenName, "sex", u.sex, "is_star", isStar(u),
                    "avatar", obj("small", avatarSmall(u))));
            put(row, "timestamp_str", timeStr(time));
            put(row, "icon_url", p.photos.isEmpty() ? "" : base + p.photos.get(0).image.thumbPath);
            put(row, "seq", f[0]);
            put(row, "time", time);
            put(row, "user_id", u.id);
            put(row, "post_id", p.id);
            rows.add(row);
        }
        return rows;
    }

    private Object commentFeed(Req req, User me) {
        JSONArray array = new JSONArray();
        for (JSONObject row : page(reactions(me), req)) {
            array.put(obj("comment_type", row.opt("comment_type"), "comment", row.opt("comment"), "post",
                    row.opt("post"), "comment_user", row.opt("comment_user"), "timestamp_str", row.opt("timestamp_str"),
                    "icon_url", row.opt("icon_url")));
        }
        me.commentsRead = seq;
        return array;
    }

    private void notice(User user, String targetType, int targetId, String content, Media.Image picture) {
        Notice n = new Notice();
        n.id = nextNotice++;
        n.userId = user.id;
        n.targetType = targetType;
        n.targetId = targetId;
        n.content = content;
        n.picture = picture;
        n.time = now;
        n.seq = ++seq;
        notices.add(n);
    }

    /** The user's notices, newest first. */
    private List<Notice> noticesOf(User user) {
        List<Notice> list = new ArrayList<Notice>();
        for (int i = notices.size() - 1; i >= 0; i--) {
            if (notices.get(i).userId == user.id) {
                list.add(notices.get(i));
            }
        }
        return list;
    }

    private Object systemFeed(Req req, User me) {
        JSONArray array = new JSONArray();
        for (Notice n : page(noticesOf(me), req)) {
            JSONObject o = obj("id", n.id, "user_id", n.userId, "target_type", n.targetType, "target_id", n.targetId,
                    "content", n.content, "create_time", n.time, "create_time_str", timeStr(n.time));
            if (n.picture != null) {
                Media.Image p = n.picture;
                put(o, "photos", new JSONArray().put(obj("thumb_url", base + p.thumbPath, "thumb_width", p.thumbWidth,
                        "thumb_height", p.thumbHeight, "image_url", base + p.path, "image_width", p.width,
                        "image_height", p.height)));
            }
            array.put(o);
        }
        me.systemRead = seq;
        return array;
    }

    /** The advert; its window is advert.json's offsets around the server start, or the properties. */
    private Object advert() {
        JSONObject a = data.advert;
        long start = Long.parseLong(System.getProperty("stub.advert.start",
                String.valueOf(startTime + a.optLong("start_offset"))));
        long end = Long.parseLong(System.getProperty("stub.advert.end",
                String.valueOf(startTime + a.optLong("end_offset"))));
        int id = a.optInt("advert_id");
        return obj("advert_id", id, "title", a.optString("title"), "start_time", start, "end_time", end,
                "create_time", Math.min(start, startTime), "url", "http://www.stationapp.example/advert/" + id + ".html",
                "status", a.optInt("status"), "image_url",
                base + media.drawn("advert-" + id, 640, 200, a.optString("color", "#3080D0")));
    }

    // ------------------------------------------------------------------ JSON of things

    private JSONObject userJson(User u) {
        City city = city(u);
        Station home = data.stations.get(u.homeStation);
        Station work = data.stations.get(u.workStation);
        return obj("id", u.id, "username", username(u), "screen_name", u.screenName, "home_station", u.homeStation,
                "home_station_name", home == null ? "" : home.name, "home_station_pinyin",
                home == null ? "" : home.pinyin, "work_station", u.workStation, "work_station_name",
                work == null ? "" : work.name, "work_station_pinyin", work == null ? "" : work.pinyin, "reg_completed",
                u.regCompleted, "sex", u.sex, "avatar_small", avatarSmall(u), "avatar_huge", avatarHuge(u), "birthday",
                u.birthday, "signature", u.signature, "city_name", u.city == 0 ? "" : city.name, "city_name_full",
                u.city == 0 ? "" : city.nameFull, "tags", u.tags, "posts", postsOf(u, u).size(), "age", age(u), "city",
                u.city, "join_days", joinDays(u), "followings", followings(u).size(), "followers",
                followers(u).size(), "footprints", footprints(u));
    }

    private JSONArray postArray(List<Post> list, User me) {
        JSONArray array = new JSONArray();
        for (Post p : list) {
            array.put(postJson(p, me));
        }
        return array;
    }

    private JSONObject postJson(Post p, User me) {
        User author = users.get(p.userId);
        JSONArray photos = new JSONArray();
        for (Photo photo : p.photos) {
            photos.put(obj("id", photo.id, "image_url", base + photo.image.path, "thumb_url",
                    base + photo.image.thumbPath, "width", photo.image.width, "height", photo.image.height,
                    "thumb_width", photo.image.thumbWidth, "thumb_height", photo.image.thumbHeight));
        }
        JSONObject o = obj("type", p.type, "id", p.id, "user_id", author.id, "user_avatar", avatarSmall(author),
                "user_name", author.screenName, "user_age", age(author), "user_sex", author.sex, "user_tags",
                author.tags, "group_id", p.stationId, "group_name", stationName(p.stationId));
        if (author.homeStation != 0) {
            put(o, "home_group_name", stationName(author.homeStation));
        }
        if (author.workStation != 0) {
            put(o, "work_group_name", stationName(author.workStation));
        }
        put(o, "title", p.title);
        put(o, "content", p.content);
        put(o, "photos", photos);
        put(o, "views", viewsJson(p));
        put(o, "views_count", attitudesOf(p).size());
        put(o, "comments_count", commentsOf(p).size());
        put(o, "create_time", p.time);
        put(o, "create_time_str", timeStr(p.time));
        if (p.type == 4 && p.question != null) {
            put(o, "extra", obj("question", p.question.text, "type", p.question.type));
        }
        put(o, "is_star", isStar(author));
        return o;
    }

    /** Attitudes on a post, newest first. */
    private List<Attitude> attitudesOf(Post p) {
        List<Attitude> list = new ArrayList<Attitude>();
        for (Attitude a : attitudes) {
            if (a.postId == p.id) {
                list.add(a);
            }
        }
        Collections.sort(list, new Comparator<Attitude>() {
            @Override
            public int compare(Attitude a, Attitude b) {
                return Long.compare(b.seq, a.seq);
            }
        });
        return list;
    }

    private JSONArray viewsJson(Post p) {
        JSONArray views = new JSONArray();
        for (Attitude a : attitudesOf(p)) {
            views.put(obj("user_id", a.userId, "attitude", a.attitude, "image", avatarSmall(users.get(a.userId))));
        }
        return views;
    }

    private JSONObject commentJson(Comment c, boolean withParent) {
        User u = users.get(c.userId);
        Station station = data.stations.get(c.stationId);
        JSONObject o = obj("id", c.id, "post_id", c.postId, "parent_id", c.parentId, "user_id", c.userId, "content",
                c.content, "create_time", c.time, "enabled", "1", "floor", c.floor, "is_star", isStar(u), "city",
                station == null ? "" : station.city.name, "station", station == null ? "" : station.name,
                "create_time_str", timeStr(c.time));
        put(o, "user", obj("id", u.id, "screen_name", u.screenName, "username", username(u), "sex", u.sex, "birthday",
                u.birthday, "lat", u.lat, "lng", u.lng, "register_time", u.registerTime, "last_action_time",
                u.lastActionTime, "followers", followers(u).size(), "signature", u.signature, "reg_completed",
                u.regCompleted, "source", u.provider, "enabled", "1", "age", age(u), "avatar",
                obj("small", avatarSmall(u), "huge", avatarHuge(u))));
        if (withParent) {
            Comment parent = c.parentId == 0 ? null : comment(c.parentId);
            put(o, "parent", parent == null ? "" : commentJson(parent, false));
        }
        return o;
    }

    private JSONObject photoJson(Photo photo, User me) {
        Post post = postOf(photo);
        return obj("id", photo.id, "image_url", base + photo.image.path, "thumb_url", base + photo.image.thumbPath,
                "width", photo.image.width, "height", photo.image.height, "thumb_width", photo.image.thumbWidth,
                "thumb_height", photo.image.thumbHeight, "create_time", photo.time, "create_time_str",
                timeStr(photo.time), "post", post == null ? JSONObject.NULL : postJson(post, me));
    }

    // ------------------------------------------------------------------ small helpers

    private User user(int id) {
        User u = users.get(id);
        if (u == null) {
            throw new ApiError(NOT_FOUND, "用户不存在");
        }
        return u;
    }

    private Comment comment(int id) {
        for (Comment c : comments) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Star users: those whose sign-in access token is listed in stub.star.users (comma-separated). */
    private static boolean isStar(User u) {
        return Arrays.asList(System.getProperty("stub.star.users", "").split("\\s*,\\s*")).contains(u.accessToken);
    }

    private static String username(User u) {
        return u.provider + "_" + u.id;
    }

    private String avatarSmall(User u) {
        return u.avatar == null ? "" : base + u.avatar.thumbPath;
    }

    private String avatarHuge(User u) {
        return u.avatar == null ? "" : base + u.avatar.path;
    }

    private String stationName(int id) {
        Station s = data.stations.get(id);
        return s == null ? "" : s.name;
    }

    /** The user's city: the profile's, else the one of the latest check-in. */
    private City city(User u) {
        if (u.city != 0) {
            return data.cities.get(u.city);
        }
        Sign last = lastSign(u);
        return last == null ? null : data.stations.get(last.stationId).city;
    }

    /** The station of the latest check-in, else the home station, else null. */
    private Station currentStation(User u) {
        Sign last = lastSign(u);
        if (last != null) {
            return data.stations.get(last.stationId);
        }
        return data.stations.get(u.homeStation);
    }

    private Sign lastSign(User u) {
        for (int i = signs.size() - 1; i >= 0; i--) {
            if (signs.get(i).userId == u.id) {
                return signs.get(i);
            }
        }
        return null;
    }

    /** How many users checked in last at the station. */
    private int membersAt(Station station) {
        int n = 0;
        for (User u : users.values()) {
            Sign last = lastSign(u);
            if (last != null && last.stationId == station.id) {
                n++;
            }
        }
        return n;
    }

    /** "HH:mm" of the user's latest check-in at the station, or "". */
    private String stationTime(User u, int stationId) {
        for (int i = signs.size() - 1; i >= 0; i--) {
            Sign s = signs.get(i);
            if (s.userId == u.id && s.stationId == stationId) {
                return new SimpleDateFormat("HH:mm").format(new Date(s.time * 1000));
            }
        }
        return "";
    }

    private int footprints(User u) {
        Set<Integer> stations = new HashSet<Integer>();
        for (Sign s : signs) {
            if (s.userId == u.id) {
                stations.add(s.stationId);
            }
        }
        return stations.size();
    }

    private int joinDays(User u) {
        return (int) (dayNumber(now) - dayNumber(u.registerTime)) + 1;
    }

    /** Charm score: followers count most, then posts, people met, answers and footprints. */
    private int score(User u) {
        int answered = 0;
        for (Answer a : answers) {
            if (a.userId == u.id) {
                answered++;
            }
        }
        Set<Integer> met = new HashSet<Integer>();
        for (Meet m : meets) {
            if (m.a == u.id || m.b == u.id) {
                met.add(other(m, u.id));
            }
        }
        return followers(u).size() * 10 + postsOf(u, u).size() * 5 + met.size() * 3 + answered * 2 + footprints(u);
    }

    private int age(User u) {
        Calendar birth = parseDay(u.birthday);
        if (birth == null) {
            return 0;
        }
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now * 1000);
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return Math.max(0, age);
    }

    private static Calendar parseDay(String day) {
        if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            Calendar c = Calendar.getInstance();
            c.setTime(format.parse(day));
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    /** Days since 1970-01-01 in the local time zone. */
    private static long dayNumber(long seconds) {
        long millis = seconds * 1000;
        return (millis + java.util.TimeZone.getDefault().getOffset(millis)) / 86400000L;
    }

    private static boolean sameDay(long a, long b) {
        return dayNumber(a) == dayNumber(b);
    }

    /** How long ago, as the app shows it: 刚刚, n分钟前, n小时前, 昨天 HH:mm, MM-dd HH:mm. */
    private String timeStr(long time) {
        long ago = now - time;
        if (ago < 60) {
            return "刚刚";
        }
        if (ago < 3600) {
            return (ago / 60) + "分钟前";
        }
        long days = dayNumber(now) - dayNumber(time);
        if (days == 0) {
            return (ago / 3600) + "小时前";
        }
        Date date = new Date(time * 1000);
        if (days == 1) {
            return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
        }
        return new SimpleDateFormat("MM-dd HH:mm").format(date);
    }

    private static <T> List<T> page(List<T> list, Req req) {
        return page(list, intParam(req, "offset", 0), intParam(req, "limit", 20));
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        int to = Math.max(from, Math.min(list.size(), from + Math.max(0, limit)));
        return new ArrayList<T>(list.subList(from, to));
    }

    private static String text(Req req, String name) {
        String v = req.get(name);
        return v == null ? "" : v;
    }

    private static int intParam(Req req, String name, int fallback) {
        String v = req.get(name);
        if (v == null || v.length() == 0) {
            return fallback;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(BAD_REQUEST, "参数 " + name + " 应为整数：" + v);
        }
    }

    private static long longParam(Req req, String name) {
        try {
            return Long.parseLong(text(req, name).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(BAD_REQUEST, "参数 " + name + " 应为整数：" + req.get(name));
        }
    }

    private static double doubleParam(Req req, String name) {
        try {
            return Double.parseDouble(text(req, name).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(BAD_REQUEST, "参数 " + name + " 应为数字：" + req.get(name));
        }
    }

    /** A JSON object from name, value pairs, in order. */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            put(o, (String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    static void put(JSONObject o, String name, Object value) {
        try {
            o.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
