/*
 * Talks to AudioService only through Messenger messages, as a bound client would, and observes
 * playback through Robolectric's media player shadow. A MediaInfoProvider records which raw part
 * resource each player loads, and a client Handler logs every reply as "what:arg1". The tests then
 * compare both the order of parts played and the order of reports. The first test covers a repeat
 * range and switching audio, and the second checks that new audio releases the player that is
 * still playing.
 */
package com.selvario.quran_alkareem.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    final List<String> events = new ArrayList<>();
    final List<String> parts = new ArrayList<>();

    /**
     * Three idle seconds outlast the queued parts at 200 ms each, so playback triggered by m
     * finishes before the caller asserts.
     */
    void send(Messenger service, Message m, Messenger client) throws RemoteException {
        m.replyTo = client;
        service.send(m);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void playsRawPartsInOrderWithRepeatAndReports() throws Exception {
        final Context c = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
                // Maps the data source back to its resource name part<n>_<reciter> for n from 0 to
                // 8 and logs n plus the reciter; every part reports 200 ms with no preparation
                // delay.
                for (String r : new String[] {"ghamidi", "alafasy"})
                    for (int n = 0; n <= 8; n++)
                        if (ds.equals(DataSource.toDataSource("android.resource://" + c.getPackageName()
                                + "/" + c.getResources().getIdentifier("part" + n + "_" + r, "raw", c.getPackageName()))))
                            parts.add(n + r);
                return new ShadowMediaPlayer.MediaInfo(200, 0);
            }
        });
        Messenger service = new Messenger(Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                events.add(m.what + ":" + m.arg1);
            }
        });
        send(service, Message.obtain(null, AudioService.MSG_REGISTER_CLIENT), client);
        Message repeat = Message.obtain(null, AudioService.MSG_REPEAT);
        Bundle b = new Bundle();
        // Repeats parts 2 to 3 twice with audioIndex 1, which is expected to pick the alafasy set
        // and play 2, 3, 2, 3.
        b.putInt("repeatStart", 2);
        b.putInt("repeatEnd", 3);
        b.putInt("repeatCount", 2);
        b.putInt("audioIndex", 1);
        repeat.setData(b);
        send(service, repeat, client);
        send(service, Message.obtain(null, AudioService.MSG_PLAY), client);
        assertEquals(Arrays.asList("2alafasy", "3alafasy", "2alafasy", "3alafasy"), parts);
        // Each played part gives an 8 report and then a 6 report carrying the part number, and a
        // final 7 with arg1 1 closes the run.
        assertEquals(Arrays.asList("8:2", "6:2", "8:3", "6:3", "8:2", "6:2", "8:3", "6:3", "7:1"), events);
        parts.clear();
        events.clear();
        // arg1 7 and arg2 9 are expected to play ghamidi parts 7 and 8, and the event list starts
        // with an extra 6:7 before playback's pairs.
        send(service, Message.obtain(null, AudioService.MSG_NEW_AUDIO, 7, 9), client);
        send(service, Message.obtain(null, AudioService.MSG_CURRENT_AUDIO_POS), client);
        send(service, Message.obtain(null, AudioService.MSG_PLAY), client);
        assertEquals(Arrays.asList("7ghamidi", "8ghamidi"), parts);
        assertEquals(Arrays.asList("6:7", "8:7", "6:7", "8:8", "6:8", "7:1"), events);
    }

    @Test
    public void newAudioWhilePlayingReleasesThePlayingPart() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
                // 60-second parts keep playing across the idle in send, so the second
                // MSG_NEW_AUDIO arrives mid-playback.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        AudioService s = Robolectric.buildService(AudioService.class).create().get();
        Messenger service = new Messenger(s.onBind(new Intent()));
        // No client is registered in this test; messages go out with a null replyTo.
        send(service, Message.obtain(null, AudioService.MSG_NEW_AUDIO, 0, 1), null);
        send(service, Message.obtain(null, AudioService.MSG_PLAY), null);
        // Captured before the switch so that its final state can be checked.
        MediaPlayer first = s.mediaPlayer;
        send(service, Message.obtain(null, AudioService.MSG_NEW_AUDIO, 4, 1), null);
        // END is the shadow's state for a released player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }
}
