package com.dorsania.khmarkdown

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Queues KhmdSyncWorker as unique work that needs a network connection. One-off runs share one
 * unique name; the periodic run has its own.
 */
internal object KhmdSyncScheduler {
    private const val SYNC_WORK = "khmd-sync"
    private const val PERIODIC_WORK = "khmd-sync-periodic"

    private fun connected() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * A routine request is dropped while a run is queued, which picks the change up; while one is
     * running, it is appended so that one run follows. An expedited one comes from a user action or
     * a new vault, so it is appended and runs once the current run ends. Before Android 12,
     * expedited work needs a foreground notification, so it is queued as a plain request there.
     */
    fun enqueue(context: Context, expedited: Boolean = false) {
        val request = OneTimeWorkRequest.Builder(KhmdSyncWorker::class.java).setConstraints(connected())
        if (expedited && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
        val workManager = WorkManager.getInstance(context)
        val states = workManager.getWorkInfosForUniqueWork(SYNC_WORK).get().map { it.state }
        val append = expedited ||
            WorkInfo.State.RUNNING in states && WorkInfo.State.ENQUEUED !in states && WorkInfo.State.BLOCKED !in states
        workManager.enqueueUniqueWork(
            SYNC_WORK,
            if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            request.build(),
        )
    }

    /** Called by the running worker when more remote changes remain: queued behind itself. */
    fun enqueueContinuation(context: Context) {
        val request = OneTimeWorkRequest.Builder(KhmdSyncWorker::class.java).setConstraints(connected()).build()
        WorkManager.getInstance(context).enqueueUniqueWork(SYNC_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /** Called at every start; KEEP leaves an existing schedule in place. */
    fun schedulePeriodic(context: Context) {
        val request = PeriodicWorkRequest.Builder(KhmdSyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(connected())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
