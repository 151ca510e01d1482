/*
 * Runs in the background as an Android service that keeps one AWS IoT MQTT connection per device
 * stored in Realm, and relays traffic between those connections and the app's RxBus. In onCreate
 * it builds a manager for each plain device and each RGB device, stores it in the shared
 * mqttManagerList under the device id, and connects it with the client certificate from the local
 * keystore. When a connection reports Connected, it subscribes to topics chosen by the device's
 * dim flag or type. Incoming payloads are parsed with Gson and republished as RxBus events. RxBus
 * publish events are passed to separate consumer objects, and onDestroy unsubscribes, disconnects
 * every manager and disposes those listeners.
 */
package com.proj.eden.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.iot.AWSIotClient
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.proj.eden.AwsManager
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.client.MainActivity
import com.proj.eden.events.AwsEventPublish
import com.proj.eden.events.AwsPowerShadowPublish
import com.proj.eden.events.AwsPowerShadowSubscribe
import com.proj.eden.events.AwsRGBShadowPublish
import com.proj.eden.events.AwsRgbEventPublish
import com.proj.eden.events.AwsShadowPublish
import com.proj.eden.events.AwsShadowSubscribe
import com.proj.eden.model.Base
import com.proj.eden.model.TouchBase
import com.proj.eden.model.TouchState
import com.proj.eden.model.db.Device
import com.proj.eden.model.db.RgbDevice
import com.proj.eden.model.dim.DimSliderPublish
import com.proj.eden.model.dim.DimSliderResponse
import com.proj.eden.model.dim.DimSliderSubscribe
import com.proj.eden.model.dim.shadow.DimSliderShadowPublish
import com.proj.eden.model.dim.shadow.DimSliderShadowSubs
import com.proj.eden.network.RestApi

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.security.KeyStore
import java.util.UUID

class AwsServiceClass : Service() {
    /**
     * Used for both the Cognito credentials provider and the IoT client. The MQTT endpoints come
     * per device from RestApi.iotEndpoint instead.
     */
    private val MY_REGION = Regions.US_WEST_2
    lateinit var mIotAndroidClient: AWSIotClient
    /**
     * rxeventdispose is assigned by both awsServicePublish and awsRgbServicePublish, so it ends up
     * holding the RGB listener. Both subscriptions are still kept in rxcompositedispose.
     */
    lateinit var rxeventdispose: Disposable
    lateinit var rxshadowdispose: Disposable
    lateinit var rxdimsliderdispose: Disposable
    lateinit var rxdimslidershadowdispose: Disposable
    lateinit var rxrgbshadowdispose: Disposable
    lateinit var rxpowershadowdispose: Disposable
    lateinit var devicesList: List<Device>
    lateinit var rgbList: List<RgbDevice>
    /**
     * Every RxBus listener registered in onCreate is added here, so the single dispose in
     * onDestroy ends all of them together.
     */
    var rxcompositedispose = CompositeDisposable()
    var isDeviceStatusFetched = false
    var isRgbStatusFetched = false

    var value = ""
    val context = MainActivity();
    override fun onCreate() {
        super.onCreate()

        // The IoT client below is built from these Cognito credentials and is given the same
        // region.
        var credentialsProvider = CognitoCachingCredentialsProvider(applicationContext, AwsManager.COGNITO_POOL_ID, MY_REGION
        )
        var region: Region = Region.getRegion(MY_REGION)
        mIotAndroidClient = AWSIotClient(credentialsProvider)
        mIotAndroidClient.setRegion(region)

        val mKeystorePath = filesDir?.path
        val mKeystoreName = AwsManager.KEYSTORE_NAME
        val mKeystorePassword = AwsManager.KEYSTORE_PASSWORD

        val certificateId = AwsManager.CERTIFICATE_ID

        // Both lists are read only once, here. A device added later gets no manager until onCreate
        // runs again in a new service instance.
        devicesList = RealmController.getInstance().allDevices
        rgbList = RealmController.getInstance().allRGBDevices


        var keystorePresent: Boolean = false
        // If the keystore file or the certificate alias is missing, clientKeyStore keeps its
        // earlier value. Because it is a companion field, it starts as null in a fresh process but
        // survives from a previous service instance in the same process.
        keystorePresent = AWSIotKeystoreHelper.isKeystorePresent(mKeystorePath, mKeystoreName)

        if (keystorePresent) {

            // keystoreContainsAlias returns a platform Boolean, and the !! makes a null result
            // throw here instead of being treated as false.
            if (AWSIotKeystoreHelper.keystoreContainsAlias(certificateId, mKeystorePath, mKeystoreName, mKeystorePassword)!!) {
                Log.i("TAG", "Certificate " + certificateId
                        + " found in keystore - using for MQTT.")
                clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId,
                        mKeystorePath, mKeystoreName, mKeystorePassword)
                // load keystore from file into memory to pass on connection
            }
        }


