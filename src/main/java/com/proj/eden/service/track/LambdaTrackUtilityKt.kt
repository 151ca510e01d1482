/*
 * Sends a string payload to a named remote function through the Lambda client and returns the raw
 * reply. The JvmName fixes the Java class name under which these top-level functions are seen.
 */
@file:JvmName("LambdaTrackUtilityKt")

package com.proj.eden.service.track

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.services.lambda.AWSLambdaClient
import com.amazonaws.services.lambda.model.InvokeRequest
import com.amazonaws.services.lambda.model.InvokeResult
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset

/**
 * Returns the invoke reply. Any exception is rethrown to the caller so the failure can be
 * detected.
 */
internal fun getInvokeResult(credentialsProvider: CognitoCachingCredentialsProvider, lambdaFun: String, functionName: String) : InvokeResult {
    val getCredentials = InvokeRequest()
    val secondClient = AWSLambdaClient(credentialsProvider)
    try {
        getCredentials.functionName = functionName
        getCredentials.payload = stringToByteBuffer(lambdaFun)
        secondClient.setEndpoint("lambda.us-west-2.amazonaws.com")
        val getCredentialsRequest = secondClient.invoke(getCredentials)
        return getCredentialsRequest
    } catch (e: Exception) {
        throw e
    }
}

/**
 * Encodes as UTF-8 with an encoder that reports bad input. On an encoding error it prints the
 * trace and returns null, and getInvokeResult assigns that null as the payload unchanged.
 */
private fun stringToByteBuffer(msg: String):ByteBuffer? {
    var bb: ByteBuffer? = null
    val charset = Charset.forName("UTF-8")
    val encoder = charset.newEncoder()
    try {
        bb = encoder.encode(CharBuffer.wrap(msg))
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return bb
}
