/*
 * Extends ListView so that a press on a row's reorder handle starts a drag instead of a normal
 * scroll or tap. onInterceptTouchEvent claims the gesture and records the row, its position and
 * the starting y; onTouchEvent then moves that row with the finger and, on release, resets it and
 * reports the from and to positions to the drop listener. dragFrom doubles as the drag flag:
 * INVALID_POSITION means no drag is under way.
 */
package com.peldadex.performv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.peldadex.performvk.R;

/**
 * A list whose rows are dragged by their reorder handle to a new place; the drop listener is told
 * where a row went.
 */
public final class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;
    private View dragView;
    private float downY;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Null stops reordering.
    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
            // pointToPosition gives an adapter position; subtracting the first visible position
            // turns it into a child index, e.g. position 12 with 10 first visible is child 2.
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                View handle = row.findViewById(R.id.fav_cell_imageview);
                // Stays empty when the handle is missing or not visible, so contains below is
                // false and no drag starts.
                Rect handleRect = new Rect();
                if (handle != null && handle.getVisibility() == VISIBLE) {
                    handle.getHitRect(handleRect);
                    // getHitRect is relative to the row, so it is shifted by the row's offset into
                    // list coordinates to match the event.
                    handleRect.offset(row.getLeft(), row.getTop());
                }
                if (handleRect.contains((int) event.getX(), (int) event.getY())) {
                    dragFrom = position;
                    dragView = row;
                    downY = event.getY();
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE) {
            // Moves the row only visually, by the distance from the press; the adapter order is
            // untouched until the drop.
            dragView.setTranslationY(event.getY() - downY);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragView.setTranslationY(0);
            int from = dragFrom;
            dragFrom = INVALID_POSITION;
            int to = pointToPosition((int) event.getX(), (int) event.getY());
            // Dropped beyond the rows: the first or last row shown is the new place.
            if (to == INVALID_POSITION) {
                to = event.getY() < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
            }
            // A cancel, or a drop back on the starting row, only resets the view and calls no
            // listener.
            if (action == MotionEvent.ACTION_UP && to != from && dropListener != null) {
                dropListener.drop(from, to);
            }
        }
        return true;
    }
}
