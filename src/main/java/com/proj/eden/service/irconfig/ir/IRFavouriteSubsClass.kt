/*
 * RxBus event with the favourite-channel Lambda result, device id and channel.
 */
package com.proj.eden.service.irconfig.ir

open class IRFavouriteSubsClass(var result: String, var deviceid: String, var channel: String)
