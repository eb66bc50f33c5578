/*
 * Runs one networked authorization check shared by the launch, lifecycle and retry paths. A check
 * already in flight, or one started within the cooldown after lastRetry, is skipped; otherwise the
 * time is recorded in lastRetry, auth is marked checking, DeviceAuth.verify runs on the IO
 * dispatcher, and its answer is written back to auth on the caller's thread.
 */
package com.dorvovia.starledger

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.dorvovia.starledger.data.DeviceAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 两次联网核验之间的最短间隔（启动核验与首次 ON_RESUME 几乎同时触发）
private const val AUTH_CHECK_COOLDOWN_MS = 3_000L

// 联网核验授权：verify 在 IO 线程执行，结果写回 auth
suspend fun checkAuth(auth: MutableState<DeviceAuth.AuthState>, ctx: Context, lastRetry: MutableLongState) {
    val now = System.currentTimeMillis()
    // The check-and-set below runs before the first suspension, so two callers on the main thread
    // cannot both pass it.
    if (auth.value.checking || now - lastRetry.longValue < AUTH_CHECK_COOLDOWN_MS) return
    lastRetry.longValue = now
    // copy keeps allowed, so an already admitted app stays open while the check runs.
    auth.value = auth.value.copy(checking = true)
    val appContext = ctx.applicationContext
    auth.value = withContext(Dispatchers.IO) { DeviceAuth.verify(appContext) }
}
