/*
 * Options holding a prefix string and success and fail callbacks; each field is lateinit with no
 * default.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheRemoveByPrefixOpJSONObject() : UTSJSONObject() {
  lateinit var prefix: String
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
