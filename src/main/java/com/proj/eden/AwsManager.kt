/*
 * Holds fixed AWS settings: Cognito and schedule pool ids, the IoT policy name and region, and the
 * keystore name, password and certificate id.
 */
package com.proj.eden

import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions

class AwsManager {
    companion object {
        val COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID"
        val SCHEDULE_POOL_ID = "YOUR_SCHEDULE_POOL_ID"
        val AWS_IOT_POLICY_NAME = "mos-default"

        val MY_REGION = Regions.US_WEST_2

        val KEYSTORE_NAME = "iot_keystore"
        val KEYSTORE_PASSWORD = "YOUR_KEYSTORE_PASSWORD"
        val CERTIFICATE_ID = "default"

        val region: Region = Region.getRegion(MY_REGION)
    }
}
