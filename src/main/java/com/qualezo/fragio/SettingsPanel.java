/*
 * Builds a right-edge settings drawer entirely in code: a title with a close button, a tappable
 * avatar and profile text, an accent color picker, timeline label controls, and a list of action
 * rows. The host passes in the view to shift aside and a Listener. User choices go out through
 * that Listener, and the host pushes state back in through setProfile, setAvatarBusy and refresh.
 * open and close flip the open flag at once, then animate the panel and the pushed view together
 * through slide; close reports onClosed only after the motion ends. Showing either popup, closing
 * and detaching all go through dismissMenus first, so at most one of the two popups is open at a
 * time.
 */
package com.qualezo.fragio;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Objects;

/** The settings panel. It slides in from the right edge and pushes its
 * {@code pushed} sibling by the same amount rather than floating over it.
 * {@link #open()} reveals it, {@link #close()} retracts it. */
public final class SettingsPanel extends FrameLayout {

    /** Host callbacks. */
    public interface Listener {
        /**
         * Receives the string resource id of the tapped list row as the action value; the panel
         * does not close itself on this path.
         */
        void onItemChosen(int action);
        void onClosed();
        void onEditProfile();
        void onChangeAvatar();
        void onRemoveAvatar();
        /**
         * Called before refresh re-reads the theme accent, so the host is expected to have stored
         * the choice by the time this returns.
         */
        void onAccentChosen(FragioAccent accent);
        /**
         * Not called when refresh sets the switch to match stored settings; only user toggles
         * arrive here.
         */
        void onTimeLabelsChanged(boolean show);
        void onTimeLabelAlignmentChanged(int alignment);
    }

    /**
     * Fixed palette used by every control that does not follow the accent; these never change with
     * the theme.
     */
    private static final int INK = 0xFF141413;
    private static final int MUTED = 0xFF66655F;
    private static final int PAPER = 0xFFF5F4ED;
    private static final int BORDER = 0xFFDCDACF;
    /**
     * Milliseconds for both the panel and the pushed view, so the two stay in step.
     */
    private static final long DURATION = 220;

    private final Activity activity;
    /**
     * Moved by slide to x - width, so its left edge tracks the panel's left edge as the panel
     * moves.
     */
    private final View pushed;            // content pushed aside by the panel
    private final FrameLayout avatar;
    private final LinearLayout colorValue;
    private final View colorDot;
    private final TextView colorName;
    /**
     * Both popup fields are non-null only while their menu may be showing; dismissMenus clears
     * them, so calling it again does nothing.
     */
    private PopupWindow colorMenu;
    private final PhotoThumbnailLoader thumbnails;
    private final Listener listener;
    /**
     * Fixed at construction from the screen width; slide and the popup width both depend on it.
     */
    private final int width;
    /**
     * Logical state: it changes before the animation starts, so isOpen reports the target state
     * during motion.
     */
    private boolean open;
    private boolean avatarBusy;
    /**
     * Path of the photo now shown in the avatar, or null while the placeholder icon is shown; it
     * also decides whether the avatar menu offers removal.
     */
    private String avatarPath;
    private final LinearLayout profileDetails;
    private final TextView profileName;
    private final TextView profileSignature;
    /**
     * Parallel to alignmentValues and to the labels in alignmentControl: index i of each describes
     * the same segment, so all three must keep the same length and order.
     */
    private final TextView[] alignmentSegments = new TextView[3];
    private final int[] alignmentValues = {TimelineSettings.ALIGN_START, TimelineSettings.ALIGN_CENTER, TimelineSettings.ALIGN_END};
    private Switch timeLabelsSwitch;
    /**
     * True only while refresh changes the switch itself, so the change listener can tell a sync
     * from a user toggle.
     */
    private boolean syncingTimeLabels;
    private PopupMenu avatarMenu;

