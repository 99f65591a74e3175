/*
 * Shows a paged, pull-to-refresh list of things fetched from the API client, with the request
 * chosen by a Source value and the rows drawn in one of two styles. onCreateView builds the list,
 * footers and adapter, then calls load(). load() works out the page from the adapter count and
 * asks the client for it, and each result goes to handleCallbackCompletion, which appends items,
 * swaps footers and sets mNoMoreResults. The adapter's getView starts the next load when the last
 * row is bound, so scrolling drives paging. refresh() cancels the in-flight future and clears the
 * adapter to start over. Large rows also wire like, collect, share and username actions to client
 * calls whose results appear as notifications or toasts.
 */
package com.renvetia.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.Util;
import com.renvetia.activity.BaseActivity;
import com.renvetia.util.AnalyticsManager;
import com.renvetia.widget.LargeThingViewHolder;
import com.renvetia.widget.Notification;
import com.renvetia.widget.RoundedRowViewHolder;
import com.renvetia.widget.ThingViewHolder;

import java.util.List;
import java.util.concurrent.CancellationException;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Configuration is written straight into fields by the factories, not into an arguments bundle.
 * When the system recreates the fragment, only the values saved in onSaveInstanceState come back,
 * and onCreateView restores them.
 */
public class ThingListFragment extends Fragment {
    public static final String TAG = "ThingListFragment";

    /**
     * Bundle keys that onSaveInstanceState writes and onCreateView reads back.
     */
    public static final String EXTRA_SOURCE = "EXTRA_SOURCE";
    public static final String EXTRA_STYLE = "EXTRA_STYLE";
    public static final String EXTRA_USERNAME_FOR_SOURCE = "EXTRA_USERNAME_FOR_SOURCE";
    public static final String EXTRA_COLLECTION_ID_FOR_SOURCE = "EXTRA_COLLECTION_ID_FOR_SOURCE";
    public static final String EXTRA_THING_ID = "EXTRA_THING_ID";

    /**
     * Picks which client call load() makes. Saved state stores the ordinal, so reordering these
     * constants changes what a saved value maps to. ERROR makes no request and goes straight to
     * the empty-result path.
     */
    public enum Source {
        NEWEST,
        FEATURED,
        MADE,
        POPULAR,
        MY_HISTORY,
        MY_FAVORITES,
        USER_THINGS,
        USER_COPIES,
        USER_FAVORITES,
        USER_COLLECTION,
        THING_COPIES,
        ERROR
    };

    /**
     * LARGE rows carry action buttons. SMALL rows are compact, get a 1dp divider and are drawn
     * with rounded-group modes. The ordinal is persisted like Source.
     */
    public enum Style {
        LARGE,
        SMALL
    };

    /**
     * Items asked for per request. It is also the divisor that turns the adapter count into a page
     * number, and the threshold below which a page counts as the last one.
     */
    private static final int PAGE_SIZE = 10;

    Style mStyle;
    Source mSource;
    String mUsernameForSource;
    long mCollectionIdForSource;
    long mThingId;
    ListView mListView;
    PullToRefreshLayout mPullToRefreshLayout;
    View mLoadingBackground;
    View mLoadingFooter;
    View mNoResultsFooter;
    RenvetiaClient mRenvetiaClient;
    ArrayAdapter<Thing> mListAdapter;
    /**
     * Becomes true once a short or empty page arrives, which stops getView from starting more
     * loads. Only refresh() sets it back to false.
     */
    boolean mNoMoreResults;
    /**
     * The request in flight. load() checks it to refuse a second concurrent load, and refresh()
     * cancels it. The client returns futures over different element types, so each is cast through
     * the raw Future type to fit this one field.
     */
    Future<Response<List<? extends Thing>>> mFutureLoader;
    ThingListListener mThingListListener;

