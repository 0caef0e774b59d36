/*
 * Runs WhiteNoiseDB reads and writes off the calling thread and hands their outcomes back on the
 * Android main thread. Database operations submit a job to a five-thread pool (log writes use a
 * single thread instead). Each job first makes sure the shared database is open through tryOpen,
 * then posts onStarted, calls the matching WhiteNoiseDB method and posts onCompleted with its
 * result. If the database cannot be opened, the job logs the failure and ends with neither
 * callback posted. Single-item put and merge helpers wrap their item in a one-element list and
 * reuse the batch path. The daily and monthly stats methods build their date ranges from one
 * shared Calendar and query each range in turn.
 */
package com.zenvira.whitenoise.library.database;

import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A process-wide singleton: the constructor is private and sharedInstance hands out the one
 * instance, so the executors, handler and calendar below are shared by every caller.
 */
public class WhiteNoiseDBAsync {
    
    public static final String TAG = "WhiteNoiseDBAsync";
    
    /**
     * Created on first use by getCalendar and then reused; only the four synchronized date helpers
     * reach it, so two threads never mutate it at once.
     */
    private Calendar _calendar = null;
    /**
     * Runs jobs one at a time in submission order; only putLog uses it, so log rows are written
     * serially and never wait behind the query pool.
     */
    private final Executor _singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Up to five jobs run here at once, so two calls made in a row may reach the database and
     * complete in either order; a caller that needs ordering has to start the second call from the
     * first one's onCompleted.
     */
    private final Executor _multiExecutor = Executors.newFixedThreadPool(5);
    /**
     * Bound to the main looper, so every onStarted and onCompleted runs on the UI thread no matter
     * which worker produced the value. Posts from one worker run in the order they were made, so a
     * job's onStarted always comes before its onCompleted.
     */
    private final Handler _mainThread = new Handler(Looper.getMainLooper());
    
    /**
     * Every caller gets the same Calendar, and each call resets it to the current time. A date
     * built from it has to be read with getTime() before the next call, or the next call will
     * overwrite its fields; the date helpers are synchronized for this.
     */
    private Calendar getCalendar() {
        if(_calendar == null) {
            _calendar = Calendar.getInstance();
            // With Sunday as the first day, setting DAY_OF_WEEK stays inside a Sunday-to-Saturday
            // week, which matches the SUNDAY to SATURDAY loop in getDailyEvents.
            _calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        }
        _calendar.setTimeInMillis(System.currentTimeMillis());
        return _calendar;
    }
    
    private WhiteNoiseDBAsync() {
        
    }
    
    private static WhiteNoiseDBAsync _whiteNoiseDBAsync;
    /**
     * Synchronized so two threads racing on the first call cannot each build an instance and end
     * up with separate executors and calendars.
     */
    public static synchronized WhiteNoiseDBAsync sharedInstance() {
        if(_whiteNoiseDBAsync == null) {
            _whiteNoiseDBAsync = new WhiteNoiseDBAsync();
        }
        return _whiteNoiseDBAsync;
    }

    /**
     * Called at the start of every worker job. Returns true when WhiteNoiseDB is already open or
     * opens with the application context; a false result from open or any exception is logged and
     * gives false, and the calling job then stops without posting any callback.
     */
    private boolean tryOpen() {
        try {
            final WhiteNoiseDB whiteNoiseDB = WhiteNoiseDB.sharedInstance();
            if (!whiteNoiseDB.isOpen()) {
                if (!whiteNoiseDB.open(AppContext.getApp())) {
                    Log.e(TAG, "Unable to query while database is closed.");
                    return false;
                }
            }
            return true;
        } catch(Exception e) {
            Log.e(TAG, "Failed to open database: " + e.getMessage());
        }
        return false;
    }

