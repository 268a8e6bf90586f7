/*
 * Options holding a UTSArray of key strings with success and fail callbacks, all lateinit and
 * unset until assigned.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheRemoveKeysOpJSONObject() : UTSJSONObject() {
  lateinit var keys: UTSArray<String>
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
