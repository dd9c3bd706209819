// Stand-in for the app library's user model (not available here).
package com.mindbodyonline.domain;

public class User {
    private int id;
    private String clientId;

    public int getId() { return id; }
    public String getClientId() { return clientId; }
}
