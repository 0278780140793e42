/*
 * Plays numbered audio parts by a chosen reciter from raw resources and is driven by clients over
 * the Messenger returned from onBind. Clients register their replyTo Messenger, send MSG_NEW_AUDIO
 * or MSG_REPEAT to prepare a part, and send MSG_PLAY to start it. When a part ends, the completion
 * listener chains to the next part up to repeatEnd, loops back to repeatStart while repeats
 * remain, and then stops. Start, finish and position replies go to every registered client. Static
 * flags and repeat settings expose the playback state to other code in the same process.
 */
package com.selvario.quran_alkareem.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioService extends Service
{
    /**
     * Message codes for Message.what; MSG_CURRENT_AUDIO_POS is both the request and the reply,
     * while MSG_AUDIO_STARTED and MSG_AUDIO_FINISHED are only sent to clients.
     */
    public static final int MSG_REGISTER_CLIENT = -1;
    public static final int MSG_UNREGISTER_CLIENT = 0;
    public static final int MSG_NEW_AUDIO = 1;
    public static final int MSG_PLAY = 2;
    public static final int MSG_PAUSE = 3;
    public static final int MSG_STOP = 4;
    public static final int MSG_REPEAT = 5;
    public static final int MSG_CURRENT_AUDIO_POS = 6;
    public static final int MSG_AUDIO_FINISHED = 7;
    public static final int MSG_AUDIO_STARTED = 8;

    public static boolean isRunning = false;
    public static boolean audioIsSet = false;
    public static boolean audioIsPaused = false;

    public MediaPlayer mediaPlayer;

    /**
     * By default parts up to 8 play once, and repeatCount -1 turns looping off; stopMediaPlayer
     * restores these values.
     */
    public static int repeatStart=0;
    public static int repeatEnd=8;
    public static int repeatCount=-1;
    public static int repeatCurrent=-1;

    /**
     * Index of the part now loaded; it is reported to clients as the position and used by the
     * completion listener to pick the next part.
     */
    private int currentAudioIndex = 0;



    /**
     * The handler binds to the Looper of the thread that constructs the service, the main thread,
     * so every message and playback call runs there in order.
     */
    private final Messenger mMessenger = new Messenger(new IncomingMessageHandler());

    private List<Messenger> mClients = new ArrayList<>();
    private List<Message> mMessages = new ArrayList<>();

    @Override
    public void onCreate()
    {
        super.onCreate();

        isRunning=true;
        Log.e("","Service launched");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.e("","service start command");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mediaPlayerComplete();
        isRunning=false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.e("","service onBind");
        return mMessenger.getBinder();
    }

    private String reciterFromIndex(int reciterIndex)
    {
        String reciter;

        // Any index outside 0 to 4 falls back to the same reciter as index 0.
        switch (reciterIndex)
        {
            case 0: reciter="ghamidi"; break;
            case 1: reciter="alafasy"; break;
            case 2: reciter="mayub"; break;
            case 3: reciter="abdulbasit"; break;
            case 4: reciter="shuraym"; break;
            default: reciter="ghamidi"; break;
        }

        return reciter;
    }

    private void initMediaPlayer(int num, final int reciterIndex)
    {
        Log.e("","initializing media player");
        // Releases any previous player first, so at most one MediaPlayer is held at a time.
        mediaPlayerComplete();
        currentAudioIndex = num;
        // Loads the raw resource "part<num>_<reciter>", for example part3_alafasy for num 3 and
        // index 1; the player is prepared here but not started.
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier("part" + num + "_" + reciterFromIndex(reciterIndex), "raw", getPackageName()));
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                mediaPlayerComplete();

                if(currentAudioIndex<repeatEnd)
                {
                    initMediaPlayer(currentAudioIndex+1, reciterIndex);
                    startMediaPlayer();
                }
                else
                {
                    // With start 2, end 4, count 3 and current 0, parts 2 to 4 play, current
                    // becomes 1 and then 2 with a replay each time, and at 3 playback stops after
                    // three passes.
                    if(repeatCount>-1 && ++repeatCurrent<repeatCount)
                    {
                        initMediaPlayer(repeatStart, reciterIndex);
                        startMediaPlayer();
                    }
                    else
                    {
                        stopMediaPlayer();
                    }
                }

            }
        });

        audioIsSet = true;
        audioIsPaused=false;
    }

    private void mediaPlayerComplete()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void sendAudioStarted()
    {
        Iterator<Messenger> messengerIterator = mClients.iterator();
        while(messengerIterator.hasNext()) {
            Messenger messenger = messengerIterator.next();
            try {
                if (mediaPlayer != null) {
                    // arg1 carries the index of the part that just started; a client whose
                    // Messenger throws is dropped from the list.
                    messenger.send(Message.obtain(null, MSG_AUDIO_STARTED, currentAudioIndex, 0));
                    sendAudioPos(messenger);
                }

            }

            catch (RemoteException e) {
                messengerIterator.remove();
            }
        }
    }

    private void startMediaPlayer()
    {
        if (mediaPlayer != null)
        {
            // This also resumes a paused player from where it stopped.
            mediaPlayer.start();
            sendAudioStarted();
            audioIsPaused=false;
        }
    }

    private void stopMediaPlayer()
    {
        audioIsSet = false;
        audioIsPaused=false;

        // Resetting here means a later MSG_NEW_AUDIO chains from its part up to part 8 with no
        // looping.
        repeatCurrent=-1;
        repeatCount=-1;
        repeatStart=0;
        repeatEnd=8;

        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        NotificationManager notifManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels every notification posted by the app, not only the playback ones.
        notifManager.cancelAll();

        Iterator<Messenger> messengerIterator = mClients.iterator();
        while(messengerIterator.hasNext()) {
            Messenger messenger = messengerIterator.next();
            try {
                // Clients that cannot be reached are removed while the finish is broadcast.
                messenger.send(Message.obtain(null, MSG_AUDIO_FINISHED, 1, 0));
            }
            catch (RemoteException e) {
                messengerIterator.remove();
            }
        }
    }

    private void pauseMediaPlayer()
    {
        // A second pause while already paused does nothing.
        if (mediaPlayer != null && audioIsPaused==false)
        {
            mediaPlayer.pause();
            audioIsPaused=true;
        }
    }

    private void repeatAudio(Message msg)
    {
        Log.e("","repeat audio");

        Bundle b = msg.getData();

        repeatStart = b.getInt("repeatStart",0);
        repeatEnd = b.getInt("repeatEnd",8);
        // Missing keys give current 0 and count 0, so ++repeatCurrent becomes 1, which is not
        // below 0, and the range plays once; the "audioIndex" key carries the reciter index.
        repeatCurrent = b.getInt("repeatCurrent",0);
        repeatCount = b.getInt("repeatCount",0);

        int reciterIndex = b.getInt("audioIndex",0);

        // This only prepares the player at repeatStart; a separate MSG_PLAY is needed to start it.
        initMediaPlayer(repeatStart, reciterIndex);
    }

    public static boolean isRunning()
    {
        return isRunning;
    }

    private class IncomingMessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {

            switch (msg.what)
            {
                // remove drops a single occurrence, and registering the same Messenger twice makes
                // it receive each broadcast twice.
                case MSG_UNREGISTER_CLIENT: {mClients.remove(msg.replyTo); break;}
                case MSG_REGISTER_CLIENT: {mClients.add(msg.replyTo); break;}
                case MSG_NEW_AUDIO: {initMediaPlayer(msg.arg1, msg.arg2); break;}
                case MSG_PLAY: {startMediaPlayer(); break;}
                case MSG_PAUSE: {pauseMediaPlayer(); break;}
                case MSG_STOP: {stopMediaPlayer(); break;}
                case MSG_REPEAT: {repeatAudio(msg); break;}
                case MSG_CURRENT_AUDIO_POS: {sendAudioPos(msg.replyTo); break;}
                default: super.handleMessage(msg);
            }
        }
    }

    private void    sendAudioPos(Messenger messenger)
    {
        try {
            // Reports the part index, not a time offset; a failed send is only logged and the
            // client stays registered.
            messenger.send(Message.obtain(null, MSG_CURRENT_AUDIO_POS, currentAudioIndex, 0));
        } catch (RemoteException e) {
            Log.e("", "AudioService, sendAudioPos error");
        }
    }

}
