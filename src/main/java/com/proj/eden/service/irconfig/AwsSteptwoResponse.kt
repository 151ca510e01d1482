/*
 * Gson target for a configureRemote reply that carries a keys list.
 */
package com.proj.eden.service.irconfig

data class AwsSteptwoResponse(
                           var keys : ArrayList<String>
                  )
