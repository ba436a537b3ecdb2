/*
 * Runs a WorkManager worker that polls every two seconds for up to nine minutes. On each pass
 * where the screen is on, it refreshes battery state and drives the battery animation. startWorker
 * and setNextWork both enqueue under one unique work name with REPLACE, so a new request
 * supersedes any pending or running one. A run that ends without being stopped chains the next run
 * two seconds later, which keeps the loop alive. BatteryStatus and ScreenStatus are registered
 * only for the length of the polling loop.
 */
package personal.jhjeong.app.batterylite;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class BatteryChecker extends Worker {
    static String TAG = "BatteryChecker";
    /**
     * 9 * 60 * 1000 = 540000 ms, which stays below WorkManager's ten-minute limit for a single
     * run.
     */
    static final int WORKER_LIFE_TIME = 9 * 60 * 1000;
    static final int SHORT = 2 * 1000;
    static final int LONG = 6 * 1000;
    /**
     * Equals the worker's fully qualified class name, which WorkRequest.Builder adds as a default
     * tag, so getWorkInfosByTag finds these requests. The same string is also the unique work name
     * used with REPLACE.
     */
    static String WORK_TAG = "personal.jhjeong.app.batterylite.BatteryChecker";
    Context mContext;

    public BatteryChecker(Context context, WorkerParameters params) {
        super(context, params);
        mContext = context;
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Log.i(TAG, "worker stopped: " + getId());
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            final BatteryStatus batteryStatus = new BatteryStatus();
            final BatteryStateReceiver batteryReceiver = new BatteryStateReceiver(mContext, null);
            final ScreenStatus screenStatus = new ScreenStatus();

            // Blocks until WorkManager answers; the list is only used for the log lines below.
            List<WorkInfo> activeWorks = getActiveWorks(mContext);

            // Start time for the lifetime check; elapsedRealtime keeps counting through deep
            // sleep, so the nine-minute limit is wall-clock accurate.
            long now = SystemClock.elapsedRealtime();
            Log.i(TAG, "Work is about to run: " + getId());
            for (WorkInfo info : activeWorks) {
                Log.i(TAG, "   - now: " + info.getId() + " - " + info.getState());
            }

            batteryStatus.registerService(mContext);
            screenStatus.registerService(mContext);
            // Ends when nine minutes have passed or WorkManager has stopped this worker, whichever
            // comes first.
            while ((SystemClock.elapsedRealtime() - now < WORKER_LIFE_TIME) && isStopped() == false) {
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                // only update while the screen is on
                if (powerManager.isScreenOn()) {
                    // Fetched on every pass rather than once, so each animation step uses the
                    // current estimator instance.
                    BatteryStatus.BatteryEstimator batteryEstimator = BatteryStatus.BatteryEstimator.getInstance(mContext);

                    batteryReceiver.onReceive(mContext);
                    batteryReceiver.doAnimation(mContext, batteryEstimator);
                }

                // SystemClock.sleep ignores interrupts, so a stop request is noticed at the next
                // loop check, at most about two seconds later.
                SystemClock.sleep(SHORT);
            }
            batteryStatus.unregisterService(mContext);
            screenStatus.unregisterService(mContext);
            Log.i(TAG, "Work is " + ((isStopped()) ? "stopped: " : "done: ") + getId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A stopped worker returns without chaining, so a cancelled or replaced run does not
        // enqueue another one.
        if (isStopped())
            return ListenableWorker.Result.success();
        else {
            return setNextWork(SHORT);
        }
    }

    /**
     * Waits synchronously for the tagged work infos and keeps only RUNNING and ENQUEUED entries,
     * dropping blocked and finished ones. If the future fails or is interrupted, whatever was
     * collected so far is returned, usually an empty list.
     */
    static List<WorkInfo> getActiveWorks(Context context) {
        ListenableFuture<List<WorkInfo>> future = WorkManager.getInstance(context).getWorkInfosByTag(WORK_TAG);
        List<WorkInfo> workInfo = new ArrayList<>();

        try {
            for (WorkInfo worker : future.get()) {
                WorkInfo.State status = worker.getState();
                if (status == WorkInfo.State.RUNNING || status == WorkInfo.State.ENQUEUED)
                    workInfo.add(worker);
            }
        } catch (ExecutionException e) {
            Log.d(TAG, "ExecutionException in isWorkScheduled: " + e);
        } catch (InterruptedException e) {
            Log.d(TAG, "InterruptedException in isWorkScheduled: " + e);
        }

        return workInfo;
    }

    /**
     * Only the first message, if any, is used, and only in the log. REPLACE cancels any worker
     * already pending or running under the name, so each call restarts the nine-minute loop from
     * zero.
     */
    static void startWorker(Context context, String... msgs) {
        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(BatteryChecker.class).build();
        WorkManager wm = WorkManager.getInstance(context);

        List<WorkInfo> currentWork = getActiveWorks(context);
        Log.i(TAG, "current workers");
        for (WorkInfo info : currentWork) {
            Log.i(TAG, "   - now: " + info.getId() + " - " + info.getState());
        }
        Log.i(TAG, "submitting worker" + (msgs.length == 0 ? "" : " by " + msgs[0]) + ": " + worker.getId());
        wm.enqueueUniqueWork(WORK_TAG, ExistingWorkPolicy.REPLACE, worker);
    }

    /**
     * Enqueues the follow-up run after delay milliseconds (SHORT = 2000 from doWork) and reports
     * the current run as successful.
     */
    ListenableWorker.Result setNextWork(int delay) {

        // set next event
        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(BatteryChecker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS).build();
        WorkManager wm = WorkManager.getInstance(mContext);
        Log.i(TAG, "chaining worker");
        wm.enqueueUniqueWork(WORK_TAG, ExistingWorkPolicy.REPLACE, worker);
        return ListenableWorker.Result.success();
    }
}
