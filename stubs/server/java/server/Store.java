// Replacement server (a stand-in for the app's HTTPS back end, for the app's tests and start):
// the in-memory store, filled from the seed file (format: stubs/server/README-seed.md).
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything the server knows. Entities are plain objects with public fields; the getters below
 * return the live collections, so a test can look at (or change) what the app has posted. The
 * server synchronizes on the store while it handles a request; do the same when changing it from
 * another thread.
 */
public final class Store {

    public static final class User {
        public long id;
        public String userName;
        public String email;
        public String password;
        public String firstName;
        public String lastName;
        public byte[] avatar;
        public String avatarType = "image/png";
        /** aboutMe, skype, phone, website, degree, program, concentration, jobTitle, employer. */
        public final Map<String, String> profile = new LinkedHashMap<>();
        public boolean profileShared = true;
        public boolean statusShared = true;

        public String affinityId() {
            return "berlin_" + userName;
        }

        public String fullName() {
            return firstName + " " + lastName;
        }
    }

    public static final class Course {
        public long campusId;
        public String title;
        public String code;
        public long start;
        public long end;
        /** User id to role: PROF, TAST or STUD. */
        public final Map<Long, String> roster = new LinkedHashMap<>();
        public final List<Announcement> announcements = new ArrayList<>();
        public final List<MenuItem> menu = new ArrayList<>();
        public final List<Exam> exams = new ArrayList<>();
        public final List<DiscussionThread> threads = new ArrayList<>();
        public final List<Basket> baskets = new ArrayList<>();
        public final List<Category> categories = new ArrayList<>();
        public final List<GradeItem> gradebook = new ArrayList<>();
        public final List<Event> events = new ArrayList<>();

        public String group() {
            return "course_" + campusId;
        }
    }

    public static final class Announcement {
        public long id;
        public String subject;
        public String text;
        public String submitter;
        public long start;
        public long end;
        public boolean markedAsRead;
    }

    /** A course menu entry. type: folder, html, thread, tool or exam. */
    public static final class MenuItem {
        public long id;
        public long parentId;
        public int level;
        public String title;
        public String type = "folder";
        /** For tools: docsharing, dvgradebook, dvsubmissions, ... */
        public String tool;
        /** Thread id (type thread) or exam id (type exam). */
        public long ref;
        public boolean visible = true;
        public String disposition;
        public long modified;
        /** Pages of an html item: {title, html}. */
        public final List<String[]> pages = new ArrayList<>();
    }

    public static final class Exam {
        public long id;
        /** The exam's menu item id. */
        public long refId;
        public String title;
        public String description;
        public long start;
        public long end;
    }

    public static final class DiscussionThread {
        public long id;
        public String title;
        public String intro;
        public final List<Topic> topics = new ArrayList<>();
    }

    public static final class Topic {
        public long id;
        public int order;
        public String title;
        public String description;
        /** All responses of the topic; replies point at their parent through parentId. */
        public final List<Response> responses = new ArrayList<>();
    }

    public static final class Response {
        public long id;
        public long parentId = -1;
        public long authorId;
        public String title;
        public String description;
        public long posted;
        public final List<FileItem> attachments = new ArrayList<>();
    }

    /** Stored file bytes: attachments, temp files, uploads, documents. */
    public static final class FileItem {
        public long id;
        public String name;
        public String contentType;
        public byte[] data;
        public long ownerId;
        public long created;
    }

    public static final class Basket {
        public long id;
        public long scheduleItemId;
        public String title;
        public boolean enabled = true;
        public boolean shareWithStudent;
        public final List<Message> messages = new ArrayList<>();
    }

    public static final class Message {
        public long id;
        public long studentId;
        public long authorId;
        public String comments;
        public long date;
        public final List<FileItem> attachments = new ArrayList<>();
    }

    public static final class Category {
        public long id;
        public String title;
        public final List<Document> documents = new ArrayList<>();
    }

    public static final class Document {
        public long id;
        public long submitterId;
        public String description;
        public boolean instructorOnly;
        public long uploaded;
        public int downloads;
        public FileItem file;
    }

    public static final class GradeItem {
        public long id;
        public String title;
        public String type;
        public int level;
        public boolean gradable;
        public boolean extraCredit;
        public boolean includeInTotal = true;
        public float pointsPossible;
        /** User id to grade. */
        public final Map<Long, Grade> grades = new LinkedHashMap<>();
    }

