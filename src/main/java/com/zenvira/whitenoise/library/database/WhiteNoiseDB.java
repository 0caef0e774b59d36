/*
 * Singleton wrapper around one SQLite database holding scenes, sounds, groups, timers, usage stats
 * and log lines. Scenes and groups own their items through link tables (scene_sounds,
 * group_scenes) whose rowid order is the item order, and each store rebuilds those links from the
 * list it is given. Bulk put and merge calls go through write, which runs them in one transaction,
 * and every read goes through list, which maps and closes the cursor. open must succeed before any
 * other call, since the other methods use db directly.
 */
package com.zenvira.whitenoise.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The app's SQLite database (whitenoise.db). Its one connection is shared by every thread.
 * "where" arguments are selections, used as given (null selects every row).
 */
public class WhiteNoiseDB {
    /**
     * IF NOT EXISTS lets open run the whole schema against an existing file without failing; the
     * link tables have no key, so their order comes from rowid.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS scenes (uid TEXT PRIMARY KEY, label TEXT, type INTEGER, favorite INTEGER)",
            "CREATE TABLE IF NOT EXISTS sounds (uid TEXT PRIMARY KEY, label TEXT, type INTEGER, file TEXT)",
            "CREATE TABLE IF NOT EXISTS scene_sounds (scene_uid TEXT, sound_uid TEXT)",
            "CREATE TABLE IF NOT EXISTS groups (uid TEXT PRIMARY KEY, label TEXT, type INTEGER)",
            "CREATE TABLE IF NOT EXISTS group_scenes (group_uid TEXT, scene_uid TEXT)",
            "CREATE TABLE IF NOT EXISTS timers (uid TEXT PRIMARY KEY, label TEXT, seconds INTEGER)",
            "CREATE TABLE IF NOT EXISTS stats (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, date INTEGER,"
                    + " minutes INTEGER, uploaded INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS logs (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, level INTEGER,"
                    + " tag TEXT, message TEXT)",
    };
    /**
     * Column order here is the index order that readScene, readGroup, readStat and getTimers read
     * by.
     */
    private static final String[] SCENE_COLUMNS = {"uid", "label", "type", "favorite"};
    private static final String[] GROUP_COLUMNS = {"uid", "label", "type"};
    private static final String[] TIMER_COLUMNS = {"uid", "label", "seconds"};
    private static final String[] STAT_COLUMNS = {"uid", "date", "minutes", "uploaded"};

    private static WhiteNoiseDB instance;

    /**
     * Null until open succeeds.
     */
    private SQLiteDatabase db;

    public static synchronized WhiteNoiseDB sharedInstance() {
        if (instance == null) {
            instance = new WhiteNoiseDB();
        }
        return instance;
    }

    public synchronized boolean isOpen() {
        return db != null && db.isOpen();
    }

    /** Opens (and creates on first use) the database file in the app's database dir. */
    public synchronized boolean open(Context context) {
        // Only the first call opens; later calls ignore context and just report whether the
        // connection is still open.
        if (db == null) {
            SQLiteDatabase database = context.openOrCreateDatabase("whitenoise.db", Context.MODE_PRIVATE, null);
            for (String sql : SCHEMA) {
                database.execSQL(sql);
            }
            db = database;
        }
        return db.isOpen();
    }

    // Scenes and their sounds

    public long putScenes(List<SoundScene> scenes) {
        return write(scenes, scene -> storeScene(scene, false));
    }

    /** Inserts new scenes and updates existing ones, keeping their favourite flag. */
    public long mergeScenes(List<SoundScene> scenes) {
        return write(scenes, scene -> storeScene(scene, true));
    }

    public List<SoundScene> getScenes(String where) {
        // where goes into the SQL as is, and no arguments are bound.
        return list(db.query("scenes", SCENE_COLUMNS, where, null, null, null, null), this::readScene);
    }

    public List<SoundScene> getScenesByWhere(String where) {
        return getScenes(where);
    }

    public List<SoundScene> getScenesByType(int type) {
        return list(db.query("scenes", SCENE_COLUMNS, "type=?", args(type), null, null, null), this::readScene);
    }

    public List<SoundScene> getFavorites() {
        return getScenes("favorite=1");
    }

    public boolean delScene(SoundScene scene) {
        // Links go first so dropUnusedSounds removes the sounds only this scene used; the scene
        // also leaves every group.
        db.delete("scene_sounds", "scene_uid=?", args(scene.uid));
        db.delete("group_scenes", "scene_uid=?", args(scene.uid));
        dropUnusedSounds();
        return db.delete("scenes", "uid=?", args(scene.uid)) > 0;
    }

