package com.garvovik.letsgo.car.driver.commons

import com.garvovik.letsgo.car.driver.network.AppVersionInterceptor
import com.garvovik.letsgo.car.driver.network.oauth.AuthInterceptor
import com.garvovik.letsgo.car.driver.network.oauth.OAuthAuthenticator

import android.os.Handler
import android.os.Looper

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One OkHttp client serves every call. The Retrofit service is built again whenever the stored
 * base URL differs from the one it was built on, since a push message can change it.
 */
object RetrofitServer {

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(AppVersionInterceptor())
            .addInterceptor(AuthInterceptor())
            .authenticator(OAuthAuthenticator())
            .build()
    }

    private var builtOnBaseUrl: String? = null
    private var service: ServerAPI? = null

    val client: ServerAPI
        get() {
            synchronized(this) {
                val baseUrl = Global.persistence.baseUrl
                val current = service
                if (current != null && baseUrl == builtOnBaseUrl) return current
                val created = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    // Callbacks run on the main thread, as Retrofit does on a phone.
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ServerAPI::class.java)
                service = created
                builtOnBaseUrl = baseUrl
                return created
            }
        }
}
