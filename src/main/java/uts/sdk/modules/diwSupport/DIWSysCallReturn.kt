/*
 * Describes how a system call was dispatched; every constructor parameter has a default, so
 * DIWSysCallReturn() yields a non-async, non-magic return whose result is null.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DIWSysCallReturn: UTSObject {

    constructor(
        isAsync: Boolean = false,
        isMagic: Boolean = false,
        result: DIWSysCallResult? = null,
    ) {
        this.isAsync = isAsync
        this.isMagic = isMagic
        this.result = result
    }

    // 代表这是异步调用
    @JsonNotNull
    var isAsync: Boolean

    // 代表这是一个Magic调用
    @JsonNotNull
    var isMagic: Boolean

    // 同步调用时直接执行的结果
    var result: DIWSysCallResult? = null

}