    public static final class Grade {
        public long id;
        public float points;
        public String letter;
        public String comments;
        public long updated;
    }

    public static final class Event {
        /** The id of the course menu item the event belongs to (the app links them by id). */
        public long id;
        public String title;
        public String titleHeading;
        public String category;
        public String type;
        public long when;
    }

    public static final class Share {
        public String entryId;
        /** BLOG_ENTRY, IMAGE_ENTRY, VIDEO_ENTRY or THREADED_DISCUSSION. */
        public String entryType = "BLOG_ENTRY";
        public long authorId;
        public String title;
        public String content;
        public String status;
        public final List<String> tags = new ArrayList<>();
        public final List<String> groups = new ArrayList<>();
        public long shared;
        public long updated;
        public int version = 1;
        /** Media fields as the app posts them (type, url, uri, href, src, filename, ...). */
        public final Map<String, String> media = new LinkedHashMap<>();
        /** For THREADED_DISCUSSION items. */
        public long courseId;
        public long threadId;
        public long topicId;
        public final List<Comment> comments = new ArrayList<>();
    }

    public static final class Comment {
        public String id;
        public long authorId;
        public String content;
        public long created;
    }

    /**
     * type: comment, followMe, dragnetThreadeddiscussionResponseCreated,
     * dragnetThreadeddiscussionResponseContinued, dragnetDropboxSubmissionCreated. The reference
     * fields used depend on the type.
     */
    public static final class Notification {
        public String id;
        public String type;
        public long toUserId;
        public long fromUserId;
        public long created;
        public boolean read;
        public boolean viewed;
        public String shareId;
        public String commentId;
        public long courseId;
        public long threadId;
        public long topicId;
        public long responseId;
        public long basketId;
        public long messageId;
    }

    /** A .NeXT content session (createsession / startsession). */
    public static final class NextSession {
        public String token;
        public long id;
        public long userId;
        public long courseId;
        public String eclgSessionId;
        public String authToken;
        public long created;
        public long expires;
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    String institution = "School";
    String secret = "replacement-server";
    long authTtlMillis = Long.getLong("lms.token.ttl", 8 * 3600L) * 1000;
    long refreshTtlMillis = Long.getLong("lms.refresh.ttl", 30 * 86400L) * 1000;
    private final List<String> googleDomains = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final List<Course> courses = new ArrayList<>();
    /** {followerId, followedId} pairs. */
    private final List<long[]> follows = new ArrayList<>();
    private final List<Share> shares = new ArrayList<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final Map<Long, FileItem> tempFiles = new LinkedHashMap<>();
    private final Map<Long, FileItem> uploads = new LinkedHashMap<>();
    /** "userId:responseId" for each discussion response a user has read. */
    private final Set<String> readMarks = new HashSet<>();
    private final Map<String, NextSession> sessions = new LinkedHashMap<>();
    private long nextId = 100000;

    public String institution() { return institution; }
    public List<String> googleDomains() { return googleDomains; }
    public List<User> users() { return users; }
    public List<Course> courses() { return courses; }
    public List<long[]> follows() { return follows; }
    public List<Share> shares() { return shares; }
    public List<Notification> notifications() { return notifications; }
    public Map<Long, FileItem> tempFiles() { return tempFiles; }
    public Map<Long, FileItem> uploads() { return uploads; }
    public Set<String> readMarks() { return readMarks; }
    public Map<String, NextSession> sessions() { return sessions; }
    public long authTtlMillis() { return authTtlMillis; }
    public void setAuthTtlMillis(long ttl) { authTtlMillis = ttl; }
    public void setRefreshTtlMillis(long ttl) { refreshTtlMillis = ttl; }

    public synchronized long nextId() {
        return nextId++;
    }

    // ---- look-ups ----

    public User user(long id) {
        for (User u : users) {
            if (u.id == id) return u;
        }
        return null;
    }

    /** By affinity id (berlin_<userName>), user name, or e-mail (case-insensitive). */
    public User user(String key) {
        if (key == null) return null;
        String k = key.startsWith("berlin_") ? key.substring(7) : key;
        for (User u : users) {
            if (u.userName.equalsIgnoreCase(k) || (u.email != null && u.email.equalsIgnoreCase(key))) return u;
        }
        return null;
    }

    public Course course(long campusId) {
        for (Course c : courses) {
            if (c.campusId == campusId) return c;
        }
        return null;
    }

