/*
 * Mutable nesting from config to wifi to sta, ending in Data, whose enable defaults to true while
 * ssid and pass must be given.
 */
package com.proj.eden.model

data class WiFiModel(
    var config: Config
) {
    data class Config(
        var wifi: Wifi
    ) {
        data class Wifi(
            var sta: Data
        ) {
            data class Data(
                var enable: Boolean = true,
                var ssid: String,
                var pass: String
            )
        }
    }
}
