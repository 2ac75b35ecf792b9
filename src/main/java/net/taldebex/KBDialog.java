/*
 * Shows a one-line text field in a dialog anchored to the bottom of the window, with the soft
 * keyboard forced open, and reports the text to a KBInputListener. Each edit reaches the listener
 * as a TextWatcher. An action key reports the text as completed and clears the field. A dismissal
 * without such a report sends null text with wasActionButtonPressed false. KBView shapes the input
 * connection and routes the back key and the action keys to those two paths.
 */
package net.taldebex;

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

/**
 * Dialog that opens a keyboard
 */
public class KBDialog extends Dialog {

	private final KBInputListener listener;
	private final KBView v;
	/**
	 * Set once an action key has reported a text, so dismiss skips the cancel callback.
	 */
	private boolean textCompleted = false;

	public KBDialog(final Context context, final KBInputListener listener) {
		super(context);

		// Dont dim the background when the dialog is displayed
		this.getWindow().setGravity(Gravity.BOTTOM);
		// requestFeature must come before setContentView, so the title is removed at the start of
		// the constructor.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(200, 255, 255, 255)));

		this.listener = listener;

		v = new KBView(context);

		// add text listener
		v.addTextChangedListener(this.listener);

		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.setSingleLine();
		v.setMaxLines(1);
		v.setTextColor(Color.BLACK);

		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		editParams.addRule(RelativeLayout.CENTER_VERTICAL);
		editParams.addRule(RelativeLayout.LEFT_OF, R.id.KBMainDialog_viewId1);
		layout.addView(v, editParams);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		super.setContentView(layout);

		// Gaining focus sets the soft-input mode again, so the keyboard is requested each time the
		// field is refocused.
		v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public final void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus)
					KBDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
	}

	@Override
	public void show() {
		super.show();
		// Focus is requested after super.show, when the field is in an attached window and the
		// keyboard can open for it.
		v.requestFocus();
	}

	@Override
	public void dismiss() {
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

	private void onTextCompleted(final String text, final boolean wasActionButtonPressed) {
		textCompleted = true;
		listener.onTextCompleted(text, wasActionButtonPressed);
	}

	public void setHideInput(boolean hideInput) {}

	public void setText(String text) {
		v.setText(text);
	}

	private class KBView extends EditText implements TextView.OnEditorActionListener {

		public KBView(final Context context) {
			super(context);
			this.setOnEditorActionListener(this);
			this.setSingleLine();
		}

		@Override
		public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
			// No suggestions, extract UI or fullscreen editor, so the IME stays a plain keyboard
			// below the dialog; GO sets the action key.
			outAttrs.actionLabel = null;
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO;
			return super.onCreateInputConnection(outAttrs);
		}

		@Override
		public boolean onCheckIsTextEditor() {
			return true;
		}

		@Override
		public boolean onKeyPreIme(final int keyCode, final KeyEvent evt) {
			boolean done = true;

			// the back key closes the dialog instead of only hiding the keyboard
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dismiss();
			}
			else
				done = super.onKeyPreIme(keyCode, evt);

			return done;
		}

		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent e) {
			boolean done = true;

			// A null event comes from the soft keyboard's action key. For hardware keys only
			// ACTION_DOWN acts, and the release returns false.
			if (e == null || e.getAction() == KeyEvent.ACTION_DOWN) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
				// IME_ACTION_GO is the action key that onCreateInputConnection asks the soft keyboard for.
				case EditorInfo.IME_ACTION_GO:
				case EditorInfo.IME_NULL:
					onTextCompleted(v.getText().toString(), true);
					// Clearing the field fires the TextWatcher with empty text, so the listener's
					// last known text becomes empty right after the completed text is reported.
					v.setText("");
					break;

				default:
					break;
				}
			}
			else
				done = false;

			return done;
		}
	}
}
