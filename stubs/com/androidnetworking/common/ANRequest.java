// Small replacement for Fast Android Networking's GET request: fetched on a background thread, answered on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ANRequest {
    private final String url;

    public ANRequest(String url) {
        this.url = url;
    }

    /**
     * The priority is ignored here; in Fast Android Networking it orders the request in the
     * library's executor queue.
     */
    public ANRequest setPriority(Priority priority) {
        return this;
    }

    public ANRequest build() {
        return this;
    }

    public void getAsString(final StringRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                ANError error = null;
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setInstanceFollowRedirects(true);
                    con.setConnectTimeout(60000);
                    con.setReadTimeout(60000);
                    int code = con.getResponseCode();
                    if (code / 100 == 2) {
                        InputStream in = con.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) != -1)
                            out.write(buffer, 0, n);
                        in.close();
                        body = out.toString("UTF-8");
                    } else {
                        // A non-2xx answer gives only this message here, while Fast Android
                        // Networking's ANError also carries the status code and the error body.
                        error = new ANError("HTTP " + code, null);
                    }
                    con.disconnect();
                } catch (Exception e) {
                    error = new ANError(e.toString(), e);
                }
                final String response = body;
                final ANError anError = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (anError == null)
                            listener.onResponse(response);
                        else
                            listener.onError(anError);
                    }
                });
            }
        }).start();
    }
}
