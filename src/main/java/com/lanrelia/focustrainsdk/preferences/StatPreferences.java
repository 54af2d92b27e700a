/*
 * Keeps per-watermark photo and video counts in a private app file, stored as one serialized
 * HashMap from watermark id to Statistic. The two increment methods and clear all queue on the one
 * shared single-thread worker, and each does a full read, change and write of the file.
 * getStatisticList reads the file on the caller's thread instead. A file that is missing or cannot
 * be read or deserialized counts as an empty map, and write failures are dropped without notice.
 */
package com.lanrelia.focustrainsdk.preferences;

import android.content.Context;

import com.lanrelia.focustrainsdk.network.Statistic;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatPreferences {

    /**
     * Name of the file in the app's private files directory, used by write, read and delete alike.
     */
    private static final String FILE_NAME = "statistics";
    /** One thread for every instance, so each read, bump and write runs after the one before. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Held weakly, so this object does not keep the Context reachable; once it is collected, get()
     * returns null and file access fails inside the try blocks below, or is skipped in clear.
     */
    private WeakReference<Context> weakContext;

    /**
     * Returns a fresh instance on every call, since all state lives in the file and the static
     * worker.
     */
    public static StatPreferences get(Context context) {
        return new StatPreferences(context);
    }

    public StatPreferences(Context context) {
        this.weakContext = new WeakReference<>(context);
    }

    /**
     * Runs on the worker thread. It reads the whole map, bumps one count and writes it all
     * back.
     */
    public void incrementPhoto(final String watermarkId) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Statistic> statisticMap = getStatisticMap();
                // A known id has its count raised in place; the same map object is then written
                // back, so no put is needed.
                if (statisticMap.containsKey(watermarkId)) {
                    Statistic statistic = statisticMap.get(watermarkId);
                    statistic.photo_count++;
                } else {
                    // First photo for this id: the entry starts with one photo and no videos.
                    Statistic statistic = new Statistic(watermarkId, 1, 0);
                    statisticMap.put(watermarkId, statistic);
                }
                saveStatisticMap(statisticMap);
            }
        });
    }

    /**
     * Same read, bump and write as incrementPhoto but on video_count; a new id starts with no
     * photos and one video.
     */
    public void incrementVideo(final String watermarkId) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Statistic> statisticMap = getStatisticMap();
                if (statisticMap.containsKey(watermarkId)) {
                    Statistic statistic = statisticMap.get(watermarkId);
                    statistic.video_count++;
                } else {
                    Statistic statistic = new Statistic(watermarkId, 0, 1);
                    statisticMap.put(watermarkId, statistic);
                }
                saveStatisticMap(statisticMap);
            }
        });
    }

    /**
     * Overwrites the whole file with the map, since MODE_PRIVATE replaces rather than appends. Any
     * exception, including one from a collected Context, is swallowed, so that update is lost.
     */
    private void saveStatisticMap(HashMap<String, Statistic> map) {
        try {
            FileOutputStream fos = weakContext.get().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(map);
                // Closing the object stream flushes its buffer into fos; the finally still closes
                // fos if writing threw.
                oos.close();
            } finally {
                fos.close();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * A missing file (first use or after clear), a collected Context or a stream that fails to
     * deserialize all land in the catch and give a new empty map.
     */
    private HashMap<String, Statistic> getStatisticMap() {
        HashMap<String, Statistic> map = null;
        try {
            FileInputStream fis = weakContext.get().openFileInput(FILE_NAME);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // Unchecked cast that relies on the file holding what saveStatisticMap wrote.
                map = (HashMap<String, Statistic>) ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            map = new HashMap<>();
        }
        return map;
    }

    /**
     * Runs on the calling thread, not the worker, so increments still queued are not yet in the
     * result; the list order follows the HashMap and is not defined.
     */
    public List<Statistic> getStatisticList() {
        HashMap<String, Statistic> statisticMap = getStatisticMap();
        List<Statistic> statisticList = new ArrayList<>();
        statisticList.addAll(statisticMap.values());
        return statisticList;
    }

    /**
     * Deleting the file resets every count, as the next read falls back to an empty map. Being
     * queued, it runs after increments queued before it and before those queued after.
     */
    public void clear() {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                Context context = weakContext.get();
                if (context != null) {
                    context.deleteFile(FILE_NAME);
                }
            }
        });
    }

    private void runOnWorker(Runnable runnable) {
        WORKER.execute(runnable);
    }
}
