/*
 * Paging options with lateinit prefix, limit and callbacks; cursor alone is nullable and starts as
 * null.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheGetPageStringsByPrefixOpJSONObject() : UTSJSONObject() {
  lateinit var prefix: String
  lateinit var limit: Number
  var cursor: String? = null
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
