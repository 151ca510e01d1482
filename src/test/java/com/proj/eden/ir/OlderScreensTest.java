/*
 * Starts the older IR screens directly from hand-built Intents and checks them against the
 * simulated blaster and the cloud functions. A tap on these screens starts an IntentService
 * (CloudIRConfigService or CloudIRService); the test runs that service with runService, then waits
 * for a toast or for the blaster's recorded IR commands to show the result. Key-pressing tests
 * call blasterOnline first, and the remote screens also run AwsIRServiceClass, which waits until
 * it has subscribed to the blaster's replies before any key is pressed. lastIrCode reads the
 * newest command that the blaster received.
 */
package com.proj.eden.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.AcRemoteActivity;
import com.proj.eden.client.MainActivity;
import com.proj.eden.client.MusicSysRemoteActivity;
import com.proj.eden.client.TvAllChannelsActivity;
import com.proj.eden.client.TvRemoteActivity;
import com.proj.eden.irsettings.CheckConfigActivity;
import com.proj.eden.irsettings.ConfigListActivity;
import com.proj.eden.model.ir.ChannelIR;
import com.proj.eden.model.ir.DeviceIR;
import com.proj.eden.model.ir.FavouritesIR;
import com.proj.eden.service.AwsIRServiceClass;
import com.proj.eden.service.irconfig.CloudIRConfigService;
import com.proj.eden.service.irconfig.ir.CloudIRService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The older screens, each started by its intent (the function-driven setup and remotes). */
public class OlderScreensTest extends IrTestBase {

    /**
     * Two NEC buttons named "power" and "volUp"; the brand flow and the TV remote test both use
     * them, and their codes are what lastIrCode is compared with.
     */
    private static final String OLD_TV_KEYS = "[{\"name\":\"power\",\"code\":\"20DF10EF\",\"type\":\"NEC\"},"
            + "{\"name\":\"volUp\",\"code\":\"20DF40BF\",\"type\":\"NEC\"}]";

    /**
     * Each entry in irCommands is JSON text, and the IR code is its "cmd" field. The list must not
     * be empty, so callers wait for a command before calling this.
     */
    private String lastIrCode() {
        String last = blaster.irCommands.get(blaster.irCommands.size() - 1);
        return com.google.gson.JsonParser.parseString(last).getAsJsonObject().get("cmd").getAsString();
    }

