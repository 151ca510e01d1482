/*
 * Shape of the IotCertificateGenerator response parsed by Gson; keyPair must hold a PrivateKey
 * string.
 */
package com.proj.eden.service.createcertificate

import com.google.gson.JsonObject

data class CertificateDataClass(
        val certificateArn: String,
        val certificateId: String,
        val certificatePem: String,
        val keyPair: JsonObject
)
