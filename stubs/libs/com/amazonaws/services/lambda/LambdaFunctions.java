/*
 * Stand-in for aws-android-sdk-lambda: LambdaFunctions is not part of the library. It is the
 * seam where the stand-in AWSLambdaClient hands an invocation to whatever runs the functions
 * instead of the cloud (set with AWSLambdaClient.setFunctions).
 */
package com.amazonaws.services.lambda;

import java.nio.ByteBuffer;

public interface LambdaFunctions {

    /**
     * Runs function functionName on payload (an exact-size heap buffer, or null) and returns its
     * reply bytes (null counts as the JSON literal null). Throw an AmazonClientException /
     * AmazonServiceException for a call that never reached the function (e.g. no such function);
     * any other exception is the function's own failure and comes back as an "Unhandled"
     * function error, like the service reports it.
     */
    ByteBuffer invoke(String functionName, ByteBuffer payload) throws Exception;
}
