// Stand-in for the ActionBar-PullToRefresh library (only another API of it is served): puts a
// PullToRefreshLayout around a view group's children and hands it the listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private ViewGroup mViewGroup;
        private OnRefreshListener mListener;

        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            mViewGroup = viewGroup;
            return this;
        }

        /**
         * Every child of the view group takes part; the only mode the stand-in has.
         */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Moves the view group's children into the layout and the layout into the view group.
         */
        public void setup(PullToRefreshLayout layout) {
            while (mViewGroup.getChildCount() > 0) {
                View child = mViewGroup.getChildAt(0);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                mViewGroup.removeViewAt(0);
                layout.addView(child, new ViewGroup.LayoutParams(params.width, params.height));
            }
            mViewGroup.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            layout.setOnRefreshListener(mListener);
        }
    }
}
