package com.qualezo.fragio;

import android.content.Context;
import android.widget.EditText;

/** EditText that reports every selection change to one runnable. */
public class MemoryTextEditor extends EditText {
    private Runnable selectionChanged;

    public MemoryTextEditor(Context context) {
        super(context);
    }

    public void setSelectionChanged(Runnable selectionChanged) {
        this.selectionChanged = selectionChanged;
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        // TextView reports a selection while it is still being constructed, before the field is set.
        if (selectionChanged != null) selectionChanged.run();
    }
}
