/*
 * Options holding one key string and success and fail callbacks, each lateinit and unreadable
 * until assigned.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheRemoveOpJSONObject() : UTSJSONObject() {
  lateinit var key: String
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
