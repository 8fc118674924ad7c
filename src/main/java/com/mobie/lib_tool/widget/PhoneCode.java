/*
 * An edit text that takes only numbers, cuts input past four characters, and reports every text
 * change to one listener, plus the whole code once the length reaches exactly four.
 */
package com.mobie.lib_tool.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Entry of the four-digit pairing code: digits only, at most four.
 */
public class PhoneCode extends AppCompatEditText {

    private static final int CODE_LENGTH = 4;
    private OnInputListener onInputListener;

    public PhoneCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // LengthFilter trims any insert to fit, so pasting 123456 leaves 1234 and still reaches
        // the four-character callback.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (onInputListener == null) {
                    return;
                }
                onInputListener.onInput();
                // Typing 1234 calls onInput four times and onSucess once, on the fourth digit;
                // deleting back to three digits calls only onInput, and typing the fourth again
                // reports the code again.
                if (s.length() == CODE_LENGTH) {
                    onInputListener.onSucess(s.toString());
                }
            }
        });
    }

    public void setOnInputListener(OnInputListener onInputListener) {
        this.onInputListener = onInputListener;
    }

    /**
     * Clears the code.
     */
    public void reset() {
        // This runs the text watcher too, so a set listener gets onInput for the empty text.
        setText("");
    }

    public String getPhoneCode() {
        Editable text = getText();
        return text == null ? "" : text.toString();
    }

    public interface OnInputListener {
        void onInput();

        void onSucess(String code);
    }
}
