/*
 * Options pairing a prefix string with success and fail callbacks; all three are lateinit and must
 * be set before reading.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheGetKeysByPrefixOpJSONObject() : UTSJSONObject() {
  lateinit var prefix: String
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
