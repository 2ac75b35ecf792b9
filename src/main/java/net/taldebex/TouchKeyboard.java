/*
 * Offers static, class-synchronized calls that open and close a KBDialog on UnityPlayer's current
 * activity and let callers poll its state. The calls only set flags on the calling thread and post
 * the dialog work with runOnUiThread. The dialog reports back through the KBInputListener methods,
 * which update lastKnownInputText, finalText and wasActionButtonPressed. openPending covers the
 * gap between open() returning and the UI thread creating the dialog.
 */
package net.taldebex;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class TouchKeyboard implements KBInputListener {

	private static final TouchKeyboard instance = new TouchKeyboard();

	static final String logTag = "TouchKeyboard";

	private KBDialog inputDialog = null;
	private boolean openPending = false;

	private String lastKnownInputText = "";
	private boolean wasActionButtonPressed = false;
	private String finalText = "";

	private TouchKeyboard() {
	}

	public static synchronized void open(final boolean hideInput) {
		instance.doOpen(hideInput);
	}

	public static synchronized void close() {
		instance.doClose();
	}

	public static synchronized boolean isDone() {
		return instance.doIsDone();
	}

	public static synchronized boolean isCanceled() {
		return instance.doIsCanceled();
	}

	public static synchronized boolean isVisible() {
		return instance.doIsVisible();
	}

	/**
	 * Can be called whether visible or not. If not visible, returns the last
	 * known input text.
	 */
	public static synchronized String getText() {
		return instance.doGetText();
	}

	public static synchronized void setText(String s) {
		instance.doSetText((s == null) ? "" : s);
	}

	public static synchronized String getFinalText() {
		return instance.finalText;
	}

	public static synchronized void clearFinalText() {
		instance.finalText = null;
	}

	public static synchronized void reset() {
		instance.doReset();
	}

	/**
	 * UnityPlayer.currentActivity must be set before open, close, setText or reset is called.
	 */
	private Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	private void doOpen(final boolean hideInput) {
		final KBDialog dialog = this.inputDialog;
		if (dialog != null && dialog.isShowing()) {

			dialog.setHideInput(hideInput);

			Log.e(logTag, "open() Already visible. Ignore.");
		}
		else {
			this.wasActionButtonPressed = false;
			this.lastKnownInputText = "";
			this.openPending = true;

			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (doIsVisible())
						inputDialog.dismiss();

					inputDialog = new KBDialog(getActivity(), TouchKeyboard.this);
					openPending = false;

					inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(final DialogInterface d) {
							// The identity check keeps a dismissal of an older dialog, whose
							// listener may run after a newer dialog was assigned, from clearing
							// the reference to the newer one.
							if (inputDialog == d)
								inputDialog = null;
						}
					});
					inputDialog.show();

					if (inputDialog != null) {
						inputDialog.setHideInput(hideInput);
					}
				}
			});
		}
	}

	private void doClose() {
		// When close comes from the same non-UI thread as open, this runnable queues behind the
		// one open posted, so a close in the pending window still dismisses the dialog once it is
		// created.
		if (this.inputDialog != null || this.openPending) {
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (inputDialog != null)
						inputDialog.dismiss();
					inputDialog = null;
				}
			});
		}
	}

	private boolean doIsVisible() {
		return this.inputDialog != null;
	}

	public boolean doIsDone() {
		// Right after open, inputDialog is null but openPending is true, so this is not done.
		// After an action key it is done while the dialog stays up. After back, onDismiss clears
		// inputDialog, so it is done and canceled.
		return (!this.doIsVisible() && !this.openPending) || this.wasActionButtonPressed;
	}

	public boolean doIsCanceled() {
		return this.doIsDone() && !this.wasActionButtonPressed;
	}

	public String doGetText() {
		return this.lastKnownInputText;
	}

	private void doSetText(final String text) {

		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (inputDialog != null) {
					inputDialog.setText(text);
				}
			}
		});
	}

	//-----------------------------------------------------------------------------
	// Implement KBInputListener
	//-----------------------------------------------------------------------------

	@Override
	public void afterTextChanged(final Editable s) {
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		this.lastKnownInputText = s.toString();
	}

	@Override
	public void onTextCompleted(final String text, final boolean wasActionButtonPressed) {
		// A cancel arrives as null text and false, so finalText becomes null, as it does after
		// clearFinalText.
		this.wasActionButtonPressed = wasActionButtonPressed;
		this.finalText = text;
	}

	private void doReset() {
		// The fields clear at once, but the field's own text clears later on the UI thread, and
		// only if a dialog exists.
		this.doSetText("");
		wasActionButtonPressed = false;
		finalText = "";
		lastKnownInputText = "";
	}
}
