// Small replacement for Fast Android Networking's entry point: GET requests over HttpURLConnection.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

/**
 * Empty in this stub; the library sets up its shared client here.
 */
public class AndroidNetworking {
    public static void initialize(Context context) {
    }

    public static ANRequest get(String url) {
        return new ANRequest(url);
    }
}
