/*
 * Tests WhiteNoiseDBAsync's callback API against the real WhiteNoiseDB, covering scenes and
 * sounds, groups, timers, stats and logs. It also checks the week and month bounds. call, count
 * and list wrap each request in a callback and block in TestSupport.await until the result
 * arrives. They also check it arrives on the main thread. ids and dates flatten results to strings
 * so a whole list compares in one assertion.
 */
package com.zenvira.whitenoise.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.zenvira.library.helpers.AppContext;
import com.zenvira.whitenoise.TestSupport;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync.DatabaseResultCallback;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync.DatabaseResultsCallback;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WhiteNoiseDBAsyncTest {
    private final WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();

    @Test
    public void scenes() throws Exception {
        // Only rain's file exists on disk; wind points at the same path plus "x", which is why
        // getMissingSounds reports wind alone.
        File file = new File(AppContext.getApp().getFilesDir(), "rain.wnd");
        file.createNewFile();
        SoundScene a = scene("a", 1, false, sound("rain", 1, file.getPath()), sound("wind", 2, file + "x"));
        assertEquals(2, count(cb -> db.putScenes(List.of(a, scene("b", 2, true, sound("sea", 2, null))), cb)));
        // b keeps its favourite flag though the merged copy has none; c is new.
        assertEquals(2, count(cb -> db.mergeScenes(List.of(scene("b", 3, false), scene("c", 3, false)), cb)));

        assertEquals("a", ids(this.<SoundScene>list(cb -> db.getScenesByWhere("uid='a'", cb))));
        assertEquals("rain,wind", ids(this.<SoundInfo>list(cb -> db.getSounds(a, cb))));
        // The merge moved b from type 2 to 3, so both merged scenes come back for type 3.
        assertEquals("b,c", ids(this.<SoundScene>list(cb -> db.getScenesByType(3, cb))));
        // Only b is a favourite: a was stored without the flag and c came without it.
        assertEquals("b", ids(this.<SoundScene>list(db::getFavorites)));
        assertEquals("wind", ids(this.<SoundInfo>list(cb -> db.getMissingSounds(a, cb))));
        // sea went with b's old sounds
        assertEquals(Map.of(0, 0L, 1, 1L, 2, 1L, 3, 0L, 4, 0L), call(db::getTypeCounts));

        assertEquals(1, count(cb -> db.delScene(a, cb)));
        assertEquals("b,c", ids(this.<SoundScene>list(cb -> db.getScenes(null, cb))));
    }

    /**
     * mergeGroup updates the stored group's label and scene list; the stored order follows the
     * list, so b, put at index 0, comes first, and only the favourite a forms the favourites
     * group.
     */
    @Test
    public void groups() throws Exception {
        SceneGroup group = new SceneGroup();
        group.uid = "g";
        group.type = 1;
        group.scenes.add(scene("a", 1, true));
        assertEquals(1, count(cb -> db.putGroup(group, cb)));
        group.label = "Night";
        group.scenes.add(0, scene("b", 1, false));
        assertEquals(1, count(cb -> db.mergeGroup(group, cb)));

        assertEquals("b,a", ids(this.<SceneGroup>list(cb -> db.getGroupsByType(1, cb)).get(0).scenes));
        assertEquals("g", ids(this.<SceneGroup>list(cb -> db.getGroupsByWhere("label='Night'", cb))));
        assertEquals("a", ids(this.<SceneGroup>call(db::getFavoritesGroup).scenes));

        assertEquals(1, count(cb -> db.delGroup(group, cb)));
        assertEquals("", ids(this.<SceneGroup>list(cb -> db.getGroups(null, cb))));
    }

    @Test
    public void timers() throws Exception {
        WNTimerData nap = timer("nap", 600);
        assertEquals(1, count(cb -> db.putTimer(nap, cb)));
        // Merging updates nap from 600 to 900 seconds and adds night, two rows.
        assertEquals(2, count(cb -> db.mergeTimers(List.of(timer("nap", 900), timer("night", 3600)), cb)));
        assertEquals(900L, this.<WNTimerData>list(cb -> db.getTimersByWhere("uid='nap'", cb)).get(0).seconds);

        // The cast picks the WNTimerData overload over the String one; a null timer must be
        // dropped before the callback starts.
        db.delTimerById((WNTimerData) null, new DatabaseResultCallback<Long>() {
            @Override
            public void onStarted() {
                throw new AssertionError("null timer");
            }
        });
        assertEquals(1, count(cb -> db.delTimerById(nap, cb)));
        assertEquals(1, count(cb -> db.delTimerById("night", cb)));
        assertEquals("", ids(this.<WNTimerData>list(cb -> db.getTimers(null, cb))));
    }

    @Test
    public void stats() throws Exception {
        // Day offsets count weeks and month offsets count years (see dateEdges), so these are one
        // hour into this week's Monday and into last year's March; the hour keeps each stamp
        // inside its day.
        long monday = db.getStartDateWithDay(Calendar.MONDAY, 0).getTime() + 3600000;
        long march = db.getStartDateWithMonth(Calendar.MARCH, -1).getTime() + 3600000;
        assertEquals(2, count(cb -> db.putStats(List.of(stat("rain", monday, 10), stat("sea", monday + 60000, 7)), cb)));
        assertEquals(1, count(cb -> db.putStat(stat("rain", march, 5), cb)));

        HashMap<Integer, List<WNStatsData>> days = call(cb -> db.getDailyEvents(0, cb));
        // Daily events are keyed by Calendar day of week; Monday holds rain then sea.
        assertEquals("rain,sea", ids(days.get(Calendar.MONDAY)));
        HashMap<Integer, List<WNStatsData>> months = call(cb -> db.getMonthlyEvents(-1, cb));
        assertEquals(march, months.get(Calendar.MARCH).get(0).date);
        // An empty month gives an empty list rather than null, since ids would fail on null.
        assertEquals("", ids(months.get(Calendar.APRIL)));
        Date at = new Date(monday);
        // One instant for both ends takes rain, stamped at it, but not sea a minute later.
        assertEquals("rain", ids(this.<WNStatsData>list(cb -> db.getEventsBetweenDates(at, at, cb))));

        WNStatsData top = this.<WNStatsData>list(cb -> db.getTopEventSounds(1, cb)).get(0);
        // Rain's minutes add up over both periods: 10 plus 5 is 15.
        assertEquals("rain 15", top.uid + " " + top.minutes);
        assertEquals(15L, count(cb -> db.getTotalMinutes("rain", cb)));
        // The partial uid "rai" still counts rain's two rows.
        assertEquals(2, count(cb -> db.countUsage("rai", cb)));
        assertEquals("sea", ids(this.<WNStatsData>list(cb -> db.getStatsById("sea", cb))));
        assertEquals(monday, this.<WNStatsData>list(cb -> db.getEventsByWhere("uid='rain'", 1, cb)).get(0).date);

        Map<String, Long> upload = call(db::getUploadStats);
        // Pending minutes are summed per uid: rain 10 plus 5, sea 7.
        assertEquals(Map.of("rain", 15L, "sea", 7L), upload);
        // Minutes recorded while the upload runs stay pending.
        assertEquals(1, count(cb -> db.putStat(stat("rain", monday + 120000, 6), cb)));
        // Clearing by the snapshot removes the three rows it covered and leaves the 6 minutes
        // added after it.
        assertEquals(3, count(cb -> db.clearUploadStats(upload, cb)));
        assertEquals(Map.of("rain", 6L), call(db::getUploadStats));
    }

    /**
     * Twelve rows fall on the days of this week in turn (Calendar.SUNDAY is 1, so i % 7 walks
     * Sunday to Saturday and wraps) and twelve on last year's months (0 to 11). Each view is read
     * alone first. Then five interleaved daily and monthly requests run together ten times, and
     * each must match its lone reading.
     */
    @Test
    public void dayAndMonthViewsAtOnce() throws Exception {
        List<WNStatsData> events = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            events.add(stat("day", db.getStartDateWithDay(Calendar.SUNDAY + i % 7, 0).getTime() + 3600000, 1));
            events.add(stat("month", db.getStartDateWithMonth(i, -1).getTime() + 3600000, 1));
        }
        assertEquals(24, count(cb -> db.putStats(events, cb)));
        String[] alone = {dates(call(cb -> db.getDailyEvents(0, cb))), dates(call(cb -> db.getMonthlyEvents(-1, cb)))};
        for (int round = 0; round < 10; round++) {
            String[] views = new String[5];
            for (int i = 0; i < views.length; i++) {
                int index = i;
                DatabaseResultCallback<HashMap<Integer, List<WNStatsData>>> callback = new DatabaseResultCallback<>() {
                    @Override
                    public void onCompleted(HashMap<Integer, List<WNStatsData>> view) {
                        views[index] = dates(view);
                    }
                };
                if (i % 2 == 0) db.getDailyEvents(0, callback); else db.getMonthlyEvents(-1, callback);
            }
            TestSupport.await(() -> !Arrays.asList(views).contains(null));
            for (int i = 0; i < views.length; i++) {
                assertEquals(alone[i % 2], views[i]);
            }
        }
    }

    @Test
    public void logsAndClosedDatabase() throws Exception {
        assertTrue(count(cb -> db.putLog(3, "tag", "first", cb)) > 0);
        WhiteNoiseDB store = WhiteNoiseDB.sharedInstance();
        // After two more logs with a last argument of 2, the table holds two rows and the first is
        // gone, so the oldest are dropped to keep that many.
        store.putLog(3, "tag", "second", 2);
        store.putLog(3, "tag", "third", 2);
        assertEquals(0, store.getCount("logs", "message='first'"));
        assertEquals(2, store.getCount("logs", null));

        // With shared state reset and no app set, the request must never start its callback; the
        // outcome is awaited as a log line under WhiteNoiseDBAsync's tag.
        TestSupport.reset();
        AppContext.setApp(null);
        db.getScenes(null, new DatabaseResultsCallback<SoundScene>() {
            @Override
            public void onStarted() {
                throw new AssertionError("database closed");
            }
        });
        TestSupport.await(() -> !ShadowLog.getLogsForTag(WhiteNoiseDBAsync.TAG).isEmpty());
    }

    @Test
    public void dateEdges() {
        long sunday = db.getStartDateWithDay(Calendar.SUNDAY, 0).getTime();
        // 6048e5f is milliseconds per week (7 × 24 × 3600 × 1000); rounding absorbs a
        // daylight-saving hour, giving the offset of a week that spans the new year.
        int weeks = Math.round((new GregorianCalendar(2025, Calendar.DECEMBER, 28).getTimeInMillis() - sunday) / 6048e5f);
        assertEquals("2025-12-28 00:00:00.000", text(db.getStartDateWithDay(Calendar.SUNDAY, weeks)));
        // The week ends at its Saturday's last millisecond, already in the next year.
        assertEquals("2026-01-03 23:59:59.999", text(db.getEndDateWithDay(Calendar.SATURDAY, weeks)));

        // A year offset back to a leap year, whose February ends a day later than the year
        // before's.
        int years = 2024 - Calendar.getInstance().get(Calendar.YEAR);
        assertEquals("2024-02-29 23:59:59.999", text(db.getEndDateWithMonth(Calendar.FEBRUARY, years)));
        assertEquals("2023-02-28 23:59:59.999", text(db.getEndDateWithMonth(Calendar.FEBRUARY, years - 1)));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** Runs one call and returns what its callback received on the main thread. */
    private <T> T call(Consumer<DatabaseResultCallback<T>> call) throws InterruptedException {
        List<T> result = new ArrayList<>();
        call.accept(new DatabaseResultCallback<T>() {
            @Override
            public void onCompleted(T value) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                result.add(value);
            }
        });
        TestSupport.await(() -> !result.isEmpty());
        return result.get(0);
    }

    private long count(Consumer<DatabaseResultCallback<Long>> call) throws InterruptedException {
        return call(call);
    }

    private <T> List<T> list(Consumer<DatabaseResultsCallback<T>> call) throws InterruptedException {
        return call(cb -> call.accept(new DatabaseResultsCallback<T>() {
            @Override
            public void onCompleted(List<T> results) {
                cb.onCompleted(results);
            }
        }));
    }

    /**
     * Reads each item's public uid field by reflection, so any model with one works; an empty list
     * gives an empty string.
     */
    private static String ids(List<?> items) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (Object item : items) {
            ids.append(ids.length() > 0 ? "," : "").append(item.getClass().getField("uid").get(item));
        }
        return ids.toString();
    }

    private static SoundInfo sound(String uid, int type, String file) {
        SoundInfo sound = new SoundInfo();
        sound.uid = uid;
        sound.type = type;
        sound.file = file;
        return sound;
    }

    private static SoundScene scene(String uid, int type, boolean favorite, SoundInfo... sounds) {
        SoundScene scene = new SoundScene();
        scene.uid = uid;
        scene.type = type;
        scene.favorite = favorite;
        scene.sounds.addAll(List.of(sounds));
        return scene;
    }

    private static WNTimerData timer(String uid, long seconds) {
        WNTimerData timer = new WNTimerData();
        timer.uid = uid;
        timer.seconds = seconds;
        return timer;
    }

    private static WNStatsData stat(String uid, long date, long minutes) {
        WNStatsData stat = new WNStatsData();
        stat.uid = uid;
        stat.date = date;
        stat.minutes = minutes;
        return stat;
    }

    private static String dates(HashMap<Integer, List<WNStatsData>> view) {
        StringBuilder dates = new StringBuilder();
        view.forEach((key, stats) -> stats.forEach(stat -> dates.append(key).append('=').append(stat.date).append(' ')));
        return dates.toString();
    }

    private static String text(Date date) {
        // ISO date, time and milliseconds of one argument (%< reuses it), in the default time
        // zone.
        return String.format("%tF %<tT.%<tL", date);
    }
}
