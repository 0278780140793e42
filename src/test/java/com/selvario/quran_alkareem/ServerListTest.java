/*
 * Checks how GlobalScope fills its static reciter URL map from a LocalAudioServer backed by a
 * temporary folder. It covers the fill at app start, the refill after a connectivity broadcast,
 * and the fallback to a redirect parent URL when the answer is unusable. start() points the
 * http.proxyPort system property at the server and clears the map. stop() restores the property,
 * the map and SERVER_PARENT_URL, since all three are static and outlive a test. await polls a
 * condition while running the main looper.
 */
package com.selvario.quran_alkareem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import local.server.LocalAudioServer;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    LocalAudioServer server;
    String port = System.getProperty("http.proxyPort");
    String parent = GlobalScope.SERVER_PARENT_URL;

    @Before
    public void start() throws Exception {
        server = new LocalAudioServer(tmp.getRoot());
        System.setProperty("http.proxyPort", "" + server.getPort());
        GlobalScope.RECITERS_URL_HASHMAP = null;
    }

    @After
    public void stop() {
        System.setProperty("http.proxyPort", port);
        server.stop();
        GlobalScope.RECITERS_URL_HASHMAP = null;
        GlobalScope.SERVER_PARENT_URL = parent;
    }

    /**
     * Up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 seconds. The
     * condition is then asserted, so a timeout fails the test.
     */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /**
     * Builds a map from alternating keys and values. A later duplicate key overwrites an earlier
     * one, and an odd argument count throws ArrayIndexOutOfBoundsException.
     */
    private Map<String, String> urls(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void startAndReconnectFillReciterUrls() throws Exception {
        // The first value is padded with spaces, and the third key is not one MainActivity asks
        // for. The expected map trims the value and drops that key.
        server.setReciterUrls(urls("Alafasy_64kbps", " http://a.example/alafasy/ ",
                "Ghamadi_40kbps", "http://g.example/", "Not_Asked_32kbps", "http://n.example/"));
        Robolectric.buildActivity(MainActivity.class).setup();
        await(new Callable<Boolean>() {
            public Boolean call() { return GlobalScope.RECITERS_URL_HASHMAP != null; }
        });
        assertEquals(urls("Alafasy_64kbps", "http://a.example/alafasy/", "Ghamadi_40kbps", "http://g.example/"),
                GlobalScope.RECITERS_URL_HASHMAP);

        server.setReciterUrls(urls("Alafasy_64kbps", "http://b.example/alafasy/"));
        Robolectric.buildActivity(SouratesActivity.class).setup();
        // The broadcast, sent while SouratesActivity exists, should fetch again. The old second
        // key disappearing shows the map is replaced, not merged.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(new Callable<Boolean>() {
            public Boolean call() { return !GlobalScope.RECITERS_URL_HASHMAP.containsKey("Ghamadi_40kbps"); }
        });
        assertEquals("http://b.example/alafasy/", GlobalScope.RECITERS_URL_HASHMAP.get("Alafasy_64kbps"));
    }

    @Test
    public void badAnswerFallsBackOnRedirectUrl() throws Exception {
        final String[] asked = {"Alafasy_64kbps", "Ghamadi_40kbps"};
        // One answer is not Base64 at all, and the other decodes to a JSON list naming only one of
        // the two requested keys. Each is paired with a different redirect URL, so the wait can
        // tell the two rounds apart.
        String[][] bad = {{"%% not base64 %%", server.url + "mirror1/"},
                {Base64.getEncoder().encodeToString("[\"Alafasy_64kbps\"]".getBytes()), server.url + "mirror2/"}};
        for (final String[] b : bad) {
            server.redirect2 = b[0];
            server.redirect = b[1];
            GlobalScope.updateDownloadServerURL(asked);
            await(new Callable<Boolean>() {
                public Boolean call() { return b[1].equals(GlobalScope.SERVER_PARENT_URL); }
            });
        }
        // Neither bad answer may fill the map.
        assertNull(GlobalScope.RECITERS_URL_HASHMAP);
    }
}
