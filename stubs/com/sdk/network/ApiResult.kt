// Stand-in for the maker's in-house SDK network client: the outcome of a request, success with its
// data or an error.
package com.sdk.network

abstract class ApiResult<out T> {
    abstract fun getData(): T?

    class Success<T>(private val value: T) : ApiResult<T>() {
        override fun getData(): T = value
    }

    class ErrorResult(val error: Throwable) : ApiResult<Nothing>() {
        override fun getData(): Nothing? = null
    }
}
