/*
 * Checks authorization at launch only when the current state is neither allowed nor marked
 * tampered, and otherwise does nothing.
 */
package com.dorvovia.starledger

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.dorvovia.starledger.data.DeviceAuth

suspend fun ensureAuthAtLaunch(auth: MutableState<DeviceAuth.AuthState>, ctx: Context, lastRetry: MutableLongState) {
    val s = auth.value
    if (!s.allowed && !s.tampered) checkAuth(auth, ctx, lastRetry)
}
