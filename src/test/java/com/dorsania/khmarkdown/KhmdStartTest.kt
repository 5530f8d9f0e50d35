/*
 * Checks that a fresh launch leaves the app ready: three native modules each answer a call with a
 * resolved promise, and both unique sync works wait in the ENQUEUED state.
 */
package com.dorsania.khmarkdown

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dorsania.khmarkdown.start.KhmdDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: Android creates MainApplication and launches MainActivity. */
@RunWith(RobolectricTestRunner::class)
class KhmdStartTest {
    @Test
    fun launchRegistersTheThreeModulesAndQueuesTheSyncs() {
        val device = KhmdDevice()
        for ((module, method) in listOf("KhmdDocuments" to "list", "KhmdSync" to "status", "KhmdSoftwareUpdate" to "currentBuild")) {
            // Only the outcome's class is compared, so any resolved value passes, while a
            // rejection or a call still waiting fails.
            assertEquals(KhmdDevice.Outcome.Resolved::class, device.call(module, method)::class)
        }
        val workManager = WorkManager.getInstance(device.application)
        for (name in listOf("khmd-sync", "khmd-sync-periodic")) {
            // Each name must hold exactly one work, and it must be ENQUEUED; a second work or a
            // started run fails the list comparison.
            assertEquals(listOf(WorkInfo.State.ENQUEUED), workManager.getWorkInfosForUniqueWork(name).get().map { it.state })
        }
    }
}
