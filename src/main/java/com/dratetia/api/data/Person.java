/*
 * Holds one person's profile as plain strings and maps it to and from a "Person" table row.
 * Setters for list fields take arrays and store them already joined into one comma-separated
 * string by getFlattenedList. setName stores the given and family names joined by a space, so only
 * this combined text is kept. The nested PersonContract defines the table schema, content URIs and
 * MIME types. It also converts a Person plus a separately supplied persona id into ContentValues,
 * and rebuilds a Person from the current row of a Cursor.
 */
package com.dratetia.api.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dratetia.api.provider.PearsonContracts;

public class Person {

    /**
     * A non-static inner class, so creating one needs an enclosing Person, as in person.new
     * Name(). It only carries the two parts that setName combines.
     */
    public class Name {

        public Name() {
        }

        public String getFamilyName() {
            return this.familyName;
        }

        public void setFamilyName(String familyName) {
            this.familyName = familyName;
        }

        public String getGivenName() {
            return this.givenName;
        }

        public void setGivenName(String givenName) {
            this.givenName = givenName;
        }

        private String familyName;
        private String givenName;
    }



    private String aboutMe;
    private String activities;
    private String books;
    private String interests;
    private String jobInterests;
    private String languagesSpoken;
    private String movies;
    private String music;
    private String name;
    private String tvShows;

    public interface PersonColumns {
        String ABOUT_ME = "aboutMe";
        String ACTIVITIES = "activities";
        String BOOKS = "books";
        String INTERESTS = "interests";
        String JOB_INTERESTS = "jobInterests";
        String LANGUAGES_SPOKEN = "languagesSpoken";
        String MOVIES = "movies";
        String MUSIC = "music";
        String NAME = "name";
        String PERSONA_ID = "personaId";
        String PROFESSION_ACHIEVEMENTS = "professionalAchievements";
        String TV_SHOWS = "tvShows";
    }

