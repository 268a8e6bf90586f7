/*
 * Options carrying a UTSArray of key strings plus success and fail callbacks; every field is
 * lateinit, so each must be assigned first.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheGetStringsOpJSONObject() : UTSJSONObject() {
  lateinit var keys: UTSArray<String>
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
