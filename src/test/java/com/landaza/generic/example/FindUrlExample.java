package com.landaza.generic.example;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Prints, for each key of -Dkeys in order, the url that DnsManager finds or its error, one line a key.
 * Each lookup finishes and its callback arrives before the next key is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class FindUrlExample {

    @Test
    public void findUrls() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (final String key : System.getProperty("keys", DnsManager.SERVER_URL).split(",")) {
            DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    System.out.println(key + ": " + url);
                }

                @Override
                public void onError(String message, int code) {
                    System.out.println(key + ": error " + code + " " + message);
                }
            });
            ShadowLooper.idleMainLooper();
        }
    }
}
