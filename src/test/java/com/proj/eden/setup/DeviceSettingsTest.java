/*
 * Checks the screen that lists one room's modules in three lists, switch boards, IR blasters and
 * RGB strips, using the room addRoomWithModules seeds. It is reached from the home menu, and
 * tapping a module opens the Wi-Fi change screen with that module's id, but only once mobile data
 * is off.
 */
package com.proj.eden.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.proj.eden.R;
import com.proj.eden.client.MainActivity;
import com.proj.eden.client.devicesettings.DeviceSettingsActivity;
import com.proj.eden.usersettings.ChangeWifiActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The device settings screen, a room's modules by kind. */
public class DeviceSettingsTest extends PhoneTest {

    @Test
    public void listsTheRoomsModulesFromTheHomeMenu() throws Exception {
        String roomId = addRoomWithModules("Hall");
        // homeMenu taps the config_module item of the home screen's popup menu, which should start
        // the settings screen.
        MainActivity main = homeMenu(R.id.config_module);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceSettingsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<DeviceSettingsActivity> settings = Robolectric.buildActivity(DeviceSettingsActivity.class, next).setup();
        View board = row(settings.get().findViewById(R.id.rvRooms), 0);
        assertEquals("Board 1", text(board, R.id.tvBoardTitle));
        // Rows show a label by module kind, not the stored names: the seeded "IR Blaster " and
        // "Smart RGB 1" appear as "IR Blaster Module" and "RGB Module".
        assertEquals("4 Switch Module", text(row(board.findViewById(R.id.rvDevices), 0), R.id.tvDeviceName));
        assertEquals("IR Blaster Module", text(row(settings.get().findViewById(R.id.rvIrDevices), 0), R.id.tvDeviceName));
        assertEquals("RGB Module", text(row(settings.get().findViewById(R.id.rvRgbDevices), 0), R.id.tvDeviceName));
        settings.destroy();
    }

    @Test
    public void eachRowOpensTheWifiChangeForItsModuleOnceMobileDataIsOff() throws Exception {
        String roomId = addRoomWithModules("Hall");
        ActivityController<DeviceSettingsActivity> settings = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class).putExtra(DeviceSettingsActivity.ROOM_ID, roomId)).setup();
        RecyclerView blasters = settings.get().findViewById(R.id.rvIrDevices);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With mobile data on, the tap only shows a toast and starts nothing.
        shadowOf(phone).setDataEnabled(true);
        row(blasters, 0).performClick();
        idleFor(100);
        assertEquals("Please turn off mobile data", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings.get()).getNextStartedActivity());

        shadowOf(phone).setDataEnabled(false);
        row(blasters, 0).performClick();
        idleFor(100);
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(ChangeWifiActivity.class.getName(), next.getComponent().getClassName());
        // The first IR row belongs to the seeded blaster d4e5f6, and the RGB row checked next to
        // f7a8b9.
        assertEquals("d4e5f6", next.getStringExtra("deviceId"));
        row(settings.get().findViewById(R.id.rvRgbDevices), 0).performClick();
        idleFor(100);
        assertEquals("f7a8b9", shadowOf(settings.get()).getNextStartedActivity().getStringExtra("deviceId"));
        settings.destroy();
    }
}
