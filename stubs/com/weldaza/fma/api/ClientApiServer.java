// Stand-in for the app's API server (not available here): POST <api path>/clients on 127.0.0.1 stores the client's card.
package com.weldaza.fma.api;

import com.google.gson.annotations.SerializedName;
import com.mindbodyonline.android.api.sales.SalesServer;
import com.mindbodyonline.android.util.JsonUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ClientApiServer {
    private static HttpServer server;

    // The request body's shape
    private static class Body {
        @SerializedName("Client") Client client;
        @SerializedName("Fields") Map<String, String> fields;
    }

    public static synchronized void start(String apiAddress) throws IOException {
        if (server != null) return;
        URI uri = URI.create(apiAddress);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath() + "clients", ClientApiServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Body body = "POST".equals(exchange.getRequestMethod())
                ? JsonUtils.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Body.class) : null;
        boolean success = body != null && body.client != null && body.client.getSiteid() != null
                && SalesServer.data.user.getClientId().equals(body.client.getClientId());
        ClientCreditCard card = success ? body.client.getClientCreditCard() : null;
        if (card != null && body.fields != null && body.fields.containsKey("ClientCreditCard")) {
            try {
                SalesServer.addCard(Integer.parseInt(body.client.getSiteid()), card.getLastFour(),
                        Integer.parseInt(card.getExpMonth()), Integer.parseInt(card.getExpYear()), false);
            } catch (Exception e) { // a bad card, month, year or site id
                success = false;
            }
        }
        byte[] out = ("{\"success\":" + success + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(out);
        }
    }
}
