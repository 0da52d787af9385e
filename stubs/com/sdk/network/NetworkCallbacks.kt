// Stand-in for the maker's in-house SDK network client: the callback of one request.
package com.sdk.network

import com.sdk.network.bean.BaseResponseData

class NetworkCallbacks {
    interface ResponseListener<T> {
        fun onSuccess(responseData: BaseResponseData<T>)

        fun onError(t: Throwable)
    }
}
