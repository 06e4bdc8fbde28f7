/*
 * Drives swipe-to-delete on a RecyclerView. Dragging is refused, and a finished swipe is passed to
 * the SwipeListener. While an item is being swiped, a red band with a trash icon is painted at its
 * right edge.
 */
package cz.quabevel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import cz.quabevel.R;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private Drawable background;
    private Drawable trashIcon;
    private SwipeListener listener;

    public SwipeToDeleteCallback(int dragDirs, int swipeDirs, Context context, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
        background = new ColorDrawable(Color.RED);
        trashIcon = ContextCompat.getDrawable(context, R.drawable.ic_trash_white_18dp);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                     RecyclerView.ViewHolder target) {
        // Returning false rejects every move, so drag directions given to the constructor never
        // reorder items.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        listener.onSwiped(viewHolder, swipeDir);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // A holder with no adapter position, such as one already removed, is not drawn here and is
        // not translated by the superclass either.
        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            // skip items without an adapter position
            return;
        }
        View itemView = viewHolder.itemView;

        // For a leftward swipe dX is negative, so the band covers the area the item has vacated:
        // right 1080 and dX -300 give a band from 780 to 1080.
        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(),
                itemView.getRight(), itemView.getBottom());
        background.draw(c);

        int itemHeight = itemView.getHeight();
        int intrinsicWidth = trashIcon.getIntrinsicWidth();
        // One margin both centers the icon vertically and sets its gap from the right edge: an
        // item 144 tall with an icon 48 tall and 48 wide gets margin 48, so the icon spans from
        // right-96 to right-48.
        int trashIconMargin = (itemHeight - trashIcon.getIntrinsicHeight()) / 2;
        trashIcon.setBounds(itemView.getRight() - intrinsicWidth - trashIconMargin,
                itemView.getTop() + trashIconMargin, itemView.getRight() - trashIconMargin,
                itemView.getBottom() - trashIconMargin);
        trashIcon.draw(c);

        // The superclass call applies dX and dY as the item's translation.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public interface SwipeListener {

        void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir);

    }

}
