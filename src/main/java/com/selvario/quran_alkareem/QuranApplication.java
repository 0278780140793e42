/*
 * At process start, this initializes the networking and ad libraries, then brings push
 * notification state in line with the user's setting. registerFirebasePush reads the show-push
 * preference, which defaults to true. When it is on, the method subscribes to two topics named in
 * string resources and enables the push service component; otherwise it unsubscribes from both and
 * disables that component. The method is public and can be called again to reapply the current
 * setting.
 */
package com.selvario.quran_alkareem;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.selvario.quran_alkareem.pushnotif.PushMessageService;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class QuranApplication extends MultiDexApplication {
  private static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("Quran", "QuranApplication onCreate()");

    AndroidNetworking.initialize(getApplicationContext());
    MobileAds.initialize(this.getApplicationContext(), ADMOB_APP_ID);
    // Registration runs last, after both libraries have been initialized.
    registerFirebasePush();
  }

  public void registerFirebasePush() {
    Log.d("Quran", "registerFirebasePush");

    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    String KEY_SHOW_PUSH_NOTIF = getString(R.string.show_push_notif_key);
    // Defaulting to true means push stays on until the user turns it off.
    boolean showPushNotif = mPrefs.getBoolean(KEY_SHOW_PUSH_NOTIF, true);

    String TOPIC_RECEIVE_GLOBAL_PUSH = getString(R.string.firebase_topic_receive_global_push);
    String TOPIC_RECEIVE_PACKAGE_PUSH = getString(R.string.firebase_topic_receive_package_push);

    PackageManager pM = getPackageManager();

    if (showPushNotif) {
      // The token check is only logged; subscription proceeds whether or not a token exists yet.
      Log.d("Quran", "Firebase token available = " + (FirebaseInstanceId.getInstance().getToken() != null));
      FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_RECEIVE_GLOBAL_PUSH);
      FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_RECEIVE_PACKAGE_PUSH);
      try {
        // DONT_KILL_APP changes the component state without stopping the running process. A
        // failure here is only logged, so the topic subscriptions above remain in place.
        pM.setComponentEnabledSetting(new ComponentName(this, PushMessageService.class),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      } catch (Exception ex) {
        Log.d("Quran", "registerFirebasePush: " + ex);
      }
    } else {// unregister
      Log.d("Quran", "unregistering push notifications");
      FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_RECEIVE_GLOBAL_PUSH);
      FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_RECEIVE_PACKAGE_PUSH);
      try {
        // Disabling the component stops the system from delivering to the push service even if a
        // topic message still arrives.
        pM.setComponentEnabledSetting(new ComponentName(this, PushMessageService.class),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      } catch (Exception ex) {
        Log.d("Quran", "registerFirebasePush: " + ex);
      }
    }
  }
}
