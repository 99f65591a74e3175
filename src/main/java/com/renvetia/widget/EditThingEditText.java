/*
 * EditText with Roboto styling that refuses drag-and-drop.
 */
package com.renvetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;

import com.renvetia.widget.roboto.RobotoEditText;

public class EditThingEditText extends RobotoEditText {

    public EditThingEditText(Context context) {
        super(context);
    }

    public EditThingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditThingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Returning false declines every drag event, including the start, so dragged content is
        // never dropped into this field.
        return false;
    }
}
