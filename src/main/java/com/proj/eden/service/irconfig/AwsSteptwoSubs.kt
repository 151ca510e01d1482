/*
 * RxBus event that pairs the step sent with the keys list returned.
 */
package com.proj.eden.service.irconfig

open class AwsSteptwoSubs(var step : String,
                          var keys : ArrayList<String>)
