/*
 * Drives the reader's left sidebar, its Play Store helper and its ad handling under Robolectric,
 * checking which intent each action starts. The field initializers build and set up one
 * SouratesActivity for each test instance, and the helpers share it. menu taps a sidebar row,
 * optionally presses a button on the dialog that follows, drains the main looper and returns the
 * next started intent. install and handles prepare the shadow package manager before the calls
 * that query it. The second test checks that the ad view stays hidden through connectivity
 * broadcasts, paging and teardown.
 */
package com.selvario.quran_alkareem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LinksAdsTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() takes the activity through create, start, resume and visible, so the views the tests
     * query already exist. JUnit creates a new instance for each test method, so each test gets a
     * fresh activity.
     */
    ActivityController<SouratesActivity> ctl = Robolectric.buildActivity(SouratesActivity.class).setup();
    SouratesActivity a = ctl.get();

    private Intent menu(int pos, int button) {
        // Clearing first makes the returned intent the one caused by this tap. The result is null
        // when the tap starts nothing, as with the negative button.
        shadowOf(a).clearNextStartedActivities();
        ListView lv = a.findViewById(R.id.lvLeftMenu);
        // The row view is built from the adapter only to be handed to the click listener. The
        // position is also passed as the id.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        // A button of 0 means the entry starts its intent at once, with no dialog to confirm, as
        // entry 6 does.
        if (button != 0)
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Posted work must run before the started activity is recorded, so the main looper is
        // drained before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Registers a package with the given versionCode. The test installs the same name twice to see
     * the link change with the version.
     */
    private void install(String pkg, int version) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionCode = version;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    /**
     * Makes a VIEW intent for exactly this URI resolve to a placeholder activity, so code that
     * checks whether an intent can be handled treats this URI as handled.
     */
    private void handles(String uri) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = "store";
        r.activityInfo.name = "store.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), r);
    }

    @Test
    public void sidebarLinksAndPlayStore() {
        // Entry 5 asks for confirmation first. The positive button yields a chooser that wraps a
        // SEND intent whose subject carries the app's version.
        Intent mail = menu(5, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@app.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("The Noble Quran (v.3.6.2 build 63"));
        assertNull(menu(5, AlertDialog.BUTTON_NEGATIVE));

        assertEquals("market://search?q=pub:example.publisher", menu(6, 0).getDataString());

        assertNull(menu(8, AlertDialog.BUTTON_NEGATIVE));
        // With no matching package installed, the link is the plain https page.
        assertEquals("https://www.facebook.com/ExamplePage", menu(8, AlertDialog.BUTTON_POSITIVE).getDataString());
        install("com.facebook.katana", 3002850);
        // At versionCode 3002850 the link takes the facewebmodal form, and one version lower it
        // takes the page form, so the choice flips at that boundary.
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/ExamplePage",
                menu(8, AlertDialog.BUTTON_POSITIVE).getDataString());
        install("com.facebook.katana", 3002849);
        assertEquals("fb://page/ExamplePage", menu(8, AlertDialog.BUTTON_POSITIVE).getDataString());

        // With checking on, starting an intent that nothing resolves throws, so
        // openPlayStoreForApp's result depends on which URIs handles registered.
        shadowOf(app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.example.app";
        handles(web);
        // When only the web URL resolves, the helper opens it. Once the market URI also resolves,
        // the helper prefers the market URI.
        GlobalScope.openPlayStoreForApp(a, "com.example.app");
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
        handles("market://details?id=com.example.app");
        GlobalScope.openPlayStoreForApp(a, "com.example.app");
        assertEquals("market://details?id=com.example.app", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void adsNeverShowAndScreenRuns() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sends a connectivity broadcast with the default network and moves the pager to the
        // second sura before checking the ad state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        assertEquals("2 - The Cow", ((TextView) a.findViewById(R.id.surahTitle)).getText().toString());
        // The helper checks that no interstitial timestamp was ever written, alongside the hidden
        // banner.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("lastInterstitialInternal"));
        // With the network dropped and the change broadcast again, the banner must still be gone.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        // Runs the remaining lifecycle steps to check that they complete and leave the activity
        // destroyed.
        ctl.pause().stop().destroy();
        assertTrue(a.isDestroyed());
    }
}
