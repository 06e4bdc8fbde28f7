package cz.quabevel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cz.quabevel.R;

/**
 * Swipe-only callback. Drags are always refused, and a swipe is handed to the listener, which
 * decides what removal means.
 */
public class SwipeToDeleteCallback extends android.support.v7.widget.a.a_2.d {

    private Drawable background;
    private Drawable trashIcon;
    private SwipeListener listener;

    public SwipeToDeleteCallback(int dragDirs, int swipeDirs, Context context, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
        background = new ColorDrawable(Color.RED);
        trashIcon = android.support.v4.b.a_2.a(context, R.drawable.ic_trash_white_18dp);
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.w viewHolder,
                     RecyclerView.w target) {
        return false;
    }

    @Override
    public void a(RecyclerView.w viewHolder, int swipeDir) {
        listener.onSwiped(viewHolder, swipeDir);
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.w viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder.e() == -1) {
            // skip items without an adapter position
            return;
        }
        View itemView = viewHolder.a;

        // The red area runs from the item's shifted right edge to its resting right edge, so it
        // assumes a leftward swipe. For example, right 1080 and dX -300 give 780 to 1080.
        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(),
                itemView.getRight(), itemView.getBottom());
        background.draw(c);

        int itemHeight = itemView.getHeight();
        int intrinsicWidth = trashIcon.getIntrinsicWidth();
        // The margin centres the icon vertically and is reused as the right inset. For example,
        // height 72 with an 18 px icon gives 27.
        int trashIconMargin = (itemHeight - trashIcon.getIntrinsicHeight()) / 2;
        trashIcon.setBounds(itemView.getRight() - intrinsicWidth - trashIconMargin,
                itemView.getTop() + trashIconMargin, itemView.getRight() - trashIconMargin,
                itemView.getBottom() - trashIconMargin);
        trashIcon.draw(c);

        super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public interface SwipeListener {

        void onSwiped(RecyclerView.w viewHolder, int swipeDir);

    }

}
