/*
 * Shows a user's collections in a paged list with pull-to-refresh, a loading footer while a
 * request runs, and a no-results footer when nothing comes back. load asks the API client for the
 * next page and keeps the pending future, so only one request runs at a time.
 * handleCallbackCompletion appends the page, decides from its size whether more remain, and swaps
 * the footers. The adapter calls load when its last row is drawn, so scrolling to the end keeps
 * fetching until a short page sets mNoMoreResults; refresh clears that flag and the adapter and
 * starts over.
 */
package com.renvetia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Collection;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.Util;
import com.renvetia.activity.BaseActivity;
import com.renvetia.widget.CollectionViewHolder;
import com.renvetia.widget.LargeCollectionViewHolder;
import com.renvetia.widget.Notification;
import com.renvetia.widget.RoundedRowViewHolder;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class CollectionListFragment extends Fragment {


    public static final String TAG = "CollectionListFragment";

    /**
     * Bundle keys. Source and style are saved as enum ordinals, so reordering the enum constants
     * changes what a saved state restores to.
     */
    private static final String EXTRA_STYLE = "EXTRA_STYLE";
    private static final String EXTRA_SOURCE = "EXTRA_SOURCE";
    private static final String EXTRA_USERNAME_FOR_SOURCE = "EXTRA_USERNAME_FOR_SOURCE";

    Source mSource;
    Style mStyle;
    String mUsernameForSource;

    RenvetiaClient mRenvetiaClient;

    ListView mListView;
    View mLoadingFooter;
    View mNoResultsFooter;
    /**
     * Set once a page comes back short or empty. While it is set, the adapter stops asking for
     * more when it draws its last row.
     */
    boolean mNoMoreResults;
    ArrayAdapter<Collection> mListAdapter;
    PullToRefreshLayout mPullToRefreshLayout;

    /**
     * The request in flight, if any. load returns early while it is neither done nor cancelled,
     * which keeps repeated scroll-triggered loads from fetching the same page twice.
     */
    Future<Response<List<Collection>>> mFutureLoader;

    CollectionListListener mCollectionListListener;

    /**
     * Used both to compute the next page number and to detect the final page: any page with fewer
     * than 500 items ends paging.
     */
    private static final int PAGE_SIZE = 500;

    /**
     * Arguments go straight into fields rather than a Bundle, so they survive recreation only
     * through onSaveInstanceState.
     */
    public static CollectionListFragment newInstance(Source source, Style style, String usernameForSource) {
        CollectionListFragment collectionListFragment = new CollectionListFragment();
        collectionListFragment.mSource = source;
        collectionListFragment.mStyle = style;
        collectionListFragment.mUsernameForSource = usernameForSource;
        return collectionListFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRenvetiaClient = ((RenvetiaApp)getActivity().getApplication()).getApiClient();

        // Inflate the view
        View v = inflater.inflate(R.layout.fragment_collection_list, null);

        mListView = (ListView) v.findViewById(R.id.listView);

        // The refresh layout is built in code and inserted around the inflated root, so the root
        // view must be a ViewGroup.
        mPullToRefreshLayout = new PullToRefreshLayout(v.getContext());
        // We need to create a PullToRefreshLayout manually
        ActionBarPullToRefresh.from(getActivity())
                // We need to insert the PullToRefreshLayout into the View Hierarchy
                .insertLayoutInto((ViewGroup)v)
                        // Mark all children as pullable
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        refresh();
                    }
                })

                .setup(mPullToRefreshLayout);

        // Loading footer
        mLoadingFooter = inflater.inflate(R.layout.footer_loading, null);
        mNoResultsFooter = inflater.inflate(R.layout.footer_no_results, null);


        // Spinning circle start
        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotate);
        View progressSpinner = mLoadingFooter.findViewById(R.id.progress_loading);
        progressSpinner.startAnimation(rotation);

        mListView.addFooterView(mLoadingFooter, null, false);

        // On recreation, source, style and username are read back from the saved state and
        // override whatever newInstance set.
        if (savedInstanceState != null) {
            mStyle = Style.values()[savedInstanceState.getInt(EXTRA_STYLE)];
            mSource = Source.values()[savedInstanceState.getInt(EXTRA_SOURCE)];
            mUsernameForSource = savedInstanceState.getString(EXTRA_USERNAME_FOR_SOURCE);
        }

        if (mStyle == Style.SMALL) {
            mListView.setDividerHeight(Util.dpToPx(getActivity(), 1));
        }
        mListAdapter = new CollectionAdapter(getActivity());
        mListView.setAdapter(mListAdapter);



        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Offset by one for the spacer header; the spacers themselves hold no collection.
                if (position < 1 || position > mListAdapter.getCount()) {
                    return;
                }
                Collection collection = mListAdapter.getItem(position - 1);
                if (getCollectionListListener() != null) {
                    getCollectionListListener().onCollectionClicked(collection);
                }
            }
        });


        // An empty 13dp header and footer pad the list. The header shifts every collection's list
        // position up by one, which the click handler undoes.
        AbsListView.LayoutParams layout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dpToPx(getActivity(), 13));
        View spacer = new View(getActivity());
        spacer.setLayoutParams(layout);
        mListView.addHeaderView(spacer);

        AbsListView.LayoutParams spacerLayout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dpToPx(getActivity(), 13));
        View spacer2 = new View(getActivity());
        spacer2.setLayoutParams(spacerLayout);
        mListView.addFooterView(spacer2);

        // Starts with the first page; the adapter is empty here, so load asks for page 1.
        load();


        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SOURCE, mSource.ordinal());
        outState.putInt(EXTRA_STYLE, mStyle.ordinal());
        outState.putString(EXTRA_USERNAME_FOR_SOURCE, mUsernameForSource);
    }

    private void refresh() {

        // User is now saying they want to refresh
        // reset the no more results flag
        mNoMoreResults = false;

        // Remove all items from the adapter
        mListAdapter.clear();

        // Fill the list back up with fresh data
        load();
    }

    private void load() {

        // Add loading footer to make sure user sees progress
        mListView.removeFooterView(mLoadingFooter);
        mListView.removeFooterView(mNoResultsFooter);
        mListView.addFooterView(mLoadingFooter, null, false);

        if (mFutureLoader != null) {
            if (!mFutureLoader.isDone() && !mFutureLoader.isCancelled()) {
                return;
            }
        }

        // Integer division turns the loaded count into a zero-based page index: 0 items gives 0,
        // 500 gives 1 and 750 gives 1. The request then passes offset + 1 as a one-based page
        // number.
        int offset = mListAdapter.getCount() / PAGE_SIZE;

        // Callback handling the loaded list data
        FutureCallback<List<Collection>> apiClientCallback = new FutureCallback<List<Collection>>() {

            @Override
            public void onCompleted(Exception e, List<Collection> result) {
                handleCallbackCompletion(e, result);
            }
        };
        if (mSource == Source.USER_COLLECTIONS){
            // Get collections for user
            mFutureLoader = mRenvetiaClient.getCollectionsByUser(mUsernameForSource, offset + 1, apiClientCallback);
        } else {
            mFutureLoader = mRenvetiaClient.getCollectionsByUser(mUsernameForSource, offset + 1, apiClientCallback);
        }
    }

    /**
     * Stops any refresh spinner first, then either reports the error or appends the page. For
     * example, a first page of 120 items is added and, being under 500, sets mNoMoreResults and
     * drops the loading footer. A first page of 0 items also adds the no-results footer.
     */
    public void handleCallbackCompletion(Exception e, List<Collection> result) {
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }


        if (e != null) {
            Log.e(TAG, "Exception: " + e);

            // On error the loading footer is removed only while fewer than a full page is loaded;
            // with 500 or more items it stays in place.
            if (mListAdapter.getCount() < PAGE_SIZE) {
                mListView.removeFooterView(mLoadingFooter);
            }
            // The fragment may be detached by the time the request finishes, so the activity is
            // checked before the error notification is shown.
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).showNotification(new Notification(e));
            }

        } else {
            if (result != null) {
                // We have a list
                mListAdapter.addAll(result);
            }

            // Fewer results than a page means that we're at the end
            if(result == null || result.isEmpty() || result.size() < PAGE_SIZE){
                mNoMoreResults = true;
                mListView.removeFooterView(mLoadingFooter);
                // The no-results footer appears only when the whole list is empty, not merely when
                // the last page was empty.
                if (mListAdapter.getCount() == 0) {
                    mListView.addFooterView(mNoResultsFooter, null, false);
                }
            }
        }
    }


    /**
     * Builds rows in one of two layouts depending on style and reuses them through a view holder.
     * Drawing a row also drives paging and picks the rounded-corner mode from the row's position.
     */
    private class CollectionAdapter extends ArrayAdapter<Collection> {

        private LayoutInflater mInflater;

        private CollectionAdapter(Context context) {
            super(context, 0);
            mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CollectionViewHolder collectionViewHolder;

            if (convertView == null) {

                int layout;

                if (mStyle == Style.SMALL) {
                    layout = R.layout.collection_row;
                    convertView = mInflater.inflate(layout, null);
                    collectionViewHolder = new CollectionViewHolder(convertView);
                } else {
                    layout = R.layout.collection_row_large;
                    convertView = mInflater.inflate(layout, null);
                    collectionViewHolder = new LargeCollectionViewHolder(convertView);
                }






            } else {
                // Recycled rows are expected to carry their holder as the tag; the large holder is
                // also handled as a CollectionViewHolder.
                collectionViewHolder = (CollectionViewHolder) convertView.getTag();
            }

            collectionViewHolder.position = position;

            // Drawing the last row requests the next page unless paging has ended; load itself
            // ignores the call while a request is pending.
            if (!mNoMoreResults && position >= (getCount() - 1)) {
                // User is nearing the bottom of the page
                // Attempt to load more data
                load();
            }



            RoundedRowViewHolder.Mode mode;

            int totalItems = getCount();

            // Corner mode by position. With 3 items, position 0 is TOP_ROW, 1 is MIDDLE_ROW and 2
            // is BOTTOM_ROW; a lone item is SINGLE_ROW.
            if (totalItems == 1) {
                mode = RoundedRowViewHolder.Mode.SINGLE_ROW;
            } else if (position == 0) {
                mode = RoundedRowViewHolder.Mode.TOP_ROW;
            } else if (position == (getCount() - 1)) {
                mode = RoundedRowViewHolder.Mode.BOTTOM_ROW;
            } else {
                mode = RoundedRowViewHolder.Mode.MIDDLE_ROW;
            }

            collectionViewHolder.updateFromCollection(getItem(position), convertView, mode);

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }
    }

    public CollectionListListener getCollectionListListener() {
        return mCollectionListListener;
    }

    public void setCollectionListListener(CollectionListListener listener) {
        mCollectionListListener = listener;
    }


    public interface CollectionListListener {
        public void onCollectionClicked(Collection collection);
    }



    public enum Source {
        USER_COLLECTIONS
    }


    public enum Style {
        SMALL,
        LARGE
    }



}