    /** The scene's sounds as stored, in the scene's order. */
    public List<SoundInfo> getSounds(SoundScene scene) {
        return list(db.rawQuery("SELECT s.uid, s.label, s.type, s.file FROM sounds s JOIN scene_sounds l"
                + " ON l.sound_uid = s.uid WHERE l.scene_uid=? ORDER BY l.rowid", args(scene.uid)), c -> {
            SoundInfo sound = new SoundInfo();
            sound.uid = c.getString(0);
            sound.label = c.getString(1);
            sound.type = c.getInt(2);
            sound.file = c.getString(3);
            return sound;
        });
    }

    /** The scene's sounds whose file is not on disk. */
    public List<SoundInfo> getMissingSounds(SoundScene scene) {
        List<SoundInfo> missing = new ArrayList<>();
        for (SoundInfo sound : getSounds(scene)) {
            if (!Utils.fileExists(sound.file)) {
                missing.add(sound);
            }
        }
        return missing;
    }

    public long getCount(String table, String where) {
        // A null where counts every row of the table.
        return DatabaseUtils.queryNumEntries(db, table, where);
    }

    private boolean storeScene(SoundScene scene, boolean merge) {
        ContentValues values = new ContentValues();
        values.put("uid", scene.uid);
        values.put("label", scene.label);
        values.put("type", scene.type);
        values.put("favorite", scene.favorite);
        // Merge keeps the stored favourite flag; a failed scene row returns before its links are
        // touched.
        if (!store("scenes", values, merge, "favorite")) {
            return false;
        }
        // Links are rebuilt from scratch, so the stored sound list becomes exactly scene.sounds,
        // in its order; a uid listed twice gets two links.
        db.delete("scene_sounds", "scene_uid=?", args(scene.uid));
        for (SoundInfo sound : scene.sounds) {
            ContentValues row = new ContentValues();
            row.put("uid", sound.uid);
            row.put("label", sound.label);
            row.put("type", sound.type);
            row.put("file", sound.file);
            // Sound rows are always insert-or-replace, even when merging, and their own result is
            // not counted.
            store("sounds", row, false);
            link("scene_sounds", "scene_uid", scene.uid, "sound_uid", sound.uid);
        }
        // Sounds that only the old link set used are deleted now.
        dropUnusedSounds();
        return true;
    }

    private SoundScene readScene(Cursor c) {
        SoundScene scene = new SoundScene();
        scene.uid = c.getString(0);
        scene.label = c.getString(1);
        scene.type = c.getInt(2);
        scene.favorite = c.getInt(3) != 0;
        // Each scene read runs one more query for its sounds.
        scene.sounds = getSounds(scene);
        return scene;
    }

    /** Sounds no scene uses any more leave the sounds table (its type counts). */
    private void dropUnusedSounds() {
        db.delete("sounds", "uid NOT IN (SELECT sound_uid FROM scene_sounds)", null);
    }

    // Groups

    public long putGroups(List<SceneGroup> groups) {
        return write(groups, group -> storeGroup(group, false));
    }

    /** Inserts new groups and updates existing ones; their scenes are merged. */
    public long mergeGroups(List<SceneGroup> groups) {
        return write(groups, group -> storeGroup(group, true));
    }

    public List<SceneGroup> getGroups(String where) {
        return list(db.query("groups", GROUP_COLUMNS, where, null, null, null, null), this::readGroup);
    }

    public List<SceneGroup> getGroupsByWhere(String where) {
        return getGroups(where);
    }

    public List<SceneGroup> getGroupsByType(int type) {
        return list(db.query("groups", GROUP_COLUMNS, "type=?", args(type), null, null, null), this::readGroup);
    }

    /** A group made of the favourite scenes (not stored). */
    public SceneGroup getFavoritesGroup() {
        SceneGroup group = new SceneGroup();
        // Built on the fly with uid "favorites"; label and type keep their defaults.
        group.uid = "favorites";
        group.scenes = getFavorites();
        return group;
    }

    public boolean delGroup(SceneGroup group) {
        // Only the links go; the group's scenes stay stored.
        db.delete("group_scenes", "group_uid=?", args(group.uid));
        return db.delete("groups", "uid=?", args(group.uid)) > 0;
    }

