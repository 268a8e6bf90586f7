/*
 * JSON-object counterpart of DIWAppConfigBase with the same five strings; each stays unset until
 * assigned, and reading it earlier throws.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.UTSJSONObject

open class DIWAppConfigBaseJSONObject: UTSJSONObject {
    constructor(): super()

    lateinit var origin: String

    lateinit var apiBaseUrl: String

    lateinit var imUrl: String

    lateinit var hubUrl: String

    lateinit var docUrl: String

}
