/*
 * Shows a paged list of events fetched with the API client's getMyEvents call, ten per page, and
 * opens a detail screen for the tapped event's target. load() asks for the page that follows the
 * rows already in the adapter, and its callback handleCallbackCompletion appends the rows and uses
 * the page length to decide whether more exist. EventAdapter.getView calls load() again when the
 * last row is bound, which gives endless scrolling, while pull-to-refresh clears the adapter and
 * starts again from page one. A loading footer or a no-results footer at the end of the list shows
 * which state the feed is in, and an optional EventListListener hears when a refresh begins.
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

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Event;
import com.quadanor.api.model.EventTarget;
import com.quadanor.api.model.Thing;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.Util;
import com.renvetia.activity.BaseActivity;
import com.renvetia.widget.EventViewHolder;
import com.renvetia.widget.Notification;
import com.renvetia.widget.RoundedRowViewHolder;

import java.net.URL;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class EventListFragment extends Fragment {
    public static final String TAG = EventListFragment.class.getSimpleName();
    ListView mListView;
    ArrayAdapter<Event> mListAdapter;
    RenvetiaClient mRenvetiaClient;
    /**
     * The request in flight, if any; load() checks it so that only one page request runs at a
     * time.
     */
    Future<Response<List<? extends Event>>> mFutureLoader;
    View mLoadingFooter;
    View mNoResultsFooter;
    View mHeaderView;
    /**
     * Set once a page comes back shorter than PAGE_SIZE, which stops getView from paging further;
     * only refresh() clears it.
     */
    boolean mNoMoreResults;
    /**
     * Requested page length, also used to turn the adapter's row count into the next page number
     * and to detect the last page.
     */
    private static final int PAGE_SIZE = 10;

    private PullToRefreshLayout mPullToRefreshLayout;

    EventListListener mEventListListener;

    /**
     * Lets a host react to list events; onRefreshStarted is called when the user pulls to refresh,
     * before the list reloads.
     */
    public interface EventListListener {
        public void onRefreshStarted();
        public void onThingClicked(Thing thing);
    }

    public EventListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRenvetiaClient = ((RenvetiaApp) getActivity().getApplication()).getApiClient();
        final View view = inflater.inflate(R.layout.fragment_event_list, null);

        // Now find the PullToRefreshLayout to setup
        mPullToRefreshLayout = new PullToRefreshLayout(getActivity());
        // Pull-to-refresh wraps the inflated layout; pulling notifies the listener, if one is set,
        // and then reloads from the first page.
        ActionBarPullToRefresh.from(getActivity())
                // Insert the PullToRefreshLayout into the inflated layout
                .insertLayoutInto((ViewGroup) view)
                // Mark All Children as pullable
                .allChildrenArePullable()
                        // Set a OnRefreshListener
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        if (getEventListListener() != null) {
                            // Ask our listener to launch the refresh
                            getEventListListener().onRefreshStarted();
                        }

                        refresh();
                    }
                })

                        // Finally commit the setup to our PullToRefreshLayout
                .setup(mPullToRefreshLayout);

        mListView = (ListView) view.findViewById(R.id.listView);

        // When nested in a DashboardFragment, the parent's header view scrolls as the list's first
        // row, which is why item clicks subtract the header count.
        if (getParentFragment() instanceof  DashboardFragment) {
            mHeaderView = ((DashboardFragment) getParentFragment()).getListViewHeader();
            mListView.addHeaderView(mHeaderView);
        }

        mLoadingFooter = inflater.inflate(R.layout.footer_loading, null);
        mNoResultsFooter = inflater.inflate(R.layout.footer_no_results, null);
        Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotate);
        mLoadingFooter.findViewById(R.id.progress_loading).startAnimation(rotateAnimation);
        // The header and loading footer are added before setAdapter, as older ListView versions
        // require; the footer is not selectable, so tapping it gives no item event.
        mListView.addFooterView(mLoadingFooter, null, false);
        mListView.setDividerHeight(Util.dpToPx(getActivity(), 1));
        mListAdapter = new EventAdapter(getActivity());
        mListView.setAdapter(mListAdapter);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skip header rows and anything outside the adapter's range
                int index = position - mListView.getHeaderViewsCount();
                // With one header, a tap on list position 1 gives index 0, the first event; a tap
                // on a footer row gives an index equal to the count and is ignored.
                if (index < 0 || index >= mListAdapter.getCount()) {
                    return;
                }
                Event event = mListAdapter.getItem(index);
                Intent intent = null;

                // The event's own target is tried first; if it has no URL or its path is not a
                // recognised type, the source target is tried, and when neither yields an intent
                // the tap does nothing.
                if(event.getFirstEventTarget() != null) {
                    intent = getEventDetailIntent(event.getFirstEventTarget());
                }

                if(intent == null && event.getFirstSourceEventTarget() != null) {
                    intent = getEventDetailIntent(event.getFirstSourceEventTarget());
                }

                if(intent != null) {
                    startActivity(intent);
                }
            }
        });

        load();
        return view;
    }

    /**
     * Clears the end-of-list flag and all rows so that load() computes page one again.
     */
    private void refresh() {
        mNoMoreResults = false;
        mListAdapter.clear();
        load();
    }

    private void load() {
        // Footers are reset before the in-flight check, so a call made during a running request
        // still shows the spinner and hides the no-results footer.
        mListView.removeFooterView(mLoadingFooter);
        mListView.removeFooterView(mNoResultsFooter);
        mListView.addFooterView(mLoadingFooter, null, false);
        // A pending request makes the call a no-op; this absorbs the repeated calls getView makes
        // while the last row is bound.
        if (mFutureLoader != null && !mFutureLoader.isDone() && !mFutureLoader.isCancelled()) {
            return;
        }
        // Next page from the rows already held: with 20 rows, 20 / 10 + 1 gives page 3.
        int pageNumber = (mListAdapter.getCount() / PAGE_SIZE) + 1;

        FutureCallback<List<Event>> listener = new FutureCallback<List<Event>>() {
            @Override
            public void onCompleted(Exception e, List<Event> result) {
                handleCallbackCompletion(e, result);
            }
        };

        // The client's future is cast through a raw Future to fit the field's type; only its done
        // and cancelled state is read later.
        mFutureLoader = (Future<Response<List<? extends Event>>>) (Future) mRenvetiaClient.getMyEvents(pageNumber,
                PAGE_SIZE, listener);
    }

    /**
     * Runs when a page request finishes, successfully or not; it ends the pull-to-refresh
     * indicator in either case.
     */
    public void handleCallbackCompletion(Exception e, List<? extends Event> result) {
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }

        if (e != null) {
            Log.e(TAG, "Exception: " + e);
            // On failure the loading footer is removed only when less than a full page is loaded;
            // otherwise it stays at the end of the list.
            if (mListAdapter.getCount() < PAGE_SIZE) {
                mListView.removeFooterView(mLoadingFooter);
            }

            // The fragment may already be detached when the callback arrives, so the notification
            // is shown only while an activity is attached.
            if(getActivity()!=null)
                ((BaseActivity)getActivity()).showNotification(new Notification(e));
        } else {
            if (result != null) {
                for (Event r : result) {
                    mListAdapter.add(r);
                }
            }

            // Example: a page of 7 events marks the end and removes the spinner, and with rows
            // present no footer is shown; an empty first page shows the no-results footer instead.
            if (result == null || result.isEmpty() || result.size() < PAGE_SIZE) {
                // If the result is null, empty or if the result size is smaller than the page size that means we are
                // reaching the end of the results list.
                mNoMoreResults = true;
                mListView.removeFooterView(mLoadingFooter);
                if (mListAdapter.getCount() == 0) {
                    mListView.addFooterView(mNoResultsFooter, null, false);
                }
            }
        }
    }

    public EventListListener getEventListListener() {
        return mEventListListener;
    }

    public void setEventListListener(EventListListener eventListListener) {
        mEventListListener = eventListListener;
    }


    /**
     * Maps a target URL path to a detail intent: "/things/42" splits into "", "things", "42",
     * giving THING_DETAIL with thing id 42. Paths under "makes" give a thing-copy id, and paths
     * under "users" pass the segment as a username; any other type, a missing URL or a path with
     * fewer than two segments returns null.
     */
    public Intent getEventDetailIntent(EventTarget target) {
        final URL url = target.getTargetURL();

        if(url == null) {
            return null;
        }

        String[] path = url.getPath().split("/");
        if (path == null || path.length < 3) {
            return null;
        }
        String targetType = path[1];
        String targetTypeId = path[2];

        Intent intent = null;

        if("things".equals(targetType)) {
            long thingId = Long.parseLong(targetTypeId);
            intent = new Intent("com.renvetia.action.THING_DETAIL");
            intent.putExtra("com.renvetia.EXTRA_THING_ID", thingId);
        } else if("makes".equals(targetType)) {
            long thingCopyId = Long.parseLong(targetTypeId);
            intent = new Intent("com.renvetia.action.THING_DETAIL");
            intent.putExtra("com.renvetia.EXTRA_THING_COPY_ID", thingCopyId);
        } else if("users".equals(targetType)) {
            intent = new Intent("com.renvetia.action.USER_DETAIL");
            intent.putExtra("com.renvetia.EXTRA_USERNAME", targetTypeId);
        }

        return intent;
    }

    /** Adapter **/

    private class EventAdapter extends ArrayAdapter<Event> {
        private LayoutInflater mInflater;

        /**
         * Resource id 0 is passed because getView inflates its own row layouts instead of letting
         * ArrayAdapter do it.
         */
        public EventAdapter(Context context) {
            super(context, 0);
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventViewHolder holder;
            // New rows pick their layout from the view type: FOLLOW events get the person row, the
            // other handled types get the thing row.
            if (convertView == null) {
                if (getItemViewType(position) != 0) {
                    convertView = mInflater.inflate(R.layout.row_dashboard_event_thing, parent, false);
                } else {
                    convertView = mInflater.inflate(R.layout.row_dashboard_event_person, parent, false);
                }
                ((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                holder = new EventViewHolder(convertView);

                // The click listener is set once per new row and routes by target type: "make"
                // opens a thing copy, "thing" opens a thing, and any other type string with id 0
                // is used as a username.
                holder.setEventViewHolderListener(new EventViewHolder.EventViewHolderListener() {
                    @Override
                    public void onTargetClicked(String type, long targetId) {
                        Intent i;
                        if (type.equals("make")) {
                            i = new Intent("com.renvetia.action.THING_DETAIL");
                            i.putExtra("com.renvetia.EXTRA_THING_COPY_ID", targetId);
                            getActivity().startActivity(i);
                        } else if (type.equals("thing")) {
                            i = new Intent("com.renvetia.action.THING_DETAIL");
                            i.putExtra("com.renvetia.EXTRA_THING_ID", targetId);
                            getActivity().startActivity(i);
                        } else if (targetId == 0) {
                            i = new Intent("com.renvetia.action.USER_DETAIL");
                            i.putExtra("com.renvetia.EXTRA_USERNAME", type);
                            getActivity().startActivity(i);
                        }
                    }
                });
            } else {
                // Recycled rows carry their EventViewHolder as the view's tag.
                holder = (EventViewHolder) convertView.getTag();
            }

            holder.position = position;

            // Binding the last row starts the next page unless the end was reached; load() ignores
            // the call while a request is still running.
            if (position >= (getCount() - 1) && !mNoMoreResults) {
                load();
            }

            // Row corners depend on position: with three events, rows 0, 1 and 2 are top, middle
            // and bottom; a single event gets the single-row shape.
            RoundedRowViewHolder.Mode mode;
            if (getCount() == 1) {
                mode = RoundedRowViewHolder.Mode.SINGLE_ROW;
            } else if (position == 0) {
                mode = RoundedRowViewHolder.Mode.TOP_ROW;
            } else if (position == getCount() - 1) {
                mode = RoundedRowViewHolder.Mode.BOTTOM_ROW;
            } else {
                mode = RoundedRowViewHolder.Mode.MIDDLE_ROW;
            }

            holder.updateFromEvent(convertView, getItem(position), mode);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        /**
         * FOLLOW maps to type 0 and the four content types map to type 1, matching the two types
         * reported by getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            Event.Type type = getItem(position).getType();
            switch (type) {
                case FOLLOW: return 0;
                case LIKE:
                case PUBLISH:
                case MAKE:
                case COLLECT:  return 1;
                default : return -1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
