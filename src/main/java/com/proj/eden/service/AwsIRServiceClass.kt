/*
 * Runs an Android started service that opens one AWS IoT MQTT connection per IR room stored in
 * Realm and relays traffic between those connections and the app's RxBus. onCreate first tries to
 * load a client certificate keystore from app storage, then creates a manager per room, keyed by
 * deviceUid in a companion map. Each manager connects with that keystore and subscribes to its
 * device's response topic once connected. Incoming replies are parsed and published on RxBus,
 * while a single RxBus listener turns AwsIREventPublish events into messages on the matching
 * device's request topic. onDestroy unsubscribes, disconnects every manager, clears the shared map
 * and disposes the listener.
 */
package com.proj.eden.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.iot.AWSIotClient
import com.google.gson.Gson
import com.proj.eden.AwsManager
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.client.MainActivity
import com.proj.eden.events.AwsIREventPublish
import com.proj.eden.model.ir.RoomIR
import com.proj.eden.network.RestApi
import com.proj.eden.service.irconfig.ir.AwsIREventSubs
import com.proj.eden.service.irconfig.ir.AwsIRResopnse

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.security.KeyStore
import java.util.UUID

import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

class AwsIRServiceClass : Service() {
    var TAG = "AwsIRServiceClass"

    /**
     * Companion state outlives any one service instance; mqttManager points at whichever manager
     * onCreate built last, and clientKeyStore stays null unless both the keystore file and the
     * certificate alias are found.
     */
    companion object {
        @JvmStatic
        var mqttManagerList = mutableMapOf<String, AWSIotMqttManager>()
        @JvmStatic
        lateinit var mqttManager: AWSIotMqttManager
        @JvmStatic
        var clientKeyStore: KeyStore? = null

        @JvmStatic
        fun start(mContext: Context) {
            val intent = Intent(mContext, AwsIRServiceClass::class.java)
            mContext.startService(intent)

        }
    }

    /**
     * Holds the RxBus subscription made in awsServicePublish so onDestroy can dispose it.
     */
    var rxcompositedispose = CompositeDisposable()

    private val MY_REGION = Regions.US_WEST_2

    /**
     * Overwritten by every message on any subscribed topic, so it holds only the latest payload.
     */
    var value = ""
    val context = MainActivity()
    lateinit var mIotAndroidClient: AWSIotClient
    lateinit var roomIRList: List<RoomIR>

