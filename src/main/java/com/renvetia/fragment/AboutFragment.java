/*
 * Shows a static about screen whose buttons each open a fixed web address in whatever app handles
 * a view intent. Nothing is loaded or saved here, and the state callbacks only defer to the base
 * class.
 */
package com.renvetia.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvetia.R;

public class AboutFragment extends Fragment {

    public static final String TAG = "AboutFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Marks the fragment as contributing to the options menu, so the host activity's menu
        // callbacks reach it.
        setHasOptionsMenu(true);

        // Inflate the view
        View v = inflater.inflate(R.layout.fragment_about, null);

        // Each button gets its own anonymous listener that hands one hard-coded address to
        // openLink. The first three lead to social pages and the last three to the blog, terms and
        // privacy pages.
        v.findViewById(R.id.facebookButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink("https://www.facebook.com/exampleapp");
            }
        });
        v.findViewById(R.id.twitterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink("https://twitter.com/exampleapp");
            }
        });
        v.findViewById(R.id.instagramButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink("https://instagram.com/exampleapp");
            }
        });
        v.findViewById(R.id.blogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink("http://www.vendor.example/blog/");
            }
        });
        v.findViewById(R.id.tosButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink("http://www.vendor.example/legal/terms/mobile/");
            }
        });
        v.findViewById(R.id.privacyPolicyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink("https://www.vendor.example/legal/privacy/");
            }
        });

        return v;
    }

    /**
     * Builds a view intent from the parsed address and lets the system choose the app that shows
     * it, usually a browser.
     */
    private void openLink(String url) {
        Uri weburi = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, weburi));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);




    }

}
