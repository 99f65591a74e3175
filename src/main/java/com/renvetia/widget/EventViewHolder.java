/*
 * Binds one activity-feed event to a list row and turns the links in its message into taps that
 * report a target to a listener. updateFromEvent first sets the corner and padding layout through
 * the base class updateView, then loads either the thing image or the person avatar. It picks an
 * action icon from the event type and shows the header for every type except PUBLISH. Finally it
 * replaces each link span from the HTML message with a bold span whose tap parses the link and
 * calls EventViewHolderListener.onTargetClicked.
 */
package com.renvetia.widget;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.quadanor.api.model.Event;
import com.renvetia.R;
import com.renvetia.widget.roboto.RobotoTypefaceManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventViewHolder extends RoundedRowViewHolder{

    private static final String TAG = "EventViewHolder";
    /**
     * Optional receiver of link taps; while it is null, taps on message links do nothing.
     */
    private EventViewHolderListener listener;

    public ImageView thingImageView;
    public ImageView personImageView;
    public View eventHeader;
    public ImageView eventImageView;
    public TextView eventTextView;
    public TextView messageTextView;
    public TextView timeTextView;

    public static abstract class EventViewHolderListener {
        public abstract void onTargetClicked(String type, long id);
    }

    public EventViewHolder(View convertView) {
        super(convertView);
        eventHeader = convertView.findViewById(R.id.eventHeader);
        thingImageView = (ImageView) convertView.findViewById(R.id.thingImageView);
        personImageView = (ImageView) convertView.findViewById(R.id.personImageView);
        eventImageView = (ImageView) convertView.findViewById(R.id.eventImageView);
        eventTextView = (TextView) convertView.findViewById(R.id.eventTextView);
        messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
        timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
        // Replaces the 13dp the base constructor set, so TOP_ROW, BOTTOM_ROW and SINGLE_ROW rows
        // in this holder get side padding only and no vertical padding.
        mTopPadding = 0;

    }

    public EventViewHolderListener getEventViewHolderListener() {
        return listener;
    }

    public void setEventViewHolderListener(EventViewHolderListener listener) {
        this.listener = listener;
    }

    public void updateFromEvent(View convertView, Event event, Mode mode) {
        updateView(convertView, mode);
        final Context context = convertView.getContext();

        // The thing image takes priority; the avatar is loaded only when the layout has no
        // thingImageView. The thing image goes straight into the view through Ion, without the
        // position check that safeLoadBitmap does.
        if(thingImageView != null) {
            if(event.getDefaultImageURL() != null) {
                Ion.with(thingImageView)
                        .placeholder(R.drawable.bg_thing_small)
                        .load(event.getDefaultImageURL().toString());
            } else {
                thingImageView.setImageResource(R.drawable.bg_thing_small);
            }
        } else if(personImageView != null) {
            safeLoadBitmap(context, event.getThumbnailURL().toString(), personImageView, R.drawable.bg_avatar);
        }

        // A result of 0 means the type has no icon, so the icon view is removed from layout rather
        // than left blank.
        if(getActionDrawableId(event) != 0) {
            eventImageView.setImageResource(getActionDrawableId(event));
            eventImageView.setVisibility(View.VISIBLE);
        } else {
            eventImageView.setVisibility(View.GONE);
        }

        // Only PUBLISH hides the header; LIKE, MAKE and every other type show it.
        if (event.getType() == Event.Type.PUBLISH) {
            eventHeader.setVisibility(View.GONE);
        } else if (event.getType() == Event.Type.LIKE) {
            eventHeader.setVisibility(View.VISIBLE);

        } else if (event.getType() == Event.Type.MAKE) {
            eventHeader.setVisibility(View.VISIBLE);
        } else {
            eventHeader.setVisibility(View.VISIBLE);
        }

        // Html.fromHtml turns anchor tags into URLSpans; copying into a SpannableStringBuilder
        // makes those spans replaceable.
        final Spannable eventSpannable = new SpannableStringBuilder(Html.fromHtml(event.getMessage()));
        URLSpan[] urls = eventSpannable.getSpans(0, eventSpannable.length(), URLSpan.class);
        // Group 1 is the last run of word characters after the final slash and group 3 is an
        // optional number after a colon: "app/thing:123" gives type "thing" and id 123, and
        // "app/user" gives type "user" and id 0.
        final Pattern urlPattern = Pattern.compile(".*/(\\w+)(:(\\d+).*)?");
        for (int i = 0; i < urls.length; i++) {
            URLSpan url = urls[i];
            // The new span covers exactly the range of the original link, so the same text becomes
            // tappable.
            eventSpannable.setSpan(new URLSpan(url.getURL()) {

                @Override
                public void onClick(View widget) {
                    Matcher matcher = urlPattern.matcher(getURL());
                    if (matcher.matches() && matcher.groupCount() == 3){
                        String type = matcher.group(1);
                        long id = matcher.group(3) != null ? Long.parseLong(matcher.group(3)) : 0;
                        if(type != null && listener != null) {
                            listener.onTargetClicked(type, id);
                        }
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // The default link look is replaced with bold Roboto and no underline.
                    ds.setUnderlineText(false);
                    ds.setTypeface(RobotoTypefaceManager.obtainTypeface(context, RobotoTypefaceManager.ROBOTO_BOLD));
                }
            }, eventSpannable.getSpanStart(url), eventSpannable.getSpanEnd(url), 0);
            // Removing the original span leaves only the custom click handler, so a tap does not
            // also open the raw URL.
            eventSpannable.removeSpan(url);
        }
        eventTextView.setText(event.getAction());
        messageTextView.setText(eventSpannable);
        // Without LinkMovementMethod, the TextView would not pass taps to the clickable spans.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        timeTextView.setText(event.getAge(context));
    }

    /**
     * Maps LIKE, FEATURE, MAKE and COLLECT to their dashboard icons; any other type, PUBLISH
     * included, gets 0, meaning no icon.
     */
    public int getActionDrawableId(Event event) {

        Event.Type type = event.getType();
        if(type == Event.Type.LIKE) {
            return R.drawable.ic_dashboard_liked;
        } else if(type == Event.Type.FEATURE) {
            return R.drawable.ic_dashboard_featured;
        } else if(type == Event.Type.MAKE) {
            return R.drawable.ic_dashboard_made;
        } else if(type == Event.Type.COLLECT){
            return R.drawable.ic_dashboard_collected;
	    }
        return 0;
    }
}
