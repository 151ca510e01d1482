package com.proj.eden.more;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.proj.eden.AwsManager;
import com.proj.eden.host.Home;
import com.proj.eden.host.HostTest;
import com.proj.eden.service.AwsServiceClass;
import com.proj.eden.service.createcertificate.CreateCertificateService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.SimulatedModule;

/**
 * The phone's IoT certificate, made by CreateCertificateService (run from its intent: nothing in
 * the app starts it; the login makes the same certificate through LambdaCertificateUtility), kept in the keystore
 * the cloud link reads.
 */
public class CertificateTest extends HostTest {
    final Home home = new Home();

    @After
    public void closeHome() {
        home.close();
    }

    @Test
    public void theCertificateGoesInTheKeystoreTheCloudLinkConnectsWith() throws Exception {
        AwsServiceClass.setClientKeyStore(null);
        String dir = app.getFilesDir().getPath();
        Robolectric.buildService(CreateCertificateService.class, new Intent(app, CreateCertificateService.class)
                .putExtra("input", "phone")).create().startCommand(0, 1);
        waitFor(() -> {
            try {
                return AWSIotKeystoreHelper.isKeystorePresent(dir, AwsManager.Companion.getKEYSTORE_NAME())
                        && AWSIotKeystoreHelper.keystoreContainsAlias(AwsManager.Companion.getCERTIFICATE_ID(), dir,
                        AwsManager.Companion.getKEYSTORE_NAME(), AwsManager.Companion.getKEYSTORE_PASSWORD());
            } catch (Exception stillBeingWritten) {
                return false;
            }
        }, 10000);
        assertEquals("one certificate issued", 1, cloud.certificates.size());

        home.module(home.room("Hall"), "EDEN4A0117", "EDEN_4", "4:Lamp");
        home.signIn(app, false);
        SimulatedModule.add("EDEN4A0117", "EDEN_4", 4);
        home.runCloudLink(new Intent(app, AwsServiceClass.class));     // fails unless the broker took the certificate
    }
}
