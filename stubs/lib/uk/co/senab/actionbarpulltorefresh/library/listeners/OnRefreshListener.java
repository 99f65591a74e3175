// Stand-in for the ActionBar-PullToRefresh library (only another API of it is served).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
