package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Receives the urls read from the dns records once a lookup is finished.
 */
public interface RefreshDnsCallback {

    void onRefreshFinished(Map<String, String> updatedCache);
}
