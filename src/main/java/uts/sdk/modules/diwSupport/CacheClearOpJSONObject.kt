/*
 * Options holding only success and fail callbacks, both lateinit, so unset reads throw.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheClearOpJSONObject() : UTSJSONObject() {
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
