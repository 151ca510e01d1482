/*
 * Stand-in for aws-android-sdk-lambda: AWSLambdaClient. invoke() hands the call to the
 * LambdaFunctions set with setFunctions (the stand-in for the cloud side) and wraps the reply
 * the way the service does: status 200, the reply bytes as payload, and a function error
 * ("Unhandled", payload {"errorMessage", "errorType"}) when the function itself fails. Without a
 * LambdaFunctions nothing is reachable and invoke throws AmazonClientException. Credentials are
 * only held (no request is signed or sent anywhere).
 */
package com.amazonaws.services.lambda;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.InvokeResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class AWSLambdaClient {

    private static volatile LambdaFunctions functions;

    private final AWSCredentialsProvider credentialsProvider;
    private String endpoint = "https://lambda.us-east-1.amazonaws.com";

    public AWSLambdaClient(AWSCredentialsProvider credentialsProvider) {
        if (credentialsProvider == null) throw new IllegalArgumentException("credentialsProvider is null");
        this.credentialsProvider = credentialsProvider;
    }

    /** Installs (or, with null, removes) what runs the functions for every client. */
    public static void setFunctions(LambdaFunctions handler) {
        functions = handler;
    }

    public void setEndpoint(String endpoint) {
        if (endpoint == null || endpoint.trim().isEmpty()) throw new IllegalArgumentException("endpoint is empty");
        String e = endpoint.trim();
        this.endpoint = e.contains("://") ? e : "https://" + e;
    }

    public InvokeResult invoke(InvokeRequest request) {
        if (request == null || request.getFunctionName() == null || request.getFunctionName().isEmpty()) {
            throw new AmazonClientException("InvokeRequest needs a function name");
        }
        String name = request.getFunctionName();
        LambdaFunctions handler = functions;
        if (handler == null) {
            throw new AmazonClientException("Unable to reach " + endpoint + " for function " + name
                    + ": function not reachable");
        }
        ByteBuffer reply;
        InvokeResult result = new InvokeResult();
        result.setStatusCode(200);
        try {
            reply = handler.invoke(name, exactCopy(request.getPayload()));
        } catch (AmazonClientException e) {
            throw e;
        } catch (Exception e) {
            result.setFunctionError("Unhandled");
            result.setPayload(ByteBuffer.wrap(errorJson(e).getBytes(StandardCharsets.UTF_8)));
            return result;
        }
        result.setPayload(reply == null
                ? ByteBuffer.wrap("null".getBytes(StandardCharsets.UTF_8))
                : exactCopy(reply));
        return result;
    }

    /** The remaining bytes of b in a new buffer whose array() is exactly those bytes. */
    private static ByteBuffer exactCopy(ByteBuffer b) {
        if (b == null) return null;
        ByteBuffer src = b.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        return ByteBuffer.wrap(bytes);
    }

    private static String errorJson(Exception e) {
        JSONObject o = new JSONObject();
        try {
            o.put("errorMessage", e.getMessage() == null ? e.toString() : e.getMessage());
            o.put("errorType", e.getClass().getSimpleName());
        } catch (JSONException impossible) {
            // keys and values are plain strings
        }
        return o.toString();
    }
}
