/*
 * Slows repeated recovery-password failures per vault, keeping a failure count and a retry time in
 * private SharedPreferences under keys prefixed with the vault id. recordFailure raises the count
 * and sets the retry time from delaySeconds. check reads that retry time and throws
 * IllegalStateException while it lies in the future. clear removes both keys, so the next failure
 * starts again from a count of one.
 */
package com.dorsania.khmarkdown

import android.content.Context
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

class KhmdRecoveryAttemptGuard(private val context: Context) {
    fun check(vaultId: String, nowMillis: Long = System.currentTimeMillis()) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val retryAt = preferences.getLong("${vaultId}_retry_at", 0L)
        if (retryAt > nowMillis) {
            // Rounds up to whole seconds: 1,500 ms left gives (1500 + 999) / 1000 = 2.
            val remainingSeconds = ((retryAt - nowMillis + 999L) / 1000L).coerceAtLeast(1L)
            throw IllegalStateException("恢复密码连续验证失败，请 $remainingSeconds 秒后重试")
        }
    }

    fun recordFailure(vaultId: String, nowMillis: Long = System.currentTimeMillis()) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The count is capped at 100, which keeps it bounded; every count from 6 upward already
        // maps to 300 s.
        val attempts = (preferences.getInt("${vaultId}_attempts", 0) + 1).coerceAtMost(100)
        val delaySeconds = delaySeconds(attempts)
        // With no delay (the first two failures), retryAt equals now, and check only blocks when
        // retryAt is later than now.
        val retryAt = nowMillis + delaySeconds * 1_000L
        // commit writes synchronously, so a following check sees the new values.
        preferences.edit()
            .putInt("${vaultId}_attempts", attempts)
            .putLong("${vaultId}_retry_at", retryAt)
            .commit()
    }

    fun clear(vaultId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove("${vaultId}_attempts")
            .remove("${vaultId}_retry_at")
            .commit()
    }

    companion object {
        private const val PREFS = "khmd_recovery_guard"

        // Backoff before the next attempt, growing with consecutive failures.
        fun delaySeconds(failedAttempts: Int): Long = when {
            // Example: the third consecutive failure blocks retries for 5 s, and the sixth or any
            // later one blocks them for 300 s.
            failedAttempts < 3 -> 0L
            failedAttempts == 3 -> 5L
            failedAttempts == 4 -> 15L
            failedAttempts == 5 -> 60L
            else -> 300L
        }
    }
}
