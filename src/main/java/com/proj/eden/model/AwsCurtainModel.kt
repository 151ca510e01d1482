/*
 * Wraps one curtain gpio entry; time defaults to 5000 when omitted.
 */
package com.proj.eden.model

class AwsCurtainModel(var gpio: AwsCurtainState) {
    class AwsCurtainState(var pin: Int, var state: Int, var time: Int = 5000)
}