    public SettingsPanel(Activity activity, View pushed, PhotoThumbnailLoader thumbnails,
                         Listener listener) {
        super(activity);
        this.activity = activity;
        this.pushed = pushed;
        this.listener = listener;
        this.thumbnails = thumbnails;

        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        // Example: a 720 px screen at density 2 gives min(600, round(590.4)) = 590 px; a 1080 px
        // screen at density 2.625 gives min(788, 886) = 788 px.
        width = Math.min(dp(300), Math.round(screen * 0.82f));

        setBackgroundColor(PAPER);
        setFitsSystemWindows(true);
        setClickable(true);                 // taps must not fall through to the content below
        // Set before the first layout so the panel starts parked, which matches what slide(width,
        // …) would leave.
        setTranslationX(width);             // resting position: fully off to the right
        setVisibility(INVISIBLE);
        // Keeps the hidden panel's controls out of accessibility navigation; open switches this
        // back to AUTO and close restores it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // Inward boundary against the backdrop.
        View edge = new View(activity);
        edge.setBackgroundColor(BORDER);
        addView(edge, new FrameLayout.LayoutParams(dp(1), FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.START));

        ScrollView scroll = new ScrollView(activity);
        // Stretches the body to at least the panel height when its content is shorter.
        scroll.setFillViewport(true);
        addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(16), dp(18), dp(18));
        scroll.addView(body);

