/*
 * Holds the id, name and email of a live service account, filled in through setters; only the name
 * can be read back.
 */
package com.zenlavik.fnmulticam.livestream.model;

/**
 * The account signed in to a live service.
 */
public class AccountInfo {
    private String id;
    private String name;
    private String email;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }
}
