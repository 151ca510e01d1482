/*
 * Gson target that reads the otp field of a Lambda reply.
 */
package com.proj.eden.service.email

data class EmailDataClass(
        val otp : String
          )
