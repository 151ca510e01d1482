/*
 * Wraps one gpio entry holding pin and state; reg defaults to -1.
 */
package com.proj.eden.model

class AwsModel(var gpio: AwsState) {
    class AwsState(var pin: Int, var state: Int, var reg: Int = -1)
}
