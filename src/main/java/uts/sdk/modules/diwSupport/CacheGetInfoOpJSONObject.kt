/*
 * Same shape as the clear options: two lateinit UTSCallback fields, success and fail.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheGetInfoOpJSONObject() : UTSJSONObject() {
  lateinit var success: UTSCallback
  lateinit var fail: UTSCallback
}
