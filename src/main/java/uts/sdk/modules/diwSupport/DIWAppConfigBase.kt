/*
 * Typed holder for five configuration strings; the constructor takes all five with no defaults, so
 * every field is set once the object exists.
 */
package uts.sdk.modules.diwSupport

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DIWAppConfigBase: UTSObject {

    constructor(
        origin: String,
        apiBaseUrl: String,
        imUrl: String,
        hubUrl: String,
        docUrl: String,
    ) {
        this.origin = origin
        this.apiBaseUrl = apiBaseUrl
        this.imUrl = imUrl
        this.hubUrl = hubUrl
        this.docUrl = docUrl
    }

    @JsonNotNull
    var origin: String

    @JsonNotNull
    var apiBaseUrl: String

    @JsonNotNull
    var imUrl: String

    @JsonNotNull
    var hubUrl: String

    @JsonNotNull
    var docUrl: String

}
