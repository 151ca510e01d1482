package com.proj.eden.network

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds a LocalService for the given base URL. Some callers pass the URL with a leading space,
 * so it is trimmed first.
 */
object RestApi {
    fun localService(baseUrl: String): LocalService {
        return Retrofit.Builder()
            .baseUrl(baseUrl.trim())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(LocalService::class.java)
    }
}