    @Test
    public void aBrandTapLoadsItsRemotesWhoseKeysAreTestedAndOneIsSaved() throws Exception {
        seedRoom();
        synchronized (backend) {
            // Brand LG has two TV models, and only "tv-lg-2" has buttons, which are the ones the
            // key test below sends.
            backend.remoteCatalogue.put("tv", new java.util.LinkedHashMap<>(Map.of("LG", List.of("tv-lg-1", "tv-lg-2"))));
        }
        catalogue("tv-lg-2", OLD_TV_KEYS);
        blasterOnline();
        // The extras pass the brand list, type, home, blaster uid and blaster room id, which the
        // brand screen needs when the test starts it without the screens before it.
        Intent start = new Intent(app, ConfigListActivity.class)
                .putStringArrayListExtra("list", new ArrayList<>(List.of("LG"))).putExtra("type", "tv")
                .putExtra("homeid", HOME).putExtra("deviceid", BLASTER_UID).putExtra("room_id", BLASTER);
        ConfigListActivity brands = Robolectric.buildActivity(ConfigListActivity.class, start).setup().get();
        layout(brands.getWindow().getDecorView());
        ListView list = brands.findViewById(R.id.config_list);
        // Taps the only row, "LG"; the screen shows a loading toast and hands the fetch to
        // CloudIRConfigService.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Loading Resources..", latestToast());
        // nextService skips other started services until it finds this class; runService then lets
        // the service's worker thread do the fetch.
        runService(CloudIRConfigService.class, nextService(CloudIRConfigService.class));
        AtomicReference<Intent> check = new AtomicReference<>();
        // compareAndSet stores only into an empty reference, so the first intent found is kept
        // while later polls return null.
        waitFor(() -> { check.compareAndSet(null, shadowOf(brands).getNextStartedActivity()); return check.get() != null; }, 10000);
        assertEquals(List.of("tv-lg-1", "tv-lg-2"), check.get().getStringArrayListExtra("keys"));

        CheckConfigActivity keys = Robolectric.buildActivity(CheckConfigActivity.class, check.get()).setup().get();
        // Total is 2 for the two LG models. The second Next would pass the end, so it gives a
        // toast and leaves model 2 ("tv-lg-2") shown.
        assertEquals("2", ((TextView) keys.findViewById(R.id.total)).getText().toString());
        keys.findViewById(R.id.next).performClick();
        keys.findViewById(R.id.next).performClick();
        assertEquals("Maximum Reached", latestToast());
        // Power test sends the shown model's "power" code. For "tv-lg-2" that is 20DF10EF from
        // OLD_TV_KEYS, and it reaches the blaster through the config service.
        keys.findViewById(R.id.power_test).performClick();
        runService(CloudIRConfigService.class, nextService(CloudIRConfigService.class));
        waitFor(() -> !blaster.irCommands.isEmpty(), 10000);
        assertEquals("20DF10EF", lastIrCode());
        // Marking the model as tested is sent to the cloud functions, which record it with
        // "tv-lg-2" as its uniqueKey.
        keys.findViewById(R.id.tested).performClick();
        runService(CloudIRConfigService.class, nextService(CloudIRConfigService.class));
        waitFor(() -> !functions.testedRemotes.isEmpty(), 10000);
        assertEquals("tv-lg-2", functions.testedRemotes.get(0).get("uniqueKey").getAsString());

        keys.findViewById(R.id.save).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        // With the name empty the screen refuses to save; this screen's toast is capitalised
        // differently from the newer flow's.
        name.findViewById(R.id.dialog_add_save).performClick();
        assertEquals("Enter a Valid Device Name", latestToast());
        ((EditText) name.findViewById(R.id.edittext)).setText("study tv");
        name.findViewById(R.id.dialog_add_save).performClick();
        // The typed name is saved upper-cased, and the remote's code field holds the model key.
        // This flow writes to the home's "irinfo" node rather than "info".
        DeviceIR saved = RealmController.getInstance().getdeviceIR("STUDY TV");
        assertEquals("tv-lg-2", saved.getCode());
        assertEquals(1, RealmController.getInstance().getRoomIR(BLASTER).getRemotes().size());
        assertTrue(((String) FirebaseDatabase.peekForTests(HOME + "/irinfo")).contains("STUDY TV"));
        assertEquals(MainActivity.class.getName(), shadowOf(keys).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOlderTvRemoteSendsItsKeysThroughTheRemoteFunction() throws Exception {
        seedRoom(remote("LIVING TV", "tv", "LG", "tv-lg-1", "d1"));
        catalogue("tv-lg-1", OLD_TV_KEYS);
        blasterOnline();
        runIrService(new Intent(app, AwsIRServiceClass.class));
        TvRemoteActivity tv = Robolectric.buildActivity(TvRemoteActivity.class,
                new Intent(app, TvRemoteActivity.class).putExtra("device_name", "LIVING TV")).setup().get();
        tv.findViewById(R.id.volUp).performClick();
        runService(CloudIRService.class, nextService(CloudIRService.class));
        waitFor(() -> "Volume Up Pressed".equals(latestToast()), 10000);
        assertEquals("20DF40BF", lastIrCode());
    }

    @Test
    public void favouriteChannelsAreTickedAndSaved() {
        // Built with no Intent extras and nothing seeded, so the channel rows come from the screen
        // itself.
        TvAllChannelsActivity all = Robolectric.buildActivity(TvAllChannelsActivity.class).setup().get();
        layout(all.getWindow().getDecorView());
        RecyclerView rv = all.findViewById(R.id.rv_channels);
        // Row 4 is tapped twice, which unticks it again, so only rows 1 and 5 are saved: "&tv"
        // then "mtv".
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.channel_card).performClick();
        rv.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.channel_card).performClick();
        rv.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.channel_card).performClick();
        rv.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.channel_card).performClick();
        all.findViewById(R.id.save).performClick();
        assertEquals("Saving Favourites", latestToast());
        // Idling lets the save run before the favourites are read back from Realm.
        idleFor(200);
        FavouritesIR favourites = RealmController.getInstance().getfavourites("favourites");
        List<String> names = new ArrayList<>();
        for (ChannelIR c : favourites.getList()) names.add(c.getChannelname());
        assertEquals(List.of("&tv", "mtv"), names);
        // Saving also finishes the screen.
        assertTrue(all.isFinishing());
    }

    @Test
    public void theOlderAcRemoteChangesTemperatureThroughTheFunctionAndKeepsItInTheCloud() throws Exception {
        seedRoom(remote("BEDROOM AC", "ac", "LG", "ac-lg-1", "d2"));
        catalogue("ac-lg-1", "[{\"name\":\"power\",\"code\":\"88C0051\",\"type\":\"LG_AC\"},{\"name\":\"23cool\",\"code\":\"8808C43\",\"type\":\"LG_AC\"}]");
        // The AC's state lives under the home, then the blaster uid, then the remote's id "d2". It
        // is seeded at 22 and cool before the screen opens, so the screen starts from those
        // values.
        String node = HOME + "/remotes/" + BLASTER_UID + "/d2";
        FirebaseDatabase.getInstance().getReference(node + "/temperature").setValue(22);
        FirebaseDatabase.getInstance().getReference(node + "/mode").setValue("cool");
        blasterOnline();
        runIrService(new Intent(app, AwsIRServiceClass.class));
        ActivityController<AcRemoteActivity> screen = Robolectric.buildActivity(AcRemoteActivity.class,
                new Intent(app, AcRemoteActivity.class).putExtra("device_name", "BEDROOM AC")).setup();
        AcRemoteActivity ac = screen.get();
        TextView temp = ac.findViewById(R.id.dis_temp);
        // Waits until the screen has read 22 from the cloud database, so the button below starts
        // from that value.
        waitFor(() -> temp.getText().toString().equals("22"), 10000);

        // Temperature up from 22 gives 23 with mode cool. The code sent is the "23cool" button's
        // 8808C43, and the power display reads "on".
        ac.findViewById(R.id.tempUp).performClick();
        runService(CloudIRService.class, nextService(CloudIRService.class));
        waitFor(() -> "Temperature increased Pressed".equals(latestToast()), 10000);
        assertEquals("23", temp.getText().toString());
        assertEquals("on", ((TextView) ac.findViewById(R.id.dis_power)).getText().toString());
        assertEquals("8808C43", lastIrCode());

        // Pausing and stopping the screen writes its state back: 23 for temperature, and the mode
        // is still "cool".
        screen.pause().stop();
        idleFor(200);
        assertEquals(23, ((Number) FirebaseDatabase.peekForTests(node + "/temperature")).intValue());
        assertEquals("cool", FirebaseDatabase.peekForTests(node + "/mode"));
    }

    @Test
    public void theOlderMusicRemoteSendsItsKeysThroughTheRemoteFunction() throws Exception {
        // A music system remote with one SONY button, "volUp", whose code 490 is what the blaster
        // must receive.
        seedRoom(remote("HALL MUSIC", "musicsystem", "SONY", "ms-sony-1", "d3"));
        catalogue("ms-sony-1", "[{\"name\":\"volUp\",\"code\":\"490\",\"type\":\"SONY\"}]");
        blasterOnline();
        runIrService(new Intent(app, AwsIRServiceClass.class));
        MusicSysRemoteActivity music = Robolectric.buildActivity(MusicSysRemoteActivity.class,
                new Intent(app, MusicSysRemoteActivity.class).putExtra("device_name", "HALL MUSIC")).setup().get();
        // The press goes through CloudIRService, which is run here. The check waits for the
        // screen's toast, then reads the last command that the blaster got.
        music.findViewById(R.id.volUp).performClick();
        runService(CloudIRService.class, nextService(CloudIRService.class));
        waitFor(() -> "Volume Up Pressed".equals(latestToast()), 10000);
        assertEquals("490", lastIrCode());
    }
}