    override fun onCreate() {
        super.onCreate()

        // These Cognito credentials configure mIotAndroidClient; the MQTT connections below
        // authenticate with the keystore certificate instead.
        val credentialsProvider = CognitoCachingCredentialsProvider(
            applicationContext,
            AwsManager.COGNITO_POOL_ID,
            MY_REGION
        )
        val region = Region.getRegion(MY_REGION)
        mIotAndroidClient = AWSIotClient(credentialsProvider)
        mIotAndroidClient.setRegion(region)

        // MQTT Client
        val filePath = filesDir?.path
        val keystoreName: String = AwsManager.KEYSTORE_NAME
        val keystorePassword: String = AwsManager.KEYSTORE_PASSWORD
        val certificateId: String = AwsManager.CERTIFICATE_ID



        // When the file or the alias is missing, clientKeyStore keeps its earlier value, which is
        // null on a first creation.
        if (AWSIotKeystoreHelper.isKeystorePresent(
                filePath,
                keystoreName
            )
        ) {
            if (AWSIotKeystoreHelper.keystoreContainsAlias(
                    certificateId,
                    filePath,
                    keystoreName,
                    keystorePassword
                )
            ) {
                Log.i(
                    TAG,
                    "Certificate " + certificateId
                            + " found in keystore - using for MQTT."
                )
                // load keystore from file into memory to pass on connection
                clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(
                    certificateId,
                    filePath, keystoreName, keystorePassword
                )

            }


        }

        // Rooms are read once here, so a room added later gets no connection until the service is
        // created again.
        val realmController = RealmController.getInstance()
        roomIRList = realmController.allIRRooms
        Log.e(TAG, "onCreate: size" + roomIRList.size)
        Log.d(TAG, roomIRList.toString())

        // Each room gets a random client id so its connection is distinct; two rooms with the same
        // deviceUid leave only the later manager in the map.
        roomIRList.forEach { i ->
            mqttManager = AWSIotMqttManager(UUID.randomUUID().toString(),RestApi.iotEndpoint(i.mqttEndPoint))
            mqttManager.keepAlive = 10
            mqttManagerList[i.deviceUid] = mqttManager
            // Without a keystore the managers are still built and stored but never connected.
            if (clientKeyStore != null) {
                mqttManager.connect(
                    clientKeyStore
                ) { status, throwable ->
                    if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) {
                        awsServiceSubscribe(i.deviceUid)
                    }
                    Log.d(
                        TAG,
                        status.toString()
                    )
                    Log.d(
                        TAG,
                        i.deviceUid
                    )


                }
            }

        }
        // The publish listener is registered once, whether or not any connection has come up yet.
        awsServicePublish()

    }


    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return Service.START_STICKY
    }


    /**
     * The unsubscribes share one try, so an exception stops the rest of them; with no rooms,
     * mqttManager is never initialised and that access throws into the catch. The disconnect loop
     * below still runs either way.
     */
    override fun onDestroy() {
        stopSelf()

        stopSelf()
        try {
            mqttManager.setAutoResubscribe(false)
            roomIRList.forEach {
                // A room's own topic is dropped through its own manager, while its remotes' topics
                // go through mqttManager, the last one created.
                mqttManagerList[it.deviceUid]?.unsubscribeTopic(it.deviceUid + "/response/ir")
                it.remotes.forEach { room ->
                    mqttManager.unsubscribeTopic(room.deviceUid + "/response/ir")
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Each blaster's link is closed on its own, so one that fails leaves the others to close.
        mqttManagerList.values.forEach {
            try {
                it.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The map lives in the companion, so clearing it stops a later onCreate from finding stale
        // managers.
        mqttManagerList.clear()

        if (!rxcompositedispose.isDisposed) {
            rxcompositedispose.dispose()
        }
        Log.d(TAG, "executed-->>>")
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }


    @SuppressLint("CheckResult")
    private fun awsServiceSubscribe(device_id: String) {
        Log.e(TAG, "awsServiceSubscribe: " )
        // Subscribe
        mqttManagerList.getValue(device_id).subscribeToTopic(
            device_id + "/response/ir",
            AWSIotMqttQos.QOS0
        ) { topic: String?, data: ByteArray ->
            val payload = String(data, Charsets.UTF_8)
            value = payload
            Log.d(
                TAG,
                payload
            )
            // The reply is tagged with device_id so RxBus listeners can tell which blaster
            // answered; a payload that is not valid JSON makes fromJson throw inside this message
            // callback.
            val requestModel = Gson().fromJson(payload, AwsIRResopnse::class.java)
            Log.d(
                TAG,
                requestModel.toString()
            )
            RxBus.publish(AwsIREventSubs(device_id,requestModel.reply))
            Log.d(
                TAG,
                "yeah"
            )
        }

    }

    @SuppressLint("CheckResult")
    private fun awsServicePublish() {
        Log.e(TAG, "awsServicePublish: " )
        // Requests go to the counterpart of the subscribed topic: a deviceId of "abc" publishes on
        // "abc/request/ir" and the answer arrives on "abc/response/ir".
        val disposable = RxBus.listen(AwsIREventPublish::class.java)
            .subscribe(object : Consumer<AwsIREventPublish> {
                override fun accept(data: AwsIREventPublish) {

                    try {
                        Log.e(
                            TAG,
                            "awsServicePublish: " + mqttManagerList[data.deviceId]?.keepAlive
                        )
                        Log.e(
                            TAG,
                            "awsServicePublish: topic" + data.deviceId + "/request/ir"
                        )
                        // An unknown deviceId makes the safe call do nothing, yet the success logs
                        // below still print.
                        mqttManagerList[data.deviceId]?.publishString(
                            Gson().toJson(data.awsModel).toString(),
                            data.deviceId + "/request/ir",
                            AWSIotMqttQos.QOS0
                        )
                        Log.d(
                            TAG,
                            "sucessfully" + data.deviceId
                        )
                        Log.d(
                            TAG,
                            "sucessfully" + Gson().toJson(data.awsModel).toString()
                        )
                    } catch (e: Exception) {
                        // Catching here matters because an exception escaping accept would end the
                        // RxBus subscription, and later publish events would then be dropped.
                        Log.e(TAG, "awsServicePublish: " + e.message)
                        e.printStackTrace()
                    }
                }

            })
        rxcompositedispose.add(disposable)

    }
}
