/*
 * Turns incoming Firebase data messages into a notification that opens MainActivity.
 * onMessageReceived drops messages tagged with a language other than the "lang" preference. It
 * then builds the launch intent from, in priority order, an "open_ayat" reference, an "open_url"
 * link or an "ayat_selection" reference; for the last, it replaces the title and body with the
 * verse's translation loaded through GlobalScope. On Android O and later, createChannel registers
 * the channel before the notification is posted under a fixed id.
 */
package com.selvario.quran_alkareem.pushnotif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.MainActivity;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.utils.AyatPartV2;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushMessageService extends FirebaseMessagingService
{
    private static final String CHANNEL_ID = "firebase_messaging_channel";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        String msg = remoteMessage.getData().get("body");
        String title = remoteMessage.getData().get("title");
        String ayatStr = remoteMessage.getData().get("open_ayat");
        String url  = remoteMessage.getData().get("open_url");
        String lang  = remoteMessage.getData().get("lang");
        String ayatSelection = remoteMessage.getData().get("ayat_selection");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String currentLang = pref.getString("lang", "en");

        //En fonction de la langue du message, on compare avec la langue courante de l'appli
        // et on affiche le message si la langue est la même
        if((!(lang==null)) && ((!lang.equals("") && !(lang.equals(currentLang)))))
            return;

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int numSura;
        int numAyat;

        if(ayatStr!=null)
        {
            // Expects "sura:ayat", so "2:255" gives sura 2, ayat 255; any other number of parts
            // drops the message silently, and a non-numeric part makes parseInt throw.
            String[] tab = ayatStr.split(":");

            if(tab.length!=2)
                return;

            numSura = Integer.parseInt(tab[0]);
            numAyat = Integer.parseInt(tab[1]);

            // The raw string is passed on alongside the parsed numbers.
            intent.putExtra("open_ayat", ayatStr);
            intent.putExtra("num_sura", numSura);
            intent.putExtra("num_ayat", numAyat);
        }
        else if(url!=null)
        {
            intent.putExtra("open_url", url);
        }
        else if(ayatSelection!=null)
        {
            String[] tab = ayatSelection.split(":");

            if(tab.length!=2)
                return;

            numSura = Integer.parseInt(tab[0]);
            numAyat = Integer.parseInt(tab[1]);

            intent.putExtra("num_sura", numSura);
            intent.putExtra("num_ayat", numAyat);

            // The payload's title and body are ignored in this case; both are rebuilt from string
            // resources and the loaded ayat.
            GlobalScope globalScope = new GlobalScope(this);
            AyatPartV2 ayat = globalScope.getAyat(numSura, numAyat);

            title = getString(R.string.surah)+" "+numSura+" "+getString(R.string.verse)+" "+numAyat;
            msg = ayat.getTranslationPart();

            // Here the "open_ayat" extra holds an AyatPartV2 object rather than a string, so
            // whatever reads the intent must handle both types.
            intent.putExtra("open_ayat", ayat);
        }


        // setFlags overwrites the earlier FLAG_ACTIVITY_CLEAR_TOP, so only these two flags remain.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous message's pending intent
        // and creates a new one carrying the current extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);


        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(msg);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_mini)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // The id is fixed at 0, so each new notification replaces the one already shown.
            notificationManager.notify(0, notificationBuilder.build());
        }

    }

    /**
     * Runs for every message, so the channel description follows the latest message text; creating
     * a channel whose id already exists updates its name and description.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannel(String msg) {

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id of the channel.
        String id = CHANNEL_ID;
        // The user-visible name of the channel.
        CharSequence name = "Push notifications";
        // The user-visible description of the channel.
        String description = msg;
        // Low importance posts the notification without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(id, name,importance);
        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.setShowBadge(true);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.WHITE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }
}
