/*
 * RxBus event that pairs the step sent with the names list returned.
 */
package com.proj.eden.service.irconfig

open class AwsSteponeSubs(var step : String,
                          var names : ArrayList<String>)
