/*
 * Moves a FloatingActionMenu up out of the way of Snackbars inside a CoordinatorLayout. The layout
 * reports each Snackbar as a dependency. Each change to one recomputes the offset needed by the
 * overlapping Snackbars and applies it as the menu's vertical translation.
 */
package cz.quabevel.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

import java.util.List;

public class FloatingActionMenuBehavior extends CoordinatorLayout.Behavior {

    private float offset;

    /**
     * This constructor signature lets the behavior be set from XML layout attributes.
     */
    public FloatingActionMenuBehavior(Context context, AttributeSet attrs) {
        super();
    }

    private float computeOffset(CoordinatorLayout parent, View child) {
        float result = 0;
        List<View> dependencies = parent.getDependencies(child);
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            View view = dependencies.get(i);
            if (view instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(child, view)) {
                // Offsets are zero or negative, and the smallest one wins: a 144 px Snackbar
                // halfway in, at translation 72, gives 72 - 144 = -72.
                result = Math.min(result, ViewCompat.getTranslationY(view) - view.getHeight());
            }
        }
        return result;
    }

    private void updateTranslation(CoordinatorLayout parent, View child, View dependency) {
        float translation = this.computeOffset(parent, child);
        if (translation != offset) {
            ViewCompat.animate(child).cancel();
            // A change equal to the Snackbar's full height is a jump, so it is animated; smaller
            // steps, such as following a sliding Snackbar, are set directly.
            if (Math.abs(translation - offset) == dependency.getHeight()) {
                ViewCompat.animate(child).translationY(translation)
                        .setListener(null);
            } else {
                ViewCompat.setTranslationY(child, translation);
            }
            offset = translation;
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (child instanceof FloatingActionMenu && dependency instanceof Snackbar.SnackbarLayout) {
            updateTranslation(parent, child, dependency);
        }
        // Returning false tells the layout that the child's size and position were not changed;
        // only its translation was.
        return false;
    }

}
