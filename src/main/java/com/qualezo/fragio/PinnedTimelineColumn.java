/*
 * Keeps one TimelineMonthHeader at a time stuck to the top of a scrolled vertical column. After
 * each layout, or when the owner passes a scroll offset, StickyHeaderGeometry picks the pinned
 * header from the headers' layout tops and supplies its translationY. The pinned header is drawn
 * last so it covers other children, and clipping is off so its shifted position stays visible.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public final class PinnedTimelineColumn extends LinearLayout {
    private final List<TimelineMonthHeader> headers = new ArrayList<>();
    private int[] tops = new int[0];
    private int pinnedIndex = -1;
    private int pinnedChildIndex = -1;

    public PinnedTimelineColumn(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setChildrenDrawingOrderEnabled(true);
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof TimelineMonthHeader) headers.add((TimelineMonthHeader) child);
        // Child indices shift on every add or remove, so the cached drawing index is discarded.
        pinnedChildIndex = -1;
    }

    @Override public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        headers.remove(child);
        pinnedChildIndex = -1;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a direct ScrollView parent supplies an offset; any other parent counts as
        // unscrolled.
        updatePinnedHeader(getParent() instanceof ScrollView ? ((ScrollView) getParent()).getScrollY() : 0);
    }

    public void updatePinnedHeader(int scrollY) {
        int previousPinnedChildIndex = pinnedChildIndex;
        if (tops.length != headers.size()) tops = new int[headers.size()];
        // getTop ignores translationY, so earlier pinning does not feed back into the choice of
        // header.
        for (int index = 0; index < tops.length; index++) tops[index] = headers.get(index).getTop();
        pinnedIndex = StickyHeaderGeometry.activeIndex(tops, scrollY);
        pinnedChildIndex = pinnedIndex < 0 ? -1 : indexOfChild(headers.get(pinnedIndex));
        for (int index = 0; index < headers.size(); index++) {
            TimelineMonthHeader header = headers.get(index);
            int translation = index == pinnedIndex ? StickyHeaderGeometry.translation(
                    tops[index], header.getHeight(), index + 1 < tops.length ? tops[index + 1] : null, scrollY) : 0;
            if (header.getTranslationY() != translation) header.setTranslationY(translation);
        }
        // The drawing order depends on the pinned child, so a change needs a redraw.
        if (previousPinnedChildIndex != pinnedChildIndex) invalidate();
    }

    public int headerClearance(int scrollY) {
        if (pinnedIndex < 0 || pinnedIndex >= headers.size()) return 0;
        TimelineMonthHeader header = headers.get(pinnedIndex);
        // Gives the visual bottom of the pinned header below the viewport top, clamped at 0. For
        // example, bottom 120, translation 500 and scrollY 540 give 80.
        return Math.max(0, Math.round(header.getBottom() + header.getTranslationY() - scrollY));
    }

    @Override protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        // Moves the pinned child to the last drawing slot. With 5 children and pinned index 1,
        // positions 0 to 4 draw children 0, 2, 3, 4, 1.
        if (pinnedChildIndex < 0 || pinnedChildIndex >= childCount) return drawingPosition;
        if (drawingPosition == childCount - 1) return pinnedChildIndex;
        return drawingPosition < pinnedChildIndex ? drawingPosition : drawingPosition + 1;
    }
}
