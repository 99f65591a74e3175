/*
 * Renders a thing's instructions in a WebView with JavaScript turned off. The content is the
 * instructions as HTML when present; otherwise it is the thing details, trimmed by
 * removeSummaryFromDetails when the thing also has a description; failing both, it is the
 * no-instructions string. styleHtml then wraps the content in a page that fits images into a 300px
 * box.
 */
package com.renvetia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quadanor.api.model.Thing;
import com.renvetia.R;

public class InstructionsFragment extends Fragment {
    private static final String TAG = InstructionsFragment.class.getSimpleName();
    private Thing mThing;
    private String instructionsContent;
    private String customOpeningHtml = "<html><head><style type=\"text/css\">div#ImageContainer { width: 300px; } img.Image { max-width: 100%;} body {font-family: roboto;font-size: 10pt;}</style></head><body>";
    private String customClosingHtml = "</div></body></html>";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            mThing = (Thing) getArguments().get("com.renvetia.EXTRA_THING");
        }
        final View view = inflater.inflate(R.layout.fragment_thing_instructions, null);
        WebView tvInstructions = (WebView) view.findViewById(R.id.instructionsTextView);
        WebSettings webSettings = tvInstructions.getSettings();
        webSettings.setJavaScriptEnabled(false);

        if (mThing.getInstructions() != null && !mThing.getInstructions().isEmpty()) {
            instructionsContent = mThing.getInstructionsAsHtml();
        } else if (mThing.getThingDetails() != null && !mThing.getThingDetails().isEmpty()) {
            if (mThing.getDescription() != null && !mThing.getDescription().isEmpty()) {
                instructionsContent = removeSummaryFromDetails();
            }else {
                instructionsContent = mThing.getThingDetails();
            }
        } else {
            instructionsContent = getActivity().getString(R.string.thing_no_instructions);
        }

        instructionsContent = styleHtml();
        tvInstructions.loadDataWithBaseURL(null, instructionsContent, "text/html", "UTF-8", null);

        return view;
    }

    /**
     * Keeps the details from the element holding the second "class=" attribute onward: in "<p
     * class=a>sum</p><div class=b>x" the second match is at index 23, the scan back stops at the
     * '<' at 18, and "<div class=b>x" remains. With fewer than two matches the no-instructions
     * string is returned.
     */
    private String removeSummaryFromDetails() {

        String details = mThing.getThingDetails();
        int startIndex = details.indexOf("class=");
        startIndex = details.indexOf("class=", startIndex+1);
        if(startIndex!=-1) {
            while (details.charAt(startIndex) != '<') {
                startIndex--;
            }
            details = details.substring(startIndex, details.length());
        } else {
            details = getActivity().getString(R.string.thing_no_instructions);
        }
        return details;
    }

    private String styleHtml() {
        String instructions = customOpeningHtml + instructionsContent + customClosingHtml;
        // Each image tag gets a container div and the Image class, so the stylesheet caps its
        // width; the div closes only after tags ending in alt="image" />.
        instructions = instructions.replace("<img", "<div id=\"ImageContainer\"><img class=\"Image\"");
        instructions = instructions.replace("alt=\"image\" />", "alt=\"image\" /></div>");
        // The page has no base URL, so protocol-relative image sources would not resolve without a
        // scheme.
        instructions = instructions.replace("src=\"//", "src=\"http://");
        return instructions;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
