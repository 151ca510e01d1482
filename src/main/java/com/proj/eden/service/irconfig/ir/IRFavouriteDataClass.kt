/*
 * Gson target for the RemoteForFavorite Lambda output, keeping only its result.
 */
package com.proj.eden.service.irconfig.ir

data class IRFavouriteDataClass(val result: String)
