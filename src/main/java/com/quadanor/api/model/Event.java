/*
 * Models one activity-feed entry: an action type, a timestamp, a message, and lists of target and
 * source items. A numeric type is mapped to the enum by position, and getAction turns the type
 * into a display verb. The image, thumbnail and age helpers read from the first target and the
 * timestamp. They return null or an empty string when that data is missing.
 */
package com.quadanor.api.model;

import android.content.Context;
import android.text.format.DateUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class Event {
    private static final String TAG = Event.class.getSimpleName();
    /**
     * Constant order matters. setType(int) indexes by ordinal, so inserting or reordering
     * constants changes how numbers map.
     */
    public enum Type {
        UNKNOWN,
        VIEW,
        DOWNLOAD,
        COMMENT,
        PUBLISH,
        MAKE,
        LIKE,
        UNLIKE,
        COLLECT,
        DERIVE,
        FEATURE,
        FOLLOW,
        UNFOLLOW,
        UPDATE,
        AUTHORIZE,
        UNAUTHORIZE,
        UNCOLLECT,
        UNCOMMENT,
        UNMAKE,
        UNDERIVE,
        UNFEATURE,
        CREATE
    }
    private long id;
    private Type type;
    private Date time;
    private String message;
    List<EventTarget> targets;
    List<EventTarget> sources;

    /**
     * Example: 6 gives LIKE and 21 gives CREATE, while -1 or 22 fall outside the 22 constants and
     * give UNKNOWN.
     */
    public void setType(int nativeType) {
        if (nativeType < 0 || nativeType >= Type.values().length) {
            type = Type.UNKNOWN;
        } else {
            type = Type.values()[nativeType];
        }
    }

    public List<EventTarget> getTargets() {
        return targets;
    }

    /**
     * Types without a verb here fall back to the enum name, e.g. COMMENT yields "COMMENT".
     */
    public String getAction() {
        if (type == Type.LIKE) {
            return "Liked";
        } else if (type == Type.FOLLOW) {
            return "Followed";
        } else if (type == Type.PUBLISH) {
            return "Published";
        } else if (type == Type.COLLECT) {
            return "Collected";
        } else if (type == Type.FEATURE) {
            return "Featured";
        } else if (type == Type.MAKE) {
            return "Made";
        } else if (type == Type.CREATE) {
            return "Created";
        } else {
            return type.toString();
        }
    }
    public EventTarget getFirstEventTarget() {
        if (targets != null && targets.size() > 0) {
            return targets.get(0);
        } else {
            return null;
        }
    }

    public EventTarget getFirstSourceEventTarget() {
        if (sources != null && sources.size() > 0) {
            return sources.get(0);
        } else {
            return null;
        }
    }

    /**
     * Prefers the first target's large thumbnail. If that string cannot be parsed as a URL, it
     * uses the target's thumbnail field instead. The result is null when there is no target or the
     * target has no image.
     */
    public URL getDefaultImageURL() {
        URL imageURL = null;
        EventTarget t = getFirstEventTarget();
        if (t == null) {
            return null;
        }
        ImageHolder i = t.getImageHolder();
        if (i == null) {
            return null;
        }
        try {
            imageURL = new URL(t.getImageHolder().getLargeThumbImageURL());
        } catch (MalformedURLException e) {
            imageURL = getThumbnailURL();
        }
        return imageURL;
    }

    public URL getThumbnailURL() {
        EventTarget t = getFirstEventTarget();
        if (t != null) {
            return t.getThumbnail();
        }
        else return null;
    }

    /**
     * The true flag asks for the abbreviated relative form. With no timestamp the result is an
     * empty string.
     */
    public CharSequence getAge(Context ctx) {
        if (this.time != null) {
            return DateUtils.getRelativeTimeSpanString(ctx, this.time.getTime(), true);
        } else {
            return "";
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String toString() {
        return super.toString() + ", " + id + " " + type + ": " + message + "@" + time + ", targets " + ((targets != null) ? targets.size() : "none") ;
    }
}
