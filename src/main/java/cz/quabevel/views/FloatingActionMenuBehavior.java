package cz.quabevel.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.h.q;
import android.support.v4.h.z;
import android.util.AttributeSet;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

import java.util.List;

/**
 * Keeps a FloatingActionMenu's vertical offset in step with the snackbars it depends on.
 */
public class FloatingActionMenuBehavior extends CoordinatorLayout.a_2 {

    private float offset;

    public FloatingActionMenuBehavior(Context context, AttributeSet attrs) {
        super();
    }

    /**
     * Takes the most negative value among overlapping snackbars, starting from 0. The result is
     * therefore never positive, and it is 0 when no snackbar overlaps.
     */
    private float computeOffset(CoordinatorLayout parent, View child) {
        float result = 0;
        List<View> dependencies = parent.c(child);
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            View view = dependencies.get(i);
            if (view instanceof Snackbar.SnackbarLayout && parent.a(child, view)) {
                float translationY = Math.min(result, q.h(view) - view.getHeight());
                result = translationY;
            }
        }
        return result;
    }

    private void updateTranslation(CoordinatorLayout parent, View child, View dependency) {
        float translation = this.computeOffset(parent, child);
        // Does work only when the offset really changed. The stored offset is updated after either
        // path.
        if (translation != offset) {
            q.k(child).b();
            // A change equal to the whole snackbar height takes the first path. Any other change
            // takes the second.
            if (Math.abs(translation - offset) == dependency.getHeight()) {
                q.k(child).b(translation)
                        .a((z) null);
            } else {
                q.a(child, translation);
            }
            offset = translation;
        }
    }

    @Override
    public boolean b(CoordinatorLayout parent, View child, View dependency) {
        // Only snackbars count as dependencies, so other views never trigger an update.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean c(CoordinatorLayout parent, View child, View dependency) {
        if (child instanceof FloatingActionMenu && dependency instanceof Snackbar.SnackbarLayout) {
            updateTranslation(parent, child, dependency);
        }
        // Returns false on every path.
        return false;
    }

}
