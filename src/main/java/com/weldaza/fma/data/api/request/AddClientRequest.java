/*
 * Sends a client and a field map as one JSON POST to the clients endpoint of the configured API
 * address, then hands the parsed reply to the success listener. The body is serialized once, in
 * the constructor, so later changes to the client or the map are not sent. execute adds the
 * request to the app's shared Volley queue.
 */
package com.weldaza.fma.data.api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.weldaza.fma.Application;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.mindbodyonline.android.util.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

// Posts the client and its changed fields to the app's API: {"Client": ..., "Fields": ...}
public class AddClientRequest extends Request<AddOrUpdateClientResponse> {
    private final String body;
    private final Response.Listener<AddOrUpdateClientResponse> listener;

    public AddClientRequest(Client client, Map<String, String> fields, Response.ErrorListener errorListener,
                            Response.Listener<AddOrUpdateClientResponse> listener) {
        // The address and "clients" are joined with no separator, so the address must end in a
        // slash: an address ending in "/api/" gives a URL ending in "/api/clients".
        super(Method.POST, Application.getInstance().getSettings().getApiAddress() + "clients", errorListener);
        this.listener = listener;
        // The API keys the client by site
        if (client.getSiteid() == null) {
            // This writes into the caller's Client object itself, before it is serialized.
            client.setSiteid(Application.getInstance().getSessionManager().getCurrentClient().getSiteid());
        }
        // The LinkedHashMap keeps "Client" ahead of "Fields" in the JSON.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("Client", client);
        json.put("Fields", fields);
        body = JsonUtils.toJson(json);
    }

    public void execute() { Application.getInstance().getRequestQueue().add(this); }

    @Override
    public String getBodyContentType() { return "application/json; charset=utf-8"; }

    @Override
    public byte[] getBody() { return body.getBytes(StandardCharsets.UTF_8); }

    @Override
    protected Response<AddOrUpdateClientResponse> parseNetworkResponse(NetworkResponse response) {
        // The bytes are decoded as UTF-8 whatever charset the response headers name, and the cache
        // headers are parsed for Volley's cache entry.
        return Response.success(JsonUtils.fromJson(new String(response.data, StandardCharsets.UTF_8),
                AddOrUpdateClientResponse.class), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(AddOrUpdateClientResponse response) { listener.onResponse(response); }
}
