/*
 * Lets the user page through remote-control images for one device type and brand, fetched from a
 * remote API, then name the chosen remote and save it. onCreate reads the extras written by start,
 * wires up the pager and buttons, and calls loadRemoteType. After a reachability check,
 * loadRemoteType posts a request and fills the pager through ImageViewPagerAdapter. The remotes
 * list is shared state that is assigned only when that request succeeds, so the navigation and
 * save handlers check whether it is initialized. Saving adds a DeviceIR to the room record, pushes
 * all rooms to Firebase, then fetches and stores the chosen remote's buttons before returning to
 * MainActivity.
 */
package com.proj.eden.irsettings

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.proj.eden.FirebaseController
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.client.ControlFragment
import com.proj.eden.client.MainActivity
import com.proj.eden.model.Remote
import com.proj.eden.model.RemoteTypeModel
import com.proj.eden.model.ir.DeviceIR
import com.proj.eden.model.ir.RemoteKeys
import com.proj.eden.network.RestApi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectRemoteActivity : AppCompatActivity() {
    lateinit var viewPager: ViewPager
    /**
     * Page index and list index line up, so remotes[viewPager.currentItem] is always the remote on
     * screen.
     */
    lateinit var remotes: ArrayList<Remote>
    lateinit var room_id: String
    lateinit var device_id: String
    lateinit var homeid: String
    lateinit var brand_name: String
    var state = true

    companion object {
        /**
         * The extra keys written here must match the ones onCreate reads; house_id travels as
         * "homeid" and device_id as "deviceid".
         */
        @JvmStatic
        fun start(
            context: Context,
            room_id: String,
            device_id: String,
            house_id: String,
            type: String,
            brand_name: String

        ) {
            // The activity is started with only these extras and no flags, so it stacks on top of
            // the caller.
            val intent = Intent(context, SelectRemoteActivity::class.java).putExtra("type", type)
                .putExtra("homeid", house_id)
                .putExtra("deviceid", device_id)
                .putExtra("room_id", room_id)
                .putExtra("brand_name", brand_name)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_remote)
        val type = intent.getStringExtra("type")
        // Each !! throws at launch if an extra is missing; type is read as nullable and only
        // asserted when it is passed to loadRemoteType.
        room_id = intent.getStringExtra("room_id")!!
        device_id = intent.getStringExtra("deviceid")!!
        homeid = intent.getStringExtra("homeid")!!
        brand_name = intent.getStringExtra("brand_name")!!
        viewPager = findViewById(R.id.viewPager)
        // Keeps up to eight pages on each side alive, so swiping back to a page does not run
        // instantiateItem again with a new Glide load and loading dialog.
        viewPager.offscreenPageLimit = 8
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Only fires on a page change, which is why loadRemoteType sets the first label
            // itself.
            override fun onPageSelected(position: Int) {
                upDateModelName(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        loadRemoteType(type!!)
        findViewById<ImageView>(R.id.img_next).setOnClickListener {
            Log.e("TAG", "onCreate: ${viewPager.currentItem}")
            // The last valid index is size - 1; with 5 remotes, page 4 shows the toast. Before
            // remotes is loaded the bound is -1, so the toast cannot show.
            if (viewPager.currentItem == (if (::remotes.isInitialized) remotes.size else 0) - 1) {
                Toast.makeText(applicationContext, "Maximum Reached", Toast.LENGTH_SHORT).show()
            } else {
                // getItemofviewpager(1) returns currentItem + 1, so page 2 goes to 3 with a smooth
                // scroll.
                viewPager.setCurrentItem(getItemofviewpager(1), true)
            }
        }
        findViewById<ImageView>(R.id.img_previous).setOnClickListener {
            if (viewPager.currentItem == 0) {
                Toast.makeText(applicationContext, "Minimum Reached", Toast.LENGTH_SHORT).show()
            } else {
                viewPager.setCurrentItem(getItemofviewpager(-1), true)

            }
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<MaterialButton>(R.id.btnSave).setOnClickListener {

            // Save does nothing until loadRemoteType has assigned remotes.
            if (::remotes.isInitialized) {
                val dialog = AlertDialog.Builder(this, R.style.dialogStyle)
                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.dialog_add, null)
                val builder = dialog.setView(view).create()
                builder.show()
                // The lookups on the dialog come after show(), once its content view is in place.
                builder.findViewById<TextView>(R.id.dialog_add_title).text = "Enter device name"
                builder.findViewById<MaterialButton>(R.id.dialog_add_cancel)
                    .setOnClickListener {
                        // Cancel closes the whole activity as well as the dialog.
                        builder.dismiss()
                        finish()
                    }
                builder.findViewById<MaterialButton>(R.id.dialog_add_save).setOnClickListener {
                    val edittext = builder.findViewById<EditText>(R.id.edittext)!!
                    // The name is stored in upper case; isEmpty does not trim, so only zero-length
                    // input is rejected.
                    val deviceName = edittext.text.toString().uppercase()
                    if (deviceName.isEmpty()) {
                        Toast.makeText(
                            applicationContext,
                            "Enter a valid device name",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        state = false
                        // The reachability check runs before any write; when offline, a toast
                        // shows and the name dialog stays open for another try.
                        hasInternetConnection().subscribe {
                            if (it) {
                                builder.dismiss()
                                // A new UUID for each save, so adding the same remote twice gives
                                // two separate device entries.
                                val deviceid = UUID.randomUUID().toString()
                                // let yields a DeviceIR only when the selected remote has a key;
                                // otherwise remote is null.
                                val remote = remotes[viewPager.currentItem].key?.let { key ->
                                    DeviceIR(deviceName, device_id, type, key, brand_name, deviceid)
                                }
                                Log.e("TAG", "onCreate: device $device_id")
                                // Read, modify and save the room record first, because the
                                // Firebase update then reads every room from Realm and must see
                                // the new device.
                                val roomIR = RealmController.getInstance().getRoomIR(room_id)
                                roomIR.remotes.add(remote)
                                RealmController.getInstance().saveRoomIR(roomIR)
                                FirebaseController().updateData(
                                    homeid,
                                    RealmController.getInstance().allRooms
                                )
                                // A full-screen, non-cancelable loading overlay with a transparent
                                // background; each branch of the callback below dismisses it.
                                val progressDialog = Dialog(this, android.R.style.Theme_Black )
                                val rotateloading = LayoutInflater.from(this).inflate(R.layout.remove_border, null)
                                progressDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                progressDialog.setCancelable(false)
                                progressDialog?.window?.setBackgroundDrawableResource(R.color.transparent1)
                                progressDialog?.setContentView(rotateloading)
                                progressDialog.show()
                                val service = RestApi.localService(" https://remote-api.example/prod/")
                                // The cast throws if the selected remote has no key.
                                val remoteKey = remotes[viewPager.currentItem].key as String
                                service.getRemoteData(remoteKey).enqueue(object : Callback<JsonObject> {
                                        override fun onResponse(
                                            call: Call<JsonObject>,
                                            response: Response<JsonObject>
                                        ) {
                                            if (response.isSuccessful){
                                                // The responseCode in the body picks the branch:
                                                // 11100 parses and saves the buttons, 11102 shows
                                                // the server's message, and any other code or an
                                                // HTTP error only closes the overlay.
                                                val responseCode = response.body()!!.get("responseCode").asInt
                                                if (responseCode == 11100) {
                                                    val responseMesage = response.body()!!.get("responseMessage").asString
                                                    progressDialog.dismiss()
                                                    // Gson's get returns null for a missing member, so a
                                                    // missing field throws on asString or asBoolean and
                                                    // ends in the catch, which toasts the message.
                                                    try {
                                                        val buttons = RealmList<RemoteKeys>()
                                                        // Each element of the "buttons" array becomes one
                                                        // RemoteKeys tagged with remoteKey as its id; an
                                                        // array of 3 entries gives 3 keys that all share
                                                        // that id.
                                                        response.body()!!.get("buttons").asJsonArray?.let {
                                                            (0 until it.size()).map { i ->
                                                                it.get(i).asJsonObject
                                                            }.map {
                                                                RemoteKeys(
                                                                    name = it.get("name").asString,
                                                                    code = it.get("code").asString,
                                                                    type = it.get("type").asString,
                                                                    id = remoteKey
                                                                )
                                                            }
                                                        }?.let { buttons.addAll(it) }

                                                        Log.e("TAG", "onResponse: size 2" + buttons.size)

                                                        // This Remote is the IR model class, not the pager's
                                                        // Remote type; it stores the button list, the key
                                                        // and the heatSupport flag.
                                                        RealmController.getInstance().saveRemoteData(
                                                            com.proj.eden.model.ir.Remote(
                                                                buttons,
                                                                remoteKey,
                                                                response.body()!!.get("heatSupport").asBoolean
                                                            )
                                                        )
                                                        Toast.makeText(
                                                            this@SelectRemoteActivity,
                                                            "Remote added successfully",
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                        // The room entry and Firebase update made earlier in
                                                        // this handler are already saved whichever branch
                                                        // runs; only this path leaves the screen.
                                                        val intent = Intent(
                                                            this@SelectRemoteActivity,
                                                            MainActivity::class.java
                                                        )
                                                        startActivity(intent)
                                                        finish()
                                                    } catch (e: Exception) {
                                                        Log.e("TAG", "onResponse: " + e.message)
                                                        Toast.makeText(this@SelectRemoteActivity,e.message,Toast.LENGTH_SHORT).show()
                                                    }
                                                } else if (responseCode == 11102) {
                                                    progressDialog.dismiss()
                                                    val err =
                                                        response.body()!!.get("responseMessage").asString
                                                    Toast.makeText(
                                                        this@SelectRemoteActivity,
                                                        err,
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                } else {
                                                    progressDialog.dismiss()
                                                }

                                            } else {
                                                progressDialog.dismiss()
                                            }

                                        }

                                        // A network failure only closes the overlay; no message is
                                        // shown and the name dialog is already gone.
                                        override fun onFailure(
                                            call: Call<JsonObject>,
                                            t: Throwable
                                        ) {
                                            progressDialog.dismiss()
                                        }
                                    })




                            } else
                                Toast.makeText(
                                    this@SelectRemoteActivity,
                                    "Please check your internet connection",
                                    Toast.LENGTH_SHORT
                                ).show()

                        }
                    }
                }
            }
        }

    }

    // Reachability probe: a short TCP connect to a public DNS server.
    fun hasInternetConnection(): Single<Boolean> = Single.fromCallable {
        // The connect blocks, so it runs on the IO scheduler and the result comes back on the main
        // thread, where subscribers touch views.
        try {
            val socket = Socket()
            // use closes the socket after the connect attempt; a timeout after 1500 ms is an
            // IOException, so it yields false.
            socket.use { it.connect(RestApi.address("8.8.8.8", 53), 1500) }
            true
        } catch (e: IOException) {
            false
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * Only adds the offset to the current page; the click handlers check the ends before calling
     * it.
     */
    private fun getItemofviewpager(i: Int): Int {
        return viewPager.currentItem + i
    }

    /**
     * Runs once from onCreate; if it fails or is offline, remotes stays unassigned and the screen
     * stays empty.
     */
    fun loadRemoteType(type: String) {
        hasInternetConnection().subscribe {
            if (it) {

                // The request body carries the device type from the intent and the brand name; the
                // response's remotes list fills the pager.
                val jsonObject = JsonObject()
                jsonObject.addProperty("step", "2")
                jsonObject.addProperty("deviceType", type)
                jsonObject.addProperty("name", brand_name)
                jsonObject.addProperty("remoteType", "display")
                val progressDialog = Dialog(this, android.R.style.Theme_Black )
                val rotateloading = LayoutInflater.from(this).inflate(R.layout.remove_border, null)
                progressDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
                progressDialog.setCancelable(false)
                progressDialog?.window?.setBackgroundDrawableResource(R.color.transparent1)
                progressDialog?.setContentView(rotateloading)
                progressDialog.show()
                RestApi.localService(" https://remote-api.example/prod/")
                    .configureRemoteStep2(jsonObject).enqueue(object : Callback<RemoteTypeModel> {
                        override fun onResponse(
                            call: Call<RemoteTypeModel>,
                            response: Response<RemoteTypeModel>
                        ) {
                            if (response.isSuccessful)
                                // A null body or code falls to else, which only closes the
                                // overlay.
                                when (response.body()?.responseCode?.toInt()) {
                                    11100 -> {
                                        val responseMessage =
                                            response.body()?.responseMessage
                                        progressDialog.dismiss()
                                        // The adapter holds this same list object, so the pager
                                        // and the save handler index the same data.
                                        remotes = response.body()!!.remotes as ArrayList<Remote>
                                        viewPager.adapter =
                                            ImageViewPagerAdapter(this@SelectRemoteActivity, remotes)
                                        // Sets the label for the first page, which onPageSelected
                                        // does not report; an empty list leaves the label as it
                                        // was.
                                        if (remotes.size > 0) upDateModelName(0)
                                    }

                                    // The server's message is shown as is; remotes stays
                                    // unassigned.
                                    11102 -> {
                                        progressDialog.dismiss()
                                        val err =
                                            response.body()?.responseMessage
                                        Toast.makeText(
                                            this@SelectRemoteActivity,
                                            err,
                                            Toast.LENGTH_SHORT
                                        ).show()

                                    }

                                    else -> progressDialog.dismiss()
                                }
                            else progressDialog.dismiss()
                        }

                        // A network failure closes the overlay with no message.
                        override fun onFailure(call: Call<RemoteTypeModel>, t: Throwable) {
                            progressDialog.dismiss()
                        }
                    })
            } else Toast.makeText(
                this,
                "Please check your internet connection",
                Toast.LENGTH_SHORT
            ).show()

        }
    }

    /**
     * Builds the label from the brand and a 1-based position; brand "ABC" at position 2 gives "Abc
     * : model 3".
     */
    fun upDateModelName(position: Int) {
        findViewById<TextView>(R.id.tvRemoteModel).text =
            brand_name.lowercase().capitalize() +" : model "+(position + 1).toString()
    }

    /**
     * One page per remote; each page's inflated root view is also the key object that the pager
     * tracks.
     */
    class ImageViewPagerAdapter(context: Context, val remoteList: ArrayList<Remote>) :
        PagerAdapter() {
        /**
         * Held so that every page inflates with the same inflater.
         */
        var mContext: Context
        var mLayoutInflater: LayoutInflater

        init {
            mContext = context
            mLayoutInflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        /**
         * The pager reads the page count once when the adapter is set.
         */
        override fun getCount(): Int {
            return remoteList.size
        }

        /**
         * instantiateItem returns the view itself, so this is an identity check; the cast expects
         * the item layout's root to be a LinearLayout.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object` as LinearLayout
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val singleitem = remoteList[position]
            val view =
                mLayoutInflater.inflate(R.layout.item_remote_image, container, false)

            val imageView = view.findViewById<ImageView>(R.id.ivRemoteImage)
            // Each page opens its own full-screen loading overlay, so with several pages
            // preloading at once, several overlays can be open together.
            val progressDialog = Dialog(imageView.context, android.R.style.Theme_Black )
            val rotateloading = LayoutInflater.from(imageView.context).inflate(R.layout.remove_border, null)
            progressDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            progressDialog.setCancelable(false)
            progressDialog?.window?.setBackgroundDrawableResource(R.color.transparent1)
            progressDialog?.setContentView(rotateloading)
            progressDialog.show()
            Glide.with(imageView.context)
                .load(singleitem.remoteImageUrl)
                .dontTransform()
                .listener(object : RequestListener<Drawable?> {
                    // Returning false in both callbacks lets Glide go on and set the image or the
                    // error state on the ImageView; the listener only closes the overlay.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        progressDialog.dismiss()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        progressDialog.dismiss()
                        return false
                    }
                })
                .into(imageView)
            // The view must be added to the container and returned, since the pager matches pages
            // by this object in isViewFromObject and destroyItem.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Called when a page falls outside the offscreen limit; its view is removed, and
            // instantiateItem rebuilds it if the user comes back.
            container.removeView(`object` as LinearLayout)
        }

    }
}
