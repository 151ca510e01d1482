package com.proj.eden.login

import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper
import com.proj.eden.service.createcertificate.LambdaCertificateUtility

/**
 * Runs off the main thread: has the IotCertificateGenerator function issue a new active
 * certificate and key pair (LambdaCertificateUtility saves both in the keystore), then loads that
 * keystore into the activity.
 */
class KeyGenerationRunnable(
    private val activity: LoginActivity,
    private val certificateId: String,
    private val keystorePath: String?,
    private val keystoreName: String,
    private val keystorePassword: String
) : Runnable {
    override fun run() {
        try {
            val certificateUtility = LambdaCertificateUtility(activity)
            certificateUtility.createCertificate(certificateUtility.cognitoCachingCredentialsProvider)

            if (AWSIotKeystoreHelper.isKeystorePresent(keystorePath, keystoreName)) {
                Log.i(activity.TAG, "Certificate $certificateId saved in keystore.")
                activity.clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(
                    certificateId, keystorePath, keystoreName, keystorePassword
                )
            }

            activity.runOnUiThread(GenerateKeyNoOpRunnable)
        } catch (e: Exception) {
            Log.e(activity.TAG, "Exception occurred when generating new private key and certificate.", e)
        }
    }
}
