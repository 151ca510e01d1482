package com.proj.eden.network

import java.net.InetSocketAddress
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds a LocalService for the given base URL. Some callers pass the URL with a leading space,
 * so it is trimmed first.
 */
object RestApi {
    /**
     * The setting that points the addresses the app names (its servers, a module's access point,
     * the internet check) at one machine: the system property "eden.host" as host:port. Unset, the
     * app's own addresses stay.
     */
    val host: String? get() = System.getProperty("eden.host")

    /**
     * The address to reach host:port at, after the setting above; the internet check's address
     * (8.8.8.8:53) can be set apart with "eden.internet" (host:port), as when a module answers at
     * its access point while there is no internet.
     */
    fun address(host: String, port: Int): InetSocketAddress =
        ((if (host == "8.8.8.8" && port == 53) System.getProperty("eden.internet") else null) ?: RestApi.host)?.let { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
            ?: InetSocketAddress(host, port)

    /**
     * The IoT endpoint to dial for the one a module is stored with, after the setting "eden.iot" (an
     * endpoint name, as the broker's on one machine); unset, the stored one stays.
     */
    fun iotEndpoint(stored: String): String = System.getProperty("eden.iot") ?: stored

    fun localService(baseUrl: String): LocalService {
        val url = baseUrl.trim()
        return Retrofit.Builder()
            .baseUrl(host?.let { url.replace(Regex("^[a-z]+://[^/]+"), "http://$it") } ?: url)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(LocalService::class.java)
    }
}
