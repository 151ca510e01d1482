/*
 * Data class that holds a single reply string from a response.
 */
package com.proj.eden.service.irconfig.ir

data class AwsIRResopnse(var reply:String)