    /**
     * Factory for the list, user and collection sources. mThingId keeps its default of 0.
     */
    public static ThingListFragment newInstance(Source source, Style style, String username, long collectionId) {
        ThingListFragment fragment = new ThingListFragment();
        fragment.mSource = source;
        fragment.mStyle = style;
        fragment.mUsernameForSource = username;
        fragment.mCollectionIdForSource = collectionId;
        return fragment;
    }

    /**
     * Factory for THING_COPIES. The username stays null and the collection id stays 0.
     */
    public static ThingListFragment newInstance(Source source, Style style, long thingId) {
        ThingListFragment fragment = new ThingListFragment();
        fragment.mSource = source;
        fragment.mStyle = style;
        fragment.mThingId = thingId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The client must be set before the load() call at the end of this method.
        mRenvetiaClient = ((RenvetiaApp) getActivity().getApplication()).getApiClient();

        View view = inflater.inflate(R.layout.fragment_thing_list , null);
        mListView = (ListView) view.findViewById(R.id.listView);

        // Wraps the inflated view so that pulling down calls refresh(). handleCallbackCompletion
        // ends the gesture with setRefreshComplete.
        mPullToRefreshLayout = new PullToRefreshLayout(view.getContext());
        ActionBarPullToRefresh.from(getActivity())
                .insertLayoutInto((ViewGroup) view)
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        refresh();
                    }
                })
                .setup(mPullToRefreshLayout);
        // Full-screen spinner that stays visible until the first result arrives.
        mLoadingBackground = view.findViewById(R.id.footerLoading);

        // Hidden at first, so the first page shows only the background spinner.
        // handleCallbackCompletion makes it visible after the first result.
        mLoadingFooter = inflater.inflate(R.layout.footer_loading, null);
        mLoadingFooter.setVisibility(View.GONE);

        // Not attached here. It is added only when the final result leaves the adapter empty.
        mNoResultsFooter = inflater.inflate(R.layout.footer_no_results, null);

        // One Animation instance drives both spinners.
        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotate);
        mLoadingFooter.findViewById(R.id.progress_loading).startAnimation(rotation);
        mLoadingBackground.findViewById(R.id.progress_loading).startAnimation(rotation);

        // Attached before setAdapter, which older platform versions require before a footer can be
        // added.
        mListView.addFooterView(mLoadingFooter, null, false);

        // Reload state from savedInstanceState
        if (savedInstanceState != null) {
            // Restored values override whatever the factory set. Indexing by ordinal relies on the
            // enum order staying the same.
            mStyle = Style.values()[savedInstanceState.getInt(EXTRA_STYLE)];
            mSource = Source.values()[savedInstanceState.getInt(EXTRA_SOURCE)];
            mUsernameForSource = savedInstanceState.getString(EXTRA_USERNAME_FOR_SOURCE);
            mCollectionIdForSource = savedInstanceState.getLong(EXTRA_COLLECTION_ID_FOR_SOURCE);
            mThingId = savedInstanceState.getLong(EXTRA_THING_ID);
        }

        // Conditional setup
        if (mStyle == Style.SMALL) {
            // Converts 1dp to pixels for the current screen density.
            mListView.setDividerHeight(Util.dpToPx(getActivity(), 1));
        }

        mListAdapter = new ThingAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        // Clicks are passed on only when a listener is set at click time, so the listener can be
        // attached after the view is built.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getThingListListener() != null) {
                    Thing thing = mListAdapter.getItem(position);
                    getThingListListener().onThingClicked(thing);
                }
            }
        });

        // The adapter here is new and empty, so this requests page 1, including after the fragment
        // is recreated.
        load();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save state to bundle
        savedInstanceState.putInt(EXTRA_SOURCE, mSource.ordinal());
        savedInstanceState.putInt(EXTRA_STYLE, mStyle.ordinal());
        savedInstanceState.putString(EXTRA_USERNAME_FOR_SOURCE, mUsernameForSource);
        savedInstanceState.putLong(EXTRA_COLLECTION_ID_FOR_SOURCE, mCollectionIdForSource);
        savedInstanceState.putLong(EXTRA_THING_ID, mThingId);
    }

    /**
     * Cancelling a running load, resetting the flag and clearing the adapter makes the next load
     * start from page 1 with the full-screen spinner.
     */
    private void refresh() {
        // The guard in load() skips cancelled futures, so cancelling here lets the new request
        // through at once.
        if (mFutureLoader != null) {
            mFutureLoader.cancel();
        }
        mNoMoreResults = false;
        mListAdapter.clear();
        // Hides the footer spinner so that only the full-screen spinner shows while page 1 loads.
        mLoadingFooter.setVisibility(View.GONE);
        mLoadingBackground.setVisibility(View.VISIBLE);
        load();
    }

    private void load() {
        // Removing both footers and re-adding the loading footer keeps it as the only, last footer
        // and clears a no-results footer left by an earlier empty result. This runs even when the
        // guard below returns early.
        mListView.removeFooterView(mLoadingFooter);
        mListView.removeFooterView(mNoResultsFooter);
        mListView.addFooterView(mLoadingFooter, null, false);

        // Don't permit concurrent loads
        if (mFutureLoader != null && ! mFutureLoader.isDone() && ! mFutureLoader.isCancelled()) {
            return;
        }

        // The page number is derived from how many items are already shown, so it only lines up
        // while every earlier page came back full. With PAGE_SIZE 10 and 20 items loaded, page 3 is
        // requested next. A refresh clears the adapter, so the next request is page 1 again.
        int page = (mListAdapter.getCount() / PAGE_SIZE) + 1;
        // Two callbacks are needed because the client methods are typed to either List<Thing> or
        // List<ThingCopy>. Both end in handleCallbackCompletion.
        FutureCallback<List<Thing>> futureCallback = new FutureCallback<List<Thing>>() {
            @Override
            public void onCompleted(Exception e, List<Thing> things) {
                handleCallbackCompletion(e, things);
            }
        };
        FutureCallback<List<ThingCopy>> copyFutureCallback = new FutureCallback<List<ThingCopy>>() {
            @Override
            public void onCompleted(Exception e, List<ThingCopy> things) {
                handleCallbackCompletion(e, things);
            }
        };

        // Each branch passes the same page and PAGE_SIZE, and adds an identifier only for the
        // user, collection and thing sources.
        if (mSource == Source.NEWEST) {
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getNewestThings(page, PAGE_SIZE, futureCallback);

        } else if (mSource == Source.FEATURED) {
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getFeaturedThings(page, PAGE_SIZE, futureCallback);

        } else if (mSource == Source.POPULAR) {
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getPopularThings(page, PAGE_SIZE, futureCallback);

        } else if (mSource == Source.MADE) {
            // MADE uses the copies endpoint and so the copy callback.
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getThingCopies(page, PAGE_SIZE, copyFutureCallback);

        } else if (mSource == Source.MY_HISTORY) {
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getMyThingsHistory(page, PAGE_SIZE, futureCallback);

        } else if (mSource == Source.MY_FAVORITES) {
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getMyFavoriteThings(page, PAGE_SIZE, futureCallback);

        } else if (mSource == Source.USER_THINGS) {
            // The user sources pass mUsernameForSource, which is null when the fragment came from
            // the thing-id factory.
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getThingsByUser(mUsernameForSource, page, PAGE_SIZE, futureCallback);

        } else if (mSource == Source.USER_FAVORITES) {
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getFavoriteThingsByUser(mUsernameForSource, page, PAGE_SIZE, futureCallback);

        } else if (mSource == Source.USER_COPIES) {
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getThingCopiesByUser(mUsernameForSource, page, PAGE_SIZE, copyFutureCallback);

        } else if (mSource == Source.USER_COLLECTION) {
            // Uses mCollectionIdForSource, which is 0 when the fragment came from the thing-id
            // factory.
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getThingsByCollection(mCollectionIdForSource, page, PAGE_SIZE, futureCallback);

        } else if (mSource == Source.THING_COPIES) {
            // Uses mThingId, set only by the thing-id factory or restored state.
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getCopiesByThing(mThingId, page, PAGE_SIZE, copyFutureCallback);

        } else if (mSource == Source.ERROR) {
            // No request is made and mFutureLoader is not changed. The callback runs at once with
            // a null list, so handleCallbackCompletion sets mNoMoreResults, drops the loading
            // footer and, because the adapter is empty, shows the no-results footer with its
            // message.
            copyFutureCallback.onCompleted(null, null);

        } else {
            // NEWEST is the safe default
            mFutureLoader = (Future<Response<List<? extends Thing>>>) (Future) mRenvetiaClient.getNewestThings(page, PAGE_SIZE, futureCallback);
        }

    }

    /**
     * Receives every load result, and the ERROR case directly. With PAGE_SIZE 10, a page of 7
     * items appends 7 and ends paging. A page of 10 appends 10 and leaves the loading footer, so
     * binding the new last row requests the next page.
     */
    public void handleCallbackCompletion(Exception exception, List<? extends Thing> things) {
        // A load cancelled by refresh() leaves the list to the load that replaced it.
        if (exception instanceof CancellationException) {
            return;
        }
        // After the first completion, the footer spinner takes over from the full-screen one for
        // later pages.
        mLoadingFooter.setVisibility(View.VISIBLE);
        mLoadingBackground.setVisibility(View.GONE);

        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }

        if (exception != null) {
            // The exception goes to the log and, below, to a notification on the hosting activity.
            Log.e(TAG, "Exception: " + exception);
            // On error, mNoMoreResults stays false. With a full first page loaded, the footer
            // stays, and showing the last row again starts another load. With fewer than PAGE_SIZE
            // items, the footer is removed instead.
            if (mListAdapter.getCount() < PAGE_SIZE) {
                mListView.removeFooterView(mLoadingFooter);
            }
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).showNotification(new Notification(exception));
            }
        } else {
            // add everything to adapter. duplicates are okay.
            if (things != null) {
                // Items are appended in arrival order after those already in the adapter, and that
                // count sets the next page number.
                for (Thing thing : things) {
                    mListAdapter.add(thing);
                }
            }

            // remove footer if this is the last page
            if (things == null || things.isEmpty() || things.size() < PAGE_SIZE) {
                mNoMoreResults = true;
                mListView.removeFooterView(mLoadingFooter);

                // display footer if this is the last page and if adapter is empty
                if (mListAdapter.getCount() == 0) {
                    mListView.addFooterView(mNoResultsFooter, null, false);
                    updateNoResultsFooter();
                }
            }
        }
    }

    /**
     * Picks the no-results message. A username of "me" selects the wording addressed to the
     * current user.
     */
    private void updateNoResultsFooter() {
        boolean currentUser = "me".equals(mUsernameForSource);

        // only override specific cases, default message to use if nothing specified
        String message = "There are no results in this category.";
        if (mSource == Source.USER_THINGS) {
            if (currentUser) {
                message = "Start sharing your designs with the Renvetia community!";
            } else {
                // Other users get their username put into the message. Every source other than
                // USER_THINGS and USER_COPIES keeps the default text.
                message = String.format("%s hasn't shared any Designs yet.", mUsernameForSource);
            }

        } else if (mSource == Source.USER_COPIES) {
            if (currentUser) {
                message = "Make something you downloaded from Renvetia, and share it with the community!";
            } else {
                message = String.format("%s hasn't shared anything Made yet.", mUsernameForSource);
            }
        }

        // update message
        ((TextView) mNoResultsFooter.findViewById(R.id.subtitleTextView)).setText(message);
    }

    /**
     * Read on each item click, so a listener set or replaced later takes effect straight away.
     */
    public ThingListListener getThingListListener() {
        return mThingListListener;
    }

    public void setThingListListener(ThingListListener thingListListener) {
        mThingListListener = thingListListener;
    }

    /**
     * Adapter whose rows come from the two style layouts. Binding the last row drives paging
     * through load().
     */
    private class ThingAdapter extends ArrayAdapter<Thing> {
        private LayoutInflater mInflater;

        private ThingAdapter(Context context) {
            // Resource id 0 because getView inflates its own layouts instead of using
            // ArrayAdapter's default one.
            super(context, 0);
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the thing's own id rather than the position.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThingViewHolder holder = null;
            if (convertView == null) {
                // inflate layout
                if (mStyle == Style.LARGE) {
                    convertView = mInflater.inflate(R.layout.thing_row_large, null);
                    holder = new LargeThingViewHolder(convertView);

                    // set up click listeners to generate api calls
                    final LargeThingViewHolder largeHolder = (LargeThingViewHolder) holder;
                    largeHolder.setThingViewHolderListener(new LargeThingViewHolder.ThingViewHolderListener() {
                        @Override
                        public void onLikeClicked(Thing thing) {
                            // The +1 or -1 text is set at once, before the request finishes. On
                            // success, NotificationCallback calls notifyDataSetChanged, which
                            // rebinds rows through updateFromThing.
                            if (thing.isLiked()) {
                                AnalyticsManager.logUIEvent("unlike");
                                largeHolder.likeTextView.setText("-1");
                                mRenvetiaClient.dislikeThing(thing, new NotificationCallback(Notification.Style.DISLIKE, thing));
                            } else {
                                AnalyticsManager.logUIEvent("like");
                                largeHolder.likeTextView.setText("+1");
                                mRenvetiaClient.likeThing(thing, new NotificationCallback(Notification.Style.LIKE, thing));
                            }
                        }

                        @Override
                        public void onCollectClicked(final Thing finalThing) {
                            AnalyticsManager.logUIEvent("collect dialog");

                            // A new dialog is created on each click. Choosing a collection runs
                            // the add request below.
                            CollectThingDialogFragment dialogFragment = new CollectThingDialogFragment();
                            dialogFragment.setDialogListener(new CollectThingDialogFragment.CollectThingDialogInterface() {
                                @Override
                                public void onCollectionChosen(final Collection collection) {
                                    AnalyticsManager.logUIEvent("collect");
                                    // Shows the +1 right away. The completion handler then redraws
                                    // every row whether the request succeeded or failed.
                                    largeHolder.collectionTextView.setText("+1");
                                    mRenvetiaClient.addThingToCollection(finalThing, collection.getId(), new FutureCallback<Ok>() {
                                        @Override
                                        public void onCompleted(Exception e, Ok result) {
                                            mListAdapter.notifyDataSetChanged(); // safe to call regardless of error
                                            if (e != null) {
                                                // error occurred. show error notification.
                                                if (getActivity() != null) {
                                                    ((BaseActivity) getActivity()).showNotification(new Notification(e));
                                                }
                                            } else if (getActivity() != null) {
                                                // updated thing successfully. show success notification.
                                                if (finalThing instanceof ThingCopy) {
                                                    ThingCopy copy = (ThingCopy) finalThing;
                                                    if (copy == null || copy.getThing() == null || collection == null) {
                                                        Toast.makeText(getActivity(), "Added to Collection", Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(getActivity(), getActivity().getString(R.string.confirm_collected_message, copy.getThing().getName(), collection.getName()), Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    if (finalThing == null || collection == null) {
                                                        Toast.makeText(getActivity(), "Added to Collection", Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(getActivity(), getActivity().getString(R.string.confirm_collected_message, finalThing.getName(), collection.getName()), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                            // The dialog is shown through this fragment's manager under a fixed
                            // tag.
                            dialogFragment.show(getFragmentManager(), "COLLECT_THING_DIALOG");
                        }

                        @Override
                        public void onShareClicked(Thing thing) {
                            // share the original thing when a copy is shared
                            if (thing instanceof ThingCopy) {
                                ThingCopy copy = (ThingCopy) thing;
                                thing = copy.getThing();
                            }

                            // trigger share action for Android environment
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_message, thing.getName(), thing.getPublicUrl()));
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_chooser_title)));
                        }

                        @Override
                        public void onUsernameClicked(String username) {
                            // generate implicit intent to open user detail view
                            Intent intent = new Intent("com.renvetia.action.USER_DETAIL");
                            intent.putExtra("com.renvetia.EXTRA_USERNAME", username);
                            startActivity(intent);
                        }
                    });
                } else if (mStyle == Style.SMALL) {
                    // Small rows get no action listeners. Only item clicks reach them, through the
                    // list's click listener.
                    convertView = mInflater.inflate(R.layout.thing_row_small, null);
                    holder = new ThingViewHolder(convertView);
                }
            } else {
                // re-use existing view
                holder = (ThingViewHolder) convertView.getTag();
            }

            // Records the position on the holder before it is bound.
            holder.position = position;
            // Binding the last item triggers paging. With 20 items, binding position 19 calls
            // load(), which requests page 3. While that request runs, the guard in load() turns
            // repeated triggers into no-ops.
            if (position >= getCount() - 1 && ! mNoMoreResults) {
                load();
            }

            // update row appearance
            RoundedRowViewHolder.Mode mode = RoundedRowViewHolder.Mode.IGNORE;
            if (mStyle == Style.SMALL) {
                // perform additional checks to determine rounded row mode
                mode = RoundedRowViewHolder.Mode.MIDDLE_ROW; // this is the typical result

                // The single-row check comes first. With 3 items, positions 0, 1 and 2 get
                // TOP_ROW, MIDDLE_ROW and BOTTOM_ROW. With 1 item, position 0 gets SINGLE_ROW
                // rather than TOP_ROW.
                if (getCount() == 1) {
                    mode = RoundedRowViewHolder.Mode.SINGLE_ROW; // only row
                } else if (position == 0) {
                    mode = RoundedRowViewHolder.Mode.TOP_ROW; // top row
                } else if (position == getCount() - 1) {
                    mode = RoundedRowViewHolder.Mode.BOTTOM_ROW; // bottom row
                }
            }

            // update row items
            holder.updateFromThing(convertView, getItem(position), mode);

            return convertView;
        }
    }

    /**
     * Completion handler shared by like and dislike. It keeps the style and thing so the success
     * notification can describe the action.
     */
    private class NotificationCallback implements FutureCallback<Ok> {
        Notification.Style style;
        Thing thing;

        public NotificationCallback(Notification.Style style, Thing thing) {
            this.style = style;
            this.thing = thing;
        }

        @Override
        public void onCompleted(Exception e, Ok ok) {
            // Failures are logged and shown only when the host is a BaseActivity still attached.
            if (e != null) {
                Log.e(TAG, "Exception: " + e);
                if ((getActivity() != null) && (getActivity() instanceof BaseActivity)) {
                    ((BaseActivity) getActivity()).showNotification(new Notification(e));
                }
            } else {
                // On success, the notification is built from the response, the thing and the like
                // or dislike style.
                Notification notification = new Notification(e, ok, thing, style);
                if ((getActivity() != null) && (getActivity() instanceof BaseActivity)) {
                    ((BaseActivity) getActivity()).showNotification(notification);
                }

                // refresh if requirements met
                if ((e == null) && (ok != null) && (ok.isOk())) {
                    mListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // callback interface
    public interface ThingListListener {
        /**
         * Called by the list's item click listener with the adapter item at the clicked position.
         */
        public void onThingClicked(Thing thing);
    }
}