    public boolean follows(long follower, long followed) {
        for (long[] f : follows) {
            if (f[0] == follower && f[1] == followed) return true;
        }
        return false;
    }

    public Share share(String entryId) {
        for (Share s : shares) {
            if (s.entryId.equals(entryId)) return s;
        }
        return null;
    }

    public boolean isRead(long userId, long responseId) {
        return readMarks.contains(userId + ":" + responseId);
    }

    static DiscussionThread thread(Course c, long id) {
        for (DiscussionThread t : c.threads) {
            if (t.id == id) return t;
        }
        return null;
    }

    static Topic topic(DiscussionThread t, long id) {
        for (Topic tp : t.topics) {
            if (tp.id == id) return tp;
        }
        return null;
    }

    static Response response(Topic tp, long id) {
        for (Response r : tp.responses) {
            if (r.id == id) return r;
        }
        return null;
    }

    static MenuItem menuItem(Course c, long id) {
        for (MenuItem m : c.menu) {
            if (m.id == id) return m;
        }
        return null;
    }

    static Basket basket(Course c, long id) {
        for (Basket b : c.baskets) {
            if (b.id == id) return b;
        }
        return null;
    }

    static Category category(Course c, long id) {
        for (Category cat : c.categories) {
            if (cat.id == id) return cat;
        }
        return null;
    }

    static GradeItem gradeItem(Course c, long id) {
        for (GradeItem g : c.gradebook) {
            if (g.id == id) return g;
        }
        return null;
    }

    /** The response with this id anywhere in the store, as {course, thread, topic, response}. */
    Object[] findResponse(long responseId) {
        for (Course c : courses) {
            for (DiscussionThread t : c.threads) {
                for (Topic tp : t.topics) {
                    Response r = response(tp, responseId);
                    if (r != null) return new Object[] {c, t, tp, r};
                }
            }
        }
        return null;
    }

    // ---- seed ----

    /** Reads a seed file (see README-seed.md). Relative dates are resolved against now. */
    public static Store load(Path seed) throws IOException {
        return load(JSON.readTree(Files.readAllBytes(seed)), System.currentTimeMillis());
    }

    static Store load(JsonNode n, long now) {
        Store s = new Store();
        s.institution = n.path("institution").asText(s.institution);
        s.secret = n.path("tokenSecret").asText(s.secret);
        for (JsonNode d : n.path("googleDomains")) {
            s.googleDomains.add(d.asText().toLowerCase(Locale.ROOT));
        }
        for (JsonNode j : n.path("users")) {
            User u = new User();
            u.id = j.path("id").asLong();
            u.userName = j.path("userName").asText();
            if (u.userName.contains("_") || u.id <= 0) {
                throw new IllegalArgumentException("user needs an id > 0 and a userName without '_': " + j);
            }
            u.email = text(j, "email");
            u.password = text(j, "password");
            u.firstName = j.path("firstName").asText(u.userName);
            u.lastName = j.path("lastName").asText("");
            if (j.hasNonNull("avatar")) {
                u.avatar = Base64.getMimeDecoder().decode(j.get("avatar").asText());
                u.avatarType = j.path("avatarType").asText("image/png");
            }
            JsonNode p = j.path("profile");
            p.fields().forEachRemaining(e -> {
                if (!e.getValue().isBoolean()) u.profile.put(e.getKey(), e.getValue().asText());
            });
            u.profileShared = p.path("shared").asBoolean(true);
            u.statusShared = p.path("statusShared").asBoolean(u.profileShared);
            s.users.add(u);
        }
        for (JsonNode j : n.path("follows")) {
            s.follows.add(new long[] {s.userId(j.path("follower")), s.userId(j.path("followed"))});
        }
        for (JsonNode j : n.path("courses")) {
            s.courses.add(s.loadCourse(j, now));
        }
        for (JsonNode j : n.path("shares")) {
            s.shares.add(s.loadShare(j, now));
        }
        for (JsonNode j : n.path("notifications")) {
            Notification x = new Notification();
            x.id = j.path("id").asText();
            x.type = j.path("type").asText();
            x.toUserId = s.userId(j.path("to"));
            x.fromUserId = s.userId(j.path("from"));
            x.created = time(j.get("created"), now);
            x.read = j.path("read").asBoolean();
            x.viewed = j.path("viewed").asBoolean(x.read);
            x.shareId = text(j, "share");
            x.commentId = text(j, "comment");
            x.courseId = j.path("course").asLong();
            x.threadId = j.path("thread").asLong();
            x.topicId = j.path("topic").asLong();
            x.responseId = j.path("response").asLong();
            x.basketId = j.path("basket").asLong();
            x.messageId = j.path("message").asLong();
            s.notifications.add(x);
        }
        s.nextId = Math.max(s.nextId, maxNumber(n) + 1);
        return s;
    }

