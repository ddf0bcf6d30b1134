/*
 * Styles the tokens found by MemoryTextMetadata.tokens. apply colors every token with the deep
 * accent color and bolds '@' tokens. styled adds tap spans that report marker and name. set puts
 * the result in a TextView whose touch handling reacts only on tokens. apply may run again on the
 * same Spannable after edits because it first strips the spans it added before.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.function.BiConsumer;

public final class MemoryTextStyler {
    private MemoryTextStyler() {
    }

    public static void apply(Context context, Spannable text) {
        // Only the private span subclasses are removed, so other spans survive and repeated calls
        // do not stack styles.
        for (TokenColor span : text.getSpans(0, text.length(), TokenColor.class))
            text.removeSpan(span);
        for (TokenWeight span : text.getSpans(0, text.length(), TokenWeight.class))
            text.removeSpan(span);
        int color = FragioTheme.deep(FragioTheme.accent(context).color);
        for (MemoryTextMetadata.Token token : MemoryTextMetadata.tokens(text.toString())) {
            // Exclusive bounds keep characters typed just before or after a token from inheriting
            // its style.
            text.setSpan(new TokenColor(color), token.start(), token.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (token.marker() == '@')
                text.setSpan(new TokenWeight(), token.start(), token.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public static CharSequence styled(
            Context context,
            String source,
            BiConsumer<Character, String> open
    ) {
        SpannableString text = new SpannableString(source);
        apply(context, text);
        // Without a callback the text is colored but not clickable.
        if (open == null) return text;
        for (MemoryTextMetadata.Token token : MemoryTextMetadata.tokens(source)) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The name passed excludes the marker.
                    open.accept(token.marker(), token.name());
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setUnderlineText(false);
                }
            }, token.start(), token.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public static void set(
            TextView view,
            String source,
            BiConsumer<Character, String> open
    ) {
        view.setText(styled(view.getContext(), source, open));
        if (open == null) return;
        // Only consume touches that land on a token, so the rest of the view stays passive.
        view.setMovementMethod(new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(
                    TextView widget,
                    Spannable buffer,
                    MotionEvent event
            ) {
                if (widget.getLayout() == null) return false;
                // Maps the touch into layout coordinates by removing padding and adding scroll.
                float x = event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                float y = event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                Layout layout = widget.getLayout();
                if (y < 0 || y >= layout.getHeight()) return false;
                int line = layout.getLineForVertical((int) y);
                // Rejecting x outside the line's drawn extent stops a tap in empty space past a
                // line end from snapping to a token there.
                if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return false;
                int offset = layout.getOffsetForHorizontal(line, x);
                // Returning false when no token is under the touch leaves the event unhandled
                // here.
                if (buffer.getSpans(offset, offset, ClickableSpan.class).length == 0) return false;
                return super.onTouchEvent(widget, buffer, event);
            }
        });
        // setMovementMethod makes a TextView clickable and long-clickable, so these calls must
        // come after it.
        view.setClickable(false);
        view.setLongClickable(false);
    }

    /**
     * Private subclasses let apply find and remove exactly the spans it set.
     */
    private static final class TokenColor extends ForegroundColorSpan {
        TokenColor(int color) {
            super(color);
        }
    }

    private static final class TokenWeight extends StyleSpan {
        TokenWeight() {
            super(Typeface.BOLD);
        }
    }
}
