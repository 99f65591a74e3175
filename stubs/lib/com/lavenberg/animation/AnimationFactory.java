// Stand-in for the com.lavenberg.animation helper library, which is not served: builds the one
// animator the app asks for with the platform's ObjectAnimator.
package com.lavenberg.animation;

import android.animation.ObjectAnimator;
import android.view.View;

public class AnimationFactory {

    /**
     * Moves the view vertically from one translation to another.
     */
    public static ObjectAnimator translateY(View view, float from, float to) {
        return ObjectAnimator.ofFloat(view, "translationY", from, to);
    }
}
