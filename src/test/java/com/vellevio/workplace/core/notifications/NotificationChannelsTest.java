/*
 * Checks that the app's four notification channels, with fixed ids and names from string
 * resources, are registered in three cases: at start, after the MDM register broadcast once they
 * have been deleted, and with current names after a locale change. Each check compares the full
 * set of registered channels by id and name, so an extra or a missing channel also fails.
 */
package com.vellevio.workplace.core.notifications;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest extends AppTestBase {

    @Test
    public void channelsAreRegisteredAtTheStartOnTheMdmBroadcastAndOnALocaleChange() throws Exception {
        startApp();
        assertChannelsInCurrentLanguage();

        deleteChannels();
        // The broadcast is limited to the app's own package, and idling the main looper lets its
        // receiver run before the check.
        context.sendBroadcast(new Intent("com.vellevio.android.mdm.REGISTER_NOTIFICATION_CHANNELS").setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertChannelsInCurrentLanguage();

        // Names an earlier language left: the locale change registers the channels again with the current strings.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            // Creating a channel with an existing id updates its name, so every channel now
            // carries an "Alt " name that the locale change must replace.
            manager.createNotificationChannel(new NotificationChannel(channel.getId(), "Alt " + channel.getName(), channel.getImportance()));
        }
        context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertChannelsInCurrentLanguage();
    }

    private void assertChannelsInCurrentLanguage() {
        // TreeMaps compare equal by contents whatever the insertion order, so the order in which
        // channels are listed does not matter.
        Map<String, String> expected = new TreeMap<>();
        expected.put("File Operations", context.getString(R.string.notification_channel_file_operations));
        expected.put("Security", context.getString(R.string.notification_channel_security));
        expected.put("Download", context.getString(R.string.notification_channel_download));
        expected.put("Printing", context.getString(R.string.notification_channel_printing));
        Map<String, String> registered = new TreeMap<>();
        for (NotificationChannel channel : context.getSystemService(NotificationManager.class).getNotificationChannels()) {
            registered.put(channel.getId(), channel.getName().toString());
        }
        assertEquals(expected, registered);
    }

    /**
     * Deletes every registered channel, so the broadcast that follows has to create them all
     * again.
     */
    private void deleteChannels() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            manager.deleteNotificationChannel(channel.getId());
        }
    }
}
