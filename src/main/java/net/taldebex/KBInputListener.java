package net.taldebex;

import android.text.TextWatcher;

/**
 * Receives text changes and the completed text of the keyboard dialog.
 */
public interface KBInputListener extends TextWatcher {
	/**
	 * text is null and wasActionButtonPressed is false when the dialog closes without a submit.
	 */
	public void onTextCompleted(final String text, final boolean wasActionButtonPressed);
}
