/*
 * Keeps one shared manager for sound downloads: a list of DownloadTask records mirrored in a
 * database table, and a single-thread pool that runs the tasks one at a time from a static work
 * queue. Building the instance loads the list from the table, first importing a JSON list from
 * external storage if the table is empty. Insert, pause, resume and delete calls change task
 * status codes and reorder the work queue and the list under a shared lock. They then notify the
 * UI through Handler messages and registered listeners. Statuses -1 to 3 count as unfinished and 4
 * as finished; 0 and 1 count as downloading and 2 as paused.
 */
package com.ximalaya.subting.android.transaction.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.constants.DownloadConstants;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.PercentUpdatePacket;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MyFileUtils;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadHandler {

    /**
     * 重新下载标记
     **/
    public static final int RESUME_DOWNLOAD = 161;

    /**
     * Guards downloadList and the check-then-change steps made on it. It is static, so it keeps
     * guarding the list after releaseOnExit drops the singleton and a new one is built.
     */
    private static final Object listLock = new Object();

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private volatile static DownloadHandler instance = null;
    public Context appContext = null;

    /**
     * Database mirror of the list. insert checks contains(trackId) here rather than in
     * downloadList, so the table decides what counts as a duplicate.
     */
    public DownloadTableHandler downloadTableHandler = null;

    /**
     * New tasks go in at index 0, so the list is newest first until getDownloadPageList sorts this
     * same object in place. Most structural changes happen under listLock.
     */
    public ArrayList<DownloadTask> downloadList;
    /**
     * Compared by startNow and the pause methods to tell the running task apart from queued ones;
     * releaseOnExit sets it to null.
     */
    public DownloadTask currentExcutingTask;

    /**
     * Static, so every pool created in this class shares it. Pause and delete remove a task from
     * this queue to keep it from starting. Every element is cast to DownloadTask when iterated, so
     * only DownloadTask objects may be put here.
     */
    public static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Receives progress and list-refresh messages. While it is null, informUI and the refresh
     * methods return without sending anything.
     */
    private Handler uiHandler;

    /**
     * 单线程池
     */
    public volatile static ThreadPoolExecutor downloadPool;

    /**
     * Only sets up state. getInstance calls start right after this to create the pool and load the
     * list.
     */
    private DownloadHandler(Context context) {
        this.appContext = context;
        downloadTableHandler = new DownloadTableHandler(context);
        downloadList = new ArrayList<DownloadTask>();
        currentExcutingTask = null;
    }

    /**
     * The outer null check avoids the lock on later calls, and the inner one stops two threads
     * from both constructing. The context from the first call is kept for the life of the
     * instance, and later arguments are ignored. The app directory is created before start runs.
     */
    public static DownloadHandler getInstance(Context c) {
        if (instance == null) {
            synchronized (DownloadHandler.class) {
                if (instance == null) {
                    ToolUtil.createAppDirectory();
                    instance = new DownloadHandler(c);
                    instance.start();
                }
            }
        }
        return instance;
    }

    /**
     * For RESUME_DOWNLOAD, gets or builds the instance and restarts every task with status 2 or 3.
     * Any other event just returns the current instance, which is null if none has been built.
     */
    public static DownloadHandler getInstance(Context c, int event) {
        switch (event) {
            case RESUME_DOWNLOAD: {
                DownloadHandler downloadHandler = getInstance(c);
                if (downloadHandler != null)
                    downloadHandler.resumeAllIncomplete();
            }
            break;
        }
        return instance;
    }

    /**
     * Only RESUME_DOWNLOAD has an effect; other events return the current instance unchanged. If
     * another thread built the instance between the two null checks, its paused tasks are resumed
     * instead. If the instance already existed before the call, nothing is resumed.
     */
    public static DownloadHandler getInstance2(Context c, int event) {
        if (event == RESUME_DOWNLOAD) {
            if (instance == null) {
                synchronized (DownloadHandler.class) {
                    if (instance == null) {
                        ToolUtil.createAppDirectory();
                        instance = new DownloadHandler(c);
                        instance.start();

                        downloadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, workQueue);

                        if (instance.downloadTableHandler != null) {
                            synchronized (listLock) {
                                if (instance.downloadTableHandler != null) {
                                    // The table handler gets the new pool and the event, and the
                                    // list it returns replaces the one start loaded.
                                    instance.downloadList = instance.downloadTableHandler.readDownloadList(downloadPool, event);
                                    Logger.log("1122-2", "[getInstance2]===" + instance.downloadList.size());
                                }
                            }
                        }

                    } else {
                        instance.resumeAllIncomplete();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Never builds an instance. It returns null before the first getInstance and after
     * releaseOnExit or releaseCurrentInstance.
     */
    public static DownloadHandler getCurrentInstance() {
        return instance;
    }

    /**
     * Only drops the static reference. Unlike releaseOnExit, it does not pause tasks or shut down
     * the pool.
     */
    public static void releaseCurrentInstance() {
        instance = null;
    }

    /**
     * Passing null stops informUI and the refresh methods from sending messages.
     */
    public void setHandler(Handler handler) {
        this.uiHandler = handler;
    }


    public void start() {

        // Storage directories are worked out only when StorageUtils has none recorded yet.
        if (StorageUtils.count <= 0)
            StorageUtils.determineStorageUtils();

        // The pool must exist before the list is read, because readDownloadList receives it.
        downloadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, workQueue);


        Logger.log("1122-2", "[start]==1===" + downloadList.size());
        String soundJson = null;
        // The JSON copy on external storage is read only when the table has no rows, so it cannot
        // add to an existing table.
        if (downloadTableHandler == null || downloadTableHandler.getCount() <= 0) {

            soundJson = MyFileUtils.getDownloadSoundFromSD();
            Logger.log("1122-2", "[start]==2===" + "[" + soundJson + "]");
        }

        // A parse or save failure is swallowed, and start goes on to load whatever the table
        // holds.
        if (Utilities.isNotBlank(soundJson)) {
            try {
                List<DownloadTask> list = JSON.parseArray(soundJson, DownloadTask.class);
                downloadTableHandler.save(list);


                Logger.log("1122-2", "[start]==3===" + "[" + list.size() + "]");

            } catch (Exception e) {

            }
        }


        synchronized (listLock) {
            // Replaces the empty list from the constructor while holding the lock.
            downloadList = downloadTableHandler.readDownloadList(downloadPool);

            Logger.log("1122-2", "[start]==4===" + downloadList.size());
        }
    }


    /**
     * Pauses everything through cancelAll. The pool and the list stay in place, so tasks can be
     * resumed later.
     */
    public void stop() {
        cancelAll();
    }


    /**
     * Shuts down in two phases: it stops accepting work and waits up to 1 s, then interrupts
     * running work and waits up to 1 s more. The static field is set to null even if the pool
     * never terminated, and because it is static this affects the shared pool.
     */
    private final void shutdownAndAwaitTermination() {
        if (downloadPool == null)
            return;

        downloadPool.shutdown(); // Disable new tasks from being submitted

        try {
            // Wait a while for existing tasks to terminate
            if (!downloadPool.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                downloadPool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!downloadPool.awaitTermination(1000, TimeUnit.MILLISECONDS))
                    System.err.println("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            downloadPool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }

        downloadPool = null;
    }


    /**
     * Tears down in this order: pause tasks, stop the pool, clear the list, then drop the
     * singleton, so the next getInstance rebuilds everything from the database. Does nothing when
     * no instance exists.
     */
    public static final void releaseOnExit() {
        if (instance != null) {
            instance.stop();
            instance.shutdownAndAwaitTermination();
            instance.currentExcutingTask = null;
            instance.downloadList.clear();
            instance.downloadList = null;

            instance = null;
        }
    }


    /**
     * Same as insert(task, true): the task is saved and queued at once.
     */
    public DownloadConstants.InsertResult insert(DownloadTask task) {
        return insert(task, true);
    }


    /**
     * 增加下载任务
     */
    public DownloadConstants.InsertResult insert(DownloadTask task, boolean execute) {
        // Result values: ENUM_NONE_NETWORK when offline and ENUM_SAVE_FAILED when the row is not
        // saved. A trackId already in the table leaves the result at ENUM_SUCCESS and adds
        // nothing, and so does a caught exception.
        DownloadConstants.InsertResult result = DownloadConstants.InsertResult.ENUM_SUCCESS;

        Logger.log("2013-08-29", "insert(+)" + workQueue.size() + ", " + downloadPool.getQueue().size());

        try {
            if (downloadTableHandler != null) {
                if (!downloadTableHandler.contains(task.trackId))

                    synchronized (listLock) {
                        if (downloadTableHandler != null) {
                            // The contains check is repeated inside the lock so that two threads
                            // inserting the same track cannot both pass it.
                            if (!downloadTableHandler.contains(task.trackId)) {
                                // The network is checked only for tracks not yet in the table. An
                                // offline insert is not saved at all.
                                if (!NetworkUtils.isNetworkAvaliable(appContext)) {
                                    result = DownloadConstants.InsertResult.ENUM_NONE_NETWORK;
                                } else {
                                    // The row is saved with status -1. The status then becomes 0
                                    // (queued) or 2 (paused), and updateSoundRecord writes that
                                    // final value back to the table.
                                    task.downloadStatus = -1;

                                    if (downloadTableHandler.save(task)) {
                                        downloadList.add(0, task);
                                        if (execute) {
                                            task.downloadStatus = 0;
                                            // On the single-thread pool, the new task waits behind
                                            // every task already queued.
                                            downloadPool.execute(task);
                                        } else
                                            task.downloadStatus = 2;
                                        refreshUnfinishedDownloadListUI();
                                        downloadTableHandler.updateSoundRecord(task);
                                    } else {
                                        result = DownloadConstants.InsertResult.ENUM_SAVE_FAILED;
                                    }
                                }
                            }
                        }
                    }
            }
        } catch (Exception e) {
            Logger.log("DownloadHandler", e.getMessage());
        }

        Logger.log("0814", "====DownloadSoundsListForAlbumFragment========after INSERT downloadList: "
                + downloadList.size());
        Logger.log("2013-08-29", "===insert(-)" + workQueue.size() + ", " + downloadPool.getQueue().size());
        // Listeners get the incomplete count on every path, including failures.
        gotoUpdateUI();

        return result;
    }

    public final DownloadConstants.InsertResult insertAll(List<DownloadTask> tasks) {
        // Same as insertAll(tasks, true).
        return insertAll(tasks, true);
    }

    public final DownloadConstants.InsertResult insertAll(List<DownloadTask> tasks, boolean execute) {
        // A null or empty list returns ENUM_EMPTY_LIST before the table or the network is touched.
        DownloadConstants.InsertResult result = tasks != null && tasks.size() > 0
                ? DownloadConstants.InsertResult.ENUM_SUCCESS : DownloadConstants.InsertResult.ENUM_EMPTY_LIST;

        if (result != DownloadConstants.InsertResult.ENUM_SUCCESS)
            return result;

        if (downloadTableHandler == null) {
            result = DownloadConstants.InsertResult.ENUM_SAVE_FAILED;
            return result;
        }

        try {
            synchronized (listLock) {
                // The network is checked before saving, so an offline call saves nothing from the
                // batch.
                if (!NetworkUtils.isNetworkAvaliable(appContext)) {
                    return DownloadConstants.InsertResult.ENUM_NONE_NETWORK;
                }
                // save returns one flag per task, in the same order as tasks. A null, empty or
                // wrong-length result reports ENUM_SAVE_FAILED and adds no task to the list.
                List<Boolean> saveResults = downloadTableHandler.save(tasks);

                if (saveResults == null || saveResults.size() <= 0 || saveResults.size() != tasks.size()) {
                    return DownloadConstants.InsertResult.ENUM_SAVE_FAILED;
                }


                DownloadTask task;
                for (int i = 0; i < saveResults.size(); i++) {
                    // Only tasks whose rows were saved are added and run. For example, flags
                    // [true, false, true] add tasks 0 and 2, and task 2 ends up first because each
                    // one goes to index 0. The result stays ENUM_SUCCESS even when some flags are
                    // false, and these statuses are not written back to the table here.
                    if (saveResults.get(i)) {
                        task = tasks.get(i);

                        downloadList.add(0, task);
                        if (execute) {
                            task.downloadStatus = 0;
                            downloadPool.execute(task);
                        } else
                            task.downloadStatus = 2;

                    }
                }

                refreshUnfinishedDownloadListUI();

                gotoUpdateUI();
            }
        } catch (Exception e) {

        }

        return result;
    }


    /**
     * Status 4 and values outside -1 to 4 are not counted. The size is checked before locking so
     * an empty list skips the lock, and again inside the lock because another thread may change
     * the list in between.
     */
    public final int getIncompleteTaskCount() {
        int count = 0;
        if (downloadList != null && downloadList.size() > 0) {

            if (downloadList != null && downloadList.size() > 0) {
                synchronized (listLock) {
                    if (downloadList != null && downloadList.size() > 0)
                        for (DownloadTask task : downloadList) {
                            // 状态 -1 到 3 都算未完成
                            switch (task.downloadStatus) {
                                case -1:
                                case 0:
                                case 1:
                                case 2:
                                case 3:

                                    count++;

                                    break;
                            }
                        }
                }
            }
        }
        return count;
    }

    /**
     * Returns true on the first task with status 0 or 1. If the incomplete count is zero, the list
     * is not scanned again.
     */
    public final boolean isDownloading() {
        int count = getIncompleteTaskCount();

        if (count > 0) {
            if (downloadList != null && downloadList.size() > 0) {
                synchronized (listLock) {
                    if (downloadList != null && downloadList.size() > 0)
                        for (DownloadTask task : downloadList) {
                            if (1 == task.downloadStatus
                                    || 0 == task.downloadStatus) {
                                return true;
                            }
                        }
                }
            }
        }

        return false;
    }

    /**
     * 有的任务是 暂停状态
     */
    public final boolean hasPauseTasks() {
        // Returns true on the first task with status 2, once at least one unfinished task exists.
        int count = getIncompleteTaskCount();

        if (count > 0) {
            if (downloadList != null && downloadList.size() > 0) {
                synchronized (listLock) {
                    if (downloadList != null && downloadList.size() > 0)
                        for (DownloadTask task : downloadList) {
                            if (2 == task.downloadStatus) {
                                return true;
                            }
                        }
                }
            }
        }

        return false;
    }

    /**
     * Returns true on the first task whose status is not 4. That includes values outside -1 to 3,
     * but those are reached only when the incomplete count is also above zero.
     */
    public final boolean hasUnfinishedTask() {
        int count = getIncompleteTaskCount();

        if (count > 0) {
            if (downloadList != null && downloadList.size() > 0) {
                synchronized (listLock) {
                    if (downloadList != null && downloadList.size() > 0)
                        for (DownloadTask task : downloadList) {
                            if (4 == task.downloadStatus) {
                                continue;
                            }

                            return true;
                        }
                }
            }
        }

        return false;
    }

    /**
     * Computes the incomplete count once and sends the same value to every non-null listener, on
     * the calling thread. A null list skips the listeners entirely.
     */
    public void gotoUpdateUI() {
        if (downloadList != null) {
            int count = getIncompleteTaskCount();

            DownloadSoundsListener listener;
            for (int i = 0; i < downloadListeners.size(); i++) {
                listener = downloadListeners.get(i);
                if (listener != null) {
                    listener.updateDownloadInfo(count);
                }
            }
        }
    }

    /**
     * Removes only the table row and the file. The list and the work queue are left to the caller.
     */
    public final boolean delLocalData(DownloadTask task) {

        // 删除数据库
        boolean deleteSucc = downloadTableHandler.deleteRecord(task.trackId);
        Logger.log("2013-08-30", "deleteRecord=[" + task.trackId + ", " + task.title + "]===" + deleteSucc + "======");

        try {
            // The file is the one the task saved under downloadLocation. A failed delete is
            // ignored, so the result reflects only the database delete.
            File downLoadFile = new File(getSaveFilePath(task.title, task.downloadLocation, task.downLoadUrl));
            MyFileUtils.deleteFile(downLoadFile);
        } catch (Exception e) {

        }
        return deleteSucc;
    }


    /**
     * Finds the task by trackId. The lookup is repeated under the lock because the list can change
     * between the two lookups. Returns 0 when a listed task was found and -1 otherwise, and the
     * row and file are deleted in both cases.
     */
    public int delDownloadTask2(DownloadTask task) {
        boolean contains;
        int result = -1, index = -1;

        CONTAIN_RET contain_RET = containsTask(task);
        index = contain_RET.getIndex();
        contains = contain_RET.isContained();

        debugMonitorWorkQueue("delDownloadTask[+]: " + task.trackId + ", " + task.title);
        if (contains) {
            synchronized (listLock) {

                contain_RET = containsTask(task);
                index = contain_RET.getIndex();
                contains = contain_RET.isContained();

                if (contains) {
                    DownloadTask listedTask = downloadList.get(index);

                    workQueue.remove(task);
                    listedTask.isRunning = false;
                    downloadList.remove(task);
                    result = 0;
                }
            }
        }

        debugMonitorWorkQueue("delDownloadTask[-]");

        delLocalData(task);

        return result;
    }


    /**
     * Returns 0 when the list held the task (by equals) and -1 otherwise. The row and file are
     * deleted either way, and listeners get the new count and onTaskDelete on every call.
     */
    public int delDownloadTask(DownloadTask task) {

        int result = -1;

        debugMonitorWorkQueue("delDownloadTask[+]: " + task.trackId + ", " + task.title);
        if (downloadList.contains(task)) {
            synchronized (listLock) {
                if (downloadList.contains(task)) {
                    workQueue.remove(task);
                    task.isRunning = false;

                    // The cover is removed from the download image cache only for a listed task
                    // that has coverLarge. appContext is filled in from the application context if
                    // it is null.
                    if (task.coverLarge != null) {
                        if (appContext == null) {
                            appContext = MyApplication.getMyApplicationContext();
                        }

                        if (appContext != null) {
                            ImageManager2.from(appContext).deleteBitmapFromDownloadCache(task.coverLarge);
                        }
                    }

                    downloadList.remove(task);

                    result = 0;
                }
            }
        }
        debugMonitorWorkQueue("delDownloadTask[-]");

        delLocalData(task);

        gotoUpdateUI();


        DownloadSoundsListener listener;
        for (int i = 0; i < downloadListeners.size(); i++) {
            listener = downloadListeners.get(i);
            if (listener != null) {
                listener.onTaskDelete();
            }
        }

        return result;
    }

    /**
     * Tasks are paused and the pool stopped before the list is cleared, so no queued task starts
     * during the wipe. Table rows, download files and saved images are then removed even when the
     * list was already empty.
     */
    public void delAllDownloadTask() {

        if (instance != null && downloadList != null && !downloadList.isEmpty())
            synchronized (listLock) {
                if (instance != null && downloadList != null && !downloadList.isEmpty()) {
                    cancelAll();
                    instance.shutdownAndAwaitTermination();
                    instance.downloadList.clear();
                }
            }


        if (instance != null && instance.downloadTableHandler != null)
            instance.downloadTableHandler.deleteAllRows();

        StorageUtils.cleanAllDownloadFiles();
        MyFileUtils.deleteFileForImage();

        // shutdownAndAwaitTermination left downloadPool null, or stops here a pool that the
        // empty list kept. Later inserts need a fresh single-thread pool on the same workQueue.
        shutdownAndAwaitTermination();
        downloadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, workQueue);

        if (downloadListeners != null) {
            DownloadSoundsListener listener;
            for (int i = 0; i < downloadListeners.size(); i++) {
                listener = downloadListeners.get(i);
                if (listener != null) {
                    listener.onTaskDelete();
                }
            }
        }
        gotoUpdateUI();
    }


    /**
     * Deletes one task at a time through delDownloadTask, so listeners get a count update and
     * onTaskDelete once per task. A null or empty list does nothing.
     */
    public void delDownloadTasks1(List<DownloadTask> deletedList) {
        if (deletedList == null || deletedList.size() <= 0)
            return;

        for (DownloadTask task : deletedList) {
            delDownloadTask(task);
        }
    }


    /**
     * Deletes in batches: each task is paused, all are removed from the list in one locked step
     * (matched by equals), and their rows go in one table call. Covers and files are then deleted,
     * and listeners are notified once.
     */
    public void delDownloadTasks(List<DownloadTask> deletedList) {
        if (deletedList != null && deletedList.size() > 0) {
            DownloadTask task;

            for (int i = 0; i < deletedList.size(); i++) {
                task = deletedList.get(i);

                // pauseDownload takes each task off the work queue and clears isRunning, so none
                // of them starts after it leaves the list.
                pauseDownload(task);
            }

            synchronized (listLock) {
                downloadList.removeAll(deletedList);
            }

            // 真正删除
            downloadTableHandler.deleteRecords(deletedList);

            for (int i = 0; i < deletedList.size(); i++) {
                task = deletedList.get(i);
                if (task.coverLarge != null && MyApplication.getMyApplicationContext() != null) {
                    ImageManager2.from(MyApplication.getMyApplicationContext()).deleteBitmapFromDownloadCache(
                            task.coverLarge);
                }

                try {
                    // A failed file delete is ignored for that task, so the remaining tasks are
                    // still cleaned up.
                    File realFile = new File(getSaveFilePath(task.title, task.downloadLocation, task.downLoadUrl));
                    MyFileUtils.deleteFile(realFile);
                } catch (Exception e) {

                }

            }

            DownloadSoundsListener listener;
            for (int i = 0; i < downloadListeners.size(); i++) {
                listener = downloadListeners.get(i);
                if (listener != null) {
                    listener.onTaskDelete();
                }
            }

            gotoUpdateUI();
        }
    }


    public void delAllIncompleteTasks() {
        // Goes through the batch path for every task with status -1 to 3.
        List<DownloadTask> deletedList = getUnfinishedTasks();
        delDownloadTasks(deletedList);
    }

    public void delAllCompleteTasks() {
        // Goes through the batch path for every task with status 4, removing their files too.
        List<DownloadTask> deletedList = getFinishedTasks();
        delDownloadTasks(deletedList);
    }

    /**
     * Logs the trackId and title of each queued element. The LinkedBlockingQueue iterator is
     * weakly consistent, so concurrent adds or removes do not make it throw.
     */
    public void debugMonitorWorkQueue(String prefix) {
        Iterator<Runnable> queueIterator = workQueue.iterator();
        Logger.log(prefix, "debugMonitorWorkQueue====" + prefix + ("======"));
        while (queueIterator.hasNext()) {
            DownloadTask task = (DownloadTask) queueIterator.next();
            Logger.log(prefix, "=" + task.trackId + ", " + task.title);
        }

    }

    /**
     * Moves a queued task to the front. It runs only for a task with a positive trackId, status 0,
     * and a network. For example, with X running and queue [B, C, A], startNow(A) leaves the queue
     * as [A, B, C] and pauses X.
     */
    public void startNow(DownloadTask task) {

        if (task != null && task.trackId > 0 && task.downloadStatus == 0) {

            if (appContext == null || NetworkUtils.getNetType(appContext) == -1)
                return;

            debugMonitorWorkQueue("startNow[+]");
            try {
                ArrayList<DownloadTask> tempList = new ArrayList<DownloadTask>();

                // The queue is copied before it is cleared so that the other tasks can be
                // submitted again after the chosen one.
                tempList.addAll((BlockingQueue) workQueue);

                workQueue.clear();

                // Skipped when the chosen task is already running, so it is not run twice.
                if (currentExcutingTask == null || currentExcutingTask.trackId != task.trackId) {
                    downloadPool.execute(task);
                }


                for (DownloadTask t : tempList) {
                    // Matching by trackId drops the chosen task's old queue entry, so it is queued
                    // only once.
                    if (t.trackId != task.trackId)
                        downloadPool.execute(t);
                }

                if (currentExcutingTask != null && currentExcutingTask.trackId != task.trackId) {
                    // The running task only has isRunning cleared and is removed from the queue;
                    // it is not queued again here.
                    pauseDownload(currentExcutingTask);
                }
                Logger.log("2013-08-29", "=<excute>=, workQueueSize: " + workQueue.size());

            } catch (Exception e) {
                Logger.log("DownloadHandler", e.getMessage());
            }
            debugMonitorWorkQueue("startNow[-]");
        }
    }

    /**
     * Clears isRunning and removes the task from the queue (matched by equals). The status is not
     * changed, and a null task is ignored.
     */
    public void pauseDownload(DownloadTask task) {
        if (task != null) {
            task.isRunning = false;
            workQueue.remove(task);
        }
    }

    public void pauseAllDownload2() {
        Logger.log("dl_download", "[pauseAllDownload]==================");
        for (DownloadTask task : downloadList) {
            // Only tasks with status 0 or 1 are touched, and their statuses stay as they were.
            if (task.downloadStatus == 1 || task.downloadStatus == 0) {

                task.isRunning = false;
                workQueue.remove(task);
            }
        }
    }

    /**
     * Clears the queue from a copy. Each copied task with status 0 or 1 that is not the running
     * one is marked paused (status 2). Listed tasks that were not in the queue keep their status.
     * The queue and list are logged before and after.
     */
    public void pauseAllDownload1() {
        Logger.log("dl_download", "[pauseAllDownload]==================" + currentExcutingTask.title + ", " + workQueue.size());

        Logger.log("1122", "[pauseAllDownload]==================" + currentExcutingTask.title + "=" + currentExcutingTask.downloadStatus + ", " + workQueue.size());

        for (Runnable runnable : workQueue) {
            DownloadTask task1 = (DownloadTask) runnable;

            Logger.log("1122", "[pauseAllDownload]===" + task1.title + ", " + task1.downloadStatus);
        }

        Logger.log("1122", "==================" + downloadList.size());

        for (DownloadTask task : downloadList) {
            Logger.log("1122", "[pauseAllDownload]===" + task.title + ", " + task.downloadStatus);
        }


        ArrayList<DownloadTask> taskList = new ArrayList<DownloadTask>();

        taskList.addAll((BlockingQueue) workQueue);

        workQueue.clear();

        for (DownloadTask task : taskList) {
            if (!task.equals(currentExcutingTask) && (task.downloadStatus == 1
                    || task.downloadStatus == 0)) {
                task.isRunning = false;
                task.downloadStatus = 2;
            }
        }

        pauseDownload(currentExcutingTask);

        refreshUnfinishedDownloadListUI();


        Logger.log("1122", "[]==================" + currentExcutingTask.title + "=" + currentExcutingTask.downloadStatus + ", " + workQueue.size());
        for (Runnable runnable : workQueue) {
            DownloadTask task1 = (DownloadTask) runnable;

            Logger.log("1122", "[]===" + task1.title + ", " + task1.downloadStatus);
        }

        Logger.log("1122", "[]==================" + downloadList.size());
        for (DownloadTask task : downloadList) {
            Logger.log("1122", "[]===" + task.title + ", " + task.downloadStatus);
        }
    }

    /**
     * Clears the whole queue, then marks every listed task with status 0 or 1 except the running
     * one as paused. For example, with list [A(0), B(1), C(4)] and B running, A becomes 2, B only
     * loses isRunning, C is untouched, and the queue ends empty.
     */
    public void pauseAllDownload() {
        Logger.log("dl_download", "[pauseAllDownload]==================");


        ArrayList<Runnable> taskList = new ArrayList<Runnable>();

        taskList.addAll(workQueue);

        workQueue.clear();

        for (DownloadTask task : downloadList) {
            if (!task.equals(currentExcutingTask) && (task.downloadStatus == 1
                    || task.downloadStatus == 0)) {
                task.isRunning = false;
                task.downloadStatus = 2;
            }
        }

        pauseDownload(currentExcutingTask);

        refreshUnfinishedDownloadListUI();
    }

    /**
     * Clears isRunning and is_playing on every listed task and takes each one off the queue.
     * Statuses are not changed.
     */
    public void cancelAll2() {
        Logger.log("dl_download", "[pauseAllAndExit]==================");
        for (DownloadTask task : downloadList) {
            task.isRunning = false;
            workQueue.remove(task);
            task.is_playing = false;
        }
    }

    public void cancelAll() {
        Logger.log("dl_download", "[pauseAllAndExit]==================");

        // Used by stop and delAllDownloadTask. The running task keeps its status, and every other
        // task that was 0 or 1 becomes 2.
        pauseAllDownload();
    }

    public void resumeFromPause(DownloadTask task) {
        // Same as resume.
        resume(task);
    }

    public void resume(DownloadTask task) {
        // Does nothing without a context or when getNetType returns -1. Otherwise the status
        // written to the table is 0 before the task is queued, and it runs after any tasks already
        // waiting.
        if (appContext == null || NetworkUtils.getNetType(appContext) == -1)
            return;

        task.isRunning = true;
        task.downloadStatus = 0;

        synchronized (listLock) {
            // Removing before adding at index 0 keeps a single entry, at the front.
            downloadList.remove(task);
            downloadList.add(0, task);
        }
        refreshUnfinishedDownloadListUI();
        downloadTableHandler.updateSoundRecord(task);

        downloadPool.execute(task);
    }

    /**
     * Restarts every task with status 2 or 3 when online. Each one is collected at index 0, so
     * they are submitted in reverse list order: list [A(2), B(4), C(3)] queues C, then A. The new
     * statuses are not written to the table here, and any error is swallowed.
     */
    public void resumeAllIncomplete() {
        if (appContext == null || NetworkUtils.getNetType(appContext) == -1)
            return;

        try {
            ArrayList<DownloadTask> tempList = new ArrayList<DownloadTask>();
            for (DownloadTask task : downloadList) {
                if (task.downloadStatus == 2
                        || task.downloadStatus == 3) {

                    tempList.add(0, task);
                }
            }

            DownloadTask task;
            for (int i = 0; i < tempList.size(); i++) {
                task = tempList.get(i);

                task.isRunning = true;
                task.downloadStatus = 0;


                downloadPool.execute(task);
            }

            refreshUnfinishedDownloadListUI();

        } catch (Exception e) {

        }
    }

    public void resumeFromFailed(DownloadTask task) {
        // Same as resume: the task is set back to status 0 and queued.
        resume(task);
    }

    /**
     * Sorts the shared list in place under the lock and returns that same object, not a copy, so
     * callers see later changes to it.
     */
    public ArrayList<DownloadTask> getDownloadPageList() {
        synchronized (listLock) {
            return sortDownloadList(downloadList);
        }
    }

    private final ArrayList<DownloadTask> sortDownloadList(ArrayList<DownloadTask> downloadList) {
        if (downloadList != null && downloadList.size() > 1) {

            try {
                // Sorts the list passed in, in place, and returns the same object.
                // getDownloadPageList passes the shared downloadList, so every call reorders the
                // live list. Finished tasks of the same positive album are ordered by orderNum,
                // then create_at. All other pairs are ordered by downloadStatus ascending, then
                // albumId, so the order stays consistent when several albums are finished.
                Collections.sort(downloadList, new Comparator<DownloadTask>() {
                    @Override
                    public int compare(DownloadTask lhs, DownloadTask rhs) {
                        if (lhs != null && rhs != null) {
                            if (rhs.albumId == lhs.albumId && rhs.albumId > 0
                                    && lhs.downloadStatus == 4
                                    && rhs.downloadStatus == 4) {
                                if (lhs.orderNum > rhs.orderNum) {
                                    return 1;
                                } else if (lhs.orderNum < rhs.orderNum) {
                                    return -1;
                                } else {
                                    if (lhs.orderNum == rhs.orderNum) {
                                        if (lhs.create_at > rhs.create_at) {
                                            return 1;
                                        } else if (lhs.create_at < rhs.create_at) {
                                            return -1;
                                        }
                                    }
                                }
                            } else {
                                if (lhs.downloadStatus > rhs.downloadStatus) {
                                    return 1;
                                } else if (lhs.downloadStatus < rhs.downloadStatus) {
                                    return -1;
                                } else {
                                    if (lhs.downloadStatus == rhs.downloadStatus) {
                                        return lhs.albumId > rhs.albumId ? 1 : (lhs.albumId < rhs.albumId ? -1 : 0);
                                    }
                                }
                            }
                        }
                        return 0;
                    }
                });

            } catch (Exception e) {
                // A sort failure is passed to Logger.throwRuntimeException along with its line
                // info.
                Logger.throwRuntimeException("下载列表排序算法异常： " + Logger.getLineInfo());
            }

            if (this.downloadList == null || this.downloadList.size() <= 0)
                Logger.log("0814", "====DownloadHandler======== ! ! ! ! ! !");
        }

        return downloadList;
    }


    /**
     * Maps status to a sort rank for the unfinished list: 2→0, 1→1, 0→2, 3→3, anything else→4.
     * Paused tasks come first, then status 1, then queued ones, then status 3. The rank is written
     * into the task itself.
     */
    private final void initSortKeyword(DownloadTask task) {
        switch (task.downloadStatus) {
            case 0:
                task.sortKeyword = 2;
                break;
            case 1:
                task.sortKeyword = 1;
                break;
            case 2:
                task.sortKeyword = 0;
                break;
            case 3:
                task.sortKeyword = 3;
                break;
            default:
                task.sortKeyword = 4;
                break;
        }
    }

    public final ArrayList<DownloadTask> getUnfinishedTasks() {
        // Builds a new list of status -1 to 3 tasks in list order. It is empty, never null, when
        // nothing matches.
        List<DownloadTask> unfinishedList = new ArrayList<DownloadTask>();


        if (downloadList != null && downloadList.size() > 0)
            synchronized (listLock) {

                if (downloadList != null && downloadList.size() > 0) {
                    for (DownloadTask task : downloadList) {
                        switch (task.downloadStatus) {
                            case -1:
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                unfinishedList.add(task);
                                break;
                        }
                    }
                }
            }

        return (ArrayList<DownloadTask>) unfinishedList;
    }

    public final ArrayList<DownloadTask> getFinishedTasks() {
        // Builds a new list of status-4 tasks in list order, so sorting it does not reorder
        // downloadList.
        List<DownloadTask> finishedList = new ArrayList<DownloadTask>();

        if (downloadList != null && downloadList.size() > 0)
            synchronized (listLock) {

                if (downloadList != null && downloadList.size() > 0) {
                    for (DownloadTask task : downloadList) {
                        switch (task.downloadStatus) {
                            case 4:
                                finishedList.add(task);
                                break;
                        }
                    }
                }

            }

        return (ArrayList<DownloadTask>) finishedList;
    }

    public final ArrayList<DownloadTask> getSortedUnfinishedDownloadList() {
        // Sorts a copy by initSortKeyword rank. Collections.sort is stable, so equal ranks keep
        // their list order. For example, [A(0), B(2), C(-1)] gives ranks 2, 0, 4 and sorts to B,
        // A, C.
        ArrayList<DownloadTask> unfinishedList = getUnfinishedTasks();
        if (unfinishedList != null && unfinishedList.size() > 1)

            try {
                Collections.sort(unfinishedList, new Comparator<DownloadTask>() {
                    @Override
                    public int compare(DownloadTask lhs, DownloadTask rhs) {
                        initSortKeyword(lhs);

                        initSortKeyword(rhs);

                        if (lhs != null && rhs != null) {
                            if (lhs.sortKeyword > rhs.sortKeyword) {
                                return 1;
                            } else if (lhs.sortKeyword < rhs.sortKeyword) {
                                return -1;
                            } else {
                                if (lhs.sortKeyword == rhs.sortKeyword) {
                                    return 0;
                                }
                            }
                        }
                        return 0;
                    }
                });

            } catch (Exception e) {
                Logger.throwRuntimeException("下载列表排序算法异常： " + Logger.getLineInfo());
            }

        return unfinishedList;
    }

    public final ArrayList<DownloadTask> getSortedFinishedDownloadList() {
        // Sorts a copy, so the shared list keeps its order.
        ArrayList<DownloadTask> finishedList = getFinishedTasks();

        if (finishedList != null && finishedList.size() > 1)

            try {
                // Finished tasks of the same positive album are ordered by orderNum and then
                // create_at. Every other pair is ordered by albumId, so each album's tasks stay
                // together. Collections.sort is stable, so tasks of one album without a positive
                // albumId keep their order from downloadList.
                Collections.sort(finishedList, new Comparator<DownloadTask>() {
                    @Override
                    public int compare(DownloadTask lhs, DownloadTask rhs) {
                        if (lhs != null && rhs != null) {
                            if (rhs.albumId == lhs.albumId && rhs.albumId > 0
                                    && lhs.downloadStatus == 4
                                    && rhs.downloadStatus == 4) {
                                if (lhs.orderNum > rhs.orderNum) {
                                    return 1;
                                } else if (lhs.orderNum < rhs.orderNum) {
                                    return -1;
                                } else {
                                    if (lhs.orderNum == rhs.orderNum) {
                                        if (lhs.create_at > rhs.create_at) {
                                            return 1;
                                        } else if (lhs.create_at < rhs.create_at) {
                                            return -1;
                                        }

                                    }
                                }
                            } else {
                                return lhs.albumId > rhs.albumId ? 1 : (lhs.albumId < rhs.albumId ? -1 : 0);
                            }
                        }

                        return 0;
                    }
                });

            } catch (Exception e) {
                Logger.throwRuntimeException("下载列表排序算法异常： " + Logger.getLineInfo());
            }

        return finishedList;
    }

    /**
     * Sends one progress packet to uiHandler; either branch uses the same message code. The
     * finished path also sorts the shared list in place through getDownloadPageList.
     */
    public final void informUI(int action, DownloadTask task) {
        if (instance == null || uiHandler == null || uiHandler == null) {
            return;
        }

        Logger.log("dl_download", "[Action: informUI]--" + action + ", " + task.title + "--"
                + task.getDownloadPercent() + "%");

        // Equal byte counts count as finished even if the status is not 4 yet. A download of 500
        // out of 500 takes this path from status 1, and so does a task with both counts at 0.
        if (4 == task.downloadStatus || task.downloaded == task.filesize) {

            // 下载完成：标记为已完成并附带整个列表
            PercentUpdatePacket updatePacket = new PercentUpdatePacket();
            task.downloadStatus = 4;
            updatePacket.trackId = task.trackId;
            updatePacket.action = 4;

            updatePacket.downloadList = getDownloadPageList();
            Message msg = new Message();
            msg.what = 2147422211;
            msg.obj = updatePacket;

            uiHandler.sendMessage(msg);
        } else {
            // The unfinished path carries the percent, byte counts and caller's action, but no
            // list.
            PercentUpdatePacket updatePacket = new PercentUpdatePacket();

            updatePacket.percentage = task.getDownloadPercent();
            updatePacket.trackId = task.trackId;
            updatePacket.action = action;
            updatePacket.downloaded = task.downloaded;
            updatePacket.filesize = task.filesize;

            Message msg = new Message();
            msg.what = 2147422211;
            msg.obj = updatePacket;

            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Sends the whole sorted list, which also reorders the shared list in place.
     */
    public final void refreshDownloadListUI() {
        if (instance == null || uiHandler == null) {
            return;
        }

        PercentUpdatePacket updatePacket = new PercentUpdatePacket();

        updatePacket.downloadList = getDownloadPageList();

        Message msg = new Message();
        msg.what = 2147422212;
        msg.obj = updatePacket;

        uiHandler.sendMessage(msg);

    }

    /**
     * Sends a sorted copy of the finished tasks only, with its own message code.
     */
    public final void refreshFinishedDownloadListUI() {
        if (instance == null || uiHandler == null) {
            return;
        }


        PercentUpdatePacket updatePacket = new PercentUpdatePacket();

        updatePacket.downloadList = getSortedFinishedDownloadList();

        Message msg = new Message();
        msg.what = 2147422213;
        msg.obj = updatePacket;

        uiHandler.sendMessage(msg);

    }

    /**
     * Called after inserts, pauses and resumes. Sends the ranked copy of the unfinished tasks, or
     * nothing when there is no instance or handler.
     */
    public final void refreshUnfinishedDownloadListUI() {
        if (instance == null || uiHandler == null) {
            return;
        }


        PercentUpdatePacket updatePacket = new PercentUpdatePacket();

        updatePacket.downloadList = getSortedUnfinishedDownloadList();

        Message msg = new Message();
        msg.what = 2147422214;
        msg.obj = updatePacket;

        uiHandler.sendMessage(msg);

    }

    /**
     * Matches the URL, ignoring case, against either playUrl64 or playUrl32 of a status-4 task. A
     * blank URL returns false, and the list is read without the lock.
     */
    public final boolean isDownloadCompleted(String playUrl) {

        if (Utilities.isNotBlank(playUrl)) {
            DownloadTask task;
            for (Iterator<DownloadTask> iterator = downloadList.iterator(); iterator.hasNext(); ) {
                task = iterator.next();
                if ((playUrl.equalsIgnoreCase(task.playUrl64)) && task.downloadStatus == 4) {
                    return true;
                } else if ((playUrl.equalsIgnoreCase(task.playUrl32))
                        && task.downloadStatus == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches by trackId, and only status-4 tasks count.
     */
    public final boolean isDownloadCompleted(SoundInfo soundInfo) {

        for (DownloadTask downloadTask : downloadList) {
            if (soundInfo.trackId == downloadTask.trackId
                    && downloadTask.downloadStatus == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the path of the first task with the same trackId that has both a URL and a location,
     * or null if none does. The path is built from soundInfo's title, not the task's, and the file
     * may not exist.
     */
    public final File getDownloadFile(SoundInfo soundInfo) {

        File file = null;
        for (DownloadTask task : downloadList) {
            if (soundInfo.trackId == task.trackId && Utilities.isNotBlank(task.downLoadUrl)
                    && Utilities.isNotBlank(task.downloadLocation)) {
                return file = new File(getSaveFilePath(soundInfo.title, task.downloadLocation, task.downLoadUrl));
            }
        }
        return file;
    }

    private static String getSaveFilePath(String soundTitle, String downloadLocation, String URL) {
        String path;
        // In this mode the file is named after the title, with an extension taken from the URL.
        // ".aac" is checked before ".mp3", so a URL that contains both gets ".aac". For example,
        // title "A" with a URL containing ".mp3" gives "<location>/A.mp3". Slashes in the title
        // become "_", as in the name the task saved. Other URLs fall back to the MD5 of the URL.
        if (AppConstants.IS_KUAI_YA) {
            // A null or empty title falls back to a fixed name before toFileName runs.
            String title = DownloadTask.toFileName(!TextUtils.isEmpty(soundTitle) ? soundTitle : "未知声音");
            if (URL.contains(".aac")) {
                path = getDownloadFilePath(downloadLocation, title + ".aac");
            } else if (URL.contains(".mp3")) {
                path = getDownloadFilePath(downloadLocation, title + ".mp3");
            } else {
                path = getDownloadFilePath(downloadLocation, ToolUtil.md5(URL));
            }
        } else {
            path = getDownloadFilePath(downloadLocation, ToolUtil.md5(URL));
        }
        return path;
    }

    /**
     * Joins the parts with exactly one slash: "/sd/dl/" and "/sd/dl" with "a.mp3" both give
     * "/sd/dl/a.mp3". A null location throws.
     */
    public static String getDownloadFilePath(String downloadLocation, String fileName) {
        String fullPath;

        if (downloadLocation.endsWith("/")) {
            fullPath = new StringBuffer(downloadLocation).append(fileName).toString();
        } else {
            fullPath = new StringBuffer(downloadLocation).append("/").append(fileName).toString();
        }
        return fullPath;

    }

    /**
     * A URL that already contains the internal download directory counts as downloaded. An http
     * URL needs both a finished task in the list and an existing file from
     * PlayTools.getDownloadFile, and anything else is false. This call can build the singleton.
     */
    public static boolean hasDownloaded(String playUrl, Context context) {
        boolean result = false;
        // 判断是否已下载
        if (!Utilities.isBlank(playUrl)) {
            if (playUrl.contains(AppConstants.INTERNAL_DOWNLOAD_DIR)) {
                result = true;
            } else if (playUrl.contains("http")){
                DownloadHandler dlhandler = DownloadHandler.getInstance(context);
                if (dlhandler != null) {

                    if (dlhandler.isDownloadCompleted(playUrl)) {
                        File downloadedFile = PlayTools.getDownloadFile(playUrl);
                        if (downloadedFile != null && downloadedFile.exists()) {

                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 同时检查带扩展名和不带扩展名的下载文件
     */
    public static boolean hasDownloaded2(String playUrl, Context context) {
        // Works like hasDownloaded, but tries the file path with an extension first and then the
        // one without; either existing file is enough.
        boolean result = false;
        // 判断是否已下载
        if (!Utilities.isBlank(playUrl)) {
            if (playUrl.contains(AppConstants.INTERNAL_DOWNLOAD_DIR)) {
                result = true;
            } else if (playUrl.contains("http")){
                DownloadHandler dlhandler = DownloadHandler.getInstance(context);
                if (dlhandler != null) {

                    if (dlhandler.isDownloadCompleted(playUrl)) {
                        File downloadedFile = PlayTools.getDownloadFileWithExpandedName(playUrl);
                        File downloadedFile2 = PlayTools.getDownloadFileWithoutExpandedName(playUrl);
                        if (downloadedFile != null && downloadedFile.exists()) {

                            result = true;
                        } else if (downloadedFile2 != null && downloadedFile2.exists()) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Returns the first task with the same trackId and its position. The scan is not locked, so
     * callers that need the index to stay valid repeat it under listLock.
     */
    private CONTAIN_RET containsTask(DownloadTask task) {
        int index = 0;
        for (DownloadTask listedTask : downloadList) {
            if (listedTask.trackId == task.trackId) {
                return new CONTAIN_RET(true, index);
            }
            index++;
        }

        return new CONTAIN_RET(false, -1);
    }


    /**
     * Checks trackId membership with a linear scan, without the lock.
     */
    public boolean containsTask(long trackId) {

        for (DownloadTask listedTask : downloadList) {
            if (listedTask.trackId == trackId) {
                return true;
            }
        }

        return false;
    }


    /**
     * Holds a found flag and a position. On a miss the constructor ignores -1 and the index stays
     * 0, so check isContained before using getIndex.
     */
    private class CONTAIN_RET {
        private boolean isContained;
        private int index;


        public CONTAIN_RET(boolean isContained, int index) {
            this.isContained = isContained;

            if (isContained) {
                this.index = index;
            }

        }


        public boolean isContained() {
            return isContained;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * updateDownloadInfo receives the incomplete count from gotoUpdateUI, and onTaskDelete is
     * called after the delete methods finish.
     */
    public interface DownloadSoundsListener {

        public void updateDownloadInfo(int countIncompleteDownload);

        public void onTaskDelete();

        public void onTaskComplete();
    }

    /**
     * Listeners are called in the order they were added. Duplicates are allowed, so a listener
     * added twice is called twice, and one remove drops only one entry.
     */
    public List<DownloadSoundsListener> downloadListeners = new ArrayList<DownloadSoundsListener>();


    public void removeDownloadListeners(DownloadSoundsListener listener) {
        downloadListeners.remove(listener);

    }


    public void addDownloadListeners(DownloadSoundsListener listener) {
        downloadListeners.add(listener);
    }

}