    private Course loadCourse(JsonNode j, long now) {
        Course c = new Course();
        c.campusId = j.path("campusId").asLong();
        c.title = j.path("title").asText();
        c.code = j.path("code").asText("");
        c.start = time(j.get("start"), now);
        c.end = time(j.get("end"), now);
        for (JsonNode r : j.path("roster")) {
            c.roster.put(userId(r.path("user")), r.path("role").asText("STUD").toUpperCase(Locale.ROOT));
        }
        for (JsonNode a : j.path("announcements")) {
            Announcement x = new Announcement();
            x.id = a.path("id").asLong();
            x.subject = a.path("subject").asText();
            x.text = a.path("text").asText();
            User by = user(a.path("submitter").asText());
            x.submitter = by != null ? by.fullName() : a.path("submitter").asText("");
            x.start = time(a.get("start"), now);
            x.end = time(a.get("end"), now + 30 * 86400000L);
            c.announcements.add(x);
        }
        List<MenuItem> parents = new ArrayList<>();
        for (JsonNode m : j.path("menu")) {
            MenuItem x = new MenuItem();
            x.id = m.path("id").asLong();
            x.level = m.path("level").asInt();
            x.title = m.path("title").asText();
            x.type = m.path("type").asText("folder");
            x.tool = text(m, "tool");
            x.ref = m.path("thread").asLong(m.path("exam").asLong());
            x.visible = m.path("visible").asBoolean(true);
            x.disposition = text(m, "disposition");
            x.modified = time(m.get("modified"), now - 7 * 86400000L);
            for (JsonNode p : m.path("pages")) {
                x.pages.add(new String[] {p.path("title").asText(x.title), p.path("html").asText("")});
            }
            while (!parents.isEmpty() && parents.get(parents.size() - 1).level >= x.level) {
                parents.remove(parents.size() - 1);
            }
            x.parentId = parents.isEmpty() ? 0 : parents.get(parents.size() - 1).id;
            parents.add(x);
            c.menu.add(x);
        }
        for (JsonNode e : j.path("exams")) {
            Exam x = new Exam();
            x.id = e.path("id").asLong();
            x.refId = e.path("menuItem").asLong();
            x.title = e.path("title").asText();
            x.description = e.path("description").asText("");
            x.start = time(e.get("start"), now);
            x.end = time(e.get("end"), now + 7 * 86400000L);
            c.exams.add(x);
        }
        for (JsonNode t : j.path("threads")) {
            DiscussionThread x = new DiscussionThread();
            x.id = t.path("id").asLong();
            x.title = t.path("title").asText();
            x.intro = t.path("intro").asText("");
            int order = 1;
            for (JsonNode tp : t.path("topics")) {
                Topic y = new Topic();
                y.id = tp.path("id").asLong();
                y.order = tp.path("order").asInt(order++);
                y.title = tp.path("title").asText();
                y.description = tp.path("description").asText("");
                loadResponses(y, tp.path("responses"), -1, now);
                x.topics.add(y);
            }
            c.threads.add(x);
        }
        for (JsonNode b : j.path("dropbox")) {
            Basket x = new Basket();
            x.id = b.path("id").asLong();
            x.scheduleItemId = b.path("scheduleItemId").asLong(x.id + 1);
            x.title = b.path("title").asText();
            x.enabled = b.path("enabled").asBoolean(true);
            x.shareWithStudent = b.path("shareWithStudent").asBoolean(false);
            for (JsonNode m : b.path("messages")) {
                Message y = new Message();
                y.id = m.path("id").asLong();
                y.studentId = userId(m.path("student"));
                y.authorId = m.has("author") ? userId(m.path("author")) : y.studentId;
                y.comments = m.path("comments").asText("");
                y.date = time(m.get("date"), now);
                for (JsonNode a : m.path("attachments")) {
                    y.attachments.add(file(a, y.authorId, y.date));
                }
                x.messages.add(y);
            }
            c.baskets.add(x);
        }
        for (JsonNode cat : j.path("docSharing")) {
            Category x = new Category();
            x.id = cat.path("id").asLong();
            x.title = cat.path("title").asText();
            for (JsonNode d : cat.path("documents")) {
                Document y = new Document();
                y.id = d.path("id").asLong();
                y.submitterId = userId(d.path("submitter"));
                y.description = d.path("description").asText("");
                y.instructorOnly = d.path("instructorOnly").asBoolean(false);
                y.uploaded = time(d.get("uploaded"), now);
                y.downloads = d.path("downloads").asInt();
                y.file = file(d, y.submitterId, y.uploaded);
                y.file.id = y.id;
                x.documents.add(y);
            }
            c.categories.add(x);
        }
        for (JsonNode g : j.path("gradebook")) {
            GradeItem x = new GradeItem();
            x.id = g.path("id").asLong();
            x.title = g.path("title").asText();
            x.type = g.path("type").asText("Assignment");
            x.level = g.path("level").asInt();
            x.gradable = g.path("gradable").asBoolean(x.level > 0);
            x.extraCredit = g.path("extraCredit").asBoolean(false);
            x.includeInTotal = g.path("includeInTotal").asBoolean(true);
            x.pointsPossible = (float) g.path("pointsPossible").asDouble();
            g.path("grades").fields().forEachRemaining(e -> {
                JsonNode v = e.getValue();
                Grade y = new Grade();
                y.id = v.path("id").asLong();
                y.points = (float) v.path("points").asDouble();
                y.letter = v.path("letter").asText("");
                y.comments = v.path("comments").asText("");
                y.updated = time(v.get("updated"), now);
                x.grades.put(userId(Wire.JSON.getNodeFactory().textNode(e.getKey())), y);
            });
            c.gradebook.add(x);
        }
        for (JsonNode e : j.path("upcoming")) {
            Event x = new Event();
            x.id = e.path("menuItem").asLong(e.path("id").asLong());
            x.title = e.path("title").asText();
            x.titleHeading = e.path("titleHeading").asText(c.title);
            x.category = e.path("category").asText("Assignment");
            x.type = e.path("type").asText("DUE");
            x.when = time(e.get("when"), now);
            c.events.add(x);
        }
        return c;
    }

