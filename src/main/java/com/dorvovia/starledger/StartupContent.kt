/*
 * Top-level Compose content set by MainActivity, wrapped in the app theme. It shows the splash
 * (unless skipSplash), then the device authorization gate until the auth state is allowed, then
 * the app itself. The auth state starts from DeviceAuth.cached, is checked once at launch, again
 * on every ON_RESUME of the activity, and on each retry from the gate.
 */
package com.dorvovia.starledger

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dorvovia.starledger.data.DeviceAuth
import com.dorvovia.starledger.ui.AuthGateScreen
import com.dorvovia.starledger.ui.SplashScreen
import com.dorvovia.starledger.ui.StarLedgerApp
import com.dorvovia.starledger.ui.theme.StarLedgerTheme
import kotlinx.coroutines.launch

// 启动流程：闪屏 → 授权闸门 → 主界面
@Composable
fun StartupContent(skipSplash: Boolean, activity: MainActivity) {
    val scope = rememberCoroutineScope()
    // 无网络，立即得到本地授权状态（离线宽限 / 等待授权 / 签名不匹配）
    val auth = remember { mutableStateOf(DeviceAuth.cached(activity)) }
    // 上次联网核验的时间，供 checkAuth 做冷却
    val lastRetry = remember { mutableLongStateOf(0L) }
    var splashDone by remember { mutableStateOf(skipSplash) }

    // 启动时核验一次，与闪屏并行
    LaunchedEffect(Unit) { ensureAuthAtLaunch(auth, activity, lastRetry) }

    // 每次回到前台重新核验
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch { ensureAuthOnObserve(auth, activity, lastRetry) }
            }
        }
        activity.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(activity, observer)
    }

    StarLedgerTheme {
        when {
            // SplashScreen may call onFinished more than once; setting the flag again is harmless.
            !splashDone -> SplashScreen(activity.stats, onFinished = { splashDone = true })
            auth.value.allowed -> StarLedgerApp(activity.store, activity.stats, activity.backup)
            else -> AuthGateScreen(
                state = auth.value,
                onRetry = { scope.launch { ensureAuthOnRetry(auth, activity, lastRetry) } },
            )
        }
    }
}
