/*
 * Reports the end of an edit to one listener: the keyboard's Done action and the loss of focus
 * both lead to editComplete, which calls the listener if one is set. The two paths are
 * independent, so one edit ended with Done and then followed by focus moving away calls the
 * listener twice.
 */
package com.obnotor.faceposeapp;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/** An edit field that tells its listener when editing completes: on the Done action or on losing focus. */
public class IntegerEditText extends EditText {
    public interface EditCompleteListener {
        void onEditComplete();
    }

    private EditCompleteListener listener;

    public IntegerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(EditCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEditorAction(int actionCode) {
        // The superclass handles the action first, so the field's usual Done handling still runs
        // before the listener is told.
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            editComplete();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            editComplete();
        }
    }

    /**
     * With no listener set, an ended edit is ignored.
     */
    private void editComplete() {
        if (listener != null) {
            listener.onEditComplete();
        }
    }
}
