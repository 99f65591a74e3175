package com.quadanor.api.model;

/**
 * A library folder; its id is a string.
 */
public class Folder {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
