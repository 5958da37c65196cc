/*
 * Full-screen dialog that changes the password of the ModelUser handed to newInstance. The user
 * travels in the fragment arguments and is read back in onCreate, and onAttach keeps the Context
 * that every later message, resource lookup and API call uses. onCreateView wires the close and
 * action views to onClick, which either dismisses or runs checkFormAndPost. That method checks the
 * three fields in order, stopping at the first problem. It then sends the current and new
 * passwords through ApiHelper.userChangePassword and reacts to the callback's result.
 */
package net.welvivan.topup.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;

import net.welvivan.topup.R;
import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.classes.UIHelper;
import net.welvivan.topup.models.ModelUser;

public class FullscreenDialogChangePassword extends DialogFragment implements View.OnClickListener {

    /**
     * Read from the "user" argument in onCreate and passed unchanged to the change-password
     * request.
     */
    private ModelUser cUser;
    private TextInputEditText current_password, user_password, user_password2;
    private Context ctx;

    /**
     * Public no-argument constructor lets the framework recreate the fragment; state then comes
     * only from the saved arguments Bundle.
     */
    public FullscreenDialogChangePassword() {
    }

    /**
     * Private so callers go through newInstance; the user is put in the arguments rather than a
     * field so it survives recreation.
     */
    private FullscreenDialogChangePassword(ModelUser user) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        setArguments(args);
    }

    public static FullscreenDialogChangePassword newInstance(ModelUser user) {
        return new FullscreenDialogChangePassword(user);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if no arguments were set, so a dialog built with the bare
        // constructor fails here.
        cUser = (ModelUser) requireArguments().getSerializable("user");
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_change_password, container, false);

        current_password = rootView.findViewById(R.id.current_password);
        user_password = rootView.findViewById(R.id.user_password);
        user_password2 = rootView.findViewById(R.id.user_password_again);
        ImageButton close = rootView.findViewById(R.id.fullscreen_dialog_close);
        TextView action = rootView.findViewById(R.id.fullscreen_dialog_action);

        close.setOnClickListener(this);
        action.setOnClickListener(this);

        return rootView;
    }

    // Commits without state checks so showing after onSaveInstanceState does not crash
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Any IllegalStateException from building or committing the transaction is swallowed, so
        // the dialog then simply does not appear.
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
     * Each failed check focuses its field, sets an error and returns, so only the first problem is
     * shown. When getText returns null the value becomes "" and the length test for that field is
     * skipped.
     */
    private void checkFormAndPost() {
        String c_password, n_password, n_password2;
        Editable text = current_password.getText();
        c_password = text != null ? text.toString() : "";
        if (text != null && text.length() < 1) {
            current_password.requestFocus();
            current_password.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }

        text = user_password.getText();
        n_password = text != null ? text.toString() : "";
        if (text != null && text.length() < 1) {
            user_password.requestFocus();
            user_password.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }
        text = user_password2.getText();
        n_password2 = text != null ? text.toString() : "";
        if (text != null && text.length() < 1) {
            user_password2.requestFocus();
            user_password2.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }

        // Exact string comparison, so "abc1" and "abc1 " count as a mismatch and no request is
        // sent.
        if (!n_password.equals(n_password2)) {
            user_password2.requestFocus();
            user_password2.setError(ctx.getResources().getString(R.string.new_password_dont_match));
            return;
        }

        // The progress indicator stays up until the callback runs; hideProgress is its first step
        // on every branch.
        UIHelper.showProgress(ctx, 0);
        ApiHelper.userChangePassword(ctx, cUser, c_password, n_password, result -> {

            UIHelper.hideProgress();

            // A null result is treated as no response from the service; a non-null one carries a
            // success flag and a message.
            if (result == null) {
                UIHelper.showAlert(ctx, R.string.api_service_is_not_available);
            } else {

                if (result.getSuccess()) {
                    UIHelper.showMessage(ctx, ctx.getResources().getString(R.string.success), ctx.getResources().getString(R.string.password_saved), true);
                    // Dismisses only on success, so after a failure the fields stay filled for
                    // correction.
                    dismiss();
                } else {

                    // An empty server message falls back to the generic communication-error
                    // string; a null message is passed through as is.
                    String message = "".equals(result.getMessage()) ? ctx.getResources().getString(R.string.api_communication_error) : result.getMessage();
                    UIHelper.showAlert(ctx, ctx.getResources().getString(R.string.error), message);

                }
            }
        });
    }
}
