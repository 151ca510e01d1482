/*
 * Drives a curtain module's two window pins from their room tiles and checks the simulated
 * module's pin state and each tile's selected look. Each test seeds one module in the Hall, opens
 * the home and then room tab 1, and only then looks up tiles, so that order has to be kept.
 */
package com.proj.eden.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.proj.eden.R;
import com.proj.eden.RxBus;
import com.proj.eden.events.ModuleMoveEvent;
import com.proj.eden.host.Home;

import org.junit.Test;

import standin.SimulatedModule;

/** A curtain's Open and Close tiles move it while held; letting go stops it. */
public class CurtainTest extends ControlTestBase {
    private static final String CURTAIN = "EDENC00012";

    @Test
    public void holdingOpenOrCloseMovesTheCurtainAndLettingGoStopsIt() throws Exception {
        home.module(home.room("Hall"), CURTAIN, "EDEN_C", "4:Window", "5:Window");
        openHome();
        openRoom(1);
        SimulatedModule curtain = Home.module(CURTAIN);
        View open = tile(CURTAIN, 4), close = tile(CURTAIN, 5);
        assertEquals("Open", ((TextView) open.findViewById(R.id.tvSwitchName)).getText().toString());
        assertEquals("Close", ((TextView) close.findViewById(R.id.tvSwitchName)).getText().toString());

        touch(open, MotionEvent.ACTION_DOWN);
        // Pressing down on its own must raise pin 4 to 1; the module is not waiting for a release.
        waitFor(() -> curtain.state(4) == 1, 5000);
        assertTrue(open.isSelected());
        touch(open, MotionEvent.ACTION_UP);
        waitFor(() -> curtain.state(4) == 0, 5000);
        assertFalse(open.isSelected());

        touch(close, MotionEvent.ACTION_DOWN);
        waitFor(() -> curtain.state(5) == 1, 5000);
        // A cancelled touch, such as a finger sliding off the tile, must stop the curtain just as
        // a lift does.
        touch(close, MotionEvent.ACTION_CANCEL);
        waitFor(() -> curtain.state(5) == 0, 5000);
    }

    @Test
    public void whileModulesAreMovedTheCurtainIsNotMoved() throws Exception {
        home.module(home.room("Hall"), CURTAIN, "EDEN_C", "4:Window", "5:Window");
        openHome();
        openRoom(1);
        // The move event puts the room into module-moving mode, and the short idle lets it reach
        // the tiles before the touch.
        RxBus.INSTANCE.publish(new ModuleMoveEvent("Move"));
        idleFor(100);

        touch(tile(CURTAIN, 4), MotionEvent.ACTION_DOWN);
        // A fixed sleep is used instead of a wait because the check is that nothing happens: no
        // request topic for this module may appear within a second.
        Thread.sleep(1000);
        assertTrue(Home.module(CURTAIN).requests.stream().noneMatch(r -> r.startsWith(CURTAIN + "/request")));
        assertFalse(tile(CURTAIN, 4).isSelected());
    }
}
