package uts.sdk.modules.diwSupport

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DIWSysCallResult: UTSObject {

    /**
     * On success msg is ""; on failure data is usually null.
     */
    constructor(
        ok: Boolean,
        msg: String,
        data: Any? = null,
    ) {
        this.ok = ok
        this.msg = msg
        this.data = data
    }

    @JsonNotNull
    var ok: Boolean

    @JsonNotNull
    var msg: String

    var data: Any? = null

}
