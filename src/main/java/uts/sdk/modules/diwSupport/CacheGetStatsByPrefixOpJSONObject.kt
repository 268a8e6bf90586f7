/*
 * Options holding a prefix and success and fail callbacks, each lateinit and throwing if read
 * unset.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheGetStatsByPrefixOpJSONObject() : UTSJSONObject() {
  lateinit var prefix: String
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
