/*
 * Holds the arrays that make up one course's data (announcements, exams, tools, items, menu items
 * and roster) plus the user's course info. Each array setter takes a private inner wrapper object,
 * which carries the array in a single public field, and stores only the unwrapped array. The
 * matching getter returns that stored array itself, so callers share it rather than receive a
 * copy. The user course info alone is set and returned without a wrapper.
 */
package com.dratetia.api.responses;

import com.dratetia.api.data.Announcement;
import com.dratetia.api.data.CourseItem;
import com.dratetia.api.data.CourseMenuItem;
import com.dratetia.api.data.CourseTool;
import com.dratetia.api.data.Exam;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserCourseInfo;

public class CourseData {
    private Announcement[]  announcements;
    private Exam[]          exams;
    private CourseTool[]    tools;
    private CourseItem[]    items;
    private CourseMenuItem[]   menuItems;
    private User[]          roster;
    private UserCourseInfo  userCourseInfo;

    /**
     * Each wrapper below is a non-static inner class with a public no-argument constructor, one
     * public array field and a getter/setter pair. Within this class it is used only by the outer
     * setter of the same name. Being inner, an instance needs an enclosing CourseData.
     */
    private class Announcements {
        public Announcement[] announcements;
        public Announcement[] getAnnouncements() {
            return announcements;
        }
        public void setAnnouncements(Announcement[] announcements) {
            this.announcements = announcements;
        }
        public Announcements() { }
    }
    private class Exams {
        public Exam[] exams;
        public Exam[] getExams() {
            return exams;
        }
        public void setExams(Exam[] exams) {
            this.exams = exams;
        }
        public Exams() { }
    }
    private class Tools {
        public CourseTool[] tools;
        public CourseTool[] getTools() {
            return tools;
        }
        public void setTools(CourseTool[] tools) {
            this.tools = tools;
        }
        public Tools() { }
    }
    private class Items {
        public CourseItem[] items;
        public CourseItem[] getItems() {
            return items;
        }
        public void setItems(CourseItem[] items) {
            this.items = items;
        }
        public Items() { }
    }
    private class MenuItems {
        public CourseMenuItem[] items;
        public CourseMenuItem[] getItems() {
            return items;
        }
        public void setItems(CourseMenuItem[] items) {
            this.items = items;
        }
        public MenuItems() { }
    }
    private class Roster {
        public User[] roster;
        public User[] getRoster() {
            return roster;
        }

        public void setRoster(User[] roster) {
            this.roster = roster;
        }

        public Roster() { }
    }
    public Announcement[] getAnnouncements() {
        return announcements;
    }
    /**
     * Unwraps the array from the wrapper. A null wrapper throws NullPointerException, while a
     * wrapper whose array is null simply sets the field to null.
     */
    public void setAnnouncements(Announcements announcements) {
        this.announcements = announcements.getAnnouncements();
    }
    public Exam[] getExams() {
        return exams;
    }
    public void setExams(Exams exams) {
        this.exams = exams.getExams();
    }
    public CourseTool[] getTools() {
        return tools;
    }
    public void setTools(Tools tools) {
        this.tools = tools.getTools();
    }
    public CourseItem[] getItems() {
        return items;
    }
    public void setItems(Items items) {
        this.items = items.getItems();
    }
    public CourseMenuItem[] getMenuItems() {
        return menuItems;
    }
    /**
     * The menu item wrapper names its array items, not menuItems, so its getItems result is what
     * lands in menuItems.
     */
    public void setMenuItems(MenuItems menuItems) {
        this.menuItems = menuItems.getItems();
    }
    public User[] getRoster() {
        return roster;
    }
    public void setRoster(Roster roster) {
        this.roster = roster.getRoster();
    }
    public UserCourseInfo getUserCourseInfo() {
        return userCourseInfo;
    }
    public void setUserCourseInfo(UserCourseInfo userCourseInfo) {
        this.userCourseInfo = userCourseInfo;
    }
}
