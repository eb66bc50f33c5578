/*
 * Runs checkAuth every time for a retry, passing the same auth state, context and retry timestamp
 * holder.
 */
package com.dorvovia.starledger

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.dorvovia.starledger.data.DeviceAuth

suspend fun ensureAuthOnRetry(auth: MutableState<DeviceAuth.AuthState>, ctx: Context, lastRetry: MutableLongState) {
    checkAuth(auth, ctx, lastRetry)
}
