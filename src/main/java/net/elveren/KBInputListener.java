/*
 * Text-watcher callbacks plus one callback for the final submitted or canceled input.
 */
package net.elveren;

import android.text.TextWatcher;

public interface KBInputListener extends TextWatcher {
    public abstract void onTextCompleted(final String text, final boolean wasActionButtonPressed);
}
