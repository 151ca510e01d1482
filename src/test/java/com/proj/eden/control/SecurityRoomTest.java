/*
 * Checks that opening the SECURITY ROOM tab also requests its module's power shadow, and that the
 * cloud link then publishes one AwsPowerShadowSubscribe per pin on RxBus. Opening another room
 * sends only the ordinary shadow get. The test subscribes before opening the room and disposes the
 * subscription in finally, so a failed assertion leaves no listener on the bus.
 */
package com.proj.eden.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.proj.eden.RxBus;
import com.proj.eden.events.AwsPowerShadowSubscribe;
import com.proj.eden.host.Home;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.Disposable;

/**
 * Opening the room named "SECURITY ROOM" also asks its modules for their power shadow, and the
 * cloud link hands each pin's reported state on (AwsPowerShadowSubscribe; nothing on screen listens to it).
 */
public class SecurityRoomTest extends ControlTestBase {
    private static final String GUARD = "EDEN4S0005";
    private static final String HALL = "EDEN4A0117";

    @Test
    public void theSecurityRoomAsksItsModulesForTheirPowerStateAndNoOtherRoomDoes() throws Exception {
        home.module(home.room("SECURITY ROOM"), GUARD, "EDEN_4", "4:Siren", "5:Door lock");
        home.module(home.room("Hall"), HALL, "EDEN_4", "4:Lamp");
        openHome();
        Home.module(GUARD).press(5, 1);
        // A copy-on-write list, because events may be added on another thread while waitFor reads
        // its size.
        List<AwsPowerShadowSubscribe> heard = new CopyOnWriteArrayList<>();
        Disposable listening = RxBus.INSTANCE.listen(AwsPowerShadowSubscribe.class).subscribe(heard::add);
        try {
            openRoom(1);
            // Two events, one for each of the module's pins. Pin 5 was pressed on, so it reports 1
            // and pin 4 reports 0.
            waitFor(() -> heard.size() == 2, 5000);
            for (AwsPowerShadowSubscribe e : heard) {
                assertEquals(GUARD, e.getDeviceId());
                assertEquals("pin " + e.getPin(), e.getPin() == 5 ? 1 : 0, e.getState());
            }
            waitFor(() -> tile(GUARD, 5).isSelected(), 5000);

            openRoom(2);
            waitFor(() -> Home.module(HALL).requests.stream().anyMatch(r -> r.startsWith("$aws/things/" + HALL + "/shadow/get")), 5000);
            assertTrue(Home.module(HALL).requests.stream().noneMatch(r -> r.contains("shadow/power")));
        } finally {
            listening.dispose();
        }
    }
}
