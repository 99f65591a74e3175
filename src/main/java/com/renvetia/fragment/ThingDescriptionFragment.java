/*
 * Shows one Thing from the fragment arguments: a header row through LargeThingViewHolder, a
 * swipeable pager of its images with dot indicators, and an HTML summary in a WebView.
 * onCreateView reads the Thing and finds the views, then onViewCreated fetches the images
 * asynchronously through the API client, fills the pager and dots, renders the description, and
 * routes like, collect, share and username taps to the client or to intents. The selected image
 * page is saved in onSaveInstanceState and read back when the view is recreated. The nested
 * ImagePagerAdapter makes one ImageFragment per image, and each one holds the full URL list so a
 * tap can open the gallery at its own index.
 */
package com.renvetia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.ImageHolder;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.Util;
import com.renvetia.activity.BaseActivity;
import com.renvetia.activity.GalleryActivity;
import com.renvetia.util.AnalyticsManager;
import com.renvetia.widget.CustomViewPager;
import com.renvetia.widget.LargeThingViewHolder;
import com.renvetia.widget.Notification;
import com.renvetia.widget.RoundedRowViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ThingDescriptionFragment extends Fragment {
    public static final String TAG = ThingDescriptionFragment.class.getSimpleName();
    /**
     * Bundle key under which onSaveInstanceState stores the pager's current item; onViewCreated
     * reads it back and defaults to 0.
     */
    static final String IMAGE_PAGE_KEY = "IMAGE_PAGE_KEY";
    /**
     * Set from the "com.renvetia.EXTRA_THING" argument in onCreateView and read by every later
     * step, so that argument has to be supplied before the view is created.
     */
    Thing mThing;
    private RenvetiaClient mRenvetiaClient;
    private WebView descriptionWebView;
    private ViewGroup pageDotHolder;
    private CustomViewPager mImageViewPager;
    Future<List<Thing>> mFutureLoader;
    private LargeThingViewHolder viewHolder;
    /**
     * Request code passed with the share chooser; onActivityResult takes no action for it.
     */
    private static final int RESULT_SHARE_INTENT = 1073;
    /**
     * Request code checked in onActivityResult, where a result for it clears mAllowGalleryDisplay.
     */
    private static final int RESULT_GALLERY = 1000;
    /**
     * Starts true and becomes false once onActivityResult sees RESULT_GALLERY.
     */
    private boolean mAllowGalleryDisplay = true;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Prefix that styleHtml puts before the description: CSS that caps image containers at 300px
     * and images at 100% of that width, a small body font, and a "Summary" heading.
     */
    private String customHtmlOpeningTag="<html><head><style type=\"text/css\">div#ImageContainer { width: 300px; } img.Image { max-width: 100%;} body {font-family: roboto    ;font-size: 10pt;}</style></head><body><h3>Summary</h3>";
    /**
     * Suffix that styleHtml appends after the description to end the document.
     */
    private String customHtmlClosingTag="</div></body></html>";

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is only touched when set, so the enable and disable calls pair up across
        // onResume, onPause and onDetach.
        if(mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the gallery request code change state; any other code, including
        // RESULT_SHARE_INTENT, is ignored here.
        if(RESULT_GALLERY == requestCode){
            mAllowGalleryDisplay = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mOrientationEventListener != null) {
            mOrientationEventListener.enable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The client comes from the application object, so the host activity's application has to
        // be a RenvetiaApp or this cast throws.
        mRenvetiaClient = ((RenvetiaApp) getActivity().getApplication()).getApiClient();
        // mThing stays null when no arguments are passed.
        if (getArguments() != null) {
            mThing = (Thing) getArguments().get("com.renvetia.EXTRA_THING");
            // Tags any later crash report with the shown Thing's name and id.
            Crashlytics.setString("Thing Description Name", mThing.getName());
            Crashlytics.setLong("Thing Description Id", mThing.getId());
        }
        // Inflated with a null root, so the layout's root parameters are not resolved against a
        // parent here.
        View view = inflater.inflate(R.layout.fragment_thing_description,null);
        viewHolder = new LargeThingViewHolder(view);
        pageDotHolder =(ViewGroup) view.findViewById(R.id.pageDots);
        descriptionWebView =(WebView) view.findViewById(R.id.descriptionTextView);
        mImageViewPager = (CustomViewPager) view.findViewById(R.id.imageViewPager);

        // The print button is only offered when the QuadaNor app is installed
        PackageManager pm = getActivity().getPackageManager();
        // getPackageInfo throws NameNotFoundException when the package is absent, so the button is
        // made visible and wired only when it is installed; otherwise it keeps the layout's own
        // visibility.
        try {
            pm.getPackageInfo("com.quadanor.mobile", PackageManager.GET_ACTIVITIES);
            view.findViewById(R.id.print_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.print_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsManager.logUIEvent("print");
                    Intent i = new Intent("com.quadanor.action.ACTION_PRINT");
                    i.setType("quadanor/thing");
                    Thing preparedThing = mThing;
                    // A ThingCopy is unwrapped so the print intent carries the underlying Thing,
                    // as the share action does.
                    if(mThing instanceof ThingCopy){
                        preparedThing = ((ThingCopy) mThing).getThing();
                    }
                    i.putExtra("com.quadanor.EXTRA_THING", preparedThing);
                    startActivity(i);
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
        }
        // With JavaScript off, the description renders as static HTML only.
        descriptionWebView.getSettings().setJavaScriptEnabled(false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception during setup is caught and logged to Crashlytics with a generic message,
        // and the view then stays as far as it was wired.
        try {
            // Empty adapter with zero pages that holds the pager until the image request completes
            // and replaces it.
            mImageViewPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return 0;
                }

                @Override
                public boolean isViewFromObject(View view, Object o) {
                    return false;
                }
            });

            mImageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Index of the last selected dot; it starts at 0, matching the first dot.
                int mLastPage;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Clears the previous dot before marking the new one; for example, swiping
                    // from page 0 to 1 deselects dot 0 and selects dot 1. The clear runs only when
                    // the new position is below the dot count.
                    if (position < pageDotHolder.getChildCount()) {
                        pageDotHolder.getChildAt(mLastPage).setSelected(false);
                    }
                    pageDotHolder.getChildAt(position).setSelected(true);
                    mLastPage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // 0 on first creation, or the saved index after recreation; it is copied into a final
            // local so the callback below can read it.
            int page = 0;
            if (savedInstanceState != null) {
                page = savedInstanceState.getInt(IMAGE_PAGE_KEY, 0);
            }

            final int finalPage = page;
            mRenvetiaClient.getThingImages(mThing, new FutureCallback<List<ImageHolder>>() {
                @Override
                public void onCompleted(Exception e, List<ImageHolder> images) {
                    // The reply can arrive after the activity has gone or is finishing, and
                    // returning early keeps the callback from touching views or the child fragment
                    // manager then.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (e != null) {
                        Log.w(TAG, "Error loading thing images: " + e);
                    } else if (images != null) {

                        // The child fragment manager makes the image fragments belong to this
                        // fragment rather than to the activity.
                        mImageViewPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager(), images));
                        // One params object is shared by every dot: 6dp square with 3dp side
                        // margins, so three images give three dots spanning 3 × (6 + 6) = 36dp.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                Util.dpToPx(getActivity(),6),
                                Util.dpToPx(getActivity(), 6));
                        layoutParams.setMargins(Util.dpToPx(getActivity(),3),0,Util.dpToPx(getActivity(), 3),0);
                        for (int i = 0; i < images.size(); i++) {
                            ImageView image = new ImageView(getActivity());
                            image.setImageResource(R.drawable.page_circle);
                            image.setLayoutParams(layoutParams);
                            // The dot for the restored page starts selected, and setCurrentItem
                            // with false jumps to that page without animation.
                            if (i == finalPage) {
                                image.setSelected(true);
                            }
                            pageDotHolder.addView(image);
                        }
                        mImageViewPager.setCurrentItem(finalPage, false);
                    }
                }

            });

            viewHolder.updateFromThing(view, mThing, RoundedRowViewHolder.Mode.IGNORE);
            // styleHtml always runs on getDescriptionAsHtml, but the empty check uses
            // getDescription; when that is null or empty, a plain placeholder is shown instead of
            // the styled HTML.
            String htmlAsString = styleHtml(mThing.getDescriptionAsHtml());
            if (mThing.getDescription()==null || mThing.getDescription().isEmpty()) {
                descriptionWebView.loadDataWithBaseURL(null, "No summary provided.", "text/html", "UTF-8", null);
            } else {
                descriptionWebView.loadDataWithBaseURL(null, htmlAsString, "text/html", "UTF-8", null);
            }
            viewHolder.setThingViewHolderListener(new LargeThingViewHolder.ThingViewHolderListener() {
                @Override
                public void onLikeClicked(Thing thing) {
                    // The count text is set to "-1" or "+1" right away, before the server replies;
                    // NotificationCallback redraws the row from mThing once the reply reports
                    // success.
                    if (thing.isLiked()) {
                        AnalyticsManager.logUIEvent("unlike");
                        viewHolder.likeTextView.setText("-1");
                        mRenvetiaClient.dislikeThing(thing, new NotificationCallback(Notification.Style.DISLIKE,thing));
                    } else {
                        viewHolder.likeTextView.setText("+1");
                        AnalyticsManager.logUIEvent("like");
                        mRenvetiaClient.likeThing(thing, new NotificationCallback(Notification.Style.LIKE,thing));
                    }
                }

                // Carries the LIKE or DISLIKE style and the Thing into the reply so the
                // notification can describe which action finished.
                class NotificationCallback implements FutureCallback<Ok> {
                    Notification.Style style;
                    Thing thing;


                    public NotificationCallback(Notification.Style style, Thing thing) {
                        this.style = style;
                        this.thing = thing;
                    }

                    @Override
                    public void onCompleted(Exception e, Ok ok) {
                        // On failure only an error notification built from the exception is shown,
                        // and the row keeps the text set on click.
                        if (e != null) {
                            Log.e(TAG, "Exception: " + e);
                            if (getActivity() != null && getActivity() instanceof BaseActivity && !getActivity().isFinishing()) {
                                ((BaseActivity) getActivity()).showNotification(new Notification(e));
                            }
                            return;
                        }
                        // e is null on this path, so the notification is built from the reply, the
                        // Thing and the style.
                        Notification notification = new Notification(e, ok, thing, style);
                        if (getActivity() != null && getActivity() instanceof BaseActivity && !getActivity().isFinishing()) {
                            ((BaseActivity) getActivity()).showNotification(notification);
                        }
                        // The row is redrawn only when the server reports ok and the activity is
                        // still live; it redraws from mThing, not from this callback's thing.
                        if (ok != null && ok.isOk()) {
                            if (getActivity() == null || getActivity().isFinishing() || view == null) {
                                return;
                            }
                            viewHolder.updateFromThing(view, mThing, RoundedRowViewHolder.Mode.IGNORE);

                        }
                    }
                }

                @Override
                public void onCollectClicked(final Thing finalThing) {
                    AnalyticsManager.logUIEvent("collect dialog");
                    CollectThingDialogFragment df = new CollectThingDialogFragment();
                    df.setDialogListener(new CollectThingDialogFragment.CollectThingDialogInterface() {
                        @Override
                        public void onCollectionChosen(final Collection collection) {
                            AnalyticsManager.logUIEvent("collect");
                            // Shows "+1" right away; the reply then redraws the buttons from
                            // finalThing.
                            viewHolder.collectionTextView.setText("+1");
                            mRenvetiaClient.addThingToCollection(finalThing, collection.getId(), new FutureCallback<Ok>() {
                                @Override
                                public void onCompleted(Exception e, Ok ok) {
                                    // Runs before the error check, so the buttons are redrawn from
                                    // finalThing whether the request failed or succeeded.
                                    viewHolder.updateButtonsFromThing(finalThing);
                                    if (e != null) {
                                        if (getActivity() != null) {
                                            ((BaseActivity) getActivity()).showNotification(new Notification(e));
                                        }
                                        return;
                                    }
                                    if (getActivity() != null) {
                                        // For a ThingCopy the toast names the underlying Thing; a
                                        // missing wrapped Thing or collection falls back to
                                        // generic text. For example, collecting "Lamp" into "Desk"
                                        // formats confirm_collected_message with ("Lamp", "Desk").
                                        if (finalThing instanceof ThingCopy) {
                                            final ThingCopy thingCopy = (ThingCopy) finalThing;
                                            if (thingCopy != null && thingCopy.getThing() != null && collection != null) {
                                                Toast.makeText(getActivity(), getActivity().getString(R.string.confirm_collected_message, thingCopy.getThing().getName(), collection.getName()), Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(getActivity(), "Added to Collection", Toast.LENGTH_LONG).show();
                                            }
                                        } else if (finalThing != null && collection != null) {
                                            Toast.makeText(getActivity(), getActivity().getString(R.string.confirm_collected_message, finalThing.getName(), collection.getName()), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getActivity(), "Added to Collection", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }
                            });
                        }
                    });
                    // Shown through the activity's fragment manager under a fixed tag.
                    df.show(getFragmentManager(), "COLLECT_THING_DIALOG");
                }

                @Override
                public void onShareClicked(Thing thing) {
                    // A ThingCopy is unwrapped so the shared name and public URL are those of the
                    // underlying Thing.
                    Thing preparedThing = thing;
                    if(preparedThing instanceof ThingCopy){
                        preparedThing = ((ThingCopy) preparedThing).getThing();
                    }
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            getResources().getString(R.string.share_message, preparedThing.getName(), preparedThing.getPublicUrl()));
                    shareIntent.setType("text/plain");
                    // The chooser lets the user pick the target app, and its result returns under
                    // RESULT_SHARE_INTENT.
                    startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.share_chooser_title)), RESULT_SHARE_INTENT);
                }

                @Override
                public void onUsernameClicked(String userName) {
                    // Implicit intent matched by action string; startActivity throws
                    // ActivityNotFoundException if no activity declares that action.
                    Intent i = new Intent("com.renvetia.action.USER_DETAIL");
                    i.putExtra("com.renvetia.EXTRA_USERNAME", userName);
                    startActivity(i);
                }

            });
        }catch(Exception e){
         Crashlytics.log(Log.ERROR,TAG,"Error ");

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the pager's current index so onViewCreated can reopen the same image after
        // recreation.
        savedInstanceState.putInt(IMAGE_PAGE_KEY, mImageViewPager.getCurrentItem());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * This adapter supplies the embedded ImageFragments with the list of ImageHolders
     */
    public static class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private static final String TAG = "ThingDescriptionFragment$ImagePagerAdapter";
        /**
         * Built once from the holders in their order, and this same list is handed to every
         * ImageFragment, so list index i is image i.
         */
        private final List<String> mUrls = new ArrayList<>();
        private final List<ImageHolder> mImageHolders;

        public ImagePagerAdapter(FragmentManager fm, List<ImageHolder> holders) {
            super(fm);
            // The passed list is stored as the adapter's backing list, and getCount follows its
            // size.
            mImageHolders = holders;

            for(ImageHolder holder: mImageHolders) {
                mUrls.add(holder.getLargeImageURL());
            }
        }

        @Override
        public int getCount() {
            return mImageHolders.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter can call this again for a page it destroyed earlier, and
            // each call builds a new fragment carrying its position for the gallery.
            return ImageFragment.newInstance(mImageHolders.get(position), mUrls, position);
        }
    }

    /**
     * This fragment is embedded in ImagePagerAdapter and handles the display of Thing images
     */
    public static class ImageFragment extends Fragment {

        private static final String TAG = "ThingDescriptionFragment$ImageFragment";
        ImageHolder mImageHolder;
        private List<String> mGalleryUrls;
        private int mGalleryPosition;

        /**
         * Sets the image, the shared URL list and this page's index through setters.
         */
        static ImageFragment newInstance(ImageHolder holder, List<String> galleryUrls, int galleryPosition) {
            ImageFragment fragment = new ImageFragment();
            fragment.setImageHolder(holder);
            fragment.setGalleryUrls(galleryUrls);
            fragment.setGalleryPosition(galleryPosition);
            return fragment;
        }

        public void setImageHolder(ImageHolder imageHolder) {
            mImageHolder = imageHolder;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated against the container without attaching, since the pager adds the page view
            // itself.
            View view = inflater.inflate(R.layout.thing_image, container, false);
            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens GalleryActivity with every URL and this page's index; for example,
                    // tapping the third image passes index 2. The cast holds because the adapter
                    // builds the list as an ArrayList.
                    Intent i = new Intent(v.getContext(), GalleryActivity.class);
                    i.putStringArrayListExtra("com.renvetia.EXTRA_GALLERY_URLS", (ArrayList) mGalleryUrls);
                    i.putExtra("com.renvetia.EXTRA_GALLERY_INDEX", mGalleryPosition);
                    v.getContext().startActivity(i);
                }
            });
            // Ion loads the large image URL into the view asynchronously; with no holder, the view
            // is left without an image.
            if (mImageHolder != null) {
                Ion.with(imageView)
                        .load(mImageHolder.getLargeImageURL());
            }

            return view;
        }

        public void setGalleryUrls(List<String> urls) {
            mGalleryUrls = urls;
        }

        public void setGalleryPosition(int position) {
            mGalleryPosition = position;
        }
    }
    /**
     * Wraps the description between the opening and closing strings, then puts each image in a
     * container div. For example, <img src="a.png" alt="image" /> becomes <div
     * id="ImageContainer"><img class="Image" src="a.png" alt="image" /></div>. The div is closed
     * only where a tag ends exactly with alt="image" />.
     */
    private String styleHtml(String thingHtml){
        return (customHtmlOpeningTag+thingHtml+customHtmlClosingTag)
                .replace("<img","<div id=\"ImageContainer\"><img class=\"Image\"")
                .replace("alt=\"image\" />","alt=\"image\" /></div>");
    }
}
