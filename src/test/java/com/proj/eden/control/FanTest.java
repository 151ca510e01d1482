/*
 * Checks two kinds of fan control from a room tile. The first is a fan module on pin 16, whose pin
 * state carries the speed. The second is a touch panel's fan on pin 1, which keeps on/off in its
 * state and the 0–100 level in its register. Each test taps the tile's switch_fan_state view or
 * drags its IndicatorSeekBar, then waits until the SimulatedModule and the tile's selected and
 * enabled flags agree. The slider is disabled right after a tap and is enabled again once the
 * command settles, so the waits include isEnabled before the next step.
 */
package com.proj.eden.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.proj.eden.R;
import com.proj.eden.host.Home;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.SimulatedModule;

/** A fan (pin 16) and a touch panel's fan: on, off and speed, from their tiles. */
public class FanTest extends ControlTestBase {
    private static final String FAN = "EDEN4F0042";
    private static final String PANEL = "EDENS4F1007";

    private static IndicatorSeekBar slider(View tile) {
        return tile.findViewById(R.id.seek_fan_state);
    }

    @Test
    public void aFanTurnsOnAtFullSpeedTakesTheSpeedOfItsSliderAndResumesItAfterOff() throws Exception {
        home.module(home.room("Hall"), FAN, "EDEN_4F", "16:Ceiling fan", "4:Light");
        openHome();
        openRoom(1);
        SimulatedModule fan = Home.module(FAN);
        View tile = tile(FAN, 16);

        tile.findViewById(R.id.switch_fan_state).performClick();
        // Turning on goes to full speed: pin state 4 with the slider at 100.
        waitFor(() -> fan.state(16) == 4 && tile.isSelected(), 5000);
        assertEquals(100, slider(tile).getProgress());
        assertTrue(slider(tile).isEnabled());

        drag(slider(tile), 50);
        // Slider 50 maps to state 2, half of the full-speed 4.
        waitFor(() -> fan.state(16) == 2 && slider(tile).isEnabled(), 5000);
        assertEquals(50, slider(tile).getProgress());

        tile.findViewById(R.id.switch_fan_state).performClick();
        waitFor(() -> fan.state(16) == 0 && !tile.isSelected(), 5000);
        // The register keeps 2 while the state is 0, so the next tap resumes at speed 2, not 4.
        assertEquals("the speed is kept", 2, fan.reg(16));
        tile.findViewById(R.id.switch_fan_state).performClick();
        waitFor(() -> fan.state(16) == 2 && tile.isSelected(), 5000);
    }

    @Test
    public void offlineTheFanIsSetAtTheModuleItself() throws Exception {
        home.module(home.room("Hall"), FAN, "EDEN_4F", "16:Ceiling fan");
        openHomeOffline();
        openRoom(1);

        tile(FAN, 16).findViewById(R.id.switch_fan_state).performClick();
        waitFor(() -> tile(FAN, 16).isSelected(), 5000);
        assertEquals("Local", ShadowToast.getTextOfLatestToast());
        assertEquals(100, slider(tile(FAN, 16)).getProgress());
        synchronized (backend) {
            // Offline, the tap becomes a local RPC write of state 4, the full-speed value,
            // recorded by the backend exactly as sent.
            assertTrue(backend.requests.toString(), backend.requests.contains("POST /rpc/gpioWriteLocal {\"pin\":16,\"state\":4}"));
        }
    }

    @Test
    public void aTouchPanelsFanTurnsOnAndItsSliderSetsItsLevel() throws Exception {
        home.module(home.room("Hall"), PANEL, "EDEN_S4F1", "1:Ceiling fan", "2:Light");
        openHome();
        openRoom(1);
        SimulatedModule panel = Home.module(PANEL);
        View tile = tile(PANEL, 1);
        // A logcate view on pin 2's tile is taken as the mark of a plain switch, not a fan tile.
        assertTrue("pin 2 is a plain switch", tile(PANEL, 2).findViewById(R.id.logcate) != null);

        tile.findViewById(R.id.switch_fan_state).performClick();
        // Unlike the fan module, the panel turns on with state 1 and puts the level, 100, in its
        // register.
        waitFor(() -> panel.state(1) == 1 && panel.reg(1) == 100 && tile.isSelected(), 5000);
        waitFor(() -> slider(tile).isEnabled(), 5000);
        assertEquals(100, slider(tile).getProgress());

        drag(slider(tile), 40);
        waitFor(() -> panel.reg(1) == 40 && slider(tile).isEnabled(), 5000);
        // Dragging changes only the register, and the state stays 1.
        assertEquals(1, panel.state(1));
        assertEquals(40, slider(tile).getProgress());

        tile.findViewById(R.id.switch_fan_state).performClick();
        waitFor(() -> panel.state(1) == 0 && !tile.isSelected(), 5000);
    }

    @Test
    public void withoutInternetATouchPanelsFanTapEndsItsWait() throws Exception {
        home.module(home.room("Hall"), PANEL, "EDEN_S4F1", "1:Ceiling fan");
        openHome();
        openRoom(1);
        View tile = tile(PANEL, 1);
        tile.findViewById(R.id.switch_fan_state).performClick();
        waitFor(() -> Home.module(PANEL).state(1) == 1 && slider(tile).isEnabled(), 5000);

        System.setProperty("eden.internet", "127.0.0.1:9");                   // the internet goes
        tile.findViewById(R.id.switch_fan_state).performClick();
        // The slider locks at once on the tap and must unlock within 5000 ms even though no
        // command gets through; the panel stays on.
        assertFalse(slider(tile).isEnabled());
        waitFor(() -> slider(tile).isEnabled(), 5000);
        assertEquals("still on", 1, Home.module(PANEL).state(1));
    }
}