    /**
     * Same job shape as the methods below. The callback must be non-null, because the posted
     * lambdas call it without checking. The stats map is read later on the worker thread, so the
     * caller should leave it unchanged after this call.
     */
    public void clearUploadStats(final Map<String, Long> stats, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final Long result = WhiteNoiseDB.sharedInstance().clearUploadStats(stats);
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    public void countUsage(final String search, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                // The primitive long is boxed into the Long the callback expects.
                final long result = WhiteNoiseDB.sharedInstance().countUsage(search);
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    public void delGroup(final SceneGroup group, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final boolean isSuccess = WhiteNoiseDB.sharedInstance().delGroup(group);
                // WhiteNoiseDB reports only success or failure here; mapping it to 1 or 0 lets
                // deletes share the same Long callback type as counts and writes.
                final long result = isSuccess ? 1 : 0;
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    public void delScene(final SoundScene scene, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final boolean isSuccess = WhiteNoiseDB.sharedInstance().delScene(scene);
                final long result = isSuccess ? 1 : 0;
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    public void delTimerById(final WNTimerData timer, final DatabaseResultCallback<Long> callback) {
        // A null timer returns before anything is scheduled, so the callback receives no call at
        // all.
        if(timer == null) return;
        // Delegates to the uid overload, which does the actual work on the pool.
        delTimerById(timer.uid, callback);
    }

    public void getDailyEvents(final int weeks, final DatabaseResultCallback<HashMap<Integer, List<WNStatsData>>> callback) {
        _multiExecutor.execute(() -> {
            if (tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                // Keys are Calendar.SUNDAY through Calendar.SATURDAY, that is 1 to 7, not 0 to 6.
                HashMap<Integer, List<WNStatsData>> results = new HashMap<>(7);
                // weeks shifts the whole Sunday-to-Saturday week: 0 is the current week and -1 the
                // one before. For example, on a Wednesday with weeks = -1, key SUNDAY covers the
                // Sunday ten days earlier, from 00:00:00.000 to 23:59:59.999.
                for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
                    // Each helper is synchronized on its own and reads getTime before returning,
                    // so the two dates stay independent even though both come from the same
                    // Calendar.
                    final Date startDate = getStartDateWithDay(i, weeks);
                    final Date endDate = getEndDateWithDay(i, weeks);
                    // The seven queries run one after another on this worker; the map is posted
                    // only after all of them have returned.
                    List<WNStatsData> stats = WhiteNoiseDB.sharedInstance().getEventsBetweenDates(startDate, endDate);
                    results.put(i, stats);
                }
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    /**
     * The time of day is set first, then the week is shifted, then the day is moved within that
     * week. For example, on a Wednesday with day = SATURDAY and weeks = 0, the result is this
     * Saturday at 23:59:59. Milliseconds are set to 999.
     */
    public synchronized Date getEndDateWithDay(final int day, final int weeks) {
        Calendar cal = getCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        cal.add(Calendar.WEEK_OF_YEAR, weeks);
        cal.set(Calendar.DAY_OF_WEEK, day);
        return cal.getTime();
    }

    /**
     * Returns the last millisecond of month (0 for January to 11 for December) in the year shifted
     * by years from now. For example, with month = 1, years = 0 and a 28-day February, the result
     * is February 28 of this year at 23:59:59.999.
     */
    public synchronized Date getEndDateWithMonth(final int month, final int years) {
        Calendar cal = getCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        // years is an offset from the current year, not an absolute year: 0 means this year and -1
        // last year.
        cal.add(Calendar.YEAR, years);
        // Move to the first day so switching months cannot roll over into the next one
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        // getActualMaximum forces the pending fields to be computed, which is why day 1 must
        // already be set. If today were the 31st and month were February, keeping the day would
        // resolve past the end of February into March.
        final int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, maxDays);
        return cal.getTime();
    }

    /**
     * start and end are passed through unchanged; callers can build them with the date helpers in
     * this class.
     */
    public void getEventsBetweenDates(final Date start, final Date end, final DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<WNStatsData> results = WhiteNoiseDB.sharedInstance().getEventsBetweenDates(start, end);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    /**
     * where and limit are forwarded unchanged to WhiteNoiseDB; this class adds no filtering of its
     * own.
     */
    public void getEventsByWhere(final String where, final int limit, final DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<WNStatsData> results = WhiteNoiseDB.sharedInstance().getEventsByWhere(where, limit);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    public void getFavorites(final DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<SoundScene> results = WhiteNoiseDB.sharedInstance().getFavorites();
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    /**
     * Uses DatabaseResultCallback rather than the list variant because a single group comes back.
     */
    public void getFavoritesGroup(final DatabaseResultCallback<SceneGroup> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final SceneGroup result = WhiteNoiseDB.sharedInstance().getFavoritesGroup();
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    public void getGroups(final String where, final DatabaseResultsCallback<SceneGroup> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<SceneGroup> results = WhiteNoiseDB.sharedInstance().getGroups(where);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    public void getGroupsByType(final int type, final DatabaseResultsCallback<SceneGroup> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<SceneGroup> results = WhiteNoiseDB.sharedInstance().getGroupsByType(type);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    public void getGroupsByWhere(final String where, final DatabaseResultsCallback<SceneGroup> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<SceneGroup> results = WhiteNoiseDB.sharedInstance().getGroupsByWhere(where);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    /**
     * Same job shape as getSounds, running a different WhiteNoiseDB query for the given scene.
     */
    public void getMissingSounds(final SoundScene scene, final DatabaseResultsCallback<SoundInfo> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<SoundInfo> results = WhiteNoiseDB.sharedInstance().getMissingSounds(scene);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    /**
     * Keys 0 to 11 follow Calendar month numbering, with January as 0. years shifts the year from
     * now, so -1 asks for every month of last year. Each entry spans day 1 at 00:00:00.000 to the
     * month's last day at 23:59:59.999.
     */
    public void getMonthlyEvents(final int years, final DatabaseResultCallback<HashMap<Integer, List<WNStatsData>>> callback) {
        _multiExecutor.execute(() -> {
            if (tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                HashMap<Integer, List<WNStatsData>> results = new HashMap<>(12);
                for (int i = 0; i <= 11; i++) {
                    final Date startDate = getStartDateWithMonth(i, years);
                    final Date endDate = getEndDateWithMonth(i, years);
                    // The twelve queries run one after another on one worker; the caller sees
                    // nothing until all of them are in the map.
                    List<WNStatsData> stats = WhiteNoiseDB.sharedInstance().getEventsBetweenDates(startDate, endDate);
                    results.put(i, stats);
                }
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    public void getScenes(final String where, final DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<SoundScene> results = WhiteNoiseDB.sharedInstance().getScenes(where);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    public void getScenesByType(final int type, final DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<SoundScene> results = WhiteNoiseDB.sharedInstance().getScenesByType(type);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    public void getScenesByWhere(final String where, final DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<SoundScene> results = WhiteNoiseDB.sharedInstance().getScenesByWhere(where);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    public void getSounds(final SoundScene scene, final DatabaseResultsCallback<SoundInfo> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<SoundInfo> results = WhiteNoiseDB.sharedInstance().getSounds(scene);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    /**
     * Mirror of getEndDateWithDay, but at 00:00:00.000. On a Wednesday with day = SUNDAY and weeks
     * = 0 it gives the Sunday three days earlier, because weeks start on Sunday.
     */
    public synchronized Date getStartDateWithDay(final int day, final int weeks) {
        Calendar cal = getCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        cal.add(Calendar.WEEK_OF_YEAR, weeks);
        cal.set(Calendar.DAY_OF_WEEK, day);
        return cal.getTime();
    }

    /**
     * Returns the first millisecond of month (0 to 11) in the year shifted by years from now.
     */
    public synchronized Date getStartDateWithMonth(final int month, final int years) {
        Calendar cal = getCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        cal.add(Calendar.YEAR, years);
        // MONTH and DAY_OF_MONTH both stay pending until getTime recomputes, so day 1 applies even
        // when today's day number does not exist in the target month. No getActualMaximum call
        // sits between them to force an early resolve.
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    public void getStatsById(final String query, final DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<WNStatsData> result = WhiteNoiseDB.sharedInstance().getStatsById(query);
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    /**
     * Forwards where unchanged; getTimersByWhere below has the same shape but calls a different
     * WhiteNoiseDB query.
     */
    public void getTimers(final String where, final DatabaseResultsCallback<WNTimerData> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<WNTimerData> results = WhiteNoiseDB.sharedInstance().getTimers(where);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    public void getTimersByWhere(final String where, final DatabaseResultsCallback<WNTimerData> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<WNTimerData> results = WhiteNoiseDB.sharedInstance().getTimersByWhere(where);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    /**
     * limit is passed through to getTopEventSounds unchanged; this class does not clamp it.
     */
    public void getTopEventSounds(final int limit, final DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final List<WNStatsData> results = WhiteNoiseDB.sharedInstance().getTopEventSounds(limit);
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    /**
     * uid is forwarded as is, and the total arrives as a boxed Long on the main thread.
     */
    public void getTotalMinutes(final String uid, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final long result = WhiteNoiseDB.sharedInstance().getTotalMinutes(uid);
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    /**
     * Builds a map from each sound type 0 to 4 to its row count in the sounds table. Types outside
     * that range are not counted and get no key.
     */
    public void getTypeCounts(final DatabaseResultCallback<HashMap<Integer, Long>> callback) {
        _multiExecutor.execute(() -> {

            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final HashMap<Integer, Long> results = new HashMap<Integer, Long>();
                final WhiteNoiseDB whiteNoiseDB = WhiteNoiseDB.sharedInstance();

                // Each count is a separate query, run in order on this worker thread.
                long count0 = whiteNoiseDB.getCount("sounds", "type=0");
                results.put(0, count0);

                long count1 = whiteNoiseDB.getCount("sounds", "type=1");
                results.put(1, count1);

                long count2 = whiteNoiseDB.getCount("sounds", "type=2");
                results.put(2, count2);

                long count3 = whiteNoiseDB.getCount("sounds", "type=3");
                results.put(3, count3);

                long count4 = whiteNoiseDB.getCount("sounds", "type=4");
                results.put(4, count4);

                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    public void getUploadStats(final DatabaseResultCallback<Map<String, Long>> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final Map<String, Long> results = WhiteNoiseDB.sharedInstance().getUploadStats();
                _mainThread.post(() -> callback.onCompleted(results));
            }
        });
    }

    /**
     * Wraps the one group in a single-element list so it goes through mergeGroups and reports the
     * same kind of result as a batch call.
     */
    public void mergeGroup(final SceneGroup merge, final DatabaseResultCallback<Long> callback) {
        final List<SceneGroup> merges = new ArrayList<>(1);
        merges.add(merge);
        mergeGroups(merges, callback);
    }

    /**
     * merges is read later on the worker thread, so the caller should not change the list after
     * this call returns.
     */
    public void mergeGroups(final List<SceneGroup> merges, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final long result = WhiteNoiseDB.sharedInstance().mergeGroups(merges);
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    /**
     * Single-scene form of mergeScenes, wrapped in a one-element list.
     */
    public void mergeScene(final SoundScene merge, final DatabaseResultCallback<Long> callback) {
        final List<SoundScene> merges = new ArrayList<>(1);
        merges.add(merge);
        mergeScenes(merges, callback);
    }

    public void mergeScenes(final List<SoundScene> merges, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final long result = WhiteNoiseDB.sharedInstance().mergeScenes(merges);

                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    /**
     * Single-timer form of mergeTimers, wrapped in a one-element list.
     */
    public void mergeTimer(final WNTimerData merge, final DatabaseResultCallback<Long> callback) {
        final List<WNTimerData> merges = new ArrayList<>(1);
        merges.add(merge);
        mergeTimers(merges, callback);
    }

    public void mergeTimers(final List<WNTimerData> merges, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final long result = WhiteNoiseDB.sharedInstance().mergeTimers(merges);
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    /**
     * Single-group form of putGroups, wrapped in a one-element list.
     */
    public void putGroup(final SceneGroup group, final DatabaseResultCallback<Long> callback) {
        final List<SceneGroup> groups = new ArrayList<>(1);
        groups.add(group);
        putGroups(groups, callback);
    }

    public void putGroups(final List<SceneGroup> groups, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final long result = WhiteNoiseDB.sharedInstance().putGroups(groups);
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    /**
     * The only job on _singleExecutor, so log writes from many threads land one after another in
     * the order putLog was called. The numeric last argument is fixed and passed unchanged on
     * every call.
     */
    public void putLog(final int level, final String tag, final String message, final DatabaseResultCallback<Long> callback) {
        _singleExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final long result = WhiteNoiseDB.sharedInstance().putLog(level, tag, message, 20000);
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    /**
     * Single-scene form of putScenes, wrapped in a one-element list.
     */
    public void putScene(final SoundScene scene, final DatabaseResultCallback<Long> callback) {
        final List<SoundScene> scenes = new ArrayList<>(1);
        scenes.add(scene);
        putScenes(scenes, callback);
    }

    /**
     * scenes is read later on the worker thread, so the list should stay unchanged until
     * onCompleted arrives.
     */
    public void putScenes(final List<SoundScene> scenes, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final long result = WhiteNoiseDB.sharedInstance().putScenes(scenes);
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    /**
     * A single stat yields a success flag mapped to 1 or 0, while putStats below hands on
     * WhiteNoiseDB's long as it is.
     */
    public void putStat(final WNStatsData stat, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final boolean isSuccess = WhiteNoiseDB.sharedInstance().putStat(stat);
                final long result = isSuccess ? 1 : 0;
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    public void putStats(final List<WNStatsData> stats, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final long result = WhiteNoiseDB.sharedInstance().putStats(stats);
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    /**
     * Unlike putScene and putGroup, a single timer is written directly rather than through a list
     * overload.
     */
    public void putTimer(final WNTimerData data, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final long result = WhiteNoiseDB.sharedInstance().putTimer(data);
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    /**
     * Deletes by uid; the result is 1 when WhiteNoiseDB reports success and 0 otherwise.
     */
    public void delTimerById(final String uid, final DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(() -> {
            if(tryOpen()) {
                _mainThread.post(() -> callback.onStarted());
                final boolean isSuccess = WhiteNoiseDB.sharedInstance().delTimerById(uid);
                final long result = isSuccess ? 1 : 0;
                _mainThread.post(() -> callback.onCompleted(result));
            }
        });
    }

    /**
     * Base class with empty methods, so a caller overrides only the events it needs. This class
     * calls onStarted and onCompleted on the main thread; a job that cannot open the database
     * calls neither.
     */
    public static class DatabaseResultCallback<T> {
        public void onStarted() {

        }

        public void onCompleted(T result) {

        }

        public void onFailed(String reason) {

        }
    }

    /**
     * List-returning counterpart of DatabaseResultCallback, used by queries that yield many rows;
     * its methods are called on the main thread in the same way.
     */
    public static class DatabaseResultsCallback<T> {
        public void onStarted() {

        }

        public void onCompleted(List<T> results) {

        }

        public void onFailed(String reason) {

        }
    }


}
