/*
 * Wraps a nested config.wifi.ap.enable flag, which defaults to false when unset.
 */
package com.proj.eden.model

class ApModel(var config: Config) {
    data class Config(
        var wifi: Wifi
    ) {


        data class Wifi(
            var ap: Data
        ) {
            data class Data(
                var enable: Boolean = false
            )
        }

    }
}
