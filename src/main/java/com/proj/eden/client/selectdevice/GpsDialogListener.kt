/*
 * Declares two no-argument callbacks, onOpenSetting and calcel, for implementers to handle.
 */
package com.proj.eden.client.selectdevice

interface GpsDialogListener {
    fun onOpenSetting()
    fun calcel()
}
