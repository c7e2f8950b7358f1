package com.obrolio.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager of root screens (the `FragmentViewPager` element). Its children are the screens; page i
 * is the screen whose view id is rootIds[i] (the children in order while no ids are set). Only
 * the current screen is visible and laid out, full size.
 */
public class FragmentViewPager extends ViewGroup {

    private ArrayList<Integer> rootIds;
    private int currentItem;
    private String previousScreenId;

    public FragmentViewPager(Context context) {
        super(context);
    }

    public FragmentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the screen ids of the pages: registered screens not yet shown here are added, screens
     * no longer listed are removed. Null keeps the children as the pages.
     */
    public void setRootIds(ArrayList<Integer> ids) {
        // The list is copied, so later changes to the caller's list do not move pages.
        rootIds = ids == null ? null : new ArrayList<>(ids);
        if (rootIds != null) {
            // Children are removed from the end so that the indexes of children not yet checked
            // stay valid.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                if (!rootIds.contains(getChildAt(i).getId())) {
                    removeViewAt(i);
                }
            }
            for (int id : rootIds) {
                View screen = LayoutUtils.getScreenView(id);
                // A screen that already has a parent is skipped, because addView throws
                // IllegalStateException for such a view.
                if (screen != null && screen.getParent() == null) {
                    addView(screen);
                }
            }
        }
        // Visibility is reapplied even for null ids, since page i may now be another screen.
        // currentItem is kept, and if it is out of range no screen is shown.
        showCurrent();
    }

    public void setCurrentItem(int item) {
        // There is no range check here: an index outside the pages hides every screen.
        currentItem = item;
        showCurrent();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * The screen shown, or null when the current page has none.
     */
    public View getCurrentView() {
        if (rootIds == null) {
            // Without ids, the page index is the child index.
            return currentItem >= 0 && currentItem < getChildCount() ? getChildAt(currentItem) : null;
        }
        if (currentItem < 0 || currentItem >= rootIds.size()) {
            return null;
        }
        int id = rootIds.get(currentItem);
        // The screen is found by id, so child order does not matter. The first child with that id
        // wins.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == id) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Remembers the id of the screen that led to the current one (back navigation).
     */
    public void setPreviousScreenId(String previousScreenId) {
        this.previousScreenId = previousScreenId;
    }

    private void showCurrent() {
        View current = getCurrentView();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child == current ? View.VISIBLE : View.GONE);
        }
        // Only the current screen is measured, so switching pages needs a new layout pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View current = getCurrentView();
        if (current != null) {
            current.measure(childSpec(widthMeasureSpec), childSpec(heightMeasureSpec));
            // Under an unspecified parent size, the pager takes the screen's size. Otherwise it
            // fills the size it is given.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                width = current.getMeasuredWidth();
            }
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                height = current.getMeasuredHeight();
            }
        }
        setMeasuredDimension(width, height);
    }

    private static int childSpec(int spec) {
        if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED) {
            return spec;
        }
        // AT_MOST becomes EXACTLY, so the screen always fills the space: AT_MOST 1080 turns into
        // EXACTLY 1080.
        return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(spec), MeasureSpec.EXACTLY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View current = getCurrentView();
        if (current != null) {
            // The screen is placed at the top-left at its measured size. Hidden children are
            // neither measured nor laid out.
            current.layout(0, 0, current.getMeasuredWidth(), current.getMeasuredHeight());
        }
    }
}
