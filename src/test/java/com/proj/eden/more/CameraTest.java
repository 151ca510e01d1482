/*
 * Drives the camera screen from end to end. Each test builds a Porch room with one camera record,
 * saved as the login would save it, and registers a camera in CameraRegistry under the same id and
 * password. The test then taps through the home screen to CameraActivity and checks what reaches
 * Robolectric's video decoder, the speaker and the camera itself. Setup installs a decoder that
 * copies every input unit into decoded, and a listener that appends all played PCM to speaker. The
 * app's threads write both while the test polls them. Teardown stops playback before
 * disconnecting, then empties every global registry that setup filled.
 */
package com.proj.eden.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.view.TextureView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.CameraActivity;
import com.proj.eden.client.ControlFragment;
import com.proj.eden.client.MainActivity;
import com.proj.eden.client.RoomInfoFragment;
import com.proj.eden.host.Home;
import com.proj.eden.host.HostTest;
import com.utils.CameraRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.WebRtcNsStandIn;

/**
 * A room's camera, opened from the room's page: live video with its sound and talk-back,
 * a snapshot, a recording; a wrong camera password. The phone's video decoder, speaker and microphone are
 * Robolectric's (the test records what reaches the decoder and the speaker, and speaks into the microphone);
 * the camera is the SDK stand-in's (com.utils.CameraRegistry).
 */
