/*
 * A singleton Runnable whose run method does nothing when called.
 */
package com.proj.eden.login

object DisposeNoOpRunnable: Runnable{
    override fun run() {
    }
}
