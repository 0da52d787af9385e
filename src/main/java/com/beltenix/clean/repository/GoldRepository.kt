package com.beltenix.clean.repository

import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.beltenix.clean.App
import com.beltenix.clean.R
import com.beltenix.clean.bean.TrySignInResponse
import com.beltenix.clean.bean.UserAddGoldResponse
import com.beltenix.clean.bean.UserInfoBean
import com.beltenix.clean.util.TaskExecutor
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sdk.network.ApiResult
import com.sdk.network.NetworkCallbacks
import com.sdk.network.bean.BaseResponseData
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The user's gold on the gold server (base URL: the gold_server_url setting). Requests run off the
 * main thread; answers come back on it, and not at all once the owner is destroyed.
 */
class GoldRepository private constructor(private val app: App) {
    private val gson = Gson()
    /** One thread, so answers (and user data reloads) arrive in the order they were asked. */
    private val executor = Executors.newSingleThreadExecutor()
    private val baseUrl = app.getString(R.string.gold_server_url)
    private val userLiveData = MutableLiveData<ApiResult<*>>()
    private var currentUser: UserInfoBean? = null

    fun getUserLiveData(): LiveData<ApiResult<*>> = userLiveData

    fun currentUserInfo(): UserInfoBean? = currentUser

    fun loadUserInfo() {
        post(null, "user/info", emptyMap(), UserInfoBean::class.java,
            object : NetworkCallbacks.ResponseListener<UserInfoBean> {
                override fun onSuccess(responseData: BaseResponseData<UserInfoBean>) {
                    currentUser = responseData.result
                    userLiveData.value = ApiResult.Success(responseData.result)
                }

                override fun onError(t: Throwable) {
                    userLiveData.value = ApiResult.ErrorResult(t)
                }
            })
    }

    /** Signs today in if it is not yet; add_gold is 0 when it already was. */
    fun trySignIn(owner: LifecycleOwner, listener: NetworkCallbacks.ResponseListener<TrySignInResponse>) {
        post(owner, "sign_in/try", emptyMap(), TrySignInResponse::class.java, reloading(listener))
    }

    /** Grants gold of a reward type; a second grant (even type) passes the first one's gold. */
    fun requestAddGold(owner: LifecycleOwner, type: Int, other: String, multiple: Float, addedGold: Long,
                       listener: NetworkCallbacks.ResponseListener<UserAddGoldResponse>) {
        postGold(owner, "gold/add",
            mapOf("type" to type, "other" to other, "multiple" to multiple, "added_gold" to addedGold), listener)
    }

    /** Doubles a signed day's gold after a video. */
    fun requestCheckIn(owner: LifecycleOwner, dateWeek: String, day: Int,
                       listener: NetworkCallbacks.ResponseListener<UserAddGoldResponse>) {
        postGold(owner, "sign_in/double", mapOf("date_week" to dateWeek, "day" to day), listener)
    }

    /** Signs a missed day of this week in after a video. */
    fun requestCheckInAd(owner: LifecycleOwner, dateWeek: String, day: Int,
                         listener: NetworkCallbacks.ResponseListener<UserAddGoldResponse>) {
        postGold(owner, "sign_in/video", mapOf("date_week" to dateWeek, "day" to day), listener)
    }

    /** Claims a done task's prepaid gold. */
    fun requestTaskReward(owner: LifecycleOwner, taskType: Int,
                          listener: NetworkCallbacks.ResponseListener<UserAddGoldResponse>) {
        postGold(owner, "task/claim", mapOf("task_type" to taskType), listener)
    }

    private fun postGold(owner: LifecycleOwner, path: String, params: Map<String, Any>,
                         listener: NetworkCallbacks.ResponseListener<UserAddGoldResponse>) {
        post(owner, path, params, UserAddGoldResponse::class.java, reloading(listener))
    }

    /** Gold may have changed, so the user data is reloaded after a success. */
    private fun <T> reloading(listener: NetworkCallbacks.ResponseListener<T>) =
        object : NetworkCallbacks.ResponseListener<T> {
            override fun onSuccess(responseData: BaseResponseData<T>) {
                listener.onSuccess(responseData)
                loadUserInfo()
            }

            override fun onError(t: Throwable) = listener.onError(t)
        }

    private fun <T> post(owner: LifecycleOwner?, path: String, params: Map<String, Any>, type: Class<T>,
                         listener: NetworkCallbacks.ResponseListener<T>) {
        val body = HashMap<String, Any>(params)
        body["user_id"] = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        executor.execute {
            val answer: () -> Unit = try {
                val data: BaseResponseData<T> = gson.fromJson(send(path, gson.toJson(body)),
                    TypeToken.getParameterized(BaseResponseData::class.java, type).type)
                if (data.code != 0 || data.result == null) {
                    val error = IOException("$path: ${data.code} ${data.message}");
                    { listener.onError(error) }
                } else {
                    { listener.onSuccess(data) }
                }
            } catch (e: Exception) {
                { listener.onError(e) }
            }
            TaskExecutor.runOnMainThread(Runnable {
                if (owner == null || owner.lifecycle.currentState != Lifecycle.State.DESTROYED) answer()
            })
        }
    }

    private fun send(path: String, json: String): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(json.toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("$path: HTTP ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private var instance: GoldRepository? = null

        /** One repository per application (a test's new application gets a new one). */
        @JvmStatic
        fun get(): GoldRepository =
            instance?.takeIf { it.app === App.instance } ?: GoldRepository(App.instance).also { instance = it }
    }
}
