package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.services.lambda.AWSLambdaClient;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.InvokeResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Throwaway check of the cloud stand-ins (not a project test): the served AWSIotMqttManager, connected the way
 * AwsServiceClass connects it, with a keystore made from IotCertificateGenerator's answer, switches a simulated
 * module through the broker stand-in and gets its replies; a function's confirmation arrives the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)   // not the app's App: this checks the stand-ins only
public class CloudStandInCheck {

    private static String invoke(String function, String payload) {
        AWSLambdaClient lambda = new AWSLambdaClient(new AWSCredentialsProvider() {
            @Override public AWSCredentials getCredentials() { return new BasicAWSCredentials("AKIDEXAMPLE", "secret"); }
            @Override public void refresh() { }
        });
        lambda.setEndpoint("lambda.us-west-2.amazonaws.com");
        InvokeRequest request = new InvokeRequest();
        request.setFunctionName(function);
        request.setPayload(ByteBuffer.wrap(payload.getBytes(StandardCharsets.UTF_8)));
        InvokeResult result = lambda.invoke(request);
        assertEquals(result.toString(), null, result.getFunctionError());
        return new String(result.getPayload().array(), StandardCharsets.UTF_8);
    }

    @Test
    public void appSwitchesASimulatedModuleThroughTheBroker() throws Exception {
        assertNotNull("needs -Djdk.net.hosts.file (surefire argLine)", System.getProperty("jdk.net.hosts.file"));
        assertTrue(InetAddress.getByName(CloudStandIn.ENDPOINT).isLoopbackAddress());

        CloudFunctions functions = CloudFunctions.install();
        functions.reset();
        SimulatedModule dev = SimulatedModule.add("dev1", "EDEN_4", 4, 5, 12, 13);

        // the keystore, the way the app makes it: IotCertificateGenerator + AWSIotKeystoreHelper
        JsonObject cert = JsonParser.parseString(invoke("IotCertificateGenerator", "")).getAsJsonObject();
        String privateKey = cert.getAsJsonObject("keyPair").get("PrivateKey").getAsString();
        assertTrue(privateKey.startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        Application app = RuntimeEnvironment.getApplication();
        String path = app.getFilesDir().getPath();
        AWSIotKeystoreHelper.saveCertificateAndPrivateKey("default", cert.get("certificatePem").getAsString(), privateKey,
                path, "iot_keystore", "keystore-pass");
        assertTrue(AWSIotKeystoreHelper.keystoreContainsAlias("default", path, "iot_keystore", "keystore-pass"));
        KeyStore keyStore = AWSIotKeystoreHelper.getIotKeystore("default", path, "iot_keystore", "keystore-pass");

        // connect the way AwsServiceClass does
        AWSIotMqttManager mgr = new AWSIotMqttManager(UUID.randomUUID().toString(), CloudStandIn.ENDPOINT);
        mgr.setKeepAlive(30000);
        mgr.setCleanSession(true);
        List<String> statuses = new CopyOnWriteArrayList<>();
        CountDownLatch connected = new CountDownLatch(1);
        mgr.connect(keyStore, (AWSIotMqttClientStatusCallback) (status, t) -> {
            statuses.add(status + (t == null ? "" : " " + t));
            if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) connected.countDown();
        });
        try {
            assertTrue("statuses " + statuses, connected.await(20, TimeUnit.SECONDS));
            BlockingQueue<String> responses = new LinkedBlockingQueue<>();
            BlockingQueue<String> shadows = new LinkedBlockingQueue<>();
            BlockingQueue<String> confirms = new LinkedBlockingQueue<>();
            mgr.subscribeToTopic("dev1/response", AWSIotMqttQos.QOS0, (topic, data) -> responses.add(new String(data, StandardCharsets.UTF_8)));
            mgr.subscribeToTopic("$aws/things/dev1/shadow/get/+", AWSIotMqttQos.QOS0, (topic, data) -> shadows.add(topic + " " + new String(data, StandardCharsets.UTF_8)));
            assertTrue(CloudStandIn.awaitSubscriber("dev1/response", 5000));
            assertTrue(CloudStandIn.awaitSubscriber("$aws/things/dev1/shadow/get/accepted", 5000));

            // a switch set through the cloud: the module changes and replies (AwsServicePublishConsumer's payload)
            mgr.publishString("{\"gpio\":{\"pin\":4,\"state\":1,\"reg\":-1}}", "dev1/request", AWSIotMqttQos.QOS1);
            String reply = responses.poll(20, TimeUnit.SECONDS);
            System.out.println("CHECK reply " + reply);
            JsonObject r = JsonParser.parseString(reply).getAsJsonObject();
            assertEquals(4, r.get("pin").getAsInt());
            assertEquals(1, r.get("state").getAsInt());
            assertEquals(1, dev.state(4));

            // the shadow (AwsShadowPublishConsumer): every pin, as strings
            mgr.publishString("", "$aws/things/dev1/shadow/get", AWSIotMqttQos.QOS1);
            String shadow = shadows.poll(20, TimeUnit.SECONDS);
            System.out.println("CHECK shadow " + shadow);
            assertTrue(shadow, shadow.startsWith("$aws/things/dev1/shadow/get/accepted {\"state\":{\"reported\":{\"gpio\":[{\"pin\":\"4\",\"state\":\"1\""));

            // pressed on the wall
            dev.press(5, 1);
            String pressed = responses.poll(20, TimeUnit.SECONDS);
            System.out.println("CHECK pressed " + pressed);
            assertEquals(5, JsonParser.parseString(pressed).getAsJsonObject().get("pin").getAsInt());

            // a function's confirmation, on the topic the app subscribes just before invoking
            mgr.subscribeToTopic("dev1/response/update/confirm", AWSIotMqttQos.QOS0, (topic, data) -> confirms.add(new String(data, StandardCharsets.UTF_8)));
            invoke("TimerAndNotificationManager", "{\"deviceId\":\"dev1\", \"pinId\":\"4\", \"deviceName\":\"Fan\","
                    + " \"eventType\":\"alert\", \"actionType\":\"create\", \"roomName\":\"Hall\", \"phoneId\":\"imei-1\","
                    + " \"timezone\":\"UTC\", \"firebaseInstanceId\":\"fcm-1\", \"homeId\":\"Home1\"}");
            String confirm = confirms.poll(20, TimeUnit.SECONDS);
            System.out.println("CHECK confirm " + confirm);
            assertEquals("{\"pin\":4,\"type\":\"alert\",\"value\":1,\"macid\":\"imei-1\"}", confirm);

            // an alert notifies when its pin turns on
            dev.press(4, 0);
            dev.press(4, 1);
            System.out.println("CHECK notifications " + functions.notifications);
            assertEquals(1, functions.notifications.size());

            // a schedule: created, and due on a Monday at 21:30 UTC
            String created = invoke("LambdaForCreation", "{\"device_id\": \"dev1\" , \"pin\":\"12\", \"state\":\"1\",\"rulename\":\"dev1121\","
                    + "\"description\":\" event \", \"cron\":\"cron(30 21 ? * MONDAY,FRIDAY *)\", \"HomeId\":\"Home1\","
                    + " \"ScheduleName\":\"dev112\", \"DateSchedule\":\"false\", \"CronOfAutoSchedule\":\"cron(0 0 1 1 ? 2030)\"}");
            assertEquals("{\"reply\":\"CreateYes\",\"scheduleName\":\"dev112\"}", created);
            assertEquals(List.of("dev1121"), functions.rulesDueAt("2024-05-06T21:30:00Z"));
            assertEquals(List.of(), functions.rulesDueAt("2024-05-07T21:30:00Z"));
            responses.clear();
            assertTrue(functions.runRule("dev1121"));
            String ruled = responses.poll(20, TimeUnit.SECONDS);
            while (ruled != null && !ruled.startsWith("{\"pin\":12,")) ruled = responses.poll(20, TimeUnit.SECONDS);
            System.out.println("CHECK rule " + ruled);
            assertEquals(1, dev.state(12));

            System.out.println("CHECK tracking " + invoke("GetTrackingData", "{}"));
            System.out.println("CHECK statuses " + statuses);
            System.out.println("CHECK broker CONNECTs " + CloudStandIn.connects());
            System.out.println("CHECK client certificates " + CloudStandIn.presentedClientCertificates());
            assertTrue(CloudStandIn.presentedClientCertificates().stream().anyMatch(c -> c.startsWith(cert.get("certificateId").getAsString())));
        } finally {
            mgr.disconnect();
        }

        // the literal endpoint DeviceConfigStatusActivity stores for the modules it configures
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new AWSIotMqttManager("any", "mqtt-broker.example:8883"));
        System.out.println("CHECK mqtt-broker.example:8883 -> " + e);
    }

    @Test
    public void otherModuleKindsAndFunctions() throws Exception {
        CloudFunctions functions = CloudFunctions.install();
        functions.reset();
        SimulatedModule touch = SimulatedModule.add("touch1", "EDEN_S4", 1, 2, 3, 4);
        SimulatedModule curtain = SimulatedModule.add("curtain1", "EDEN_CURTAIN", 1, 2);
        SimulatedModule rgb = SimulatedModule.add("rgb1", "EDEN_RGB");
        SimulatedModule dim = SimulatedModule.add("dim1", "EDEN_4D", 4, 5);
        SimulatedModule ir = SimulatedModule.add("ir1", "EDEN_IR");
        Backend backend = Backend.start();
        synchronized (backend) {
            com.google.gson.JsonArray buttons = JsonParser.parseString(
                    "[{\"name\":\"Power\",\"code\":\"20DF10EF\",\"type\":\"NEC\"},{\"name\":\"1\",\"code\":\"20DF8877\",\"type\":\"NEC\"},"
                    + "{\"name\":\"0\",\"code\":\"20DF08F7\",\"type\":\"NEC\"}]").getAsJsonArray();
            backend.remoteButtons.put("tv-lg-1", buttons);
        }
        BlockingQueue<String> in = new LinkedBlockingQueue<>();
        org.eclipse.paho.client.mqttv3.MqttClient app = SimulatedModule.connect("check-app", new org.eclipse.paho.client.mqttv3.MqttCallback() {
            @Override public void connectionLost(Throwable cause) { }
            @Override public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage m) {
                in.add(topic + " " + new String(m.getPayload(), StandardCharsets.UTF_8));
            }
            @Override public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) { }
        });
        try {
            app.subscribe(new String[] {"+/response", "+/response/#", "$aws/things/touch1/shadow/#", "$aws/things/curtain1/shadow/get/+",
                    "$aws/things/rgb1/shadow/get/+", "aws/things/dim1/shadow/power/update"}, new int[] {0, 0, 0, 0, 0, 0});
            assertTrue(CloudStandIn.awaitSubscriber("ir1/response/ir", 5000));

            app.publish("touch1/request", "{\"gpio\":{\"pin\":2,\"state\":1,\"reg\":3}}".getBytes(StandardCharsets.UTF_8), 1, false);
            System.out.println("CHECK touch " + take(in, "$aws/things/touch1/shadow/update/accepted"));
            app.publish("$aws/things/touch1/shadow/get", new byte[0], 1, false);
            System.out.println("CHECK touch get " + take(in, "$aws/things/touch1/shadow/get/accepted"));
            app.publish("$aws/things/curtain1/shadow/get", new byte[0], 1, false);
            System.out.println("CHECK curtain get " + take(in, "$aws/things/curtain1/shadow/get/accepted"));
            app.publish("rgb1/request", "{\"rgb\":{\"id\":\"s1\",\"i\":\"80\",\"no\":\"2\",\"t1\":\"1\",\"t2\":\"0\",\"c1\":\"#FF0000\",\"c2\":\"#00FF00\",\"c3\":\"\",\"c4\":\"\",\"c5\":\"\",\"n\":\"Party\"}}".getBytes(StandardCharsets.UTF_8), 1, false);
            System.out.println("CHECK rgb " + take(in, "rgb1/response"));
            app.publish("$aws/things/rgb1/shadow/get", new byte[0], 1, false);
            System.out.println("CHECK rgb get " + take(in, "$aws/things/rgb1/shadow/get/accepted"));
            app.publish("dim1/request/dim/slider", "{\"pin\":4,\"state\":0,\"value\":40,\"fade\":1}".getBytes(StandardCharsets.UTF_8), 1, false);
            System.out.println("CHECK dim off " + take(in, "dim1/response/dim/slider"));
            dim.press(4, 1);
            app.publish("dim1/request/dim/slider", "{\"pin\":4,\"state\":0,\"value\":40,\"fade\":1}".getBytes(StandardCharsets.UTF_8), 1, false);
            System.out.println("CHECK dim on " + take(in, "dim1/response/dim/slider"));
            assertEquals(40, dim.value(4));
            app.publish("aws/things/dim1/shadow/power/get", new byte[0], 1, false);
            System.out.println("CHECK power " + take(in, "aws/things/dim1/shadow/power/update"));

            app.publish("ir1/request/ir", "{\"cmd\":\"20DF10EF\",\"type\":\"NEC\",\"name\":\"Power\"}".getBytes(StandardCharsets.UTF_8), 0, false);
            assertEquals("ir1/response/ir {\"reply\":\"Power\"}", take(in, "ir1/response/ir"));
            app.publish("ir1/request/ir", "{\"cmd\":\"text\",\"type\":\"text2\"}".getBytes(StandardCharsets.UTF_8), 0, false);
            assertEquals("ir1/response/ir {\"reply\":\"failure\"}", take(in, "ir1/response/ir"));
            invoke("GetRemoteInfo", "{\"key\":\"tv-lg-1\",\"deviceId\":\"ir1\", \"button\":\"power\"}");
            assertEquals("ir1/response/ir {\"reply\":\"power\"}", take(in, "ir1/response/ir"));
            functions.channelNumbers.put("LG#HBO", "10");
            assertEquals("{\"result\":\"pass\"}", invoke("RemoteForFavorite",
                    "{\"uniqueKey\":\"tv-lg-1\",\"deviceId\":\"ir1\",\"channelName\":\"HBO\", \"brandName\":\"LG\"}"));
            System.out.println("CHECK ir sent " + ir.irCommands);

            // timers, reminders, alexa, mail, unknown function
            invoke("TimerAndNotificationManager", "{\"deviceId\":\"touch1\", \"pinId\":\"3\", \"homeId\":\"Home1\", \"triggeringState\":\"1\", \"eventType\":\"timer\", \"actionType\":\"create\", \"timerInMinutes\":\"30\"}");
            System.out.println("CHECK timer confirm " + take(in, "touch1/response/update/confirm"));
            assertTrue(functions.runTimer("touch1", 3));
            take(in, "$aws/things/touch1/shadow/update/accepted");
            assertEquals(1, touch.state(3));
            invoke("SetTimeLimit", "{\"deviceId\":\"touch1\",\"pinId\":\"3\",\"deviceName\":\"Lamp\",\"eventType\":\"manual_limit\",\"actionType\":\"create\","
                    + "\"roomName\":\"Hall\",\"phoneId\":\"imei-1\",\"firebaseInstanceId\":\"fcm-1\",\"time\":\"15\",\"homeId\":\"Home1\"}");
            System.out.println("CHECK reminder confirm " + take(in, "touch1/response/update/confirm"));
            assertTrue(functions.runReminder("touch1", 3));
            invoke("testIot", "{\"deviceId\":\"touch1\", \"pinId\":\"3\"}");
            take(in, "$aws/things/touch1/shadow/update/accepted");
            assertEquals(0, touch.state(3));
            System.out.println("CHECK notifications " + functions.notifications);
            app.subscribe("Home1/alexa", 0);
            invoke("alexaUserCreation", "{\"username\":\"Home1\",\"password\":\"123456\"}");
            System.out.println("CHECK alexa " + take(in, "Home1/alexa"));
            System.out.println("CHECK email " + invoke("VerifyEmail", "{\"destination\":\"a@mail.test\"}") + " " + functions.emailOtps);
            assertThrows(com.amazonaws.AmazonServiceException.class, () -> invoke("NoSuchFunction", "{}"));
            System.out.println("CHECK tracking " + invoke("GetTrackingData", "{}"));
            System.out.println("CHECK published (last 3) " + CloudStandIn.published().subList(CloudStandIn.published().size() - 3, CloudStandIn.published().size()));
        } finally {
            app.disconnect();
            app.close();
            SimulatedModule.removeAll();
        }
    }

    private static String take(BlockingQueue<String> in, String topic) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            String m = in.poll(200, TimeUnit.MILLISECONDS);
            if (m != null && m.startsWith(topic + " ")) return m;
        }
        throw new AssertionError("nothing on " + topic);
    }
}
