/*
 * Builds a right-docked navigation drawer entirely in code: a title, a scrolling list of
 * destination rows, a horizontal strip of year chips and a settings button, with every tap
 * forwarded to a Listener. open and close slide the drawer and a second "pushed" view together, so
 * the pushed view moves left by exactly the drawer width as the drawer slides in from the right.
 * The open flag, selectedDestination and the selected state of the year chips are the shared
 * state. setSelectedDestination, setProfileName and setYears read and update that state after
 * construction, and centerSelectedYear reads the chips' selected state. close reports onClosed
 * only once the slide has finished.
 */
package com.qualezo.fragio;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Right-docked navigation drawer that pushes the content view aside when it opens. */
public final class SidebarDrawer extends FrameLayout {
    private static final int INK = 0xff141413;
    private static final long DURATION = 220L;
    /**
     * Row identifiers: each is stored as its row's tag and matched by setSelectedDestination. Taps
     * pass it to Listener.onDestination, except TIMELINE, which calls onShowTimeline instead.
     */
    public static final String PROFILE = "profile", TIMELINE = "timeline", TODO = "todos", PEOPLE = "people", TAGS = "tags";

    /**
     * Every call into the listener is null-checked, so a drawer built with a null listener still
     * works and its taps do nothing.
     */
    public interface Listener {
        void onDestination(String id);
        void onShowTimeline();
        void onSettings();
        void onSelectYear(int year);
        void onClosed();
    }

    private final Activity activity; private final View pushed; private final Listener listener;
    private final int width; private final LinearLayout menu, yearRow; private final HorizontalScrollView yearScroll;
    /**
     * The constructor never applies selectedDestination, so no row is highlighted until
     * setSelectedDestination is called.
     */
    private final TextView profileRowTitle; private boolean open; private String selectedDestination = TIMELINE;

    public SidebarDrawer(Activity activity, View pushed, Listener listener) {
        super(activity); this.activity = activity; this.pushed = pushed; this.listener = listener;
        // The width is 80% of the screen, capped at 360dp. For example, a 1080px screen at density
        // 3 gives min(1080, 864) = 864px, and a 2000px screen at density 2 gives min(720, 1600) =
        // 720px.
        width = Math.min(dp(360), Math.round(activity.getResources().getDisplayMetrics().widthPixels * .8f));
        setBackgroundColor(Color.WHITE); setFitsSystemWindows(true); setClickable(true);
        // Starts in the closed state to match open == false: shifted right by its full width,
        // invisible and hidden from accessibility.
        setTranslationX(width); setVisibility(INVISIBLE); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(24), 0, dp(24), 0);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        TextView title = label("Fragio", 25, INK); title.setTypeface(FragioTypography.semibold(activity));
        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(-2, -2);
        titleP.topMargin = dp(8); titleP.bottomMargin = dp(12); root.addView(title, titleP);

        ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(true);
        // Zero height with weight 1 gives the scroller only the space left after the title, year
        // strip and footer, so those stay pinned while the menu scrolls.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        menu = new LinearLayout(activity); menu.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(menu, new FrameLayout.LayoutParams(-1, -2));
        // The order of these calls is the menu's visual order. Only the profile row's title view
        // is kept, so that setProfileName can relabel it later.
        profileRowTitle = menuRow(PROFILE, R.drawable.person_24, null, null);
        menuRow(TIMELINE, R.drawable.return_to_timeline, null, null);
        menuRow(TODO, R.drawable.checklist_24, null, null);
        menuRow(PEOPLE, R.drawable.group_24, null, null);
        // Passing a glyph makes menuRow draw "#" as text, so the 0 icon resource is never loaded.
        menuRow(TAGS, 0, "#", null);

