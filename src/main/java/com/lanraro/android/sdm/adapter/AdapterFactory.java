/*
 * Passes a request path and body to each registered adapter, of which the constructor adds one
 * under "network", and returns the first non-null response, or null when none handles the path.
 */
package com.lanraro.android.sdm.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AdapterFactory {

    Map<String, MethodAdapter> mAdapterMap = null;

    public AdapterFactory(Context context) {
        mAdapterMap = new HashMap<>();
        registerAdapter("network", new NetworkAdapter(context));
    }

    private void registerAdapter(String name, MethodAdapter adpater) {
        mAdapterMap.put(name, adpater);
    }

    public String match(String path, String bodyString) {

        String responseString = null;

        // HashMap iteration order is unspecified, so with several adapters the one tried first may
        // vary.
        for (Map.Entry<String, MethodAdapter> entry : mAdapterMap.entrySet()) {
            responseString = entry.getValue().handle(path, bodyString);
            if (responseString != null) {
                break;
            }
        }

        return responseString;

    }
}
