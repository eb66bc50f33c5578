/*
 * Unlike the launch check, this calls checkAuth every time, whatever the allowed or tampered state
 * held in auth.
 */
package com.dorvovia.starledger

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.dorvovia.starledger.data.DeviceAuth

// 生命周期观察者触发时重新核验授权
suspend fun ensureAuthOnObserve(auth: MutableState<DeviceAuth.AuthState>, ctx: Context, lastRetry: MutableLongState) {
    checkAuth(auth, ctx, lastRetry)
}
