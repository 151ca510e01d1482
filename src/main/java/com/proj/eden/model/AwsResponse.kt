/*
 * Holds pin and state values; reg defaults to -1 unless supplied.
 */
package com.proj.eden.model

data class AwsResponse(var pin: Int, var state: Int, var reg: Int = -1)
