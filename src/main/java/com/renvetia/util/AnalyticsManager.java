/*
 * Thin static wrappers that send named events to Flurry, each built on a new parameter map so
 * calls share no state.
 */
package com.renvetia.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class AnalyticsManager {
    public static void logUIEvent(String buttonName) {
        HashMap<String, String> fParams = new HashMap<String, String>();
        fParams.put("button_press", buttonName);

        // One key per event, e.g. logUIEvent("save") sends ui_event with button_press=save.
        FlurryAgent.logEvent("ui_event", fParams);
    }

    public static void logSearch(String searchTerm) {
        HashMap<String, String> fParams = new HashMap<String, String>();
        fParams.put("search_term", searchTerm);

        FlurryAgent.logEvent("search_event", fParams);
    }

    public static void logScreen(String screenName) {
        // The screen name itself becomes the event name, with no parameters.
        FlurryAgent.logEvent(screenName);
    }
}