        // Centering needs measured widths, so the strip re-centers whenever its own size changes,
        // for example on first layout or after rotation.
        yearScroll = new HorizontalScrollView(activity) {
            @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
                super.onSizeChanged(w, h, oldW, oldH); centerSelectedYear();
            }
        };
        yearScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollP = new LinearLayout.LayoutParams(-1, -2); scrollP.topMargin = dp(12); scrollP.bottomMargin = dp(10);
        root.addView(yearScroll, scrollP);
        yearRow = new LinearLayout(activity); yearRow.setOrientation(LinearLayout.HORIZONTAL);
        yearScroll.addView(yearRow, new FrameLayout.LayoutParams(-2, -2));

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL); footer.setGravity(Gravity.END);
        LinearLayout.LayoutParams footerP = new LinearLayout.LayoutParams(-1, -2); footerP.bottomMargin = dp(16); footerP.topMargin = dp(8);
        root.addView(footer, footerP);
        ImageView gear = new ImageView(activity);
        gear.setImageResource(R.drawable.settings_24);
        gear.setImageTintList(android.content.res.ColorStateList.valueOf(INK));
        gear.setContentDescription(activity.getString(R.string.settings));
        gear.setBackground(circle(Color.WHITE)); feedback(gear); gear.setOnClickListener(v -> { if (listener != null) listener.onSettings(); });
        footer.addView(gear, new LinearLayout.LayoutParams(dp(50), dp(50)));
    }

    public int drawerWidth() { return width; }
    public boolean isOpen() { return open; }
    public void open() {
        // Repeated calls are no-ops. Visibility is restored before the slide so the animation can
        // be seen, and centering is posted so it runs after layout.
        if (open) return; open = true; setVisibility(VISIBLE); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        slide(0, null); post(this::centerSelectedYear);
    }
    public void close() {
        if (!open) return; open = false; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The drawer becomes invisible, and onClosed fires, only at the end of the slide. With
        // animations off, slide runs this right away.
        slide(width, () -> { setVisibility(INVISIBLE); if (listener != null) listener.onClosed(); });
    }
    public void setSelectedDestination(String destination) {
        // A null destination falls back to TIMELINE. Exactly the row whose tag equals it gets the
        // rounded background; an unknown id leaves every row plain.
        selectedDestination = destination == null ? TIMELINE : destination;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            boolean selected = selectedDestination.equals(row.getTag());
            row.setBackground(selected ? rounded(0x0F141413) : null); row.setSelected(selected);
        }
    }
    public void setProfileName(String name) {
        String clean = name == null ? "" : name.trim();
        // A null or whitespace-only name falls back to "Fragio"; any other name is shown trimmed.
        profileRowTitle.setText(clean.isEmpty() ? "Fragio" : clean);
    }

    public void setYears(List<Integer> years, int active) {
        // The chips are rebuilt from scratch on every call. If active is not in the list, no chip
        // is selected and centering does nothing.
        yearRow.removeAllViews(); int accent = FragioTheme.accent(activity).color;
        for (final int year : years) {
            boolean currentYear = year == active;
            TextView yearView = label(Integer.toString(year), 18, currentYear ? accent : INK);
            yearView.setTypeface(FragioTypography.semibold(activity)); yearView.setGravity(Gravity.CENTER);
            // The active chip's fill keeps the accent's RGB and replaces its alpha with 0x14; for
            // example, accent 0xFF3366CC becomes 0x143366CC.
            yearView.setMinWidth(dp(58)); yearView.setMinHeight(dp(44)); yearView.setBackground(currentYear ? capsule((accent & 0x00ffffff) | 0x14000000) : null);
            yearView.setContentDescription(Integer.toString(year) + (currentYear ? ", " + activity.getString(R.string.accent_selected) : ""));
            yearView.setSelected(currentYear); feedback(yearView);
            // year is a per-iteration final value, so each chip reports its own year.
            yearView.setOnClickListener(v -> { if (listener != null) listener.onSelectYear(year); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(44)); p.rightMargin = dp(8); yearRow.addView(yearView, p);
        }
        // The new chips have zero width until they are laid out, so centering waits for the next
        // frame.
        post(this::centerSelectedYear);
    }

    private void centerSelectedYear() {
        View selected = null;
        // If several chips are selected, for example when a year is listed twice, the last one
        // wins.
        for (int i = 0; i < yearRow.getChildCount(); i++) if (yearRow.getChildAt(i).isSelected()) selected = yearRow.getChildAt(i);
        if (selected != null) {
            // The scroll puts the chip's left edge one inset in from the strip's edge, which
            // centers it. For a 300px strip and a 60px chip, the inset is 120; a chip at left 500
            // scrolls to 380, and chips near the start clamp to 0.
            int inset = Math.max(0, (yearScroll.getWidth() - selected.getWidth()) / 2);
            yearScroll.smoothScrollTo(Math.max(0, selected.getLeft() - inset), 0);
        }
    }

    /**
     * Adds one full-width, 48dp, tappable row to the menu, tagged with id, and returns its title
     * view. When titleOverride is null, the title comes from destinationTitle.
     */
    private TextView menuRow(final String id, int iconRes, String glyph, String titleOverride) {
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTag(id); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(48)); p.bottomMargin = dp(4);
        menu.addView(row, p); feedback(row); row.setOnClickListener(v -> {
            if (TIMELINE.equals(id)) { if (listener != null) listener.onShowTimeline(); } else if (listener != null) listener.onDestination(id);
        });
        // A glyph is drawn as text in the 28dp leading slot; otherwise the icon is tinted INK and
        // drawn at 24dp inside the same slot, so all titles line up.
        if (glyph != null) {
            TextView g = label(glyph, 21, INK); g.setTypeface(FragioTypography.semibold(activity)); g.setGravity(Gravity.CENTER);
            row.addView(g, new LinearLayout.LayoutParams(dp(28), -1));
        } else {
            ImageView image = new ImageView(activity); image.setImageResource(iconRes); image.setImageTintList(android.content.res.ColorStateList.valueOf(INK));
            FrameLayout icon = new FrameLayout(activity); FrameLayout.LayoutParams iconP = new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.START | Gravity.CENTER_VERTICAL);
            icon.addView(image, iconP); row.addView(icon, new LinearLayout.LayoutParams(dp(28), -1));
        }
        String destinationTitle = titleOverride != null ? titleOverride : destinationTitle(id);
        TextView rowTitle = label(destinationTitle, 19, INK); rowTitle.setTypeface(FragioTypography.medium(activity)); rowTitle.setMaxLines(1);
        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(0, -2, 1); titleP.leftMargin = dp(16);
        row.addView(rowTitle, titleP);
        // The row's description is its title, so screen readers announce the destination name.
        row.setContentDescription(destinationTitle);
        return rowTitle;
    }

    private String destinationTitle(String id) {
        if (PROFILE.equals(id)) return activity.getString(R.string.profile);
        if (TIMELINE.equals(id)) return activity.getString(R.string.timeline);
        if (TODO.equals(id)) return activity.getString(R.string.todo);
        if (PEOPLE.equals(id)) return activity.getString(R.string.friends);
        if (TAGS.equals(id)) return activity.getString(R.string.tag);
        // Ids other than the five constants get no title text.
        return "";
    }

    private TextView label(String text, int sp, int color) {
        TextView v = new TextView(activity); v.setText(text); v.setTextSize(sp); v.setTextColor(color); v.setGravity(Gravity.CENTER_VERTICAL); return v;
    }
    private void feedback(View v) {
        // Resolving the theme's selectableItemBackground as a foreground keeps the touch ripple
        // visible above any background set later, such as the selection fill. Making the view
        // focusable also lets keyboards reach it.
        TypedValue out = new TypedValue(); activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, out, true);
        v.setForeground(activity.getDrawable(out.resourceId)); v.setFocusable(true); v.setClickable(true);
    }
    private GradientDrawable capsule(int color) { GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.RECTANGLE); d.setColor(color); d.setCornerRadius(dp(22)); return d; }
    private GradientDrawable rounded(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(12)); return d; }
    private GradientDrawable circle(int color) { GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(color); d.setStroke(dp(1), 0x29141413); return d; }

    private void slide(int drawerTarget, Runnable done) {
        // The pushed view always sits one drawer width left of the drawer. Opening (target 0)
        // moves it to -width; closing (target width) returns it to 0.
        int pushedTarget = drawerTarget - width;
        // When system animations are disabled, both views jump straight to place and done runs
        // synchronously.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            setTranslationX(drawerTarget); pushed.setTranslationX(pushedTarget);
            if (done != null) done.run(); return;
        }
        DecelerateInterpolator curve = new DecelerateInterpolator(2f);
        // Both animations share the duration and curve, so the two views move in lockstep.
        pushed.animate().translationX(pushedTarget).setDuration(DURATION).setInterpolator(curve).start();
        animate().translationX(drawerTarget).setDuration(DURATION).setInterpolator(curve).withEndAction(done).start();
    }

    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // On a resize, both views snap to their end positions using the new width w, so a closed
        // drawer stays fully off-screen.
        super.onSizeChanged(w, h, oldW, oldH); setTranslationX(open ? 0 : w); pushed.setTranslationX(open ? -w : 0);
    }
    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Draws three right-aligned rounded bars, 22, 16.5 and 11dp wide and 3dp tall, spaced 6.5dp
     * apart. The bars span 0 to 16dp vertically, and that 16dp block is centered, as is the widest
     * 22dp bar.
     */
    static final class MenuLinesView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        MenuLinesView(Context context) { super(context); paint.setColor(INK); setContentDescription(context.getString(R.string.open_sidebar)); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float density = getResources().getDisplayMetrics().density;
            float lineHeight = 3f * density, radius = 1.5f * density;
            float right = (getWidth() + 22f * density) / 2f;
            float top = (getHeight() - 16f * density) / 2f;
            float[] widths = {22f * density, 16.5f * density, 11f * density};
            for (int i = 0; i < widths.length; i++) {
                float y = top + i * 6.5f * density;
                canvas.drawRoundRect(right - widths[i], y, right, y + lineHeight, radius, radius, paint);
            }
        }
    }
}
