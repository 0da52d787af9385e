// Stand-in for the maker's in-house SDK network client: the envelope every server answer comes in.
package com.sdk.network.bean

class BaseResponseData<T> {
    @JvmField
    var code: Int = 0

    @JvmField
    var message: String? = null

    @JvmField
    var result: T? = null
}
