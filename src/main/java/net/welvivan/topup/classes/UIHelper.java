/*
 * Static helpers for the UI: one shared progress dialog, alert and message dialogs with an OK
 * button, snackbars, a delayed tap-target guide, and showing and hiding the soft keyboard.
 * `showProgress` and `hideProgress` share `mProgressDialog`, so only the most recently shown
 * progress dialog can be dismissed through `hideProgress`.
 */
package net.welvivan.topup.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import net.welvivan.topup.R;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class UIHelper {

    private static ProgressDialog mProgressDialog;

    /**
     * A message id of zero or below falls back to `processing_general`. The dialog has an empty
     * title and an indeterminate spinner.
     */
    public static void showProgress(Context ctx, int message) {
        mProgressDialog = ProgressDialog.show(ctx, "",
                ctx.getResources().getString(message <= 0 ? R.string.processing_general : message), true);
    }

    /**
     * Dismissing can throw IllegalArgumentException once the dialog's window is no longer
     * attached. The reference is cleared either way, so a later call does nothing.
     */
    public static void hideProgress() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException ia) {
                // Dismiss failures are ignored
            }
            mProgressDialog = null;
        }
    }

    /**
     * `status` picks the success or the fail icon.
     */
    public static void showMessage(Context ctx, String title, String message, boolean status) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setIcon(ContextCompat.getDrawable(ctx, (status ? R.drawable.ic_success : R.drawable.ic_fail)))
                .setMessage(message)
                .setPositiveButton(ctx.getResources().getString(R.string.ok), (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * The string resource is parsed as HTML, so markup inside it is rendered.
     */
    public static void showMessage(Context ctx, int message) {
        new AlertDialog.Builder(ctx)
                .setMessage(Html.fromHtml(ctx.getResources().getString(message)))
                .setPositiveButton(ctx.getResources().getString(R.string.ok), (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * A blank title keeps the title row, where the icon sits, from being hidden as it would be
     * with an empty title.
     */
    public static void showAlert(Context ctx, int message) {
        new AlertDialog.Builder(ctx)
                .setTitle(" ")
                .setIcon(ContextCompat.getDrawable(ctx,R.drawable.ic_error))
                .setMessage(ctx.getResources().getString(message))
                .setPositiveButton(ctx.getResources().getString(R.string.ok), (dialog, which) -> dialog.dismiss()).show();
    }

    public static void showAlert(Context ctx, String title, String message) {
        // Same reason as above: an empty title would hide the error icon.
        if("".equals(title)) title = " ";
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setIcon(ContextCompat.getDrawable(ctx,R.drawable.ic_error))
                .setMessage(message)
                .setPositiveButton(ctx.getResources().getString(R.string.ok), (dialog, which) -> dialog.dismiss()).show();
    }

    public static void showSnack(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showGuide(final String title, final String desc, final DialogFragment fragment, final int target) {
        // A Handler made with no Looper argument uses the calling thread's Looper, so this must be
        // called from a thread that has one, such as the main thread.
        Handler handler = new Handler();
        // Waits 500 ms before showing the prompt. target is a view id looked up through the
        // fragment. A fragment closed or turned by then shows none; a remade one asks again.
        handler.postDelayed(() -> {
            if (!fragment.isAdded()) return;
            new MaterialTapTargetPrompt.Builder(fragment)
                    .setTarget(target)
                    .setPrimaryText(title)
                    .setSecondaryText(desc)
                    .setBackgroundColour(fragment.getResources().getColor(R.color.guideBgColor))
                    .setFocalRadius(200.0f)
                    .show();
        }, 500);
    }

    /**
     * Makes the view focusable first so that `requestFocus` can succeed. If `showSoftInput`
     * declines, a forced toggle is tried instead.
     */
    public static void showSoftKeyboard(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    /**
     * If hiding by window token reports no change, the keyboard is toggled with
     * `HIDE_IMPLICIT_ONLY` as a fallback.
     */
    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!imm.hideSoftInputFromWindow(view.getWindowToken(), 0)) {
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
    }
}
