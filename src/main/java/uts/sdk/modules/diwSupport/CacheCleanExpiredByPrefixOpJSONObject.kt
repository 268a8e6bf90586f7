/*
 * Options carrying prefix, now and success and fail callbacks; reading any lateinit field before
 * assignment throws.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheCleanExpiredByPrefixOpJSONObject() : UTSJSONObject() {
  lateinit var prefix: String
  lateinit var now: Number
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