@Config(shadows = WebRtcNsStandIn.class, instrumentedPackages = "com.Engine.nsEngine")
public class CameraTest extends HostTest {
    /**
     * CAM and PWD go both into the saved camera record and into the registry entry, so the login
     * succeeds only while the two match.
     */
    static final String CAM = "EDENCAM-0042";
    static final String PWD = "porch-cam-7";
    /** H.264 access units: a key frame (SPS + IDR slice) and predicted frames. */
    static final byte[] KEY = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x65, (byte) 0x88, 0x10, 0x21};
    /**
     * P1 and P2 differ only in their last bytes, so the test can tell which predicted frame the
     * decoder received.
     */
    static final byte[] P1 = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x01, 0x02};
    static final byte[] P2 = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x03, 0x04};
    /**
     * The recording's units use bytes that differ from the live frames, so a decoded unit shows
     * which stream it came from.
     */
    static final byte[] REC_KEY = {0, 0, 0, 1, 0x65, (byte) 0x88, 0x77, 0x66};
    static final byte[] REC_P = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x55, 0x44};

    /**
     * Home sets up the room and the sign-in; leave() closes it.
     */
    final Home home = new Home();
    /**
     * The decoder callback fills this list while the test polls its size, so it is a copy-on-write
     * list.
     */
    final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    /**
     * Collects everything any AudioTrack plays; the listener writes to it under its own monitor.
     */
    final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    /**
     * The listener is kept in a field so that leave() removes the same instance it added.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener speakerListener = (track, data, format) -> {
        synchronized (speaker) {
            speaker.write(data, 0, data.length);
        }
    };
    /**
     * The registered camera: tests queue audio and recordings on it and read back the talk-back it
     * received.
     */
    CameraRegistry.Camera camera;
    /**
     * Stays null until open() runs; leave() presses stop and disconnect only when it is set.
     */
    CameraActivity screen;

    @Before
    public void porchWithACamera() {
        // These flags are statics on companion objects and outlive a test, so each starts false
        // and at tab 0; tapCameraInPorch relies on camera_check being set only by its own tap.
        MainActivity.Companion.setCamera_check(false);
        MainActivity.Companion.setNotify_check(false);
        ControlFragment.Companion.setTabposition(0);
        home.room("Porch");
        home.signIn(app, false);
        // as the login restores <home>/camerainfo
        RealmController.getInstance().saveAllCameraRoom("[{\"roomCameraName\":\"Porch\",\"ipAddress\":\"10.0.0.9\","
                + "\"mqttEndPoint\":\"\",\"cameraDevice\":[{\"appliance_name\":\"Front door\",\"type\":\"camera\","
                + "\"id\":\"" + CAM + "\",\"password\":\"" + PWD + "\"}]}]");
        // Frames are queued as P1, KEY, P2, and the live test expects KEY then P2, so the
        // predicted frame before the first key frame must never reach the decoder.
        camera = CameraRegistry.add(CAM, PWD, CameraRegistry.AUTH_ADMIN).addFrame(P1).addFrame(KEY).addFrame(P2);
        // The CodecConfig gives 4096-byte input and output buffers. Each input buffer the app
        // queues becomes one entry of decoded, so entries match the units as the app fed them.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            // Copies the bytes between the buffer's position and limit, so the list entry keeps
            // them after the callback returns.
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(unit);
        }));
        // The listener is added through the shadow, so audio written to any AudioTrack the app
        // creates reaches speaker.
        ShadowAudioTrack.addAudioDataListener(speakerListener);
    }

    @After
    public void leave() {
        if (screen != null) {
            // stop what plays (the app's threads), then hang up
            if (text(R.id.btn_livevideo).equals(screen.getString(R.string.btn_videostop))) click(R.id.btn_livevideo);
            if (text(R.id.btn_recordvideo).equals(screen.getString(R.string.btn_videostop))) click(R.id.btn_recordvideo);
            // Hangs up only after both streams have stopped.
            click(R.id.btn_disconnect);
        }
        // Registry, codecs, listener and microphone source are process-wide, so they are cleared
        // here; otherwise the next test would see this test's camera and decoder.
        CameraRegistry.clear();
        ShadowMediaCodec.clearCodecs();
        ShadowAudioTrack.removeAudioDataListener(speakerListener);
        ShadowAudioRecord.clearSource();
        // The camera tap sets this flag true, so it is reset after every test.
        MainActivity.Companion.setCamera_check(false);
        home.close();
    }

    /** The home screen, the Porch tab, the camera's button on the room's page; returns the intent it started. */
    private Intent tapCameraInPorch() {
        // setup() runs the activity through create, start and resume; idleFor lets the work it
        // posted run before the tabs are touched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(100);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idleFor(100);
        RoomInfoFragment porch = null;
        // Walks the pages inside each ControlFragment; if several pages are named Porch, the last
        // one wins, and none at all fails the assertion.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ControlFragment)) continue;
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof RoomInfoFragment && ((RoomInfoFragment) page).getRoomInfo().getRoomName().equals("Porch")) {
                    porch = (RoomInfoFragment) page;
                }
            }
        }
        assertNotNull("the Porch page", porch);
        // rootLayout lists the room's cameras in saved order, so child 0 is the Front door entry
        // from the JSON saved in setup.
        LinearLayout cameras = porch.requireView().findViewById(R.id.rootLayout);
        assertEquals("Front door", ((TextView) cameras.getChildAt(0)).getText().toString());
        // The click starts CameraActivity from MainActivity; the started intent is read from the
        // shadow and passed to open(), so the screen gets whatever extras the room page put in it.
        cameras.getChildAt(0).performClick();
        assertTrue("the home screen stays while the camera is open", MainActivity.Companion.getCamera_check());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the camera screen; the phone's TextureView has its rendering surface (as a drawn view does). */
    private void open(Intent intent) {
        screen = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        TextureView view = screen.findViewById(R.id.playerView);
        // The texture is set only when none exists, so a surface the app already attached is kept.
        if (view.getSurfaceTexture() == null) view.setSurfaceTexture(new SurfaceTexture(0));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private void loggedIn() throws InterruptedException {
        // Polls the login status label for up to five seconds; any other text at the deadline
        // fails the test.
        waitFor(() -> text(R.id.tv_status_login).equals("Connected"), 5000);
    }

    /**
     * Builds 20 ms of 16-bit little-endian mono audio: a 440 Hz sine at 8000 samples per second,
     * so 160 samples in 320 bytes. For sample i, (byte) v keeps the low byte and v >> 8 the
     * sign-extended high byte; amplitudes up to 8000 fit in 16 bits.
     */
    private static byte[] tone(int amplitude) {
        byte[] pcm = new byte[320];
        for (int i = 0; i < 160; i++) {
            int v = (int) (amplitude * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    @Test
    public void aRoomsCameraPlaysLiveWithSoundAndTalkBack() throws Exception {
        // Queues 150 chunks, three seconds of camera audio. Chunks 0, 10, 20 and every tenth one
        // after have amplitude 100; all the others have 8000.
        for (int i = 0; i < 150; i++) camera.addAudio(tone(i % 10 == 0 ? 100 : 8000));
        byte[] voice = tone(3000);
        // Every microphone read gets the same voice chunk copied to its start and reports the full
        // requested size, so a 320-byte read yields exactly one copy of voice.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                System.arraycopy(voice, 0, data, offset, Math.min(size, voice.length));
                return size;
            }
        });
        open(tapCameraInPorch());
        loggedIn();
        assertEquals("Administrator", text(R.id.tv_status_user));
        idleFor(1000);          // live video starts a second after the screen opened

        // Only two units are awaited: KEY and then P2, since P1 comes before the first key frame.
        waitFor(() -> decoded.size() >= 2, 5000);
        assertArrayEquals("decoding starts at the key frame", KEY, decoded.get(0));
        assertArrayEquals(P2, decoded.get(1));
        // 640 bytes is two 20 ms chunks of talk-back; the first 320 must equal the microphone's
        // tone.
        waitFor(() -> camera.getReceivedTalk().length >= 640, 5000);
        assertTrue("the camera hears the phone", camera.isTalkOpen());
        assertArrayEquals(voice, Arrays.copyOf(camera.getReceivedTalk(), 320));
        // At least one 320-byte chunk of the camera's audio must reach the speaker within ten
        // seconds.
        waitFor(() -> speaker.size() >= 320, 10000);
        assertEquals(screen.getString(R.string.btn_videostop), text(R.id.btn_livevideo));

        // A second tap on the live button stops live video and closes talk-back. The label
        // reverts, so leave() does not tap it again.
        click(R.id.btn_livevideo);
        assertFalse("stopping ends talk-back", camera.isTalkOpen());
        assertEquals(screen.getString(R.string.btn_livevideo), text(R.id.btn_livevideo));
    }

    @Test
    public void aSnapshotTheCameraTakesIsShown() throws Exception {
        open(tapCameraInPorch());
        loggedIn();
        // ImageIO encodes a 64×48 RGB image, all black since nothing draws on it, as JPEG. The
        // expected Bitmap is decoded from the same bytes, and sameAs compares size and pixels.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        camera.snapshot(jpeg.toByteArray());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        ImageView image = screen.findViewById(R.id.imageView);
        // The poll waits for a BitmapDrawable of the snapshot's width, so a drawable the view
        // already held does not end the wait.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == picture.getWidth(), 5000);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(picture));
    }

    @Test
    public void theRecordingPlaysAfterLiveVideoIsStopped() throws Exception {
        // The camera holds one recording of two units, REC_KEY then REC_P.
        camera.addRecording("20170417000000", Arrays.asList(REC_KEY, REC_P));
        open(tapCameraInPorch());
        loggedIn();
        idleFor(1000);
        // Live video must have started decoding before it is stopped; otherwise the stop tap would
        // come before playback.
        waitFor(() -> decoded.size() >= 1, 5000);
        click(R.id.btn_livevideo);
        // The recording button is enabled once live video has been stopped.
        assertTrue(((Button) screen.findViewById(R.id.btn_recordvideo)).isEnabled());
        Thread.sleep(300);          // the user's next tap; the live decoder has ended by then
        // Emptied so the assertions below see only the recording's units.
        decoded.clear();

        click(R.id.btn_recordvideo);
        assertEquals(screen.getString(R.string.btn_videostop), text(R.id.btn_recordvideo));
        // While a recording plays, the live button is disabled.
        assertFalse("no live video while a recording plays", screen.findViewById(R.id.btn_livevideo).isEnabled());
        waitFor(() -> decoded.size() >= 2, 5000);
        assertArrayEquals(REC_KEY, decoded.get(0));
        assertArrayEquals(REC_P, decoded.get(1));
    }

    @Test
    public void aWrongCameraPasswordIsSaidAndNothingPlays() throws Exception {
        // Registers CAM again under a password that differs from the saved record's, so the app
        // logs in with a password the camera does not accept.
        CameraRegistry.add(CAM, "another-pass", CameraRegistry.AUTH_ADMIN).addFrame(KEY);
        open(tapCameraInPorch());
        waitFor(() -> text(R.id.tv_status_login).equals("Wrong password"), 5000);
        // Idles past the one second after which live video would start, so a live start would have
        // happened by now.
        idleFor(1000);
        assertEquals("No user", text(R.id.tv_status_user));
        assertFalse(screen.findViewById(R.id.btn_livevideo).isEnabled());
        // Gives the app's threads time to reach the decoder if they were going to.
        Thread.sleep(300);
        assertTrue("no video", decoded.isEmpty());
    }
}
