package com.qualezo.fragio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Drives FragioActivity as a user would: starts it, lets its io work finish, finds and taps views. */
final class ActivityDriver {
    private ActivityDriver() {
    }

    static ActivityController<FragioActivity> start() {
        ActivityController<FragioActivity> controller = Robolectric.buildActivity(FragioActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    /** Saves the profile row the app starts with. */
    static void profile(String name, LocalDate birthday) {
        MemoryStore store = new MemoryStore(RuntimeEnvironment.getApplication());
        store.upsertProfile(new MemoryStore.Profile("default", name,
                birthday.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), false, "right", true, false));
        store.close();
    }

    /** Runs the io queue and the main looper until neither has work left. */
    static void settle(Activity activity) {
        for (int round = 0; round < 6; round++) {
            try {
                Field field = FragioActivity.class.getDeclaredField("io");
                field.setAccessible(true);
                ExecutorService io = (ExecutorService) field.get(activity);
                if (io != null && !io.isShutdown()) io.submit(() -> { }).get();
            } catch (Exception exception) {
                throw new AssertionError(exception);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The shown views of a type under view, in drawing order. */
    static <T extends View> List<T> all(View view, Class<T> type) {
        return all(view, type, true);
    }

    static <T extends View> List<T> all(View view, Class<T> type, boolean shownOnly) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && (!shownOnly || view.isShown())) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type, shownOnly));
        }
        return found;
    }

    /** The first view of a type in the window, shown or not. */
    static <T extends View> T first(Activity activity, Class<T> type) {
        List<T> found = all(root(activity), type, false);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : all(view, TextView.class)) texts.add(text.getText().toString());
        return texts;
    }

    /** The shown view whose text or content description equals the given text. */
    static View withText(View root, String text) {
        for (View view : all(root, View.class)) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
            if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        }
        throw new AssertionError("No view shows " + text + " among " + texts(root));
    }

    /** A finger pressed at the first point, moved to the second in steps, and lifted. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    static void tap(Activity activity, String text) {
        withText(root(activity), text).performClick();
        settle(activity);
    }

    /** Chooses the item titled text in the popup menu shown last (Robolectric shows no popup window). */
    static void choose(Activity activity, String text) {
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        if (popup == null) throw new AssertionError("No popup menu shown");
        for (int i = 0; i < popup.getMenu().size(); i++) {
            android.view.MenuItem item = popup.getMenu().getItem(i);
            if (!text.contentEquals(item.getTitle())) continue;
            ((com.android.internal.view.menu.MenuItemImpl) item).invoke();
            settle(activity);
            return;
        }
        throw new AssertionError("No menu item " + text);
    }

    /** Lets the main looper's clock run on (animations, delayed steps), then settles. */
    static void waitFor(Activity activity, java.time.Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle(activity);
    }
}
