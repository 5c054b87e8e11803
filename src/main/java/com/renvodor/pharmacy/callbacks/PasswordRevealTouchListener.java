/*
 * Reveals an EditText's text only while the attached view is pressed. A press saves the field's
 * current input type and switches it to visible-password text, and a release or cancel puts the
 * saved type back. Both switches go through applyInputType, which keeps the cursor or selection
 * where it was.
 */
package com.renvodor.pharmacy.callbacks;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class PasswordRevealTouchListener implements View.OnTouchListener {

    private EditText editText;
    /**
     * Holds the field's input type from ACTION_DOWN until the matching UP or CANCEL restores it,
     * then is reset to -1.
     */
    private int savedInputType;

    public PasswordRevealTouchListener(EditText editText) {
        this.editText = editText;
    }


    /***
     * changes input type for our edittext to visible password while it is touched
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                savedInputType =  editText.getInputType();
                applyInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                        InputType.TYPE_CLASS_TEXT, true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                applyInputType(savedInputType, true );
                savedInputType = -1;
                break;
        }
        // Returning false leaves the touch unconsumed, so the view still gets its normal handling
        // of the press.
        return false;
    }

    private void applyInputType(int inputType, boolean updateSelection) {
        // The positions are read before setInputType and reapplied after it, so switching input
        // type keeps the user's cursor or selection in place.
        int start = -1, end = -1;
        if (updateSelection) {
            start = editText.getSelectionStart();
            end = editText.getSelectionEnd();
        }
        editText.setInputType(inputType);
        if (updateSelection) {
            editText.setSelection(start, end);
        }
    }

}
