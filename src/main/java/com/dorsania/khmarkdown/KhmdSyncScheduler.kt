package com.dorsania.khmarkdown

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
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
     * A routine request is dropped while a run is queued or running (KEEP). An expedited one comes
     * from a user action or a new vault, so it is appended and runs once the current run ends.
     */
    fun enqueue(context: Context, expedited: Boolean = false) {
        val request = OneTimeWorkRequest.Builder(KhmdSyncWorker::class.java).setConstraints(connected())
        if (expedited) request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        WorkManager.getInstance(context).enqueueUniqueWork(
            SYNC_WORK,
            if (expedited) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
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
