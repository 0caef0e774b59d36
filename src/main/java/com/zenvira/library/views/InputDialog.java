/*
 * The Builder collects the title, message, button text, input limits and callbacks, and every
 * create call builds a new EditText and AlertDialog. OK passes the field's text to the input
 * callback and Cancel only closes. The dismiss listener runs on every close, whether by either
 * button or by back.
 */
package com.zenvira.library.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

/**
 * An AlertDialog with one text field; OK hands the field's text to the input callback.
 */
public class InputDialog {
    public interface InputCallback {
        void onInput(String text);
    }

    public static class Builder {
        private final Context context;
        private int titleId;
        private String message;
        private int okTextId = android.R.string.ok;
        private boolean numeric;
        /**
         * A value of 0 or less leaves the length unlimited.
         */
        private int maxLength;
        private String defaultText;
        private InputCallback inputCallback;
        private DialogInterface.OnDismissListener dismissCallback;

        public Builder(Context context) { this.context = context; }
        public Builder setTitle(int titleId) { this.titleId = titleId; return this; }
        public Builder setMessage(String message) { this.message = message; return this; }
        public Builder setOkButton(int textId) { okTextId = textId; return this; }
        public Builder setNumeric(boolean numeric) { this.numeric = numeric; return this; }
        public Builder setMaxLength(int maxLength) { this.maxLength = maxLength; return this; }
        public Builder setDefaultText(String text) { defaultText = text; return this; }
        public Builder setInputCallback(InputCallback callback) { inputCallback = callback; return this; }
        public Builder setDismissCallback(DialogInterface.OnDismissListener callback) { dismissCallback = callback; return this; }

        public Dialog create() {
            final EditText input = new EditText(context);
            if (numeric) {
                // Shows a number keyboard and limits entry to digits, but the callback still
                // receives a String.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            if (maxLength > 0) {
                // Replaces any filters the EditText had with this length limit alone.
                input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            }
            input.setText(defaultText);
            // The positive button reads the field only when it is clicked, so the callback gets
            // the text as edited, which may be empty.
            return new AlertDialog.Builder(context)
                    .setTitle(titleId)
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton(okTextId, (dialog, which) -> inputCallback.onInput(input.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener(dismissCallback)
                    .create();
        }
    }
}
