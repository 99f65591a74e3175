/*
 * Row holder for a collection: caches the name and count views once and fills them from a
 * Collection plus the row's rounded-row mode.
 */
package com.renvetia.widget;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.quadanor.api.model.Collection;
import com.renvetia.R;

public class CollectionViewHolder extends RoundedRowViewHolder {
    public TextView nameTextView;
    public TextView countTextView;

    public CollectionViewHolder(View view) {
        super(view);

        nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        countTextView = (TextView) view.findViewById(R.id.countTextView);

        // Assigned after super(view), so it replaces any top padding the base constructor set.
        mTopPadding = 0;
    }

    public void updateFromCollection(Collection collection, View v, RoundedRowViewHolder.Mode mode) {
        // Base row styling is applied first, then the text.
        super.updateView(v, mode);

        // The name may hold HTML markup, which is rendered rather than shown raw.
        nameTextView.setText(Html.fromHtml(collection.getName()));
        // Concatenation turns the count into a String, e.g. 7 becomes "7".
        countTextView.setText("" + collection.getCount());
    }
}
