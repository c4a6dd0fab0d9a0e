/*
 * Checks DnsManager.findUrlFromDns answers and the Lookup.prepare extension under Robolectric,
 * with AsyncTask work run inline. Each case records every callback outcome in a list and compares
 * it, in order, with the expected strings; network state is changed through the
 * ConnectivityManager shadow.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/**
 * Runs against dnsmasq serving dnsmasq.conf. DnsManager's cache lives on between the methods,
 * so the steps that depend on it stay in one method and the others use keys that none caches.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
    /**
     * Filled in callback order: a url goes in as it is, an error as its code, a space and its
     * message.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void runLookupsInsideExecute() {
        // Runs each AsyncTask's background step on the calling thread during execute, so lookups
        // finish before find returns; work posted to the main looper still waits for
        // idleMainLooper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void find(String key) {
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                answers.add(code + " " + message);
            }
        });
    }

    /**
     * Expected error line for a key with no url: code -2, then the dns_missing_url text formatted
     * with the key and the zone dns-txt.example.
     */
    private String missing(String key) {
        return "-2 " + context.getString(R.string.dns_missing_url, key, "dns-txt.example");
    }

    @Test
    public void answersFromTheDefaultsThenFromWhatDnsHolds() {
        find("blankUrl");
        ShadowLooper.idleMainLooper();
        find(DnsManager.SERVER_URL);
        assertEquals(Arrays.asList(missing("blankUrl"), "https://portal.example/"), answers);

        // Idling delivers what the earlier lookup brought back, so the three finds below are
        // expected to answer from the dns records rather than the defaults.
        answers.clear();
        ShadowLooper.idleMainLooper();
        find(DnsManager.SERVER_URL);
        find("extraUrl");
        find(DnsManager.MY_ACCOUNT_URL);
        assertEquals(Arrays.asList("http://dns.example/", "http://dns.example/extra",
                "https://portal.example/page.php?id=-200"), answers);
    }

    @Test
    public void keyFoundNowhereEndsInAnError() {
        find("nope");
        ShadowLooper.idleMainLooper();
        // With no active network info, NetworkUtils.isConnected returns false, and the second find
        // is expected to fail with code -1 and the no-internet message.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        find("nope");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(missing("nope"),
                "-1 " + context.getString(R.string.networking_noInternet_message)), answers);
    }

    @Test
    public void prepareAsksTheDnsServersOfTheActiveNetwork() throws Exception {
        assertEquals(3, lookUpTxt().length);

        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.2"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        assertNull(lookUpTxt());
    }

    private Record[] lookUpTxt() throws Exception {
        Lookup lookup = new Lookup("dns-txt.example", Type.TXT);
        // A new cache stops the second call from reusing records that the first call stored in
        // Lookup's shared default cache, which would bypass the new resolver.
        lookup.setCache(new Cache());
        LookupExtKt.prepare(lookup, context);
        return lookup.run();
    }
}
