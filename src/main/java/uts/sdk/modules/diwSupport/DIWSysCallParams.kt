/*
 * Typed system-call request: a required magic number, an optional argument array, and a completion
 * function that receives a DIWSysCallResult.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DIWSysCallParams: UTSObject {

    constructor(
        magic: Number,
        args: UTSArray<Any>? = null,
        complete: (res: DIWSysCallResult) -> Unit,
    ) {
        this.magic = magic
        this.args = args
        this.complete = complete
    }

    @JsonNotNull
    var magic: Number

    var args: UTSArray<Any>? = null

    var complete: (res: DIWSysCallResult) -> Unit

}
