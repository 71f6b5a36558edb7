/*
 * Volley request whose result is the raw response body. parseNetworkResponse passes the bytes
 * through with parsed cache headers, and deliverResponse hands them to the listener. getParams
 * supplies the form fields given to the constructor.
 */
package com.quarotor.branded.model;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

// A Volley request that answers the body's bytes, for downloading files.
public class InputStreamVolleyRequest extends com.android.volley.Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    private final Map<String, String> params;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener,
                                    Map<String, String> params) {
        super(method, url, errorListener);
        // With caching off, each request goes to the network and the downloaded bytes are not kept
        // in Volley's cache.
        setShouldCache(false);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
