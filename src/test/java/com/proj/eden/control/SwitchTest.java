/*
 * Checks the plain switch tile. Online, taps toggle a pin through the cloud and the tile's
 * selected look follows the SimulatedModule's state. Offline, a tap becomes a single local RPC
 * write. In move mode a tap sends nothing, and in edit mode it opens the rename dialog instead.
 * Each test seeds one module in the Hall, opens the home and room tab 1, and reads tiles by module
 * id and pin.
 */
package com.proj.eden.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.proj.eden.R;
import com.proj.eden.RxBus;
import com.proj.eden.events.ModuleMoveEvent;
import com.proj.eden.events.SwitchEditEvent;
import com.proj.eden.host.Home;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import standin.SimulatedModule;

/** A switch tile turns its module's pin on and off, through the cloud or, offline, at the module. */
public class SwitchTest extends ControlTestBase {
    private static final String UID = "EDEN4A0117";

    @Test
    public void aTapTurnsTheSwitchOnAndAnotherOffThroughTheCloud() throws Exception {
        // The third part of "4:Lamp:lamp" names the tile's icon, checked below against
        // R.drawable.lamp.
        home.module(home.room("Hall"), UID, "EDEN_4", "4:Lamp:lamp", "5:Socket");
        openHome();
        SimulatedModule module = Home.module(UID);
        // Pin 5 is on before the room opens, so the tile has to pick up existing state.
        module.press(5, 1);
        openRoom(1);
        waitFor(() -> tile(UID, 5).isSelected(), 5000);
        ImageView icon = tile(UID, 4).findViewById(R.id.button_icon);
        assertEquals("the appliance's icon", R.drawable.lamp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(tile(UID, 4).isSelected());

        tile(UID, 4).performClick();
        waitFor(() -> module.state(4) == 1 && tile(UID, 4).isSelected(), 5000);
        tile(UID, 4).performClick();
        waitFor(() -> module.state(4) == 0 && !tile(UID, 4).isSelected(), 5000);
        assertEquals("the other switch is left alone", 1, module.state(5));
    }

    @Test
    public void offlineATapGoesToTheModuleAtItsLocalAddress() throws Exception {
        home.module(home.room("Hall"), UID, "EDEN_4", "4:Lamp", "5:Socket");
        openHomeOffline();
        openRoom(1);

        tile(UID, 5).performClick();
        waitFor(() -> tile(UID, 5).isSelected(), 5000);
        assertEquals("Local", ShadowToast.getTextOfLatestToast());
        synchronized (backend) {
            List<String> writes = backend.requests.stream().filter(r -> r.contains("gpioWriteLocal")).collect(Collectors.toList());
            // Exactly one local write is expected, pin 5 set to 1, and index 0 of the backend's
            // pin 5 entry must hold the new state.
            assertEquals(List.of("POST /rpc/gpioWriteLocal {\"pin\":5,\"state\":1}"), writes);
            assertEquals(1, backend.gpio.get(5)[0]);
        }
    }

    @Test
    public void whileModulesAreMovedATapSwitchesNothingAndInEditModeItOpensTheRenameDialog() throws Exception {
        home.module(home.room("Hall"), UID, "EDEN_4", "4:Lamp");
        openHome();
        openRoom(1);

        RxBus.INSTANCE.publish(new ModuleMoveEvent("Move"));
        idleFor(100);
        tile(UID, 4).performClick();
        // Cancel ends move mode before Edit starts edit mode. The first tap, made while moving,
        // must do nothing.
        RxBus.INSTANCE.publish(new ModuleMoveEvent("Cancel"));
        RxBus.INSTANCE.publish(new SwitchEditEvent("Edit"));
        idleFor(100);
        tile(UID, 4).performClick();
        idleFor(100);

        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SwitchDialog"));
        // A one-second sleep gives any stray request time to arrive, since the checks are that
        // none came and pin 4 stayed 0.
        Thread.sleep(1000);
        assertTrue(Home.module(UID).requests.stream().noneMatch(r -> r.startsWith(UID + "/request")));
        assertEquals(0, Home.module(UID).state(4));
    }
}
