// Replacement server (a stand-in for the app's HTTPS back end, for the app's tests and start):
// builds the JSON the app parses (Jackson bean names of com.dratetia.api.data) from the store.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import server.Store.Course;
import server.Store.DiscussionThread;
import server.Store.MenuItem;
import server.Store.Response;
import server.Store.Topic;
import server.Store.User;

final class Wire {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String REL = "https://rels.lms.example/rels/";
    private static final DateTimeFormatter MENU_DATE =
            DateTimeFormatter.ofPattern("MM/d/yyyy h:mm:ss a", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    private final Store store;

    Wire(Store store) {
        this.store = store;
    }

    /** An object from key/value pairs; null values are left out. */
    static ObjectNode obj(Object... kv) {
        ObjectNode o = JSON.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) {
                o.set((String) kv[i], v instanceof JsonNode j ? j : JSON.valueToTree(v));
            }
        }
        return o;
    }

    static ArrayNode arr(Collection<?> items) {
        ArrayNode a = JSON.createArrayNode();
        for (Object o : items) {
            a.add(o instanceof JsonNode j ? j : JSON.valueToTree(o));
        }
        return a;
    }

    static ObjectNode link(String rel, String href) {
        return obj("rel", rel, "href", href);
    }

    static String core(String path) {
        return LmsServer.https(LmsServer.CORE, path);
    }

    // ---- people ----

    String avatarUrl(User u) {
        return LmsServer.https(LmsServer.COMMUNITY, "/api/avatar/" + u.affinityId());
    }

    /** The core-api User (me, roster, authors of responses and messages). */
    ObjectNode user(User u, String role) {
        return obj("id", u.id, "userName", u.userName, "firstName", u.firstName, "lastName", u.lastName,
                "emailAddress", u.email, "clientString", "berlin", "affinityId", u.affinityId(),
                "personaId", u.affinityId(), "roleType", role, "avatar", avatarUrl(u),
                "links", arr(List.of(link("self", core("/users/" + u.id)))));
    }

    /** The community ("Manhattan") user: id is the affinity id. */
    ObjectNode mUser(User u) {
        long sharing = store.shares().stream().filter(x -> x.authorId == u.id).count();
        long followers = store.follows().stream().filter(f -> f[1] == u.id).count();
        long followed = store.follows().stream().filter(f -> f[0] == u.id).count();
        long groups = store.courses().stream().filter(c -> c.roster.containsKey(u.id)).count();
        return obj("id", u.affinityId(), "firstName", u.firstName, "lastName", u.lastName, "avatar", avatarUrl(u),
                "sharingCount", sharing, "followedCount", followed, "followerCount", followers, "groupCount", groups);
    }

    ObjectNode profile(User u) {
        ObjectNode p = obj("user", mUser(u));
        for (String k : List.of("aboutMe", "skype", "phone", "website", "degree", "program", "concentration", "jobTitle", "employer")) {
            p.put(k, u.profile.getOrDefault(k, ""));
        }
        p.set("profileRules", obj("profileIsShared", u.profileShared, "statusIsShared", u.statusShared));
        return p;
    }

    ObjectNode person(User u) {
        ArrayNode none = JSON.createArrayNode();
        return obj("name", obj("givenName", u.firstName, "familyName", u.lastName),
                "aboutMe", u.profile.getOrDefault("aboutMe", ""), "activities", none, "books", none, "interests", none,
                "jobInterests", none, "languagesSpoken", none, "movies", none, "music", none, "tvShows", none);
    }

    // ---- courses ----

    ObjectNode course(Course c) {
        List<String> profs = new ArrayList<>();
        c.roster.forEach((id, role) -> {
            User u = store.user(id);
            if (role.equals("PROF") && u != null) profs.add(u.fullName());
        });
        return obj("id", String.valueOf(c.campusId), "campusId", c.campusId, "title", c.title, "code", c.code,
                "startDate", c.start, "endDate", c.end, "groupId", c.group(), "url", core("/courses/" + c.campusId),
                "instructorNames", String.join(", ", profs));
    }

    ObjectNode courseView(Course c, User v) {
        String role = c.roster.get(v.id);
        List<ObjectNode> items = new ArrayList<>();
        List<ObjectNode> tools = new ArrayList<>();
        List<ObjectNode> menu = new ArrayList<>();
        for (MenuItem m : c.menu) {
            menu.add(menuItem(c, m));
            if (m.type.equals("html") || m.type.equals("thread") || m.type.equals("exam")) items.add(courseItem(c, m));
            if (m.type.equals("tool")) {
                tools.add(obj("name", m.tool, "visible", m.visible,
                        "links", arr(List.of(link(REL + "menus/menu-item", menuSelf(c, m))))));
            }
        }
        List<ObjectNode> roster = new ArrayList<>();
        c.roster.forEach((id, r) -> roster.add(user(store.user(id), r)));
        List<ObjectNode> ann = new ArrayList<>();
        c.announcements.forEach(a -> ann.add(obj("id", a.id, "subject", a.subject, "text", a.text, "submitter", a.submitter,
                "startDisplayDate", a.start, "endDisplayDate", a.end, "markedAsRead", a.markedAsRead)));
        return obj("announcements", obj("announcements", arr(ann)), "exams", obj("exams", exams(c)),
                "tools", obj("tools", arr(tools)), "items", obj("items", arr(items)), "menuItems", obj("items", arr(menu)),
                "roster", obj("roster", arr(roster)),
                "userCourseInfo", obj("courseId", c.campusId, "userId", v.id, "userIsInstructorForCourse", "PROF".equals(role),
                        "roleTypeForCourse", role));
    }

    ArrayNode exams(Course c) {
        List<ObjectNode> list = new ArrayList<>();
        c.exams.forEach(e -> list.add(obj("id", e.id, "refId", e.refId, "title", e.title, "description", e.description,
                "startAvailableDateUtc", e.start, "endAvailableDateUtc", e.end, "restrictBefore", false, "restrictAfter", false)));
        return arr(list);
    }

    static String menuSelf(Course c, MenuItem m) {
        return core("/courses/" + c.campusId + "/menus/items/" + m.id);
    }

    ObjectNode menuItem(Course c, MenuItem m) {
        List<ObjectNode> links = new ArrayList<>();
        links.add(link("self", menuSelf(c, m)));
        if (m.type.equals("html")) {
            links.add(link(REL + "menus/sub-menu-items", core("/courses/" + c.campusId + "/submenus/" + m.id + "/items")));
        }
        links.add(link(REL + "menus/parent-menu", core("/courses/" + c.campusId + "/menus/items/" + m.parentId)));
        return obj("id", m.id, "parentId", m.parentId, "isDefault", false, "isVisible", m.visible,
                "lastModified", MENU_DATE.format(Instant.ofEpochMilli(m.modified)), "level", m.level, "title", m.title,
                "subMenuId", m.type.equals("html") ? m.id : 0, "disposition", m.disposition, "links", arr(links));
    }

    /** The pages of an html menu item, as the sub-menu items the content viewer loads. */
    ArrayNode subMenuItems(Course c, MenuItem m) {
        List<ObjectNode> list = new ArrayList<>();
        for (int i = 0; i < m.pages.size(); i++) {
            long id = m.id * 1000 + i + 1;
            String href = LmsServer.https(LmsServer.TRANSFER,
                    "/(NEXT(${dotNextSession}))/courses/${courseId}/content/" + m.id + "/" + i + ".html");
            list.add(obj("id", id, "parentId", m.id, "isDefault", i == 0, "isVisible", true,
                    "lastModified", MENU_DATE.format(Instant.ofEpochMilli(m.modified)), "level", m.level + 1,
                    "title", m.pages.get(i)[0], "subMenuId", 0, "href", href,
                    "links", arr(List.of(link("self", core("/courses/" + c.campusId + "/submenus/" + m.id + "/items/" + id)),
                            link(REL + "menus/parent-menu", core("/courses/" + c.campusId + "/submenus/" + m.id))))));
        }
        return arr(list);
    }

    /** Thread items use the thread id, exam items the exam id, html items the menu item id. */
    static long itemId(MenuItem m) {
        return m.type.equals("html") ? m.id : m.ref;
    }

    ObjectNode courseItem(Course c, MenuItem m) {
        String type = switch (m.type) {
            case "thread" -> "THREAD";
            case "exam" -> "IQT";
            default -> "HTML";
        };
        long id = itemId(m);
        MenuItem parent = Store.menuItem(c, m.parentId);
        return obj("item", obj("id", id, "header", parent != null ? parent.title : c.title, "displayTitle", m.title,
                        "contentType", type, "title", m.title,
                        "links", arr(List.of(link(REL + "content", core("/courses/" + c.campusId + "/items/" + id))))),
                "itemReference", obj("refId", m.id, "scope", "course"));
    }

    ObjectNode event(Course c, Store.Event e) {
        return obj("id", e.id, "category", e.category, "titleHeading", e.titleHeading, "title", e.title, "type", e.type,
                "when", obj("time", e.when), "courseId", c.campusId,
                "links", arr(List.of(link("related", core("/courses/" + c.campusId + "/items/" + e.id)))));
    }

    // ---- dropbox ----

    ObjectNode basket(Course c, Store.Basket b) {
        return obj("id", b.id, "title", b.title, "enabled", b.enabled, "shareWithStudent", b.shareWithStudent,
                "basketCourseId", c.campusId, "associatedItem", obj("id", b.scheduleItemId, "type", "SCHEDULEITEM"));
    }

    ObjectNode scheduleItem(Course c, Store.Basket b) {
        return obj("id", b.scheduleItemId, "contextid", c.campusId, "refid", b.id, "title", b.title,
                "isschedulable", true, "isscheduled", true, "level", 0, "previousRefId", 0);
    }

    String messagePath(Course c, Store.Basket b, Store.Message m) {
        return "/courses/" + c.campusId + "/dropboxBaskets/" + b.id + "/messages/" + m.id;
    }

    ObjectNode message(Course c, Store.Basket b, Store.Message m) {
        return obj("id", m.id, "date", m.date, "comments", m.comments,
                "author", user(store.user(m.authorId), c.roster.get(m.authorId)),
                "submissionStudent", user(store.user(m.studentId), c.roster.get(m.studentId)),
                "attachments", dropboxAttachments(c, b, m));
    }

    ArrayNode dropboxAttachments(Course c, Store.Basket b, Store.Message m) {
        List<ObjectNode> list = new ArrayList<>();
        m.attachments.forEach(a -> list.add(obj("id", a.id, "name", a.name,
                "contentUrl", core(messagePath(c, b, m) + "/attachments/" + a.id))));
        return arr(list);
    }

    // ---- doc sharing ----

    static String documentUrl(Course c, Store.Category cat, Store.Document d) {
        return core("/courses/" + c.campusId + "/docsharingcategories/" + cat.id + "/docsharingdocuments/" + d.id);
    }

    ObjectNode document(Course c, Store.Category cat, Store.Document d) {
        User by = store.user(d.submitterId);
        return obj("id", d.id, "fileName", d.file.name, "fileDescription", d.description, "uploadedTime", d.uploaded,
                "downloadCount", d.downloads, "fileSize", d.file.data.length, "isSharedWithInstructorOnly", d.instructorOnly,
                "submitter", obj("id", String.valueOf(d.submitterId), "name", by != null ? by.fullName() : ""),
                "content", obj("links", arr(List.of(link("related", documentUrl(c, cat, d))))));
    }

    // ---- discussions ----

    ObjectNode thread(DiscussionThread t) {
        return obj("id", t.id, "introductoryText", t.intro, "title", t.title);
    }

    ObjectNode topic(Course c, DiscussionThread t, Topic tp) {
        MenuItem m = null;
        for (MenuItem x : c.menu) {
            if (x.type.equals("thread") && x.ref == t.id) m = x;
        }
        MenuItem unit = m == null ? null : Store.menuItem(c, m.parentId);
        return obj("id", tp.id, "title", tp.title, "description", tp.description, "orderNumber", tp.order,
                "containerInfo", obj("contentItemID", t.id, "contentItemTitle", t.title,
                        "contentItemOrderNumber", m == null ? 0 : c.menu.indexOf(m), "unitTitle", unit == null ? "" : unit.title,
                        "unitNumber", unit == null ? 0 : c.menu.indexOf(unit), "unitHeader", unit == null ? "" : unit.title,
                        "courseID", c.campusId, "courseTitle", c.title));
    }

    ObjectNode userTopic(Course c, DiscussionThread t, Topic tp, User v) {
        long day = System.currentTimeMillis() - 86400000L;
        long total = tp.responses.size();
        long unread = tp.responses.stream().filter(r -> !store.isRead(v.id, r.id) && r.authorId != v.id).count();
        long mine = tp.responses.stream().filter(r -> r.authorId == v.id).count();
        long recent = tp.responses.stream().filter(r -> r.posted >= day).count();
        return obj("id", v.id + "-" + tp.id, "topic", topic(c, t, tp),
                "childResponseCounts", obj("totalResponseCount", total, "unreadResponseCount", unread,
                        "personalResponseCount", mine, "last24HourResponseCount", recent));
    }

    String responsePath(Course c, DiscussionThread t, Topic tp, Response r) {
        return "/courses/" + c.campusId + "/threadeddiscussions/" + t.id + "/topics/" + tp.id + "/responses/" + r.id;
    }

    ObjectNode response(Course c, DiscussionThread t, Topic tp, Response r, User v) {
        return obj("id", r.id, "markedAsRead", store.isRead(v.id, r.id) || r.authorId == v.id, "title", r.title,
                "description", r.description, "postedDate", r.posted,
                "author", user(store.user(r.authorId), c.roster.get(r.authorId)),
                "links", arr(List.of(link("self", core(responsePath(c, t, tp, r))))));
    }

    ArrayNode hierarchy(Course c, DiscussionThread t, Topic tp, long parent) {
        List<ObjectNode> list = new ArrayList<>();
        for (Response r : tp.responses) {
            if (r.parentId == parent) {
                list.add(obj("links", arr(List.of(link("related", core(responsePath(c, t, tp, r))))),
                        "childResponseNodes", hierarchy(c, t, tp, r.id)));
            }
        }
        return arr(list);
    }

    ArrayNode responseAttachments(Course c, DiscussionThread t, Topic tp, Response r) {
        List<ObjectNode> list = new ArrayList<>();
        r.attachments.forEach(a -> list.add(obj("id", a.id, "name", a.name,
                "content", obj("location", core(responsePath(c, t, tp, r) + "/attachments/" + a.id)))));
        return arr(list);
    }

    // ---- gradebook ----

    ObjectNode gradebookItem(Store.GradeItem g) {
        return obj("id", String.valueOf(g.id), "title", g.title, "type", g.type, "isGraded", !g.grades.isEmpty(),
                "isGradable", g.gradable, "extraCredit", g.extraCredit, "level", g.level, "includeInTotal", g.includeInTotal,
                "pointsPossible", g.pointsPossible);
    }

    static String gradeUrl(Course c, Store.GradeItem g, long userId) {
        return LmsServer.https(LmsServer.GRADES, "/integratedsystems/digitalvellum/gradebooks/" + c.campusId
                + "/gradebookitems/" + g.id + "/grades/" + userId);
    }

    ObjectNode grade(Course c, Store.GradeItem g, long userId, Store.Grade x) {
        return obj("id", x.id, "points", x.points, "letterGrade", x.letter, "comments", x.comments, "updatedDate", x.updated,
                "isVisible", true, "links", arr(List.of(link("self", gradeUrl(c, g, userId)))));
    }

    ObjectNode gradeActivity(Course c, Store.GradeItem g, User u, Store.Grade x) {
        String gradeId = gradeUrl(c, g, u.id) + "/" + x.id;
        return obj("id", "grade-" + x.id, "postedTime", x.updated, "verb", "grade",
                "actor", obj("id", String.valueOf(u.id), "referenceId", String.valueOf(u.id), "objectType", "person", "title", u.fullName()),
                "object", obj("id", gradeId, "referenceId", String.valueOf(g.id), "objectType", "grade", "courseId", c.campusId,
                        "pointsAchieved", String.valueOf(x.points), "letterGrade", x.letter, "title", g.title, "summary", x.comments),
                "target", obj("id", String.valueOf(g.id), "referenceId", String.valueOf(g.id), "objectType", "gradebook-item",
                        "courseId", c.campusId, "title", g.title, "pointsPossible", (int) g.pointsPossible));
    }

    // ---- share stream ----

    ObjectNode share(Store.Share x) {
        ObjectNode o = obj("id", x.entryId, "entryId", x.entryId, "entryType", x.entryType, "title", x.title,
                "content", x.content, "url", LmsServer.https(LmsServer.COMMUNITY, "/share/" + x.entryId), "version", x.version,
                "commentCount", x.comments.size(), "sharedDate", x.shared, "updatedDate", x.updated,
                "streamSortDate", Math.max(x.updated, x.shared), "courseItemId", x.threadId,
                "blogId", "blog-" + x.authorId, "status", x.status, "tags", x.tags, "groups", x.groups,
                "author", mUser(store.user(x.authorId)));
        if (!x.media.isEmpty()) o.set("media", JSON.valueToTree(x.media));
        Course c = store.course(x.courseId);
        if (c != null) {
            o.set("course", course(c));
            DiscussionThread t = Store.thread(c, x.threadId);
            Topic tp = t == null ? null : Store.topic(t, x.topicId);
            if (tp != null) o.set("topic", obj("id", String.valueOf(tp.id), "title", tp.title, "content", tp.description));
        }
        return o;
    }

    ObjectNode comment(Store.Share x, Store.Comment c) {
        return obj("id", c.id, "blogEntryId", x.entryId, "blogId", "blog-" + x.authorId, "createdAt", c.created,
                "author", mUser(store.user(c.authorId)), "content", c.content, "version", 1);
    }

    // ---- notifications ----

    ObjectNode notification(Store.Notification n) {
        User from = store.user(n.fromUserId);
        ObjectNode author = from == null ? obj("id", "0", "private", true)
                : obj("id", String.valueOf(from.id), "affinityId", from.affinityId(), "givenName", from.firstName,
                        "familyName", from.lastName, "private", !from.profileShared);
        ObjectNode data = obj();
        String who = from == null ? "Someone" : from.fullName();
        Course c = store.course(n.courseId);
        switch (n.type) {
            case "comment" -> {
                Store.Share x = store.share(n.shareId);
                Store.Comment cm = null;
                if (x != null) {
                    for (Store.Comment k : x.comments) {
                        if (k.id.equals(n.commentId)) cm = k;
                    }
                }
                data = obj("id", n.commentId, "commentId", n.shareId, "title", x == null ? "" : x.title,
                        "content", cm == null ? "" : cm.content);
            }
            case "followMe" -> data = obj("title", who + " is now following you", "content", "");
            case "dragnetDropboxSubmissionCreated" -> {
                Store.Basket b = c == null ? null : Store.basket(c, n.basketId);
                String text = "";
                if (b != null) {
                    for (Store.Message m : b.messages) {
                        if (m.id == n.messageId) text = m.comments;
                    }
                }
                data = obj("title", b == null ? "" : b.title, "content", text,
                        "courseTitle", c == null ? "" : c.title, "courseCode", c == null ? "" : c.code,
                        "dropBoxTitle", b == null ? "" : b.title,
                        "contexts", obj("course", c == null ? null : course(c), "dropboxBasket", b == null ? null : basket(c, b)));
            }
            default -> {
                DiscussionThread t = c == null ? null : Store.thread(c, n.threadId);
                Topic tp = t == null ? null : Store.topic(t, n.topicId);
                Response r = tp == null ? null : Store.response(tp, n.responseId);
                List<ObjectNode> ancestors = new ArrayList<>();
                for (Response a = r; a != null; a = a.parentId == -1 ? null : Store.response(tp, a.parentId)) {
                    ancestors.add(0, obj("responseId", String.valueOf(a.id), "authorId", String.valueOf(a.authorId)));
                }
                for (int i = 0; i < ancestors.size(); i++) {
                    ancestors.get(i).put("depth", i);
                }
                data = obj("title", tp == null ? "" : tp.title, "content", r == null ? "" : r.description,
                        "courseTitle", c == null ? "" : c.title, "courseCode", c == null ? "" : c.code,
                        "threadTitle", t == null ? "" : t.title,
                        "contexts", obj("course", c == null ? null : course(c),
                                "threadedDiscussionTopic", tp == null ? null : topic(c, t, tp),
                                "threadedDiscussion", t == null ? null : thread(t)),
                        "object", obj("responseId", String.valueOf(n.responseId), "description", r == null ? "" : r.description,
                                "title", r == null ? "" : r.title, "postedDate", r == null ? n.created : r.posted,
                                "ancestors", arr(ancestors)));
            }
        }
        return obj("id", n.id, "type", n.type, "created", n.created, "read", n.read, "viewed", n.viewed,
                "link", "", "author", author, "data", data);
    }
}