    private void loadResponses(Topic tp, JsonNode list, long parent, long now) {
        for (JsonNode r : list) {
            Response x = new Response();
            x.id = r.path("id").asLong();
            x.parentId = parent;
            x.authorId = userId(r.path("author"));
            x.title = r.path("title").asText();
            x.description = r.path("description").asText("");
            x.posted = time(r.get("posted"), now);
            for (JsonNode a : r.path("attachments")) {
                x.attachments.add(file(a, x.authorId, x.posted));
            }
            readMarks.add(x.authorId + ":" + x.id);
            for (JsonNode who : r.path("readBy")) {
                readMarks.add(userId(who) + ":" + x.id);
            }
            tp.responses.add(x);
            loadResponses(tp, r.path("replies"), x.id, now);
        }
    }

    private Share loadShare(JsonNode j, long now) {
        Share x = new Share();
        x.entryId = j.path("entryId").asText();
        x.entryType = j.path("type").asText("BLOG_ENTRY");
        x.authorId = userId(j.path("author"));
        x.title = j.path("title").asText("");
        x.content = j.path("content").asText("");
        x.status = j.path("status").asText("");
        j.path("tags").forEach(t -> x.tags.add(t.asText()));
        j.path("groups").forEach(g -> x.groups.add(g.asText()));
        x.shared = time(j.get("shared"), now);
        x.updated = time(j.get("updated"), x.shared);
        x.courseId = j.path("course").asLong();
        x.threadId = j.path("thread").asLong();
        x.topicId = j.path("topic").asLong();
        if (x.courseId != 0 && x.groups.isEmpty()) {
            x.groups.add("course_" + x.courseId);
        }
        JsonNode m = j.path("media");
        if (m.isObject()) {
            String type = m.path("type").asText("file");
            if (type.equals("video")) {
                String src = m.path("src").asText();
                x.media.put("type", "video");
                x.media.put("src", src);
                x.media.put("href", src);
                x.media.put("url", src);
                x.media.put("title", m.path("title").asText("Video"));
                x.media.put("description", m.path("description").asText(""));
                if (x.entryType.equals("BLOG_ENTRY")) x.entryType = "VIDEO_ENTRY";
            } else {
                FileItem f = file(m, x.authorId, x.shared);
                if (f.data.length == 0 && type.equals("image")) {
                    f.data = Bytes.picturePng(x.entryId);
                    f.contentType = "image/png";
                }
                f.id = nextId();
                uploads.put(f.id, f);
                String uri = LmsServer.https(LmsServer.COMMUNITY, type.equals("image")
                        ? "/api/getImage/raw/" + f.id : "/api/getFile/" + f.id);
                x.media.put("type", type);
                x.media.put("filename", f.name);
                x.media.put("url", uri);
                x.media.put("uri", uri);
                x.media.put("href", uri);
                if (type.equals("image")) x.media.put("thumbnail", uri);
                if (x.entryType.equals("BLOG_ENTRY") && type.equals("image")) x.entryType = "IMAGE_ENTRY";
            }
        }
        for (JsonNode c : j.path("comments")) {
            Comment y = new Comment();
            y.id = c.path("id").asText();
            y.authorId = userId(c.path("author"));
            y.content = c.path("content").asText();
            y.created = time(c.get("created"), now);
            x.comments.add(y);
        }
        return x;
    }

