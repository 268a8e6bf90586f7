package com.velnovo.mobile.park

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * App-wide scope for background work that outlives any screen. SupervisorJob keeps one failed job
 * from cancelling the others.
 */
class AppCoroutineScope {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
