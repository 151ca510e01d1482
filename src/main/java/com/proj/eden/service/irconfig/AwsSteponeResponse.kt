/*
 * Gson target for a configureRemote reply that carries a names list.
 */
package com.proj.eden.service.irconfig

data class AwsSteponeResponse(
                           var names : ArrayList<String>
                  )
