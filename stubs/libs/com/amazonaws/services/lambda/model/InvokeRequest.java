/*
 * Stand-in for aws-android-sdk-lambda: InvokeRequest, the function to call and its payload.
 */
package com.amazonaws.services.lambda.model;

import java.nio.ByteBuffer;

/**
 * Only a function name and payload exist here; there is no invocation type, qualifier or
 * with-setters.
 */
public class InvokeRequest {

    private String functionName;
    private ByteBuffer payload;

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public ByteBuffer getPayload() {
        return payload;
    }

    public void setPayload(ByteBuffer payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "{FunctionName: " + functionName + ",Payload: " + payload + "}";
    }
}
