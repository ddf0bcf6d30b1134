/*
 * A multi-line editor of one to five lines that runs the send callback when Enter is pressed
 * without modifiers or when the input method reports its send action. Enter with Shift, Alt or
 * Ctrl is left to default handling. The input connection override makes every keyboard show the
 * send action.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/** Multi-line editor that sends on Enter or on the IME send action. */
public final class MemoryComposer extends MemoryTextEditor {
    public MemoryComposer(Context context, Runnable send) {
        super(context);
        setSingleLine(false);
        setMinLines(1);
        setMaxLines(5);
        setImeOptions(EditorInfo.IME_ACTION_SEND);
        setOnEditorActionListener((view, action, event) -> {
            // Hardware key events come with a non-null event. Unmodified Enter is always consumed,
            // but send runs only on the first ACTION_DOWN, so holding the key or releasing it does
            // not send again.
            if (event != null) {
                boolean enter = event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER;
                if (enter && !event.isShiftPressed() && !event.isAltPressed()
                    && !event.isCtrlPressed()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                        send.run();
                    }
                    return true;
                }
                // Other keys and modified Enter return false and fall through to default handling.
                return false;
            }
            // A null event means an input method action; only the send action triggers sending.
            if (action != EditorInfo.IME_ACTION_SEND) return false;
            send.run();
            return true;
        });
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo attributes) {
        // super runs first so its option setup happens before the override; the mask then clears
        // the action bits and the no-enter-action flag and keeps every other flag.
        InputConnection base = super.onCreateInputConnection(attributes);
        // Always offer the send action, even when the no-enter-action flag was set.
        attributes.imeOptions =
            (attributes.imeOptions & ~(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION))
            | EditorInfo.IME_ACTION_SEND;
        return base;
    }
}