    private boolean storeGroup(SceneGroup group, boolean merge) {
        ContentValues values = new ContentValues();
        values.put("uid", group.uid);
        values.put("label", group.label);
        values.put("type", group.type);
        if (!store("groups", values, merge)) {
            return false;
        }
        db.delete("group_scenes", "group_uid=?", args(group.uid));
        // Scenes are stored with the group's own merge mode, and linked even if their row failed
        // to store.
        for (SoundScene scene : group.scenes) {
            storeScene(scene, merge);
            link("group_scenes", "group_uid", group.uid, "scene_uid", scene.uid);
        }
        return true;
    }

    private SceneGroup readGroup(Cursor c) {
        SceneGroup group = new SceneGroup();
        group.uid = c.getString(0);
        group.label = c.getString(1);
        group.type = c.getInt(2);
        // Selects the columns in SCENE_COLUMNS order so readScene can read this cursor too.
        group.scenes = list(db.rawQuery("SELECT s.uid, s.label, s.type, s.favorite FROM scenes s JOIN group_scenes l"
                + " ON l.scene_uid = s.uid WHERE l.group_uid=? ORDER BY l.rowid", args(group.uid)), this::readScene);
        return group;
    }

    // Timers

    public long putTimer(WNTimerData timer) {
        // Stored outside write, so no transaction is used; returns 1 or 0 rather than a row id.
        return storeTimer(timer, false) ? 1 : 0;
    }

    public long mergeTimers(List<WNTimerData> timers) {
        return write(timers, timer -> storeTimer(timer, true));
    }

    public List<WNTimerData> getTimers(String where) {
        return list(db.query("timers", TIMER_COLUMNS, where, null, null, null, null), c -> {
            WNTimerData timer = new WNTimerData();
            timer.uid = c.getString(0);
            timer.label = c.getString(1);
            timer.seconds = c.getLong(2);
            return timer;
        });
    }

    public List<WNTimerData> getTimersByWhere(String where) {
        return getTimers(where);
    }

    public boolean delTimerById(String uid) {
        return db.delete("timers", "uid=?", args(uid)) > 0;
    }

    private boolean storeTimer(WNTimerData timer, boolean merge) {
        ContentValues values = new ContentValues();
        values.put("uid", timer.uid);
        values.put("label", timer.label);
        values.put("seconds", timer.seconds);
        return store("timers", values, merge);
    }

    // Stats events

    public boolean putStat(WNStatsData stat) {
        ContentValues values = new ContentValues();
        values.put("uid", stat.uid);
        values.put("date", stat.date);
        values.put("minutes", stat.minutes);
        values.put("uploaded", stat.uploaded);
        // Every call adds a new row, so the same event stored twice is counted twice.
        return db.insert("stats", null, values) != -1;
    }

    public long putStats(List<WNStatsData> stats) {
        return write(stats, this::putStat);
    }

    /** Events from start to end, both included, oldest first. */
    public List<WNStatsData> getEventsBetweenDates(Date start, Date end) {
        // Date.getTime gives epoch milliseconds, the unit the date column is compared in.
        return events("date BETWEEN ? AND ?", args(start.getTime(), end.getTime()), "date", null);
    }

    /** The newest limit events the selection matches. */
    public List<WNStatsData> getEventsByWhere(String where, int limit) {
        // limit becomes the SQL LIMIT text; where is used as given.
        return events(where, null, "date DESC", String.valueOf(limit));
    }

    /** The events of the uid, oldest first. */
    public List<WNStatsData> getStatsById(String query) {
        return events("uid=?", args(query), "date", null);
    }

    /** The number of events whose uid contains search. */
    public long countUsage(String search) {
        // search is wrapped in %, so % or _ inside it act as wildcards; SQLite LIKE ignores ASCII
        // case.
        return DatabaseUtils.queryNumEntries(db, "stats", "uid LIKE ?", args("%" + search + "%"));
    }

    public long getTotalMinutes(String uid) {
        return DatabaseUtils.longForQuery(db, "SELECT SUM(minutes) FROM stats WHERE uid=?", args(uid));
    }

    /** The limit uids with the most events; each item holds its total minutes and last date. */
    public List<WNStatsData> getTopEventSounds(int limit) {
        return list(db.rawQuery("SELECT uid, MAX(date), SUM(minutes), 0 FROM stats GROUP BY uid"
                + " ORDER BY COUNT(*) DESC, SUM(minutes) DESC LIMIT ?", args(limit)), this::readStat);
    }

    /** Total minutes per uid of the events not uploaded yet. */
    public Map<String, Long> getUploadStats() {
        Map<String, Long> totals = new HashMap<>();
        // Only uploaded=0 rows count, so a map taken here and passed to clearUploadStats covers
        // the same events.
        try (Cursor c = db.rawQuery("SELECT uid, SUM(minutes) FROM stats WHERE uploaded=0 GROUP BY uid", null)) {
            while (c.moveToNext()) {
                totals.put(c.getString(0), c.getLong(1));
            }
        }
        return totals;
    }

