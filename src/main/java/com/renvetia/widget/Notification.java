/*
 * Holds the text and style of a short in-app notice, with up to two lines and an optional thing.
 * It has three constructors: one for a plain message, one for an exception, and one for the result
 * of an action on a thing. The action constructor checks its inputs in order: an exception, then a
 * null Ok, then an Ok that is not ok each produce an ERROR with an error text. Only a successful
 * Ok uses the requested style and its fixed wording. After construction, fields are only read
 * through getters.
 */
package com.renvetia.widget;

import com.quadanor.api.model.Ok;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;

import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

public class Notification {

    //TODO: need to handle Ok, Notification and null returns;
    public enum Style {
        /**
         * Error paths always set ERROR, and the message constructor sets MESSAGE.
         */
        DEFAULT, LIKE, DISLIKE, COLLECT, UNCOLLECT, CREATE_COLLECTION, CHANGE_COLLECTION, MAKE, ERROR, MESSAGE;
    }

    private String line1;
    private String line2;
    private Style style;
    private Thing thing;

    public Notification(String message) {
        this.style = Style.MESSAGE;
        this.line1 = message;
        this.line2 = null;
    }

    /**
     * Network failures get fixed retry wording; any other exception shows its own message, which
     * may be null, and line2 stays null.
     */
    public Notification(Exception exception) {
        this.style = Style.ERROR;
        if(exception instanceof UnknownHostException) {
            line1 = "No Connection. Please Retry.";
        } else if (exception instanceof TimeoutException) {
            line1 = "Connection Timed Out. Please Retry.";
        } else {
            line1 = exception.getMessage();
        }
    }

    /**
     * The exception is checked before ok, so an exception makes this an error even when ok reports
     * success.
     */
    public Notification(Exception exception, Ok ok, Thing thing, Style style) {
        this.thing = thing;
        if(exception != null) {
            this.style = Style.ERROR;
            line1 = "There was an error: " + exception.getMessage();
        } else if(ok == null) {
            this.style = Style.ERROR;
            line1 = "There was an unknown error.";
        } else if(!ok.isOk()){
            this.style = Style.ERROR;
            if (ok.getError() == null) {
                line1 = "There was an unknown error.";
            } else {
                line1 = "There was an error: " + ok.getError();
            }
        } else {
            this.style = style;

            // A ThingCopy is named by its wrapped original thing, so liking a copy of "Vase" gives
            // "Liked Vase". With no thing, the name is empty and the line reads just "Liked ".
            String name = "";
            if(thing != null) {
                if (thing instanceof ThingCopy) {
                    name = ((ThingCopy) thing).getThing().getName();
                } else {
                    name = thing.getName();
                }
            }
            // On success, DEFAULT, MAKE, ERROR and MESSAGE match no branch, so both lines stay
            // null.
            if(style == Style.LIKE) {
                line1 = "You";
                line2 = "Liked " + name;
            }else if(style == Style.DISLIKE) {
                line1 = "You";
                line2 = "Unliked " + name;
            } else if(style == Style.COLLECT) {
                line1 = "Item added to your default collection!";
                line2 = "Tap here to add to a different collection.";
            } else if(style == Style.UNCOLLECT) {
                line1 = "Item removed from your default collection.";
                line2 = null;
            } else if(style == Style.CREATE_COLLECTION) {
                line1 = "Collection created.";
                line2 = null;
            } else if(style == Style.CHANGE_COLLECTION) {
                line1 = "Item collection changed.";
                line2 = null;
            }
        }
    }

    @Override
    public String toString() {
        // Debug text joining both lines, the style and the thing name, printing "null" when no
        // thing is set.
        return super.toString() + " " + getLine1() + "/" + getLine2() + ", " + style + ", thign " + (thing != null ? thing.getName() : "null");
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public Thing getThing() {
        return thing;
    }

    public Notification.Style getStyle() {
        return style;
    }
}
