/*
 * Wraps a nested Wifi holder that carries the station IP string.
 */
package com.proj.eden.model

class GetInfo {

    class Wifi(var sta_ip : String)

    var wifi : Wifi

    constructor(wifi : Wifi) {
        this.wifi = wifi
    }

}
