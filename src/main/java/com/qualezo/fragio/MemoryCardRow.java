/*
 * Lays out an optional banner across the top, with an avatar stack on the start side and the
 * content column filling the remaining width below it. The avatars are measured at most min(64dp,
 * a third of the width) wide and 48dp tall, and the column gets the remaining width exactly. The
 * row's height is the banner height plus the taller of the column and the avatars. The column is
 * centered vertically below the banner, and the avatars are centered on the column's first child,
 * with sides mirrored in RTL.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Places the stable avatar lane and content card as one side-by-side block. */
public final class MemoryCardRow extends ViewGroup {
    private final MentionAvatarStack avatars;
    private final View column;
    private final View banner;

    public MemoryCardRow(Context context, MentionAvatarStack avatars, View column) {
        this(context, avatars, column, null);
    }

    public MemoryCardRow(Context context, MentionAvatarStack avatars, View column, View banner) {
        super(context);
        this.avatars = avatars;
        this.column = column;
        this.banner = banner;
        if (banner != null) addView(banner);
        // An empty avatar stack is never added, so hasAvatars treats it as absent.
        if (avatars != null && !avatars.isEmpty()) addView(avatars);
        addView(column);
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Checking the parent means only a stack actually added to this row counts.
     */
    private boolean hasAvatars() { return avatars != null && avatars.getParent() == this; }
    private boolean showsBanner() {
        return banner != null && banner.getParent() == this && banner.getVisibility() != GONE;
    }
    private int bannerHeight() { return showsBanner() ? banner.getMeasuredHeight() : 0; }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        if (showsBanner()) banner.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int avatarWidth = 0;
        if (hasAvatars()) {
            // For example, with a width of 900 at density 2, the cap is min(128, 300) = 128px.
            int maximum = Math.min(dp(64), width / 3);
            avatars.measure(MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY));
            // An extra 20dp is reserved as a gap between the avatars and the column.
            avatarWidth = avatars.getMeasuredWidth() + dp(20);
        }
        // The width is clamped at zero in case the avatar block is wider than the row.
        column.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - avatarWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int contentHeight = Math.max(column.getMeasuredHeight(),
                hasAvatars() ? avatars.getMeasuredHeight() : 0);
        setMeasuredDimension(width, bannerHeight() + contentHeight);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int bannerHeight = bannerHeight();
        if (showsBanner()) this.banner.layout(0, 0, getWidth(), bannerHeight);
        int avatarBlock = hasAvatars() ? avatars.getMeasuredWidth() + dp(20) : 0;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // In RTL the column starts at 0 and the avatars move to the right edge; the column's
        // measured width already excludes the avatar block.
        int columnLeft = rtl ? 0 : avatarBlock;
        // The column is centered in the height below the banner; when it is the tallest child, it
        // starts right at the banner's bottom.
        int columnTop = bannerHeight + (getHeight() - bannerHeight - column.getMeasuredHeight()) / 2;
        column.layout(columnLeft, columnTop,
                columnLeft + column.getMeasuredWidth(),
                columnTop + column.getMeasuredHeight());
        if (hasAvatars()) {
            // The column is laid out before this point, so its first child's position is current.
            // The avatars line up with that first row, or with the column's middle when there is
            // no child to anchor on.
            View anchor = column instanceof ViewGroup && ((ViewGroup) column).getChildCount() > 0
                    ? ((ViewGroup) column).getChildAt(0) : null;
            int center = anchor != null ? columnTop + anchor.getTop() + anchor.getHeight() / 2
                    : columnTop + column.getHeight() / 2;
            int avatarLeft = rtl ? getWidth() - avatars.getMeasuredWidth() : 0;
            int avatarTop = center - avatars.getMeasuredHeight() / 2;
            avatars.layout(avatarLeft, avatarTop, avatarLeft + avatars.getMeasuredWidth(),
                    avatarTop + avatars.getMeasuredHeight());
        }
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
