/*
 * JSON-object form of DIWSysCallParams: magic and complete are lateinit, args starts as null, and
 * complete is an untyped UTSCallback.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DIWSysCallParamsJSONObject: UTSJSONObject {
    constructor(): super()

    lateinit var magic: Number

    var args: UTSArray<Any>? = null

    lateinit var complete: UTSCallback

}
