package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Manages the communication with the dns.
 * Gets the urls from the TXT records of the configured domain.
 * Also holds the default urls in case the dns lookup fails.
 * <p>
 * Methods of usage :
 * To get the instance and fill the cache with the default urls : call --> getInstance()
 * To get or update an url : call --> findUrlFromDns()
 */

public class DnsManager {

    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";

    private static final int retryCount = 10;

    private static Map<String, String> cache = new HashMap<>();
    private static DnsManager instance = null;

    private DnsManager() {
    }

    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Execute an asynchronous callback.
     * If the url is in the cache the callback is called right away with it.
     * A dns lookup is then performed; if it returns the url the cache is updated,
     * and the callback is called with the url if it was not called yet, otherwise with an error.
     *
     * @param urlKey   the key of the url that we need to find
     * @param callback receives the found url or the error
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // get the url from the cache
        boolean completionCalled = false;
        if (!TextUtils.isEmpty(DnsManager.cache.get(urlKey))) {
            completionCalled = true;
            callback.onUrlFound(DnsManager.cache.get(urlKey));
        }
        final boolean finalCompletionCalled = completionCalled;
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(final Map<String, String> updatedCache) {
                if (updatedCache.containsKey(urlKey) && !TextUtils.isEmpty(updatedCache.get(urlKey))) {
                    updateCache(updatedCache);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(updatedCache.get(urlKey));
                    }
                } else if (!finalCompletionCalled) {
                    // Url is not found
                    if (NetworkUtils.isConnected(context)) {
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, "dns-txt.example"), -2);
                    } else {
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }
        };
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, "dns-txt.example"));
    }

    /**
     * Upsert all the default url in the dns cache
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> updatedCache = new HashMap<>();
        if (!TextUtils.isEmpty("https://portal.example/login_site.php#creation?webViewMode=1")) {
            updatedCache.put(ACCOUNT_CREATION_URL, "https://portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://portal.example/gestion/api/v1")) {
            updatedCache.put(SERVER_API_URL, "https://portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://portal.example/")) {
            updatedCache.put(SERVER_URL, "https://portal.example/");
        }
        if (!TextUtils.isEmpty("https://portal.example/gestion/api/v1.1")) {
            updatedCache.put(SERVER_API_URL_ANONYMOUS, "https://portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://portal.example/oublie_login.php?webViewMode=1")) {
            updatedCache.put(FORGET_PASSWORD_URL, "https://portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://portal.example/meyclub_autoconnect.php")) {
            updatedCache.put(MEY_CLUB_URL, "https://portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://portal.example/page.php?id=-200")) {
            updatedCache.put(MY_ACCOUNT_URL, "https://portal.example/page.php?id=-200");
        }

        updateCache(updatedCache);
    }

    /**
     * Update the name, value map of the cache
     *
     * @param updatedCache the map with all the updated url
     */
    private static void updateCache(Map<String, String> updatedCache) {
        DnsManager.cache.putAll(updatedCache);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... contexts) {
            if (contexts[0].second == null) {
                return new HashMap<>();
            }
            List<String> result = lookupForTXT(contexts[0].first, contexts[0].second, retryCount);
            if (result == null) {
                return new HashMap<>();
            }
            Map<String, String> dnsResult = new HashMap<>();
            for (String item : result) {
                String[] temp = item.replace("\"", "").split("\\|");
                if (temp.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + item);

                } else if (temp.length < 2) {
                    dnsResult.put(temp[0], "");

                } else {
                    dnsResult.put(temp[0], temp[1]);
                }
            }

            return dnsResult;
        }

        @Override
        protected void onPostExecute(Map<String, String> dnsResult) {
            super.onPostExecute(dnsResult);

            mRefreshDnsCallback.onRefreshFinished(dnsResult);
        }

        /**
         * Try to get the txt record values for a domain, retry will set how many times the lookup is retried
         * if no values get retrieved
         *
         * @param queryAddress   the string address of your domain
         * @param remainingRetry will retry the lookup for remainingRetry times, use 0 to disable
         * @return the list containing all the TXT records, or null if the query is too short
         */
        private List<String> lookupForTXT(final Context context,
                                          final String queryAddress,
                                          final int remainingRetry) {
            Log.i("DNS", "performLookup for " + queryAddress);
            if (queryAddress.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> result = new ArrayList<>();

            Cache cache = new Cache();
            try {
                Lookup lookup = new Lookup(queryAddress, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                simpleResolver.setTCP(true);
                lookup.setCache(cache);

                lookup.setResolver(simpleResolver);
                LookupExtKt.prepare(lookup, context);
                Record[] recs = lookup.run();

                if (recs != null) {
                    Log.i("DNS", "Number of records found: " + recs.length);
                    for (Record rec : recs) {
                        Log.i("DNS", rec.rdataToString());
                        result.add(rec.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());

            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());

            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();

            if (result.isEmpty() && remainingRetry > 0) {
                // Performs the retry
                return lookupForTXT(context, queryAddress, remainingRetry - 1);
            } else {
                return result;
            }
        }
    }


}
