package com.proj.eden.ir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.MainActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.Home;
import com.proj.eden.host.HostTest;
import com.proj.eden.irsettings.AddDeviceActivity;
import com.proj.eden.model.db.Room;
import com.proj.eden.model.ir.DeviceIR;
import com.proj.eden.model.ir.Remote;
import com.proj.eden.model.ir.RemoteKeys;
import com.proj.eden.model.ir.RoomIR;
import com.proj.eden.service.AwsIRServiceClass;
import com.proj.eden.service.createcertificate.LambdaCertificateUtility;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import io.realm.RealmList;
import standin.CloudFunctions;
import standin.CloudStandIn;
import standin.SimulatedModule;

/**
 * A home with one room holding an IR blaster (RoomIR), its remotes (DeviceIR), the remote catalogue of the REST
 * backend, and, for the jobs that press keys, the blaster online behind the broker stand-in with the phone's
 * certificate in its keystore (as the login leaves it).
 */
abstract class IrTestBase extends HostTest {
    static final String HOME = "Home482913";
    static final String ROOM = "room-hall";
    static final String BLASTER = "roomir-1";
    static final String BLASTER_UID = "EDENIR7781";

    SimulatedModule blaster;
    /** the remotes screen (AddDeviceActivity) once opened */
    ActivityController<AddDeviceActivity> remoteList;
    CloudFunctions functions;
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUpHome() {
        MainActivity.Companion.setRemote_check(false);
        MainActivity.Companion.setNotify_check(false);
        AddDeviceActivity.Companion.setCount(0);
        new SharedPrefs(app).setUniqueIdentifier(HOME);
    }

    @After
    public void tearDownCloud() {
        for (ServiceController<?> s : services) s.destroy();
        for (AWSIotMqttManager m : AwsIRServiceClass.getMqttManagerList().values()) {
            try {
                m.disconnect();
            } catch (Exception e) {
                // never connected
            }
        }
        AwsIRServiceClass.getMqttManagerList().clear();
        SimulatedModule.removeAll();
        com.amazonaws.services.lambda.AWSLambdaClient.setFunctions(null);
        MainActivity.Companion.setRemote_check(false);
    }

    static DeviceIR remote(String name, String type, String brand, String code, String id) {
        return new DeviceIR(name, BLASTER_UID, type, code, brand, id);
    }

    /** The room "Hall" with one blaster holding these remotes, stored as the app stores rooms. */
    static void seedRoom(DeviceIR... remotes) {
        RealmList<DeviceIR> list = new RealmList<>();
        for (DeviceIR r : remotes) list.add(r);
        RoomIR ir = new RoomIR(list, "Hall blaster", "192.168.1.40", BLASTER_UID, Home.STORED_ENDPOINT, BLASTER, "EDEN_IR");
        Room room = new Room();
        room.setId(ROOM);
        room.setRoomName("Hall");
        room.getIRDevice().add(ir);
        RealmController.getInstance().saveRoom(room);
    }

    /** The backend's buttons of one remote model: [{"name","code","type"}...]. */
    void catalogue(String remoteKey, String buttonsJson) {
        synchronized (backend) {
            backend.remoteButtons.put(remoteKey, JsonParser.parseString(buttonsJson).getAsJsonArray());
        }
    }

    /** The remote's keys as the app keeps them once the remote was added. */
    void cacheKeys(String remoteKey) {
        RealmList<RemoteKeys> keys = new RealmList<>();
        synchronized (backend) {
            for (JsonElement e : backend.remoteButtons.get(remoteKey)) {
                JsonObject b = e.getAsJsonObject();
                keys.add(new RemoteKeys(b.get("name").getAsString(), b.get("code").getAsString(), b.get("type").getAsString(), remoteKey));
            }
        }
        RealmController.getInstance().saveRemoteData(new Remote(keys, remoteKey, backend.heatSupport.contains(remoteKey)));
    }

    /** The IR code the catalogue gives this button of this remote. */
    String codeOf(String remoteKey, String button) {
        synchronized (backend) {
            for (JsonElement e : backend.remoteButtons.get(remoteKey)) {
                if (e.getAsJsonObject().get("name").getAsString().equals(button)) return e.getAsJsonObject().get("code").getAsString();
            }
        }
        throw new AssertionError("no button " + button);
    }

    /** The remotes screen of ROOM (as the menu's "add remote" opens it), its blaster tapped: the remotes grid. */
    RecyclerView openRemoteList() {
        remoteList = Robolectric.buildActivity(AddDeviceActivity.class,
                new Intent(app, AddDeviceActivity.class).putExtra(AddDeviceActivity.ROOM_ID, ROOM)).setup();
        AddDeviceActivity a = remoteList.get();
        idleFor(100);
        ((GridLayout) a.findViewById(R.id.grid_layout2)).getChildAt(0).performClick();
        idleFor(100);
        layout(a.getWindow().getDecorView());
        return a.findViewById(R.id.rv1);
    }

    /** Taps the remote at this row of the list: the IR service it starts is run; returns the screen it opens. */
    Intent tapRemote(int position) throws Exception {
        RecyclerView rv = openRemoteList();
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        runIrService(nextService(AwsIRServiceClass.class));
        return shadowOf(remoteList.get()).getNextStartedActivity();
    }

    /** The user leaves a remote screen for the remotes list (the list resumes before the remote screen stops). */
    void backToList(ActivityController<?> remoteScreen) {
        remoteScreen.pause();
        remoteList.pause().resume();
        if (MainActivity.Companion.getRemote_check()) throw new AssertionError("the list did not clear remote_check");
        remoteScreen.stop();
        idleFor(200);
    }

    /** The phone's IoT certificate (as at login), the functions and the blaster online. */
    void blasterOnline() throws Exception {
        functions = CloudFunctions.install();
        functions.reset();
        LambdaCertificateUtility certificates = new LambdaCertificateUtility(app);
        certificates.createCertificate(certificates.getCognitoCachingCredentialsProvider());
        blaster = SimulatedModule.add(BLASTER_UID, "EDEN_IR");
    }

    /** Runs the IR service the app started and waits until it listens for the blaster's replies. */
    void runIrService(Intent started) throws Exception {
        ServiceController<AwsIRServiceClass> s = Robolectric.buildService(AwsIRServiceClass.class, started).create();
        services.add(s);
        if (!CloudStandIn.awaitSubscriber(BLASTER_UID + "/response/ir", 20000)) {
            throw new AssertionError("the IR service never subscribed to the blaster's replies");
        }
    }

    /** Runs an IntentService the app started (its worker thread does the work). */
    <T extends android.app.Service> void runService(Class<T> type, Intent started) {
        ServiceController<T> s = Robolectric.buildService(type, started).create().startCommand(0, 1);
        services.add(s);
    }

    /** The next started service of this class, or an AssertionError. */
    Intent nextService(Class<?> type) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** The next started activity of the given activity, checked to be of this class. */
    static Intent nextActivity(Activity from, Class<?> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null || !i.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + i);
        }
        return i;
    }

    /** Lays a screen out as a phone would (RecyclerViews bind their rows only then). */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static String latestToast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
