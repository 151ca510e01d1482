/*
 * Reports whether a socket connects to the address from RestApi.address within 1500 ms. Any
 * IOException gives false, and use closes the socket on both paths.
 */
package com.proj.eden

import com.proj.eden.network.RestApi
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Callable

object  InternetConnectionCheck  :Callable<Boolean>{
    override fun call(): Boolean {
        return try {

            val sock = java.net.Socket()
            val socketAddress = RestApi.address("8.8.8.8", 53)

            sock.use { it.connect(socketAddress, 1500) }

            true
        } catch (e: IOException) {
            false
        }
    }
}
