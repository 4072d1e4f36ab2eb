/*
 * Runs the whole flow in one Robolectric test through ServiceHost. It queues every DOWNLOAD first,
 * then waits until the count of DOWNLOADED, ALREADY_IN_CACHE and ERROR answers reaches the number
 * of URIs, and only then asks for SAVE_CACHE.
 */
package com.cydevia.lagunissasabyan;

import static com.cydevia.lagunissasabyan.ServiceHost.PREFIX;
import static com.cydevia.lagunissasabyan.ServiceHost.cacheIntent;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

// The example: mvn -q test -Dtest=AudioCacheExample -Duris=<uri>[,<uri>...]
// Starts AudioCacheService, downloads each URI into the cache, saves the cache as "example"
// and prints each AudioCache broadcast with its extras.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() {
        final String list = System.getProperty("uris", "");
        // An empty or absent uris property gives zero URIs, so the wait below is met at once and
        // only the save runs.
        final String[] uris = list.isEmpty() ? new String[0] : list.split(",");
        final ServiceHost host = new ServiceHost();
        host.start(cacheIntent("START"));
        for (String uri : uris) {
            host.start(cacheIntent("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
        }
        // The three answer kinds are added up; for example, with three URIs, two DOWNLOADED and
        // one ERROR make 3 and end the wait.
        host.runUntil(() -> host.receivedAll("DOWNLOADED").size() + host.receivedAll("ALREADY_IN_CACHE").size()
                + host.receivedAll("ERROR").size() >= uris.length);
        host.start(cacheIntent("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "example"));
        host.waitFor("SAVED");

        for (Intent intent : host.received) {
            System.out.println(intent.getAction().substring(PREFIX.length()) + " " + intent.getExtras());
        }
        final File directory = new File(host.bind().getCacheDirectory());
        System.out.println("cache folder " + directory + ": " + String.join(", ", directory.list()));
    }
}
