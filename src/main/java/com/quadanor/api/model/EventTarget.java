/*
 * Holds the links and image that a feed event points at. Gson fills it using the JSON names in the
 * annotations, and thumbnail is matched by its own field name.
 */
package com.quadanor.api.model;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

public class EventTarget {

    private URL thumbnail;

    @SerializedName("things_url")
    private URL thingURL;

    @SerializedName("makes_url")
    private URL makeURL;

    @SerializedName("users_url")
    private URL userURL;

    @SerializedName("default_image")
    private ImageHolder imageHolder;

    public String toString() {
        return super.toString() + " " + thumbnail + ", " + thingURL + ", " + userURL + ", " + imageHolder;
    }

    public URL getThumbnail() {
        return thumbnail;
    }

    public URL getThingURL() {
        return thingURL;
    }

    public URL getUserURL() {
        return userURL;
    }

    public ImageHolder getImageHolder() {
        return imageHolder;
    }

    /**
     * Picks one link in the priority thing, then make, then user. Returns null when all three are
     * absent.
     */
    public URL getTargetURL() {
        URL u = null;
        if (thingURL != null) {
            u = thingURL;
        } else if (makeURL != null) {
            u = makeURL;
        } else if (userURL != null) {
            u = userURL;
        }
        return u;
    }
}
