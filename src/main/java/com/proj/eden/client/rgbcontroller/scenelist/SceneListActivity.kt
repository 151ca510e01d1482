/*
 * Loads the user's saved scenes from a remote API and shows them in a vertical list, where each
 * one can be opened in ActivitySceneDetails or deleted after a confirmation. onCreate shows a
 * full-screen loading dialog that can't be cancelled, requests the scenes by the stored
 * awsIdentifier, and on reply fills list and creates sceneAdapter. deleteScene later removes an
 * item from that same list and refreshes the adapter, so it depends on onCreate's request having
 * succeeded first. Each network callback dismisses its own loading dialog. onStop can also end the
 * whole app.
 */
package com.proj.eden.client.rgbcontroller.scenelist

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.client.rgbcontroller.scenedetails.ActivitySceneDetails
import com.proj.eden.dialog.DeleteSceneDialog
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.RgbModel
import com.proj.eden.model.sceneresponse.SceneResponse
import com.proj.eden.network.LocalService
import com.proj.eden.network.RestApi
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import com.proj.eden.util.AppUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.system.exitProcess

class SceneListActivity : AppCompatActivity() {
    /**
     * Provides the mobile number and awsIdentifier used in the requests.
     */
    lateinit var sharedPref: SharedPrefs
    /**
     * Declared as List but always filled as an ArrayList, so deleteScene can cast it back and
     * remove items. It stays unset until a load reply with code 11100 arrives.
     */
    lateinit var list: List<RgbModel>
    /**
     * Created only in the successful load path. deleteScene refreshes it after a removal.
     */
    lateinit var sceneAdapter: SceneListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_list)

        sharedPref = SharedPrefs(applicationContext)

        val jsonObject = JsonObject()
        jsonObject.addProperty("phone", "+91" + sharedPref.mobile)
        jsonObject.addProperty("countryCode", "+91")

        // Because the dialog can't be cancelled, the user can't leave the loading state; only the
        // callbacks below close it.
        var dialog = Dialog(this, android.R.style.Theme_Black)
        val view = LayoutInflater.from(this).inflate(R.layout.remove_border, null)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent1)
        dialog.setContentView(view)

        dialog.show()
        val apiService: LocalService =
            RestApi.localService("https://scenes-api.example/prod/")
        // enqueue runs the call in the background, and Retrofit on Android delivers the callbacks
        // on the main thread, so they can touch views directly.
        apiService.getScene(sharedPref.awsIdentifier).enqueue(object : Callback<SceneResponse> {
            override fun onResponse(
                call: Call<SceneResponse>?,
                response: Response<SceneResponse>?
            ) {
                if (response!!.isSuccessful) {
                    // Only responseCode 11100 builds the list. Any other code just closes the
                    // dialog, and the toast below shows the message in both cases.
                    if (response.body()!!.responseCode == 11100) {
                        dialog.dismiss()
                        list = ArrayList<RgbModel>()
                        // Each scene adds its rgb model in reply order, so a row's position is
                        // also its index in list.
                        for (scene in response.body()!!.scenes) {
                            (list as ArrayList<RgbModel>).add(scene.rgb)
                        }
                        Log.e("TAG", "onResponse: scene" + response.body()!!.scenes.size)
                        val llm = LinearLayoutManager(this@SceneListActivity, LinearLayoutManager.VERTICAL, false)

                        findViewById<RecyclerView>(R.id.rvSceneList).layoutManager = llm
                        sceneAdapter = SceneListAdapter(
                            this@SceneListActivity,
                            list,
                            object : OnSceneClickListener {
                                // Only the dialog's delete action calls deleteScene, with the
                                // model id as a string and the row position. Cancel just closes
                                // the dialog.
                                override fun onDelete(rgbModel: RgbModel, position: Int) {
                                    val deleteSceneDialog = DeleteSceneDialog.newInstance()
                                    deleteSceneDialog.setDeleteSceneListener(object: DeleteClickListener {
                                        override fun onDelete() {
                                            deleteSceneDialog.dismiss()
                                            deleteScene(rgbModel.id.toString(), position)
                                        }

                                        override fun onCancel() {
                                            deleteSceneDialog.dismiss()
                                        }
                                    })
                                    supportFragmentManager?.let {
                                        deleteSceneDialog.show(
                                            it,
                                            "Delete mood "
                                        )
                                    }
                                }

                                // Edit does nothing on this screen.
                                override fun onEdit(rgbModel: RgbModel, position: Int) {

                                }

                                // Opens the details screen, which reads the model back from the
                                // DATA extra.
                                override fun onDetails(rgbModel: RgbModel) {

                                    ActivitySceneDetails.start(this@SceneListActivity, rgbModel)
                                }

                            })
                        findViewById<RecyclerView>(R.id.rvSceneList).adapter = sceneAdapter
                    } else {
                        dialog.dismiss()
                    }
                    // For example, a reply with a code other than 11100 leaves the list empty but
                    // still shows its responseMessage here.
                    val resource :String = response.body()!!.responseMessage
                    Toast.makeText(this@SceneListActivity, resource, Toast.LENGTH_SHORT).show()
                } else {
                    dialog.dismiss()
                }
            }

            // A network failure is only logged, so no adapter is set and the list stays blank.
            override fun onFailure(call: Call<SceneResponse>, t: Throwable) {
                dialog.dismiss();
                Log.e("TAG", "onFailure: $t")
            }
        })

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
    }

    /**
     * Carries the delete dialog's two buttons back to this activity.
     */
    interface DeleteClickListener {
        fun onDelete()

        fun onCancel()
    }

    /**
     * Row actions that SceneListAdapter reports with the tapped model and, for delete and edit,
     * its position.
     */
    interface OnSceneClickListener {
        fun onDelete(rgbModel: RgbModel, position: Int)
        fun onEdit(rgbModel: RgbModel, position: Int)
        fun onDetails(rgbModel: RgbModel)
    }

    /**
     * Sends the scene id in a JSON body and, on code 11100, removes the row at position. The
     * position must still point at the same item when the reply arrives, because removeAt uses it
     * without comparing ids.
     */
    fun deleteScene(id: String, position: Int) {

        val jsonObject = JsonObject()
        jsonObject.addProperty("phone", sharedPref.awsIdentifier)
        jsonObject.addProperty("countryCode", "+91")
        jsonObject.addProperty("scene_id", id)

        var dialog = Dialog(this, android.R.style.Theme_Black)
        val view = LayoutInflater.from(this).inflate(R.layout.remove_border, null)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent1)
        dialog.setContentView(view)

        dialog.show()
        val apiService: LocalService =
            RestApi.localService("https://scenes-api.example/prod/")
        // Same loading-dialog pattern as onCreate: each outcome below dismisses the dialog first.
        apiService.deleteScene(jsonObject).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>?, response: Response<JsonObject>?) {
                if (response!!.isSuccessful()) {
                    val code = response.body()!!["responseCode"]
                    if (code.asInt == 11100) {
                        val resource: String = response.body()!!["responseMessage"].asString
                        // A successful delete shows no toast; only other codes show
                        // responseMessage.
                        dialog.dismiss()
                        (list as ArrayList<RgbModel>).removeAt(position)
                        // Redraws the whole list. For example, after row 2 of 5 is removed, 4 rows
                        // remain and the later items move up one position.
                        sceneAdapter.notifyDataSetChanged()
                    } else {
                        dialog.dismiss()
                        val resource: String = response.body()!!["responseMessage"].asString
                        Toast.makeText(this@SceneListActivity, resource, Toast.LENGTH_SHORT).show()
                    }

                } else {
                    dialog.dismiss()
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                dialog.dismiss();
                Log.e("TAG", "onFailure: $t")
            }
        })

    }

    // Stops the services and ends the process once the screen has been turned off.
    override fun onStop() {
        val powerManager = this.getSystemService(POWER_SERVICE) as PowerManager
        // isInteractive exists from API 20. Older versions fall back to isScreenOn for the same
        // check.
        val isScreenOn: Boolean = if (Build.VERSION.SDK_INT >= 20) {
            powerManager.isInteractive
        } else {
            powerManager.isScreenOn
        }
        // If the screen is still on, onStop does nothing beyond the normal super call.
        if (!isScreenOn) {
            stopService(Intent(this, AwsIRServiceClass::class.java))
            stopService(Intent(this, AwsServiceClass::class.java))
            Log.d(
                "RgbCont Stop -->",
                "Executed"
            )
            // Closes every activity in the task and hides the keyboard before exitProcess(0) ends
            // the process.
            finishAffinity()
            AppUtil.hideKeyboard(this)
            exitProcess(0)
        }
        // Reached only when the screen is on, because exitProcess doesn't return.
        super.onStop()
    }
}
