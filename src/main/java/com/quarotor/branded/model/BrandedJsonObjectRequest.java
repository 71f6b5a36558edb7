package com.quarotor.branded.model;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * The app's JSON request: a Volley JsonObjectRequest built the way all app calls build it.
 */
public class BrandedJsonObjectRequest extends JsonObjectRequest {

    public BrandedJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
