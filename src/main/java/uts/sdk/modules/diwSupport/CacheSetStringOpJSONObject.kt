/*
 * Options holding key and value strings plus success and fail callbacks; none has a default, since
 * all four are lateinit.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheSetStringOpJSONObject() : UTSJSONObject() {
  lateinit var key: String
  lateinit var value: String
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