    /**
     * Marks uploaded, per uid, the oldest not-uploaded events whose minutes add up to the map's
     * total; returns how many. Events recorded after getUploadStats stay pending.
     */
    public long clearUploadStats(Map<String, Long> stats) {
        ContentValues values = new ContentValues();
        // ContentValues stores true as 1, so marked rows no longer match uploaded=0.
        values.put("uploaded", true);
        long count = 0;
        for (Map.Entry<String, Long> total : stats.entrySet()) {
            long left = total.getValue();
            // Oldest first, with id breaking ties in date.
            for (long[] event : list(db.rawQuery("SELECT id, minutes FROM stats WHERE uid=? AND uploaded=0"
                    + " ORDER BY date, id", args(total.getKey())), c -> new long[] {c.getLong(0), c.getLong(1)})) {
                // Example: a total of 25 with pending events of 10, 15 and 20 minutes marks 10
                // (left 15), then 15 (left 0), then stops, so the 20 stays pending. An event that
                // crosses the total is still marked whole.
                if (left <= 0) {
                    break;
                }
                left -= event[1];
                // update counts the one row matched by id, so count is the number of events
                // marked.
                count += db.update("stats", values, "id=?", args(event[0]));
            }
        }
        return count;
    }

    private List<WNStatsData> events(String where, String[] args, String orderBy, String limit) {
        return list(db.query("stats", STAT_COLUMNS, where, args, null, null, orderBy, limit), this::readStat);
    }

    private WNStatsData readStat(Cursor c) {
        WNStatsData stat = new WNStatsData();
        stat.uid = c.getString(0);
        stat.date = c.getLong(1);
        stat.minutes = c.getLong(2);
        stat.uploaded = c.getInt(3) != 0;
        return stat;
    }

    // Logs

    /** Stores the line, then keeps only the newest maxRows lines; returns the new row's id. */
    public long putLog(int level, String tag, String message, int maxRows) {
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("level", level);
        values.put("tag", tag);
        values.put("message", message);
        long id = db.insert("logs", null, values);
        // OFFSET maxRows picks the (maxRows+1)-th newest id, and that row and all older ones go.
        // With maxRows 100 and 101 rows the oldest is deleted; with 100 or fewer the subquery is
        // NULL and nothing is deleted.
        db.delete("logs", "id <= (SELECT id FROM logs ORDER BY id DESC LIMIT 1 OFFSET ?)", args(maxRows));
        return id;
    }

    // Helpers

    /**
     * put: insert or replace the row. merge: update the row with the same uid, leaving the keep
     * columns as they are, or insert it when there is none.
     */
    private boolean store(String table, ContentValues values, boolean merge, String... keep) {
        if (merge) {
            // A copy, so the insert fallback below still writes the keep columns.
            ContentValues update = new ContentValues(values);
            for (String column : keep) {
                update.remove(column);
            }
            // Update first: 0 rows means no row with this uid exists yet, so the row is inserted
            // whole.
            if (db.update(table, update, "uid=?", args(values.getAsString("uid"))) > 0) {
                return true;
            }
        }
        // CONFLICT_REPLACE on the uid primary key deletes any old row and inserts this one; -1
        // means the insert failed.
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    private void link(String table, String keyColumn, String key, String itemColumn, String item) {
        ContentValues values = new ContentValues();
        values.put(keyColumn, key);
        values.put(itemColumn, item);
        // Plain insert: nothing stops a duplicate pair, and each copy is another item.
        db.insert(table, null, values);
    }

    /** Stores the items in one transaction, skipping null ones; returns how many were stored. */
    private <T> long write(List<T> items, Predicate<T> store) {
        long count = 0;
        // An exception from store skips setTransactionSuccessful, so endTransaction rolls back
        // every item of the batch, not just the failing one.
        db.beginTransaction();
        try {
            for (T item : items) {
                // A false result from store leaves the item out of the count but keeps the
                // transaction going.
                if (item != null && store.test(item)) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    private <T> List<T> list(Cursor cursor, Function<Cursor, T> read) {
        List<T> items = new ArrayList<>();
        // try-with-resources closes the cursor even when read throws.
        try (Cursor c = cursor) {
            while (c.moveToNext()) {
                items.add(read.apply(c));
            }
        }
        return items;
    }

    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Binds every value as text; String.valueOf turns null into "null", not SQL NULL.
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }
}
