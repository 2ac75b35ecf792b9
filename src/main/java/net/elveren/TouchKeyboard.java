/*
 * Soft keyboard bridge for the Unity player, driven through static synchronized methods on one
 * instance. open and close post dialog work to the activity's UI thread. KBDialog's callbacks
 * write the live text, the final text and the action-button flag back into this instance. Callers
 * poll isDone, isCanceled, getText and getFinalText. openPending covers the gap between open
 * posting its runnable and the dialog existing, so isDone stays false meanwhile.
 */
package net.elveren;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class TouchKeyboard implements KBInputListener {
    static final String logTag = "TouchKeyboard";

    private static final TouchKeyboard instance = new TouchKeyboard();
    private KBDialog inputDialog = null;
    private boolean openPending = false;
    /**
     * Updated on each edit through onTextChanged and reset by open, so getText returns "" until
     * typing begins.
     */
    private String lastKnownInputText = "";
    private boolean wasActionButtonPressed = false;
    /**
     * Holds the submitted text; it becomes null after a cancel or clearFinalText.
     */
    private String finalText = "";

    private TouchKeyboard() {}

    public synchronized static void open(boolean hideInput) {
        instance.doOpen(hideInput);
    }

    public synchronized static void close() {
        instance.doClose();
    }

    public synchronized static boolean isDone() {
        return instance.doIsDone();
    }

    public synchronized static boolean isCanceled() {
        return instance.doIsCanceled();
    }

    public synchronized static boolean isVisible()
    {
        return instance.doIsVisible();
    }

    public synchronized static String getText() {
        return instance.doGetText();
    }

    public synchronized static void setText(final String text) {
        // Null is turned into an empty string before it reaches the dialog's field.
        instance.doSetText(text == null ? "" : text);
    }

    public synchronized static String getFinalText() {
        return instance.finalText;
    }

    public synchronized static void clearFinalText() {
        instance.finalText = null;
    }

    public synchronized static void reset() {
        instance.doReset();
    }

    private Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    private void doOpen(final boolean hideInput) {
        final KBDialog dialog = inputDialog;
        if (dialog != null && dialog.isShowing()) {
            dialog.setHideInput(hideInput);
            Log.e(logTag, "open() Already visible. Ignore.");
            return;
        }

        // This state is reset before the UI thread runs, so a poll right after open sees not done:
        // openPending is true and the button flag is false.
        wasActionButtonPressed = false;
        lastKnownInputText = "";
        openPending = true;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // A dialog that exists but is not showing is dismissed before it is replaced, and
                // that dismiss reports a cancel into this listener first.
                if (doIsVisible()) {
                    inputDialog.dismiss();
                }

                inputDialog = new KBDialog(getActivity(), TouchKeyboard.this);
                // openPending is cleared only after inputDialog is set, so isDone sees no gap
                // between the two.
                openPending = false;
                // A dismiss clears the field while it still holds this dialog, so isVisible turns false.
                inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialogInterface) {
                        // The identity check means a dismiss from an earlier dialog never clears a
                        // newer one that has replaced it.
                        if (inputDialog == dialogInterface) {
                            inputDialog = null;
                        }
                    }
                });
                inputDialog.show();

                if (inputDialog != null) {
                    inputDialog.setHideInput(hideInput);
                }
            }
        });
    }

    private void doClose() {
        // With no dialog and none about to open, nothing is posted.
        if (inputDialog == null && !openPending) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (inputDialog != null) {
                    inputDialog.dismiss();
                }

                // The field is cleared here too, not only through the dismiss listener, so
                // isVisible is false as soon as this runnable has run.
                inputDialog = null;
            }
        });
    }

    private boolean doIsVisible() {
        return inputDialog != null;
    }

    public boolean doIsDone() {
        // Done when no dialog is showing and none is pending, or as soon as the action button
        // submitted, even while the dialog stays open. After Go the flag is true, so isDone is
        // true and isCanceled false; after Back the dialog is gone with the flag false, so both
        // are true.
        return (!doIsVisible() && !openPending) || wasActionButtonPressed;
    }

    public boolean doIsCanceled() {
        return doIsDone() && !wasActionButtonPressed;
    }

    public String doGetText() {
        return lastKnownInputText;
    }

    private void doSetText(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (inputDialog != null) {
                    inputDialog.setText(text);
                }
            }
        });
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        lastKnownInputText = s.toString();
    }

    @Override
    public void onTextCompleted(final String text, final boolean wasActionButtonPressed) {
        this.wasActionButtonPressed = wasActionButtonPressed;
        finalText = text;
    }

    private void doReset() {
        // The dialog text is cleared later on the UI thread, while the fields below are cleared at
        // once; that posted setText also fires onTextChanged with an empty string.
        doSetText("");
        wasActionButtonPressed = false;
        finalText = "";
        lastKnownInputText = "";
    }
}
