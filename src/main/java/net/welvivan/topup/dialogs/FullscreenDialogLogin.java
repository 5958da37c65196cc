/*
 * Full-screen dialog that signs a user in or, after a toggle, requests a password reset for the
 * same identifier. forgotPasswordActive is flipped by the forgot-password button and decides both
 * which views are visible and which request checkFormAndPost sends. Login mode needs the
 * identifier and a password of at least four characters, then calls ApiHelper.userLogin. On
 * success it may save the returned app hash in SettingPrefs, pushes numbers, cards and the user
 * into the hosting MainActivity and dismisses. Reset mode calls ApiHelper.userForgotPassword and,
 * on success, returns to login mode by clicking the toggle button.
 */
package net.welvivan.topup.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;

import net.welvivan.topup.MainActivity;
import net.welvivan.topup.R;
import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.classes.SettingPrefs;
import net.welvivan.topup.classes.UIHelper;

public class FullscreenDialogLogin extends DialogFragment implements View.OnClickListener {

    /**
     * Kept as a field so the reset callback can call performClick on it.
     */
    private Button forgot_password_button;
    private TextInputEditText user_email_or_cell, user_password;
    private Switch remember_me;
    private Context ctx;
    /**
     * Starts false, meaning login mode; only the toggle listener changes it, always together with
     * the visible views.
     */
    private boolean forgotPasswordActive = false;

    public FullscreenDialogLogin() {
    }

    public static FullscreenDialogLogin newInstance() {
        return new FullscreenDialogLogin();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_login, container, false);

        user_email_or_cell = rootView.findViewById(R.id.user_email_or_cell);
        user_password = rootView.findViewById(R.id.user_password);
        remember_me = rootView.findViewById(R.id.remember_me);
        ImageButton close = rootView.findViewById(R.id.fullscreen_dialog_close);
        TextView action = rootView.findViewById(R.id.fullscreen_dialog_action);

        close.setOnClickListener(this);
        action.setOnClickListener(this);

        TextView forgot_password_exp = rootView.findViewById(R.id.forgot_password_exp);
        TextView dialog_title = rootView.findViewById(R.id.dialog_title);
        forgot_password_button = rootView.findViewById(R.id.forgot_password_button);
        // Toggles between login mode and forgot-password mode
        forgot_password_button.setOnClickListener(v -> {

            // Flip first so the branch below sets up the mode just entered. The same handler runs
            // for a user tap and for the performClick after a successful reset.
            forgotPasswordActive = !forgotPasswordActive;
            if (forgotPasswordActive) {

                // Shown on every entry into reset mode, including each repeated toggle.
                UIHelper.showAlert(ctx, ctx.getResources().getString(R.string.forgot_password), ctx.getResources().getString(R.string.forgot_password_exp));

                user_password.setVisibility(View.GONE);
                remember_me.setVisibility(View.GONE);

                action.setText(ctx.getResources().getString(R.string.send_password));
                forgot_password_button.setText(ctx.getResources().getString(R.string.login));
                dialog_title.setText(ctx.getResources().getString(R.string.forgot_password));
                forgot_password_exp.setVisibility(View.VISIBLE);

            } else {

                user_password.setVisibility(View.VISIBLE);
                remember_me.setVisibility(View.VISIBLE);

                action.setText(ctx.getResources().getString(R.string.login));
                forgot_password_button.setText(ctx.getResources().getString(R.string.forgot_password));
                dialog_title.setText(ctx.getResources().getString(R.string.login));
                forgot_password_exp.setVisibility(View.GONE);

            }
        });

        return rootView;
    }

    // Commits without state checks so showing after onSaveInstanceState does not crash
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fullscreen_dialog_close:
                this.dismiss();
                break;
            case R.id.fullscreen_dialog_action:
                checkFormAndPost();
                break;
        }
    }

    /**
     * The identifier check applies in both modes; the password check runs only in login mode,
     * because the reset branch returns before it.
     */
    private void checkFormAndPost() {
        String email_user, user_pass;
        Editable text = user_email_or_cell.getText();
        email_user = text != null ? text.toString() : "";
        if (text != null && text.length() < 1) {
            user_email_or_cell.requestFocus();
            user_email_or_cell.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }

        // Returns right after sending, so the hidden password field and remember-me switch are
        // never read in reset mode.
        if (forgotPasswordActive) {
            UIHelper.showProgress(ctx, 0);
            ApiHelper.userForgotPassword(ctx, email_user, result -> {
                UIHelper.hideProgress();

                if (result == null) {
                    UIHelper.showAlert(ctx, R.string.api_service_is_not_available);
                } else {

                    if (result.getSuccess()) {

                        UIHelper.showMessage(ctx, ctx.getResources().getString(R.string.success), ctx.getResources().getString(R.string.password_renewed), true);
                        // Clicking the toggle sets forgotPasswordActive back to false and restores
                        // the login views, leaving the dialog open for signing in.
                        forgot_password_button.performClick();

                    } else {

                        String message = "".equals(result.getMessage()) ? ctx.getResources().getString(R.string.api_communication_error) : result.getMessage();
                        UIHelper.showAlert(ctx, ctx.getResources().getString(R.string.error), message);

                    }
                }
            });
            return;
        }

        text = user_password.getText();
        user_pass = text != null ? text.toString() : "";
        // Rejects anything under four characters: "abc" (3) fails and "abcd" passes. A short
        // password gets the same required-field message as an empty one.
        if (text != null && text.length() < 4) {
            user_password.requestFocus();
            user_password.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }

        // Read before the request, so the callback uses the switch state at submit time.
        boolean remember = remember_me.isChecked();

        UIHelper.showProgress(ctx, 0);
        ApiHelper.userLogin(ctx, email_user, user_pass, (result, numbers, cards) -> {
            UIHelper.hideProgress();
            if (result == null) {
                UIHelper.showAlert(ctx, R.string.api_service_is_not_available);
            } else {

                if (result.getSuccess()) {

                    // Only the app hash is stored, under "a_u_h", and only when remember-me was
                    // on; nothing is removed when it was off.
                    if (remember) {
                        SettingPrefs prefs = new SettingPrefs(ctx);
                        prefs.putString("a_u_h", result.getAppHash());
                    }

                    // getActivity is null once the fragment is detached, and then the host update
                    // is skipped. The casts require the host to be MainActivity. Numbers and cards
                    // are set before renderUser receives the user.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).setUserNumbers(numbers);
                        ((MainActivity) getActivity()).setUserCards(cards);
                        ((MainActivity) getActivity()).renderUser(result);
                    }

                    dismiss();
                } else {

                    // An empty server message falls back to the generic communication-error
                    // string.
                    String message = "".equals(result.getMessage()) ? ctx.getResources().getString(R.string.api_communication_error) : result.getMessage();
                    UIHelper.showAlert(ctx, ctx.getResources().getString(R.string.error), message);

                }
            }
        });
    }
}
