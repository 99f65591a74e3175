package com.quadanor.api.model;

/**
 * A file of a thing; the file URL is copied from the reply's default_image.url.
 */
public class ThingFile {

    private long id;
    private String name;
    private transient String fileUrl;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
