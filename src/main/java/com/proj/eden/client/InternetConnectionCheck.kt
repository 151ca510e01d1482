/*
 * Tests for internet access by opening a TCP connection to port 53 of a public DNS address;
 * success returns true and any IOException returns false.
 */
package com.proj.eden.client

import com.proj.eden.network.RestApi
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable

internal object InternetConnectionCheck : Callable<Boolean> {

    override fun call():Boolean {
        return try {
            val socket = Socket()
            val socketAddress = RestApi.address("8.8.8.8", 53)
            // use closes the socket whether or not the connect succeeds; a timeout after 1500 ms
            // throws an IOException, which gives false.
            socket.use { it.connect(socketAddress, 1500) }
            true
        } catch (e: IOException) {
            false
        }

    }
}