        Log.d("devicesaws", devicesList.toString())
        for (device in devicesList) {
            Log.e("TAG", "onCreate: end point" + device.mqttEndPoint)
            // mqttManager is one shared companion field, reassigned on every pass of both loops, so
            // after the loops it holds the last manager created. The subscribe helpers use each
            // device's own manager, from mqttManagerList.
            mqttManager = AWSIotMqttManager(UUID.randomUUID().toString(), RestApi.iotEndpoint(device.mqttEndPoint))
            // The SDK takes keep-alive in seconds, so this pings every 30 seconds. RGB
            // managers below use 10 seconds.
            mqttManager.setKeepAlive(30)
            // The map holds one manager per id. A repeated id replaces the earlier entry, so only
            // the manager stored last under that id can be found by the subscribe helpers and by
            // onDestroy.
            mqttManagerList.put(device.deviceUid, mqttManager)


            Log.d("responsetopic", device.deviceUid)
            Log.d("service stopinside", MainActivity.service_stop.toString())

            // Without a keystore the manager is stored in the map but never connected, and none of
            // the subscriptions for this device are made.
            if (clientKeyStore != null) {

                // With a clean session the broker keeps no subscriptions across connections.
                // Because of that, they are issued again inside the status callback each time the
                // status becomes Connected.
                mqttManager.setCleanSession(true)
                mqttManager.connect(clientKeyStore, AWSIotMqttClientStatusCallback { status, throwable ->
                    Log.d("status", status.toString())
                    // The status callback can fire many times over a connection's life, for
                    // example Connecting, Connected, Reconnecting and Connected again. Only the
                    // Connected states trigger subscriptions.
                    if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) {
                        // The dim flag is checked first, so a device with dim "true" gets the five
                        // dimmer subscriptions whatever its type. contentEquals matches exact
                        // characters, so a value such as "True" falls through to the type checks.
                        if (device.dim.contentEquals("true")) {
                            awsShadowSubscribe(device)
                            awsServiceSubscribe(device)
                            awsDimSliderserviceSubscribe(device)
                            awsDimSliderShadowSubscribe(device)
                            awsPowerShadowSubscribe(device)

                        } else if (!device.type.equals("") && device.type.equals("EDEN_CURTAIN")) {
                            awsCurtainShadowSubscribe(device)
                            awsCurtainServiceSubscribe(device)
                        } else if (!device.type.equals("") && (device.type.equals("EDEN_S2") || device.type.equals("EDEN_S3") || device.type.equals("EDEN_S4") || device.type.equals("EDEN_S6") || device.type.equals("EDEN_S4F1") || device.type.equals("EDEN_S6F1"))) {
                            Log.e("TAG", "touch: " + device.type)
                            awsTouchShadowSubscribe(device)
                            awsTouchShadowSUpdateubscribe(device)
                        } else {
                            awsShadowSubscribe(device)
                            awsServiceSubscribe(device)
                            awsPowerShadowSubscribe(device)
                        }

                    }
                })
            }
        }
        Log.e("TAG", "onCreate:mqtt " + rgbList.size)
        for (rgbDevice in rgbList) {
            Log.e("TAG", "onCreate: mqtt ==> " + rgbDevice.toString())

            // RGB devices are keyed by deviceId rather than deviceUid. Their managers use a
            // 10-second keep-alive and do not set a clean session.
            mqttManager = AWSIotMqttManager(UUID.randomUUID().toString(), RestApi.iotEndpoint(rgbDevice.mqttEndPoint))
            mqttManager.setKeepAlive(10)
            mqttManagerList.put(rgbDevice.deviceId, mqttManager)

            Log.d("responsetopic", rgbDevice.deviceId)
            Log.d("service stopinside", MainActivity.service_stop.toString())


            if (clientKeyStore != null) {

                // An RGB connection subscribes only to its shadow get and response topics.
                mqttManager.connect(clientKeyStore, AWSIotMqttClientStatusCallback { status, throwable ->
                    Log.d("status", status.toString())

                    if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) {

                        awsRGBShadowSubscribe(rgbDevice)
                        awsRGBServiceSubscribe(rgbDevice)
                    }
                })

            }

        }


        // These listeners are registered whether or not any connection was started. Since connect
        // returns before the connection is made, RxBus events can arrive before any manager
        // reaches Connected.
        awsShadowPublish()
        awsRGBShadowPublish()
        awsServicePublish()
        awsRgbServicePublish()
        awsDimSliderServicePublish()
        awsDimSliderShadowPublish()
        awsPowerShadowPublish()
    }

    override fun onDestroy() {
        stopSelf()
        stopSelf()
        try {
            // These unsubscribes go through each device's own manager from mqttManagerList. If
            // both lists were empty mqttManager was never assigned, and the
            // UninitializedPropertyAccessException is caught below.
            mqttManager.setAutoResubscribe(false)
            // The topic strings here mirror the ones built in the subscribe helpers, so a topic
            // changed there must also be changed here. The ?: continue skips any device that has
            // no entry in the map.
            for (device in devicesList) {
                val manager = mqttManagerList[device.deviceUid] ?: continue
                manager.unsubscribeTopic("\$aws/things/" + device.deviceUid + "/shadow/get/+")
                manager.unsubscribeTopic("aws/things/" + device.deviceUid + "/shadow/power/update")
                manager.unsubscribeTopic(device.deviceUid + "/response")
                manager.unsubscribeTopic(device.deviceUid + "/response"+"/dim")
                manager.unsubscribeTopic(device.deviceUid + "/response/dim/slider")
                manager.unsubscribeTopic(device.deviceUid + "/response/dim/slider/shadow")
                manager.unsubscribeTopic("\$aws/things/" + device.deviceUid + "/shadow/update/accepted")


            }
            for (device in rgbList) {
                val manager = mqttManagerList[device.deviceId] ?: continue
                manager.unsubscribeTopic("\$aws/things/" + device.deviceId + "/shadow/get/+")
                manager.unsubscribeTopic("aws/things/" + device.deviceId + "/shadow/power/update")
                manager.unsubscribeTopic(device.deviceId + "/response")
                manager.unsubscribeTopic(device.deviceId + "/response"+"/dim")
            }


        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        // Each manager is disconnected in its own try block, so one failing disconnect does not
        // stop the rest. The companion map is not cleared, so its entries stay until a later
        // onCreate overwrites the same keys.
        for (manager in mqttManagerList.values) {
            try {
                manager.disconnect()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        // A disposed CompositeDisposable takes no new subscriptions. A recreated service starts
        // with a fresh one because the field belongs to the instance.
        if (!rxcompositedispose.isDisposed) {
            rxcompositedispose.dispose()
        }

        Log.d("stopself", "executed-->>>")
        super.onDestroy()

    }

    override fun onBind(intent: Intent): IBinder? {
        return null;
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY, the system recreates the service after killing it for memory.
        // onCreate then runs again and rebuilds all managers from Realm.
        return Service.START_STICKY;
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Removing the app's task from recents stops the service, which leads to onDestroy and the
        // disconnect of every manager.
        stopSelf()
        Log.d("invoked", "when in background")
        super.onTaskRemoved(rootIntent)
    }


    private fun awsShadowSubscribe(device: Device) {
        Log.d("inside--->", device.deviceUid)

        // The + wildcard matches both the accepted and the rejected replies to a shadow get. QOS0
        // means each message arrives at most once, with no redelivery.
        mqttManagerList[device.deviceUid]!!.subscribeToTopic("\$aws/things/" + device.deviceUid + "/shadow/get/+", AWSIotMqttQos.QOS0,
                AwsShadowSubscribeCallback(this, device))

    }


    private fun awsTouchShadowSubscribe(device: Device) {
        Log.d("inside--->", device.deviceUid)
        // The topic is the same as in awsShadowSubscribe, but the payload is read as TouchBase,
        // with one optional field per pin.
        mqttManagerList[device.deviceUid]!!.subscribeToTopic("\$aws/things/" + device.deviceUid + "/shadow/get/+", AWSIotMqttQos.QOS0,
                object : AWSIotMqttNewMessageCallback {
                    override fun onMessageArrived(topic: String?, data: ByteArray?) {
                        // Decoded with the platform default charset, which is UTF-8 on Android.
                        // value is local to this message.
                        val value = String(data!!)
                        Log.d("touch shadow :", device.deviceUid)
                        Log.d("touch ->shadow:", value)

                        val gson = GsonBuilder().create()
                        val response2 = gson.fromJson(value, TouchBase::class.java)
                        // A payload that parses to null, or that has no reported section (a
                        // rejected reply, for example), is ignored.
                        if (response2?.state?.reported == null) return

                        Log.d("response2 :", response2.toString())
                        // Each pin from 1 to 7 is checked on its own. A report containing only
                        // pin_2 and pin_5 leads to two updateData calls, one for pin 2 and one for
                        // pin 5.
                        if (response2.state.reported.pin_1 != null) {
                            updateData(1, device.deviceUid, response2.state.reported.pin_1!!)
                        }
                        if (response2.state.reported.pin_2 != null) {
                            updateData(2, device.deviceUid, response2.state.reported.pin_2!!)
                        }
                        if (response2.state.reported.pin_3 != null) {
                            updateData(3, device.deviceUid, response2.state.reported.pin_3!!)
                        }
                        if (response2.state.reported.pin_4 != null) {
                            updateData(4, device.deviceUid, response2.state.reported.pin_4!!)
                        }
                        if (response2.state.reported.pin_5 != null) {
                            updateData(5, device.deviceUid, response2.state.reported.pin_5!!)
                        }
                        if (response2.state.reported.pin_6 != null) {
                            updateData(6, device.deviceUid, response2.state.reported.pin_6!!)
                        }
                        if (response2.state.reported.pin_7 != null) {
                            updateData(7, device.deviceUid, response2.state.reported.pin_7!!)
                        }

                    }

                })
    }


    private fun awsTouchShadowSUpdateubscribe(device: Device) {
        Log.d("inside--->", device.deviceUid)
        // Messages on update/accepted carry the state after a shadow update is accepted, so touch
        // devices also pick up changes made after the initial get.
        mqttManagerList[device.deviceUid]!!.subscribeToTopic("\$aws/things/" + device.deviceUid + "/shadow/update/accepted", AWSIotMqttQos.QOS0,
                object : AWSIotMqttNewMessageCallback {
                    override fun onMessageArrived(topic: String?, data: ByteArray?) {
                        val value = String(data!!)
                        Log.d("responsedata shadow :", device.deviceUid)
                        Log.d("responseAWS ->shadow:", value)
                        val gson = GsonBuilder().create()
                        val response2 = gson.fromJson(value, TouchBase::class.java)
                        if (response2?.state?.reported == null) return

                        Log.d("response2 :", response2.toString())
                        if (response2.state.reported.pin_1 != null) {
                            updateData(1, device.deviceUid, response2.state.reported.pin_1!!)
                        }
                        if (response2.state.reported.pin_2 != null) {
                            updateData(2, device.deviceUid, response2.state.reported.pin_2!!)
                        }
                        if (response2.state.reported.pin_3 != null) {
                            updateData(3, device.deviceUid, response2.state.reported.pin_3!!)
                        }
                        if (response2.state.reported.pin_4 != null) {
                            updateData(4, device.deviceUid, response2.state.reported.pin_4!!)
                        }
                        if (response2.state.reported.pin_5 != null) {
                            updateData(5, device.deviceUid, response2.state.reported.pin_5!!)
                        }
                        if (response2.state.reported.pin_6 != null) {
                            updateData(6, device.deviceUid, response2.state.reported.pin_6!!)
                        }
                        if (response2.state.reported.pin_7 != null) {
                            updateData(7, device.deviceUid, response2.state.reported.pin_7!!)
                        }

                    }

                })
    }


    /**
     * The result travels two ways. A runnable is queued on the main looper and runs later on the
     * UI thread, while the RxBus event is published at once on the MQTT callback thread. Creating
     * the Handler from Looper.getMainLooper() lets this run from any thread.
     */
    private fun updateData(pin: Int, deviceId: String, touchState: TouchState) {

        // Run on UI thread
        val handler = Handler(Looper.getMainLooper())
        handler.post(AwsUpdateDataRunnable(deviceId, pin, touchState))
        Log.d("pinstatechanged", " service pin $" + 1 + " state " + touchState.state + "  ")
        RxBus.publish(AwsShadowSubscribe(deviceId, pin, touchState.state, touchState.reg))
    }


    private fun awsCurtainShadowSubscribe(device: Device) {
        Log.d("inside--->", device.deviceUid)
        mqttManagerList[device.deviceUid]!!.subscribeToTopic("\$aws/things/" + device.deviceUid + "/shadow/get/+", AWSIotMqttQos.QOS0,
                AwsCurtainShadowSubscribeCallback(this, device))
    }

    private fun awsRGBShadowSubscribe(device: RgbDevice) {
        Log.d("inside---> rgb", device.deviceId)
        mqttManagerList[device.deviceId]!!.subscribeToTopic("\$aws/things/" + device.deviceId + "/shadow/get/+", AWSIotMqttQos.QOS0,
                AwsRGBShadowSubscribeCallback(this, device))


    }

    private fun awsPowerShadowSubscribe(device: Device) {
        Log.d("inside power--->", device.deviceUid)
        // Unlike the other shadow topics, this one has no $ prefix, so it is an ordinary topic,
        // not one in the reserved shadow namespace.
        mqttManagerList[device.deviceUid]!!.subscribeToTopic("aws/things/" + device.deviceUid + "/shadow/power/update", AWSIotMqttQos.QOS0,
                object : AWSIotMqttNewMessageCallback {
                    override fun onMessageArrived(topic: String?, data: ByteArray?) {
                        val value = String(data!!)
                        Log.d("responsepowerdata :", device.deviceUid)
                        Log.d("responsepowervalue :", value)


                        val gson = GsonBuilder().create()
                        val response2 = gson.fromJson(value, Base::class.java)
                        if (response2?.state?.reported?.gpio == null) return

                        Log.d("response2 :", response2.toString())

                        // Each gpio entry becomes its own event. For example, an entry with pin
                        // "3" and state "1" publishes AwsPowerShadowSubscribe(uid, 3, 1). A value
                        // that toInt cannot parse throws on the callback thread.
                        for (i in 0 until response2.state.reported.gpio.size) {
                            println(response2.state.reported.gpio.get(i))
                            val pin = (response2.state.reported.gpio.get(i)).pin.toInt()
                            val state = (response2.state.reported.gpio.get(i)).state.toInt()
                            Log.d("pin :->", pin.toString())
                            Log.d("state :->", state.toString())

                            RxBus.publish(AwsPowerShadowSubscribe(device.deviceUid, pin, state))


                        }

                    }

                })
    }


    private fun awsShadowPublish() {
        // AwsShadowPublish events from anywhere in the app go to AwsShadowPublishConsumer.
        rxshadowdispose = RxBus.listen(AwsShadowPublish::class.java).subscribe(AwsShadowPublishConsumer)
        rxcompositedispose.add(rxshadowdispose)
    }


    private fun awsRGBShadowPublish() {
        rxrgbshadowdispose = RxBus.listen(AwsRGBShadowPublish::class.java).subscribe(AwsRGBShadowPublishConsumer)
        rxcompositedispose.add(rxrgbshadowdispose)
    }

    private fun awsPowerShadowPublish() {
        rxpowershadowdispose = RxBus.listen(AwsPowerShadowPublish::class.java).subscribe(AwsPowerShadowPublishConsumer)
        rxcompositedispose.add(rxpowershadowdispose)
    }


    private fun awsServiceSubscribe(device: Device) {
        val topic = device.deviceUid + "/response"

        // Curtain devices subscribe to this same response topic, but with
        // AwsCurtainServiceSubscribeCallback instead.
        mqttManagerList[device.deviceUid]!!.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                AwsSubscribeCallback(this, device))


    }


    private fun awsCurtainServiceSubscribe(device: Device) {
        val topic = device.deviceUid + "/response"

        mqttManagerList[device.deviceUid]!!.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                AwsCurtainServiceSubscribeCallback(this, device))
    }


    private fun awsRGBServiceSubscribe(device: RgbDevice) {
        val topic = device.deviceId + "/response"

        mqttManagerList[device.deviceId]!!.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                AwsRGBServiceSubscribeCallback(this, device))
    }

    private fun awsServicePublish() {
        rxeventdispose = RxBus.listen(AwsEventPublish::class.java).subscribe(AwsServicePublishConsumer)
        rxcompositedispose.add(rxeventdispose)
    }

    private fun awsRgbServicePublish() {
        rxeventdispose = RxBus.listen(AwsRgbEventPublish::class.java).subscribe(AwsRgbServicePublishConsumer)
        rxcompositedispose.add(rxeventdispose)
    }

    private fun awsDimSliderserviceSubscribe(device: Device) {
        val topic = device.deviceUid + "/response/dim/slider"
        mqttManagerList[device.deviceUid]!!.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                object : AWSIotMqttNewMessageCallback {
                    override fun onMessageArrived(topic: String?, data: ByteArray?) {
                        val value = String(data!!)
                        Log.d("value at service", value)

                        // The pin, state and value fields of the slider reply are forwarded
                        // together with the device uid as a DimSliderSubscribe event.
                        val response = Gson().fromJson(value, DimSliderResponse::class.java)
                        Log.d("responseAWS", response.toString())
                        RxBus.publish(DimSliderSubscribe(device.deviceUid, response.pin, response.state, response.value))
                        Log.d("data published rx-->", "yeah")

                    }

                })

    }

    private fun awsDimSliderServicePublish() {
        rxdimsliderdispose = RxBus.listen(DimSliderPublish::class.java).subscribe(AwsDimSliderPublishConsumer)
        rxcompositedispose.add(rxdimsliderdispose)
    }


    private fun awsDimSliderShadowSubscribe(device: Device) {
        val topic = device.deviceUid + "/response/dim/slider/shadow"
        mqttManagerList[device.deviceUid]!!.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                object : AWSIotMqttNewMessageCallback {
                    override fun onMessageArrived(topic: String?, data: ByteArray?) {
                        val value = String(data!!)
                        Log.d("value at service shadow", value)

                        // The payload type is the same as on the plain slider topic, but it is
                        // republished as DimSliderShadowSubs, so listeners can tell shadow reports
                        // apart from direct slider responses.
                        val response = Gson().fromJson(value, DimSliderResponse::class.java)
                        Log.d("responseAWS ->shadow", response.toString())
                        RxBus.publish(DimSliderShadowSubs(device.deviceUid, response.pin, response.state, response.value))
                        Log.d("data published rx-->", "yeah")

                    }

                })

    }


    private fun awsDimSliderShadowPublish() {
        rxdimslidershadowdispose = RxBus.listen(DimSliderShadowPublish::class.java).subscribe(AwsDimSliderShadowPublishConsumer)
        rxcompositedispose.add(rxdimslidershadowdispose)
    }


    /**
     * These fields belong to the class, not to a service instance, so they survive onDestroy and
     * are shared by every instance in the same process.
     */
    companion object {

        @JvmStatic
        lateinit var mqttManager: AWSIotMqttManager


        @JvmStatic
        var clientKeyStore: KeyStore? = null
        @JvmStatic
        var mqttManagerList: MutableMap<String, AWSIotMqttManager> = mutableMapOf()
        var isMqttConnected = false


    }

}
