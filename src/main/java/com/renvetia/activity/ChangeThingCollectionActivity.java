/*
 * Lets the user move the thing passed in the extras into one of their collections, or into a new
 * collection created from a footer form. Collections load in pages of up to PAGE_SIZE: load()
 * starts a getCollectionsByUser request, and handleCallbackCompletion adds the rows and swaps the
 * footers. The adapter calls load() again when the last row is drawn, until a short page sets
 * mNoMoreResults; pull-to-refresh clears the list and starts again at page 1. Picking a row and
 * saving a new collection both end in addThingToCollectionAndFinish, which takes the thing out of
 * the user's default collection before adding it to the chosen one.
 */
package com.renvetia.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.Thing;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.Util;
import com.renvetia.util.AnalyticsManager;
import com.renvetia.widget.CollectionViewHolder;
import com.renvetia.widget.Notification;
import com.renvetia.widget.RoundedRowViewHolder;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ChangeThingCollectionActivity extends BaseActivity {
    public static final String TAG = ChangeThingCollectionActivity.class.getSimpleName();
    /**
     * Serves two purposes: it turns the number of loaded rows into the next page number, and any
     * response shorter than this marks the last page.
     */
    private static final int PAGE_SIZE = 500;

    private Thing mThing;
    View mLoadingFooter;
    View mNoResultsFooter;
    private View mAddCollectionFooter, buttonHolder;
    private EditText nameEditText, descriptionEditText;

    PullToRefreshLayout mPullToRefreshLayout;

    RenvetiaClient mRenvetiaClient;

    ListView mListView;

    ArrayAdapter<Collection> mListAdapter;

    /**
     * The page request in flight; load() starts no new request while this is neither done nor
     * cancelled, so repeated last-row draws don't overlap.
     */
    Future<Response<List<Collection>>> mFutureLoader;
    /**
     * Set once an empty or short page arrives, which stops getView from asking for more; refresh()
     * clears it.
     */
    boolean mNoMoreResults;
    /**
     * Keeps the new-collection footer from being added again on every later page completion.
     */
    private boolean addCollectionFooterAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the base class already has the screen name when it
        // runs.
        mScreenName = "Add To Collection Screen";

        super.onCreate(savedInstanceState);
        mRenvetiaClient = ((RenvetiaApp) getApplication()).getApiClient();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_change_thing_collection);

        // Saved state wins, so after recreation the thing comes from onSaveInstanceState under the
        // same key; on a fresh start it comes from the launching intent, which must carry extras.
        Bundle extras = savedInstanceState;
        if (savedInstanceState == null) extras = getIntent().getExtras();
        mThing = extras.getParcelable("com.renvetia.EXTRA_THING");

        mListView = (ListView) findViewById(R.id.listView);

        // Create PullToRefreshLayout and setup
        mPullToRefreshLayout = new PullToRefreshLayout(this);
        // The pull gesture on any child of the root view calls refresh().
        ActionBarPullToRefresh.from(this)
                // Insert the PullToRefreshLayout into the root view
                .insertLayoutInto((ViewGroup) mListView.getRootView())
                        // Mark all children as pullable
                .allChildrenArePullable()
                        // Set the OnRefreshListener
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        refresh();
                    }
                })
                        // Finally commit the setup to our PullToRefreshLayout
                .setup(mPullToRefreshLayout);

        LayoutInflater inflater = getLayoutInflater();
        mLoadingFooter = inflater.inflate(R.layout.footer_loading, null);
        mNoResultsFooter = inflater.inflate(R.layout.footer_no_results, null);

        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
        View loadingView = mLoadingFooter.findViewById(R.id.progress_loading);
        loadingView.startAnimation(rotation);

        mAddCollectionFooter = inflater.inflate(R.layout.footer_new_collection, null);

        mListView.setDividerHeight(Util.dpToPx(this, 1));

        // A 13dp spacer header; because it is a header, every position passed to the click
        // listener is one higher than the adapter index.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Util.dpToPx(this, 13));
        View topPadding = new View(this);
        topPadding.setLayoutParams(params);
        mListView.addHeaderView(topPadding);

        mListAdapter = new CollectionAdapter(this);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Undoes the header offset, so position 1 becomes item 0; the header (index -1)
                // and footers (index at or past the count) fall outside the range and are ignored.
                index = index - 1;
                if (index < 0 || index >= mListAdapter.getCount()) return;

                long collectionId = mListAdapter.getItemId(index);
                // Only positive ids are treated as real collections.
                if (collectionId <= 0) return;

                addThingToCollectionAndFinish(collectionId);

            }
        });

        //Buttons
        buttonHolder = findViewById(R.id.buttonHolder);
        nameEditText = (EditText) mAddCollectionFooter.findViewById(R.id.nameEditText);
        descriptionEditText = (EditText) mAddCollectionFooter.findViewById(R.id.descriptionTextView);

        // Touching either field shows the save and cancel buttons; returning false lets the
        // EditText still take focus and open the keyboard.
        nameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setButtonsVisible(true);
                return false;
            }
        });
        descriptionEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setButtonsVisible(true);
                return false;
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the buttons and empties the form; toggleSoftInput flips the keyboard's
                // visibility rather than explicitly hiding it.
                setButtonsVisible(false);
                nameEditText.setText(null);
                descriptionEditText.setText(null);
                nameEditText.clearFocus();
                descriptionEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setButtonsVisible(false);
                AnalyticsManager.logUIEvent("create collection");
                // On success the new collection's id goes down the same path as picking a row; on
                // failure the buttons stay hidden and the typed text stays in the fields.
                mRenvetiaClient.createCollection(nameEditText.getText().toString(),
                        descriptionEditText.getText().toString(), new FutureCallback<Collection>() {
                    @Override
                    public void onCompleted(Exception e, Collection result) {
                        if (e != null) {
                            showNotification(new Notification(e));
                        } else {
                            addThingToCollectionAndFinish(result.getId());
                        }
                    }
                });
            }
        });

        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("com.renvetia.EXTRA_THING", mThing);
    }

    /**
     * Disables the list so no second pick starts while the requests run. A failure to remove the
     * thing from the default collection is only logged, and the add still goes ahead. The list is
     * enabled again once the add completes; an error or a result that is not ok shows a
     * notification and keeps the activity open, while success returns RESULT_OK to the caller.
     */
    protected void addThingToCollectionAndFinish(final long collectionId) {
        AnalyticsManager.logUIEvent("add to collection");
        mListView.setEnabled(false);
        mRenvetiaClient.removeThingFromCollection(mThing,
                ((RenvetiaApp) getApplication()).getUserManager().getDefaultCollectionId(),
                new FutureCallback<Ok>() {
            @Override
            public void onCompleted(Exception e, Ok result) {
                if (e != null) {
                    Log.w(TAG, e);
                }

                mRenvetiaClient.addThingToCollection(mThing, collectionId,
                        new FutureCallback<Ok>() {
                    @Override
                    public void onCompleted(Exception e, Ok result) {
                        mListView.setEnabled(true);
                        if (e != null) {
                            showNotification(new Notification(e));
                        } else if (!result.isOk()) {
                            e = new Exception("Thing could not be added to collection.");
                            showNotification(new Notification(e));
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
            }
        });
    }

    protected void setButtonsVisible(boolean visible) {
        if (visible) {
            buttonHolder.setVisibility(View.VISIBLE);
        } else {
            buttonHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.minimal, menu);
        return true;
    }

    /**
     * Draws one collection per row and keeps paging going: drawing the last row asks load() for
     * the next page. Row ids are the server's collection ids, which the click listener reads.
     */
    private class CollectionAdapter extends ArrayAdapter<Collection> {
        private LayoutInflater mInflater =
                (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        private CollectionAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            CollectionViewHolder holder;

            if (view == null) {
                view = mInflater.inflate(R.layout.collection_row, null);
                holder = new CollectionViewHolder(view);
            } else {
                // A recycled row carries its holder in the view's tag, so it is not rebuilt.
                holder = (CollectionViewHolder) view.getTag();
            }

            holder.position = position;

            // Runs for the last loaded row whenever more pages may exist; load() itself ignores
            // the call while a request is still in flight.
            if (position >= getCount() - 1 && !mNoMoreResults) load();

            // Picks the rounded-corner style by position, for example with 3 rows: 0 is TOP_ROW, 1
            // MIDDLE_ROW, 2 BOTTOM_ROW; a list of 1 row uses SINGLE_ROW.
            RoundedRowViewHolder.Mode mode = getCount() == 1
                    ? RoundedRowViewHolder.Mode.SINGLE_ROW
                    : position == 0
                            ? RoundedRowViewHolder.Mode.TOP_ROW
                            : position == getCount() - 1
                                    ? RoundedRowViewHolder.Mode.BOTTOM_ROW :
                                    RoundedRowViewHolder.Mode.MIDDLE_ROW;
            holder.updateFromCollection(getItem(position), view, mode);

            return view;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }
    }

    /**
     * Clearing the adapter makes load() compute page 1 again.
     */
    private void refresh() {
        mNoMoreResults = false;
        mListAdapter.clear();
        load();
    }

    /**
     * Shows only the loading footer, removing both footers first so neither appears twice. This
     * happens before the in-flight check, so the spinner shows even when no new request starts.
     */
    private void load() {
        mListView.removeFooterView(mLoadingFooter);
        mListView.removeFooterView(mNoResultsFooter);
        mListView.addFooterView(mLoadingFooter, null, false);
        if (mFutureLoader != null && !mFutureLoader.isDone() && !mFutureLoader.isCancelled()) return;

        // The page number comes from the rows already loaded: 0 rows gives 0 and requests page 1,
        // and 500 rows gives 1 and requests page 2.
        int page = mListAdapter.getCount() / PAGE_SIZE;

        FutureCallback<List<Collection>> callback = new FutureCallback<List<Collection>>() {
            @Override
            public void onCompleted(Exception e, List<Collection> result) {
                handleCallbackCompletion(e, result);
            }
        };

        mFutureLoader = mRenvetiaClient.getCollectionsByUser("me", page + 1, callback);
    }

    /**
     * Ends the pull-to-refresh indicator in every case. On error, the spinner is removed only
     * while fewer than PAGE_SIZE rows are loaded, and the method returns before the footer logic;
     * mNoMoreResults stays false, so the next last-row draw tries again.
     */
    public void handleCallbackCompletion(Exception e,
                                         List<Collection> result) {
        if (mPullToRefreshLayout != null) mPullToRefreshLayout.setRefreshComplete();

        if (e != null) {
            Log.e(TAG, "Exception: " + e);

            if (mListAdapter.getCount() < PAGE_SIZE) {
                mListView.removeFooterView(mLoadingFooter);
            }

            showNotification(new Notification(e));

            return;
        }

        if (result != null) mListAdapter.addAll(result);

        // For example, a page of 120 ends paging, while a full page of 500 keeps the spinner and
        // lets the next last-row draw fetch more.
        if (result == null || result.isEmpty() || result.size() < PAGE_SIZE) {
            mNoMoreResults = true;
            mListView.removeFooterView(mLoadingFooter);
            // The no-results footer only appears when nothing at all has loaded.
            if (mListAdapter.getCount() == 0) {
                mListView.addFooterView(mNoResultsFooter, null, false);
            }
        }

        // The create-collection form is added under the list after the first successful page, and
        // only once.
        if (!addCollectionFooterAdded) {
            mListView.addFooterView(mAddCollectionFooter);
            addCollectionFooterAdded = true;
        }
    }
}
