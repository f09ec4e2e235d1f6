package com.velrobex.android.truehb.model;

/** A health worker's login as the server lists it: name, user id and password. */
public class Credential {
    String name, userId, password;

    public Credential(String name, String userId, String password) {
        this.name = name;
        this.userId = userId;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }
}