    /** A file from {name|fileName|filename, contentType?, text | base64}. */
    private static FileItem file(JsonNode j, long owner, long created) {
        FileItem f = new FileItem();
        f.id = j.path("id").asLong();
        f.name = j.path("name").asText(j.path("fileName").asText(j.path("filename").asText("file")));
        f.contentType = j.path("contentType").asText(Bytes.mimeOf(f.name));
        f.data = j.has("base64") ? Base64.getMimeDecoder().decode(j.get("base64").asText())
                : j.path("text").asText("").getBytes(StandardCharsets.UTF_8);
        f.ownerId = owner;
        f.created = created;
        return f;
    }

    private long userId(JsonNode ref) {
        if (ref.isNumber()) return ref.asLong();
        User u = user(ref.asText());
        if (u == null) throw new IllegalArgumentException("unknown user in seed: " + ref);
        return u.id;
    }

    private static String text(JsonNode j, String key) {
        return j.hasNonNull(key) ? j.get(key).asText() : null;
    }

    private static long maxNumber(JsonNode n) {
        long max = 0;
        if (n.isIntegralNumber()) return n.asLong();
        if (n.isTextual() && n.asText().matches("\\d{1,15}")) return Long.parseLong(n.asText());
        for (JsonNode c : n) {
            max = Math.max(max, maxNumber(c));
        }
        return max;
    }

    private static final Pattern REL = Pattern.compile("(now|today)((?:[+-]\\d+[dhm])*)(?:@(\\d\\d?):(\\d\\d))?");
    private static final Pattern STEP = Pattern.compile("([+-]\\d+)([dhm])");

    /**
     * A seed time: epoch milliseconds, an ISO-8601 instant/offset date-time, or a relative
     * expression {@code now|today} followed by steps like {@code +2d-3h+30m} and an optional
     * {@code @HH:mm} (UTC). A missing value gives the default.
     */
    static long time(JsonNode v, long dflt) {
        if (v == null || v.isNull()) return dflt;
        if (v.isNumber()) return v.asLong();
        String s = v.asText().trim().replace(" ", "");
        Matcher m = REL.matcher(s);
        if (!m.matches()) {
            try {
                return Instant.parse(s).toEpochMilli();
            } catch (RuntimeException e) {
                return OffsetDateTime.parse(s).toInstant().toEpochMilli();
            }
        }
        long now = System.currentTimeMillis();
        long t = m.group(1).equals("today") ? Instant.ofEpochMilli(now).truncatedTo(ChronoUnit.DAYS).toEpochMilli() : now;
        Matcher st = STEP.matcher(m.group(2));
        while (st.find()) {
            long k = Long.parseLong(st.group(1));
            t += k * switch (st.group(2)) {
                case "d" -> 86400000L;
                case "h" -> 3600000L;
                default -> 60000L;
            };
        }
        if (m.group(3) != null) {
            t = Instant.ofEpochMilli(t).atOffset(ZoneOffset.UTC)
                    .with(LocalTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))))
                    .toInstant().toEpochMilli();
        }
        return t;
    }
}
