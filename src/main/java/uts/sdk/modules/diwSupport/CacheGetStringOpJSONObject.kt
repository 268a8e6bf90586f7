/*
 * Options carrying one key string with success and fail callbacks, all lateinit and unset until
 * assigned.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheGetStringOpJSONObject() : UTSJSONObject() {
  lateinit var key: String
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
