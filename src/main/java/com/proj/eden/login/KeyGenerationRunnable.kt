package com.proj.eden.login

import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper
import com.amazonaws.services.iot.model.AttachPrincipalPolicyRequest
import com.amazonaws.services.iot.model.CreateKeysAndCertificateRequest
import com.proj.eden.AwsManager

/**
 * Runs off the main thread: asks AWS IoT for a new active certificate and key pair, saves both in
 * the keystore under certificateId, loads that keystore into the activity and attaches the IoT
 * policy to the certificate.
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
            val createKeysAndCertificateRequest = CreateKeysAndCertificateRequest()
            createKeysAndCertificateRequest.setSetAsActive(true)
            val createKeysAndCertificateResult =
                activity.mIotAndroidClient.createKeysAndCertificate(createKeysAndCertificateRequest)
            Log.i(activity.TAG, "Cert ID: " + createKeysAndCertificateResult.certificateId + " created.")

            AWSIotKeystoreHelper.saveCertificateAndPrivateKey(
                certificateId,
                createKeysAndCertificateResult.certificatePem,
                createKeysAndCertificateResult.keyPair.privateKey,
                keystorePath, keystoreName, keystorePassword
            )
            activity.clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(
                certificateId, keystorePath, keystoreName, keystorePassword
            )

            val policyAttachRequest = AttachPrincipalPolicyRequest()
            policyAttachRequest.policyName = AwsManager.AWS_IOT_POLICY_NAME
            policyAttachRequest.principal = createKeysAndCertificateResult.certificateArn
            activity.mIotAndroidClient.attachPrincipalPolicy(policyAttachRequest)

            activity.runOnUiThread(GenerateKeyNoOpRunnable)
        } catch (e: Exception) {
            Log.e(activity.TAG, "Exception occurred when generating new private key and certificate.", e)
        }
    }
}
