/*
 * Bottom-anchored, title-less dialog holding a single-line text field that keeps the soft keyboard
 * open. Each edit goes to the KBInputListener, which is also a TextWatcher. The Go or Enter action
 * reports the text through onTextCompleted with true and empties the field. Back, or any other
 * dismiss, reports null with false unless text was already submitted; the textCompleted flag stops
 * dismiss from overwriting a submitted result.
 */
package net.elveren;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class KBDialog extends Dialog {
    // view id the input field is placed to the left of
    private static final int ID_ACTION = 0x3f050002;

    private final KBView v;
    private final KBInputListener listener;
    private boolean textCompleted = false;

    public KBDialog(final Context context, final KBInputListener listener) {
        super(context);
        final Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // requestFeature must come before setContentView, which happens at the end of this
        // constructor.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Asks for the keyboard to show whenever the window takes focus; the focus listener below
        // sets this again each time the field gains focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Alpha 200 of 255 gives a mostly opaque white strip behind the field.
        window.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 255, 255, 255)));

        this.listener = listener;
        v = new KBView(context);

        // Every keystroke reaches the listener as a TextWatcher event, which is how TouchKeyboard
        // tracks the live text.
        v.addTextChangedListener(this.listener);
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setSingleLine();
        v.setMaxLines(1);
        v.setTextColor(Color.BLACK);

        final RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.addRule(RelativeLayout.CENTER_VERTICAL);
        editParams.addRule(RelativeLayout.LEFT_OF, ID_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        layout.addView(v, editParams);
        super.setContentView(layout);

        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    @Override
    public void show()
    {
        super.show();
        // Focus is requested only after super.show(), once the window exists, so the keyboard
        // opens on the field.
        v.requestFocus();
    }

    @Override
    public void dismiss() {
        // Every close path ends here, including Back from KBView; without a prior submit it
        // reports a cancel as (null, false).
        v.clearFocus();
        Log.d(TouchKeyboard.logTag, "dismiss()");
        if (!textCompleted) {
            listener.onTextCompleted(null, false);
        }

        super.dismiss();
    }

    @Override
    protected void onStop() {
        Log.d(TouchKeyboard.logTag, "onStop()");
        super.onStop();
    }

    private void onTextCompleted(final String text, final boolean wasActionButtonPressed)
    {
        // The flag is set before the listener call so that a later dismiss does not report a
        // cancel over this result.
        textCompleted = true;
        listener.onTextCompleted(text, wasActionButtonPressed);
    }

    public void setHideInput(boolean hideInput) {
    }

    public void setText(String text) {
        v.setText(text);
    }

    private class KBView extends EditText implements TextView.OnEditorActionListener
    {
        public KBView(Context context) {
            super(context);
            setOnEditorActionListener(this);
            setSingleLine();
        }

        @Override
        public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
            // Clears any custom action label and forces plain text without suggestions, a Go
            // action key and no fullscreen extract editor, so the field itself stays in view in
            // landscape.
            outAttrs.actionLabel = null;
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO;

            return super.onCreateInputConnection(outAttrs);
        }

        public boolean onCheckIsTextEditor() {
            return true;
        }

        /**
         * Back is caught before the keyboard consumes it, so one press closes the whole dialog
         * instead of only hiding the keyboard.
         */
        public boolean onKeyPreIme(final int keyCode, KeyEvent event) {
            boolean result;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                KBDialog.this.dismiss();
                result = true;
            }
            else {
                result = super.onKeyPreIme(keyCode, event);
            }
            return result;
        }

        /**
         * Key-up events return false; key-down events and IME actions without an event go on to
         * the checks below. Done, Go, Unspecified, a null event or Enter submit the text, and any
         * other action is swallowed by returning true. Example: Go with "abc" typed reports
         * ("abc", true) and then empties the field.
         */
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            final boolean result;
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                result = false;
            }
            else if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                    event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            {
                KBDialog.this.onTextCompleted(v.getText().toString(), true);
                // Emptying the field fires onTextChanged, so the listener's live text becomes
                // empty after a submit.
                v.setText("");
                result = true;
            }
            else {
                result = true;
            }

            return result;
        }
    }
}