    public Person () {
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getActivities() {
        return this.activities;
    }

    /**
     * The getter returns the joined string, not the array; for example {"hiking","chess"} is read
     * back as "hiking, chess".
     */
    public void setActivities(String[] activities) {
        this.activities = getFlattenedList(activities);
    }

    public String getBooks() {
        return books;
    }

    public void setBooks(String[] books) {
        this.books = getFlattenedList(books);
    }

    public String getInterests() {
        return interests;
    }

    public void setInterests(String[] interests) {
        this.interests = getFlattenedList(interests);
    }


    public String getJobInterests() {
        return this.jobInterests;
    }

    public void setJobInterests(String[] jobInterests) {
        this.jobInterests = getFlattenedList(jobInterests);
    }

    public String getLanguagesSpoken() {
        return languagesSpoken;
    }

    public void setLanguagesSpoken(String[] languagesSpoken) {
        this.languagesSpoken = getFlattenedList(languagesSpoken);
    }


    public String getMovies() {
        return movies;
    }

    public void setMovies(String[] movies) {
        this.movies = getFlattenedList(movies);
    }

    public String getMusic() {
        return music;
    }

    public void setMusic(String[] music) {
        this.music = getFlattenedList(music);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Builds "given family" with one space between them. By Java string rules a null part is
     * concatenated as the text "null", and a null Name throws NullPointerException.
     */
    public void setName(Name name) {
        this.name = name.givenName + " " + name.familyName;
    }


    public String getTvShows() {
        return this.tvShows;
    }

    public void setTvShows(String[] tvShows) {
        this.tvShows = getFlattenedList(tvShows);
    }

    /**
     * Joins items with ", ". Trace for {"a","b","c"}: "" becomes "a", then "a, b", then "a, b, c".
     * An empty array yields "", and a null array throws NullPointerException in the loop.
     */
    private String getFlattenedList(String[] list) {
        String flatlist = "";

        for (String item : list) {
            // Whether a separator is needed depends on the accumulator being empty, not on the
            // item's position. An empty leading item therefore leaves it empty and the next item
            // gets no separator: {"", "x"} gives "x".
            if (flatlist.equalsIgnoreCase("")) {
                flatlist = item;
            } else {
                flatlist = flatlist + ", " + item;
            }
        }

        return flatlist;
    }

    /**
     * Combines BaseColumns' _ID with the PersonColumns names, so the schema, the projection and
     * the ContentValues all use the same column keys.
     */
    public static class PersonContract implements BaseColumns, PersonColumns {

        public static final String TABLE_NAME = "Person";
        /**
         * PERSONA_ID is UNIQUE, so at most one row exists per persona id. Inserting a second row
         * with the same id fails under SQLite's default conflict handling.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ABOUT_ME + " STRING, " +
                LANGUAGES_SPOKEN + " STRING, " +
                JOB_INTERESTS + " STRING, " +
                PROFESSION_ACHIEVEMENTS + " STRING, " +
                ACTIVITIES + " STRING, " +
                INTERESTS + " STRING, " +
                MUSIC + " STRING, " +
                NAME + " STRING, " +
                BOOKS + " STRING, " +
                TV_SHOWS + " STRING, " +
                MOVIES + " STRING, " +
                PERSONA_ID + " STRING UNIQUE" +
                ")";
        public static final String CONTENT_PATH = "person";
        public static final Uri CONTENT_URI = PearsonContracts.BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_PATH).build();
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.pearson.api." + CONTENT_PATH;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.pearson.api." + CONTENT_PATH;

        public static final String[] ALL_COLUMNS = {
                _ID,
                ABOUT_ME,
                LANGUAGES_SPOKEN,
                JOB_INTERESTS,
                PROFESSION_ACHIEVEMENTS,
                ACTIVITIES,
                INTERESTS,
                MUSIC,
                NAME,
                BOOKS,
                TV_SHOWS,
                MOVIES,
                PERSONA_ID,
        };

        /**
         * Adds personaId as a query parameter, giving ".../person?personaId=..."; the path stays
         * "person".
         */
        public static Uri contentUriForPersonaId(String personaId) {
            return CONTENT_URI.buildUpon().appendQueryParameter(PERSONA_ID, personaId).build();
        }

        /**
         * The persona id comes from the argument because Person has no field for it. The values
         * carry the already-flattened strings, so saving and then loading through fromCursor
         * returns the same text.
         */
        public static ContentValues getContentValues(Person person, String personaId) {
            ContentValues cv = new ContentValues();
            cv.put(ABOUT_ME, person.aboutMe);
            cv.put(LANGUAGES_SPOKEN, person.languagesSpoken);
            cv.put(JOB_INTERESTS, person.jobInterests);
            cv.put(ACTIVITIES, person.activities);
            cv.put(INTERESTS, person.interests);
            cv.put(MUSIC, person.music);
            cv.put(NAME, person.name);
            cv.put(BOOKS, person.books);
            cv.put(TV_SHOWS, person.tvShows);
            cv.put(MOVIES, person.movies);
            cv.put(PERSONA_ID, personaId);
            return cv;
        }

        /**
         * Reads the row the cursor currently points at, so the caller must already have moved it
         * onto a row. Each column is looked up by name, so the query's projection must include
         * these columns, as ALL_COLUMNS does.
         */
        public static Person fromCursor(Cursor cursor) {
            Person person = new Person();
            person.aboutMe = cursor.getString(cursor.getColumnIndex(ABOUT_ME));
            person.languagesSpoken = cursor.getString(cursor.getColumnIndex(LANGUAGES_SPOKEN));
            person.jobInterests = cursor.getString(cursor.getColumnIndex(JOB_INTERESTS));
            person.activities = cursor.getString(cursor.getColumnIndex(ACTIVITIES));
            person.interests = cursor.getString(cursor.getColumnIndex(INTERESTS));
            person.music = cursor.getString(cursor.getColumnIndex(MUSIC));
            person.name = cursor.getString(cursor.getColumnIndex(NAME));
            person.books = cursor.getString(cursor.getColumnIndex(BOOKS));
            person.tvShows = cursor.getString(cursor.getColumnIndex(TV_SHOWS));
            person.movies = cursor.getString(cursor.getColumnIndex(MOVIES));
            return person;
        }
    }
}
