/*
 * Draws the distinct '@' names in a text as a row of overlapping circular avatars, and tapping one
 * opens that person. Children are created once in name order. setPeople swaps in photo or letter
 * avatars at the same index, so child index and name index stay aligned. onMeasure fixes each
 * avatar at 36dp and takes the row width from MemoryCardPresentation. onLayout spreads the avatars
 * across that width, and the reversed drawing order puts earlier names on top.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

public final class MentionAvatarStack extends ViewGroup {
    private final List<String> names;
    private final PhotoThumbnailLoader thumbnails;
    private final BiConsumer<Character, String> open;
    private final int diameter;
    /**
     * Last map given to setPeople, keyed by MemoryTextMetadata.key; it starts empty, so the first
     * call compares against no people.
     */
    private Map<String, MemoryStore.Entity> people = Collections.emptyMap();

    public MentionAvatarStack(
            Context context,
            String content,
            PhotoThumbnailLoader thumbnails,
            BiConsumer<Character, String> open
    ) {
        super(context);
        this.names = MemoryTextMetadata.names(content, '@');
        this.thumbnails = thumbnails;
        this.open = open;
        this.diameter = dp(36);
        setChildrenDrawingOrderEnabled(true);
        setClipChildren(false);
        // Every avatar starts as a letter placeholder until setPeople supplies preview paths.
        for (String name : names) addView(avatar(name, null));
    }

    public boolean isEmpty() {
        return names.isEmpty();
    }

    // Rebuilds only the avatars whose preview image changed.
    public void setPeople(Map<String, MemoryStore.Entity> value) {
        for (int i = 0; i < names.size(); i++) {
            // Lookups use the folded key, so the map passed in must use the same keys.
            String key = MemoryTextMetadata.key(names.get(i));
            MemoryStore.Entity oldPerson = people.get(key);
            MemoryStore.Entity person = value.get(key);
            // Only preview paths are compared, with null for a missing person or path, so other
            // entity changes leave the avatar as it is.
            if (!Objects.equals(
                    oldPerson == null ? null : oldPerson.previewPath(),
                    person == null ? null : person.previewPath()
            )) {
                // Removing and then adding at i keeps the child at its name's index.
                removeViewAt(i);
                addView(avatar(names.get(i), person == null ? null : person.previewPath()), i);
            }
        }
        people = value;
    }

    private View avatar(String name, String previewPath) {
        FrameLayout frame = new FrameLayout(getContext());
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFFF5F4ED);
        frame.setBackground(circle);
        frame.setClipToOutline(true);
        int inset = dp(2);
        frame.setPadding(inset, inset, inset, inset);
        if (previewPath != null) {
            View photo = thumbnails.view(getContext(), previewPath, dp(96));
            frame.addView(photo, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            ));
        } else {
            TextView label = new TextView(getContext());
            // Takes the first code point, not the first char, so a surrogate pair is not split;
            // token names always have at least one character.
            label.setText(name.substring(0, Character.charCount(name.codePointAt(0))));
            label.setTextSize(15);
            label.setTextColor(0xFF6D6C64);
            label.setGravity(Gravity.CENTER);
            label.setBackgroundColor(0xFFE9E7DC);
            // Hidden from accessibility because the frame's description already names the person.
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            frame.addView(label, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            ));
        }
        frame.setContentDescription(getContext().getString(R.string.open_friend, name));
        frame.setOnClickListener(view -> open.accept('@', name));
        frame.setFocusable(true);
        return frame;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, 64dp is taken as the available width.
        int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? dp(64) : MeasureSpec.getSize(widthMeasureSpec);
        int width = MemoryCardPresentation.avatarWidth(names.size(), diameter, available);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY)
            );
        }
        // Height is 48dp when there are names, with the avatars centered in it, and 0 when there
        // are none.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                names.isEmpty() ? 0 : dp(48));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Spread the avatars evenly so they overlap within the measured width.
        float step = names.size() < 2 ? 0
                : (float) (getWidth() - diameter) / (names.size() - 1);
        // Example: width 100px, diameter 36px and three names give a step of 32 and x values 0, 32
        // and 64, so the last avatar ends at the right edge; a single name gets step 0.
        for (int i = 0; i < getChildCount(); i++) {
            int x = Math.round(i * step);
            // In right-to-left layouts the first name sits at the right edge.
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) x = getWidth() - diameter - x;
            int y = (getHeight() - diameter) / 2;
            getChildAt(i).layout(x, y, x + diameter, (getHeight() + diameter) / 2);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int index) {
        // Child 0 is drawn last, so it overlaps the avatars after it.
        return childCount - 1 - index;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
