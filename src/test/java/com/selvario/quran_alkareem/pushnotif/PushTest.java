/*
 * Feeds data-only Firebase messages straight into PushMessageService and checks the notification
 * it posts, the activity its content intent starts, and where MainActivity forwards that intent.
 * When a message posts no notification, push returns null; the tests use this for malformed verse
 * references and language mismatches. The last test checks that the push preference controls both
 * the subscribed topics and whether the service component is enabled.
 */
package com.selvario.quran_alkareem.pushnotif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.selvario.quran_alkareem.*;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * These are created again for each test, since JUnit makes a new instance for every test
     * method.
     */
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    PushMessageService service = Robolectric.buildService(PushMessageService.class).create().get();

    /**
     * Keys and values alternate in kv; cancelling everything first makes index 0 the notification
     * from this message alone.
     */
    private Notification push(String... kv) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        nm.cancelAll();
        service.onMessageReceived(new RemoteMessage(data));
        return shadowOf(nm).size() == 0 ? null : shadowOf(nm).getNotification(0);
    }

    /**
     * Fires the notification's PendingIntent and returns the activity start it caused.
     */
    private Intent tap(Notification n) throws Exception {
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushedVerseOpensReader() throws Exception {
        Notification n = push("title", "Verse of the day", "body", "Read it", "open_ayat", "17:10");
        assertEquals("Verse of the day", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read it", n.extras.getString(Notification.EXTRA_TEXT));
        Intent i = tap(n);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // MainActivity reads the tapped intent and forwards to the reader with sura 17 and verse
        // 10, taken from "17:10".
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SouratesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(17, open.getIntExtra("selectedSurah", -1));
        assertEquals(10, open.getIntExtra("selectedAyat", -1));
        SouratesActivity reader = Robolectric.buildActivity(SouratesActivity.class, open).setup().get();
        // The pager opens on the same index as the selectedSurah extra.
        assertEquals(17, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void actionsAndLanguageFilter() throws Exception {
        // An empty lang applies no language filter, and open_url becomes an ACTION_VIEW on that
        // address.
        Intent i = tap(push("title", "News", "body", "b", "open_url", "https://example.org/a", "lang", ""));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());

        // ayat_selection replaces the pushed title ("ignored") with the sura and verse, and fills
        // the body from the verse text.
        Notification n = push("ayat_selection", "1:255", "title", "ignored", "lang", "en");
        assertEquals("Sura 1 Verse 255", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Allah - there is no deity except Him"));
        i = tap(n);
        assertEquals(1, i.getIntExtra("num_sura", -1));
        assertEquals(255, i.getIntExtra("num_ayat", -1));

        // References must have the form "sura:verse"; a dash or a third part drops the message.
        assertNull(push("title", "t", "body", "b", "open_ayat", "2-255"));
        assertNull(push("title", "t", "body", "b", "ayat_selection", "1:2:3"));
        // lang must match the app's language: with no stored preference "en" passes and "fr" is
        // dropped, and storing "fr" reverses that.
        assertNull(push("title", "t", "body", "b", "lang", "fr"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lang", "fr").commit();
        assertNotNull(push("title", "t", "body", "b", "lang", "fr"));
        assertNull(push("title", "t", "body", "b", "lang", "en"));
    }

    @Test
    public void topicsFollowPushPreference() {
        ComponentName c = new ComponentName(app, PushMessageService.class);
        // With pushes off, there are no topics and the service component is disabled; turning them
        // on subscribes two topics, quran_alkareem among them, and enables the component again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_push_notif", false).commit();
        ((QuranApplication) app).registerFirebasePush();
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(c));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_push_notif", true).commit();
        ((QuranApplication) app).registerFirebasePush();
        assertEquals(2, FirebaseMessaging.getInstance().topics.size());
        assertTrue(FirebaseMessaging.getInstance().topics.contains("quran_alkareem"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(c));
    }
}
