/*
 * Holds a string-cache write request as a JSON object: string arrays of keys and values, plus
 * success and fail callbacks.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CacheSetStringsOpJSONObject: UTSJSONObject {
    constructor(): super()

    /**
     * Reading any of these lateinit fields before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var keys: UTSArray<String>

    lateinit var values: UTSArray<String>

    lateinit var success: UTSCallback

    lateinit var fail: UTSCallback
}
