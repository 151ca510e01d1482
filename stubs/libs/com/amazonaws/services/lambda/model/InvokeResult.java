/*
 * Stand-in for aws-android-sdk-lambda: InvokeResult, the status, function error (if the function
 * failed) and reply payload of one invocation. A new InvokeResult() has none of them.
 */
package com.amazonaws.services.lambda.model;

import java.nio.ByteBuffer;

public class InvokeResult {

    private Integer statusCode;
    private String functionError;
    private ByteBuffer payload;

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getFunctionError() {
        return functionError;
    }

    public void setFunctionError(String functionError) {
        this.functionError = functionError;
    }

    public ByteBuffer getPayload() {
        return payload;
    }

    public void setPayload(ByteBuffer payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        if (statusCode != null) sb.append("StatusCode: ").append(statusCode).append(",");
        if (functionError != null) sb.append("FunctionError: ").append(functionError).append(",");
        if (payload != null) sb.append("Payload: ").append(payload);
        if (sb.charAt(sb.length() - 1) == ',') sb.setLength(sb.length() - 1);
        return sb.append("}").toString();
    }
}
