/*
 * While the RecyclerView's item animator runs, paints a red band over the gap that opens between
 * items sliding apart, for example around an item being removed. It picks the last child shifted
 * up and the first child shifted down and fills the space between their drawn edges.
 */
package cz.quabevel.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class AnimationGapDecoration extends RecyclerView.ItemDecoration {

    private Drawable background;

    public AnimationGapDecoration() {
        super();
        background = new ColorDrawable(Color.RED);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Expects an item animator to be set; outside animations nothing is drawn.
        if (parent.getItemAnimator().isRunning()) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int top = 0;
            int bottom = 0;
            int childCount = parent.getChildCount();

            // last child moving up and first child moving down
            View previousView = null;
            View nextView = null;

            // The loop keeps overwriting previousView, so it ends as the last child with a
            // negative translation, while nextView keeps the first child with a positive one.
            for (int i = 0; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if (child.getTranslationY() < 0) {
                    previousView = child;
                } else if (child.getTranslationY() > 0) {
                    if (nextView == null) {
                        nextView = child;
                    }
                }
            }
            if (previousView != null && nextView != null) {
                top = previousView.getBottom() + (int) previousView.getTranslationY();
                bottom = nextView.getTop() + (int) nextView.getTranslationY();
            } else if (previousView != null) {
                top = previousView.getBottom() + (int) previousView.getTranslationY();
                bottom = previousView.getBottom();
            } else if (nextView != null) {
                top = nextView.getTop();
                bottom = nextView.getTop() + (int) nextView.getTranslationY();
            }
            // If no child is shifted, top and bottom stay 0 and the band has no height.
            background.setBounds(left, top, right, bottom);
            background.draw(canvas);
        }
        super.onDrawOver(canvas, parent, state);
    }

}
