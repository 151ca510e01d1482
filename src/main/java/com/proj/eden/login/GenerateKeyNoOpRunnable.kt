/*
 * A singleton Runnable with an empty run method, usable wherever a Runnable is required.
 */
package com.proj.eden.login

object GenerateKeyNoOpRunnable: Runnable {
    override fun run() {
    }
}