        // Close header: title, then the close button.
        LinearLayout closeBar = new LinearLayout(activity);
        closeBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label(activity.getString(R.string.settings), 20, INK);
        title.setTypeface(FragioTypography.semibold(activity));
        closeBar.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1));
        closeBar.addView(FragioIcons.button(activity, R.drawable.ic_close,
                        activity.getString(R.string.close_settings), INK, this::close),
                new LinearLayout.LayoutParams(dp(40), dp(40)));
        body.addView(closeBar);

        // Avatar: round, end-aligned; tapping it opens the avatar menu.
        avatar = new FrameLayout(activity);
        // The avatar's own background is the circle, so the ripple from feedback goes on the
        // foreground and leaves this fill in place.
        avatar.setBackground(circle(0xFFE9E7DC));
        // Clips the photo child to the oval outline of the circle background.
        avatar.setClipToOutline(true);
        avatar.setContentDescription(activity.getString(R.string.profile_change_avatar));
        feedback(avatar);
        avatar.setOnClickListener(view -> showAvatarMenu());
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(64), dp(64));
        avatarParams.gravity = Gravity.END;
        avatarParams.topMargin = dp(20);
        body.addView(avatar, avatarParams);

        // Profile details are packed and end-aligned directly below the avatar;
        // tapping them edits the profile.
        profileDetails = new LinearLayout(activity);
        profileDetails.setOrientation(LinearLayout.VERTICAL);
        profileDetails.setGravity(Gravity.END);
        feedback(profileDetails);
        profileDetails.setPadding(dp(4), dp(12), dp(4), dp(20));
        profileDetails.setOnClickListener(view -> {
            if (listener != null) {
                listener.onEditProfile();
            }
        });
        profileName = label("", 22, INK);
        profileName.setTypeface(FragioTypography.semibold(activity));
        profileName.setGravity(Gravity.END);
        profileName.setMaxLines(2);
        profileName.setEllipsize(TextUtils.TruncateAt.END);
        profileSignature = label("", 14, MUTED);
        profileSignature.setGravity(Gravity.END);
        profileSignature.setMaxLines(3);
        profileSignature.setEllipsize(TextUtils.TruncateAt.END);
        profileSignature.setPadding(0, dp(6), 0, 0);
        // The parent's content description speaks for the whole group.
        profileName.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        profileSignature.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        profileDetails.addView(profileName, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        profileDetails.addView(profileSignature, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        body.addView(profileDetails, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Runs while the avatar has no children, so the unchanged-path shortcut in setProfile is
        // skipped and the placeholder icon is added.
        setProfile("", "", null);

        // Accent color: a row whose trailing control shows the current color and
        // opens a menu listing each color's swatch and name, check on the current one.
        LinearLayout colorRow = new LinearLayout(activity);
        colorRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView colorLabel = label(activity.getString(R.string.accent_color), 15, INK);
        colorRow.addView(colorLabel, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        colorValue = new LinearLayout(activity);
        colorValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        colorValue.setPadding(dp(8), dp(10), dp(4), dp(10));
        colorValue.setMinimumHeight(dp(48));
        feedback(colorValue);
        // The color menu is rebuilt on every tap, so it always reflects the current accent.
        colorValue.setOnClickListener(view -> showColorMenu());
        colorDot = new View(activity);
        colorValue.addView(colorDot, new LinearLayout.LayoutParams(dp(16), dp(16)));
        colorName = label("", 15, INK);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.leftMargin = dp(8);
        colorValue.addView(colorName, nameParams);
        ImageView chevron = new ImageView(activity);
        chevron.setImageResource(R.drawable.ic_expand_more);
        chevron.setImageTintList(ColorStateList.valueOf(MUTED));
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(16), dp(16));
        chevronParams.leftMargin = dp(4);
        colorValue.addView(chevron, chevronParams);
        colorRow.addView(colorValue, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        body.addView(colorRow);

        // Timeline presentation: changes are reported to the host without
        // closing the panel.
        TextView timelineHeader = label(activity.getString(R.string.settings_timeline), 13, MUTED);
        timelineHeader.setTypeface(FragioTypography.semibold(activity));
        timelineHeader.setPadding(dp(4), dp(24), dp(4), dp(2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            timelineHeader.setAccessibilityHeading(true);
        }
        body.addView(timelineHeader);

        LinearLayout labelsRow = new LinearLayout(activity);
        labelsRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView labelsLabel = label(
                activity.getString(R.string.settings_show_time_labels), 15, INK);
        labelsRow.addView(labelsLabel, new LinearLayout.LayoutParams(
                0, dp(48), 1));
        // Created here while the field is still null; refresh checks for null because the switch
        // may not exist yet when refresh could run.
        timeLabelsSwitch = new Switch(activity);
        timeLabelsSwitch.setShowText(false);
        timeLabelsSwitch.setContentDescription(
                activity.getString(R.string.settings_show_time_labels));
        timeLabelsSwitch.setThumbTintList(ColorStateList.valueOf(0xFFFAF9F5));
        timeLabelsSwitch.setTrackTintList(trackTints());
        timeLabelsSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Programmatic setChecked in refresh triggers this same callback, which the flag
            // filters out.
            if (syncingTimeLabels || listener == null) {
                return;
            }
            listener.onTimeLabelsChanged(checked);
        });
        labelsRow.addView(timeLabelsSwitch, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        // Match the leading inset of the other row labels.
        labelsRow.setPadding(dp(4), 0, 0, 0);
        body.addView(labelsRow);
        TextView alignmentLabel = label(
                activity.getString(R.string.settings_time_label_alignment), 15, INK);
        alignmentLabel.setPadding(dp(4), dp(10), dp(4), dp(6));
        body.addView(alignmentLabel);
        // alignmentControl also fills alignmentSegments, so it has to run before the refresh at
        // the end of the constructor.
        body.addView(alignmentControl(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));

        View rule = new View(activity);
        rule.setBackgroundColor(BORDER);
        LinearLayout.LayoutParams ruleParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        ruleParams.topMargin = dp(16);
        ruleParams.bottomMargin = dp(6);
        body.addView(rule, ruleParams);

        int[] items = {
                R.string.friends, R.string.tags, R.string.search_memories,
                R.string.change_birthday, R.string.go_to_year, R.string.about
        };
        // Each row's action is its string resource id, so reordering this array changes only the
        // display order, not the action values.
        for (int item : items) {
            body.addView(item(item));
        }
        // Applies the current accent, switch state and alignment to the controls built above.
        refresh();
    }

    public int panelWidth() {
        return width;
    }

    public boolean isOpen() {
        return open;
    }

    /** Reveals the panel; {@link #close()} retracts it. */
    public void open() {
        // Repeated opens do nothing, so no second animation or refresh starts.
        if (open) {
            return;
        }
        open = true;
        setVisibility(VISIBLE);
        // Runs before the slide so the panel shows current values from its first visible frame.
        refresh();   // reflect an accent changed since the panel last opened
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // x = 0 puts the panel fully on screen and moves the pushed view left by the full width.
        slide(0, null);
    }

    /** Retracts to the right; reports closed to the host once settled. */
    public void close() {
        // Runs even when already closed, so a menu is dismissed whatever the open state.
        dismissMenus();   // never strand a menu anchored to a departing panel
        if (!open) {
            return;
        }
        open = false;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Visibility and the callback wait for the end of the slide, so the panel stays drawn
        // while it moves out.
        slide(width, () -> {
            setVisibility(INVISIBLE);
            if (listener != null) {
                listener.onClosed();
            }
        });
    }

    /** Refresh what mutable settings can change while the panel is open. */
    public void refresh() {
        // Reads the accent from the theme each time rather than caching it, so an accent changed
        // elsewhere is picked up here.
        FragioAccent accent = FragioTheme.accent(activity);
        colorDot.setBackground(circle(accent.color));
        colorName.setText(accent.label(activity));
        colorValue.setContentDescription(
                activity.getString(R.string.choose_accent_color, accent.label(activity)));
        boolean showLabels = TimelineSettings.showsTimeLabels(activity);
        if (timeLabelsSwitch != null) {
            // The track tint is rebuilt because its checked color comes from the accent.
            timeLabelsSwitch.setTrackTintList(trackTints());
        }
        // Only a real difference triggers setChecked, so the guard flag is raised only when the
        // callback could fire.
        if (timeLabelsSwitch != null && timeLabelsSwitch.isChecked() != showLabels) {
            syncingTimeLabels = true;
            timeLabelsSwitch.setChecked(showLabels);
            syncingTimeLabels = false;
        }
        showAlignment(TimelineSettings.timeLabelAlignment(activity));
    }

    private View alignmentControl() {
        int[] labels = {
                R.string.time_label_align_start,
                R.string.time_label_align_center,
                R.string.time_label_align_end
        };
        LinearLayout control = new LinearLayout(activity);
        control.setOrientation(LinearLayout.HORIZONTAL);
        // The BORDER fill plus the 1 dp padding all round leaves a 1 dp outline around the
        // segments; the selected one gets radius 9 inside this radius 10 so its corners sit inside
        // the outline.
        control.setBackground(rounded(BORDER, 10));
        control.setPadding(dp(1), dp(1), dp(1), dp(1));
        for (int index = 0; index < labels.length; index++) {
            TextView segment = label(activity.getString(labels[index]), 14, MUTED);
            segment.setGravity(Gravity.CENTER);
            feedback(segment);
            segment.setMinimumHeight(dp(38));
            // Copied to a final local per loop pass so each click handler keeps its own segment's
            // value.
            final int alignment = alignmentValues[index];
            segment.setOnClickListener(view -> {
                // Updates the highlight at once, before the host hears of the change, so the tap
                // shows even if the host does not call refresh.
                showAlignment(alignment);
                if (listener != null) {
                    listener.onTimeLabelAlignmentChanged(alignment);
                }
            });
            control.addView(segment, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            alignmentSegments[index] = segment;
        }
        return control;
    }

    private void showAlignment(int alignment) {
        int accent = FragioTheme.accent(activity).color;
        for (int index = 0; index < alignmentSegments.length; index++) {
            TextView segment = alignmentSegments[index];
            // Skips any slot not yet filled by alignmentControl.
            if (segment == null) {
                continue;
            }
            // The incoming value goes through TimelineSettings.normalize before being compared, so
            // exactly the segment equal to the normalized value is highlighted.
            boolean selected = alignmentValues[index] == TimelineSettings.normalize(alignment);
            segment.setTextColor(selected ? FragioTheme.deep(accent) : MUTED);
            segment.setTypeface(selected
                    ? FragioTypography.semibold(activity)
                    : FragioTypography.body(activity));
            segment.setBackground(selected
                    ? rounded(FragioTheme.tint(accent), 9)
                    : null);
            segment.setSelected(selected);
            // Screen readers hear the segment label plus the selected marker, since the highlight
            // itself is only color and weight.
            segment.setContentDescription(segment.getText()
                    + (selected ? ", " + activity.getString(R.string.accent_selected) : ""));
        }
    }

    private ColorStateList trackTints() {
        // ColorStateList uses the first state set that matches, so checked must come before the
        // empty set, which matches every state.
        int[][] states = {
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        return new ColorStateList(
                states,
                new int[]{FragioTheme.tint(FragioTheme.accent(activity).color), 0xFFE2DFD3});
    }

    /**
     * name and signature must not be null, because isEmpty is called on them. An empty value shows
     * the matching add prompt in place of the text.
     */
    public void setProfile(String name, String signature, String photoPath) {
        String displayName = name.isEmpty()
                ? activity.getString(R.string.profile_add_name) : name;
        String displaySignature = signature.isEmpty()
                ? activity.getString(R.string.profile_add_signature) : signature;
        profileName.setText(displayName);
        profileSignature.setText(displaySignature);
        profileDetails.setContentDescription(
                activity.getString(R.string.edit_profile) + ", "
                        + displayName + ", " + displaySignature);
        // Skips rebuilding the avatar when the same path is already shown, so repeated profile
        // updates do not reload the thumbnail; the text above is still updated on every call.
        // Example: setProfile("A", "", null) after construction hits this return, since the
        // placeholder child exists and both paths are null.
        if (avatar.getChildCount() > 0 && Objects.equals(avatarPath, photoPath)) {
            return;
        }
        avatarPath = photoPath;
        avatar.removeAllViews();
        // A non-null path shows the thumbnail filling the circle; null shows a 32 dp tinted
        // placeholder icon in the center.
        if (photoPath != null) {
            avatar.addView(thumbnails.view(activity, photoPath, dp(144)),
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            ImageView person = new ImageView(activity);
            person.setImageResource(R.drawable.ic_profile);
            person.setImageTintList(ColorStateList.valueOf(MUTED));
            avatar.addView(person, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        }
    }

    public void setAvatarBusy(boolean busy) {
        avatarBusy = busy;
        // Disabling the avatar stops clicks reaching showAvatarMenu while busy; that method also
        // checks avatarBusy itself.
        avatar.setEnabled(!busy);
        avatar.setAlpha(busy ? 0.5f : 1f);
        avatar.setContentDescription(activity.getString(busy
                ? R.string.profile_saving_avatar : R.string.profile_change_avatar));
    }

    private void showAvatarMenu() {
        if (avatarBusy) {
            return;
        }
        // Clears any open menu first, so the one built below is the only popup showing.
        dismissMenus();
        avatarMenu = new PopupMenu(activity, avatar);
        MenuItem change = avatarMenu.getMenu().add(activity.getString(R.string.profile_change_avatar));
        change.setOnMenuItemClickListener(item -> {
            if (listener != null) {
                listener.onChangeAvatar();
            }
            // Returning true marks the click as handled.
            return true;
        });
        // Removal is offered only while a photo path is shown.
        if (avatarPath != null) {
            MenuItem remove = avatarMenu.getMenu().add(activity.getString(R.string.profile_remove_avatar));
            remove.setOnMenuItemClickListener(item -> {
                if (listener != null) {
                    listener.onRemoveAvatar();
                }
                return true;
            });
        }
        avatarMenu.show();
    }

    /** Accent picker: one row per color with its swatch and name, check on the
     * current one. Picking applies immediately; a press outside cancels. */
    private void showColorMenu() {
        dismissMenus();
        FragioAccent current = FragioTheme.accent(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Rows grow with font scale. Example: at density 2 and font scale 1 a 15 sp label is 30
        // px, so round(30 × 1.5) + 40 = 85, and the 96 px minimum wins; at font scale 2 the label
        // is 60 px, giving 90 + 40 = 130.
        int rowHeight = Math.max(dp(48), Math.round(colorName.getTextSize() * 1.5f) + dp(20));
        // Rows are added in values() order, so a row's index equals its accent's ordinal, which
        // the scroll below relies on.
        for (FragioAccent accent : FragioAccent.values()) {
            boolean selected = accent == current;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(8), dp(16), dp(8));
            feedback(row);
            ImageView check = new ImageView(activity);
            check.setImageResource(R.drawable.ic_check);
            check.setImageTintList(ColorStateList.valueOf(INK));
            check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            row.addView(check, new LinearLayout.LayoutParams(dp(20), dp(20)));
            View dot = new View(activity);
            dot.setBackground(circle(accent.color));
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(18), dp(18));
            dotParams.leftMargin = dp(12);
            row.addView(dot, dotParams);
            TextView rowLabel = label(accent.label(activity), 16, INK);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            labelParams.leftMargin = dp(14);
            row.addView(rowLabel, labelParams);
            row.setSelected(selected);
            row.setContentDescription(accent.label(activity)
                    + (selected ? ", " + activity.getString(R.string.accent_selected) : ""));
            row.setOnClickListener(view -> {
                // Dismisses before notifying the host, then refresh redraws the trailing control
                // from the theme, which the host is expected to have updated.
                dismissMenus();
                if (listener != null) {
                    listener.onAccentChosen(accent);
                }
                refresh();
            });
            list.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        scroll.setFillViewport(true);
        int maxHeight = Math.round(getResources().getDisplayMetrics().heightPixels * 0.7f);
        // The last argument makes the popup focusable, so with outside touch enabled a press
        // outside dismisses it. Height is all rows plus 12 dp, capped at 70% of screen height,
        // after which the list scrolls.
        colorMenu = new PopupWindow(scroll,
                Math.min(dp(240), width - dp(36)),
                Math.min(FragioAccent.values().length * rowHeight + dp(12), maxHeight),
                true);
        colorMenu.setBackgroundDrawable(activity.getDrawable(R.drawable.fragio_menu_background));
        colorMenu.setElevation(dp(8));
        colorMenu.setOutsideTouchable(true);
        colorMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Anchored under the trailing control, so its right edge meets the
        // control's.
        colorMenu.showAsDropDown(colorValue, 0, dp(4), Gravity.END);
        // Bring the current color into view.
        scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0,
                current.ordinal() * rowHeight - maxHeight / 2)));
    }

    private void dismissMenus() {
        if (colorMenu != null) {
            colorMenu.dismiss();
            colorMenu = null;
        }
        if (avatarMenu != null) {
            avatarMenu.dismiss();
            avatarMenu = null;
        }
    }

    private void feedback(View view) {
        TypedValue ripple = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        // Placed as foreground, so the ripple draws over the view's own background and children
        // instead of replacing them.
        view.setForeground(activity.getDrawable(ripple.resourceId));
        view.setFocusable(true);
        view.setClickable(true);
    }

    private TextView item(int item) {
        TextView text = label(activity.getString(item), 15, INK);
        text.setPadding(dp(4), 0, dp(4), 0);
        text.setGravity(Gravity.CENTER_VERTICAL);
        // Rectangular ripple background.
        TypedValue ripple = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        // Plain rows have no background of their own, so the ripple can be the background here.
        text.setBackgroundResource(ripple.resourceId);
        text.setClickable(true);
        text.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemChosen(item);
            }
        });
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dp(48)));
        return text;
    }

    /** Translates the panel and the pushed content together. x = {@code width}
     * parks the panel exactly at the screen edge, so the content is at rest
     * and only the panel is "off"; x = {@code 0} opens fully. */
    private void slide(int x, Runnable end) {
        // With system animations turned off, both views jump to their final places and the end
        // action runs at once, so close still hides the panel and reports onClosed.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            setTranslationX(x);
            // Open (x = 0) puts the pushed view at −width; parked (x = width) puts it back at 0.
            pushed.setTranslationX(x - width);
            if (end != null) {
                end.run();
            }
            return;
        }
        DecelerateInterpolator ease = new DecelerateInterpolator(2f);
        pushed.animate().translationX(x - width).setDuration(DURATION).setInterpolator(ease).start();
        // withEndAction runs only on the panel's animation; it is given null when opening.
        animate().translationX(x).setDuration(DURATION).setInterpolator(ease).withEndAction(end).start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keep the resting/open position coherent if the window re-lays out.
        setTranslationX(open ? 0 : w);
        pushed.setTranslationX(open ? -w : 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismisses menus while the panel is still attached, before super runs.
        dismissMenus();
        super.onDetachedFromWindow();
    }

    private GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private GradientDrawable rounded(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        // The radius is given in dp and converted to pixels here.
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setColor(color);
        return drawable;
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        // setTextSize with a single argument reads the value as sp, so labels follow the user's
        // font scale.
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private int dp(float value) {
        // Rounds to the nearest pixel. Example: density 2.625 turns 18 dp into round(47.25) = 47
        // px.
        return Math.round(activity.getResources().getDisplayMetrics().density * value);
    }
}
