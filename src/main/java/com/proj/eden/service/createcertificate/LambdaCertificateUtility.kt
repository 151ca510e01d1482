/*
 * Obtains a new IoT certificate from the IotCertificateGenerator Lambda function, stores it
 * locally and announces it on RxBus. createCertificate decodes the response bytes into
 * CertificateDataClass. It saves the PEM and the PrivateKey from keyPair under
 * AwsManager.CERTIFICATE_ID in the app files directory, then publishes the parsed data. The
 * file-private getInvokeResult differs from the Alexa version: it logs failures and returns an
 * empty InvokeResult instead of rethrowing.
 */
package com.proj.eden.service.createcertificate

import android.content.Context
import android.util.Log

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper
import com.amazonaws.regions.Regions
import com.amazonaws.services.lambda.AWSLambdaClient
import com.amazonaws.services.lambda.model.InvokeRequest
import com.amazonaws.services.lambda.model.InvokeResult
import com.google.gson.Gson
import com.proj.eden.AwsManager
import com.proj.eden.RxBus
import com.proj.eden.helper.SharedPrefs

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset

public class LambdaCertificateUtility(private val context: Context) {
val sharedPref : SharedPrefs = SharedPrefs(context)
    /**
     * Read once when the object is built, so later changes to the stored location are not seen by
     * this instance.
     */
    val location = sharedPref.location
    val cognitoCachingCredentialsProvider: CognitoCachingCredentialsProvider
        get() = CognitoCachingCredentialsProvider(
                context,
                AwsManager.SCHEDULE_POOL_ID,  // Identity Pool ID
                Regions.US_WEST_2
        )

    fun createCertificate(credentialsProvider: CognitoCachingCredentialsProvider) {
        Log.e("certificate", "createCertificate: ")
        try {
            val invokeResult = getInvokeResult(credentialsProvider, "IotCertificateGenerator")
            Log.d("awstesting certificate", invokeResult.toString())
            Log.e("certificate", "createCertificate: ")
            val s: String
            // An empty InvokeResult from a failed invoke has no payload, so this line throws and
            // the catch below handles it; decoding uses the platform default charset.
            s = String(invokeResult.payload.array(), Charset.defaultCharset())
            val responseAWS = Gson().fromJson(s, CertificateDataClass::class.java)
            // kept in the keystore the MQTT services load (AwsManager.CERTIFICATE_ID in filesDir)
            AWSIotKeystoreHelper.saveCertificateAndPrivateKey(AwsManager.CERTIFICATE_ID, responseAWS.certificatePem,
                    responseAWS.keyPair.get("PrivateKey").asString, context.filesDir.path, AwsManager.KEYSTORE_NAME, AwsManager.KEYSTORE_PASSWORD)
            // Publishes a new instance built from the same four fields, which as a data class
            // equals responseAWS.
            RxBus.publish(CertificateDataClass(responseAWS.certificateArn, responseAWS.certificateId, responseAWS.certificatePem, responseAWS.keyPair))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}

/**
 * Any exception is logged and replaced by an empty InvokeResult, so a failure reaches
 * createCertificate as a result without a payload.
 */
private fun getInvokeResult(credentialsProvider: CognitoCachingCredentialsProvider, s: String): InvokeResult {
    val request = InvokeRequest()
    val client = AWSLambdaClient(credentialsProvider)
    return try {
        request.functionName = s

        // Empty payload
        request.payload = stringToByteBuffer("")
        // Lambda endpoint in us-west-2
        client.setEndpoint("lambda.us-west-2.amazonaws.com")
        client.invoke(request)
    } catch (e: Exception) {
        Log.e("TAG", "getInvokeResult: " + e.message)
        InvokeResult()
    }

}

/**
 * Encodes to UTF-8; for the empty string passed above the buffer holds zero bytes, and null is
 * returned only if encoding throws.
 */
private fun stringToByteBuffer(msg: String): ByteBuffer? {
    val charset = Charset.forName("UTF-8")
    val encoder = charset.newEncoder()
    try {
        return encoder.encode(CharBuffer.wrap(msg))
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return null
}
