/*
 * Shows a full-screen form that either registers a new user or, when built with a ModelUser, edits
 * that user's details. onCreate reads the user from the arguments and sets isEdit. onCreateView
 * then inflates the layout, wires the listeners, shows step 1, fills the city list and, in edit
 * mode, prefills the fields. The action button goes through onClick, which in edit mode first asks
 * for the password. checkFormAndPost then validates the fields in a fixed order, stopping at the
 * first failure, and calls ApiHelper.userRegister. Its callback switches to step 2, stores the
 * returned app hash and passes the user to MainActivity, or shows the error and stays on step 1.
 */
package net.welvivan.topup.dialogs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;

import net.welvivan.topup.MainActivity;
import net.welvivan.topup.R;
import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.classes.CityHelper;
import net.welvivan.topup.classes.SettingPrefs;
import net.welvivan.topup.classes.TextWatcherCellNumber;
import net.welvivan.topup.classes.UIHelper;
import net.welvivan.topup.models.ModelUser;

public class FullscreenDialogRegister extends DialogFragment implements View.OnClickListener {

    private View cView;
    private TextInputEditText user_name, user_surname, user_tckn, user_cell, user_email, user_address, user_password;
    private AutoCompleteTextView user_city;
    private CheckBox agree_contract;
    private Context ctx;

    private boolean isEdit;
    private ModelUser cUser;

    /**
     * The fragment framework uses this no-argument constructor when it recreates the dialog, and
     * it restores the saved arguments bundle along with it.
     */
    public FullscreenDialogRegister() {
    }

    /**
     * Puts the user into the arguments rather than a field, so onCreate can read it back after
     * recreation. A null user yields a registration dialog.
     */
    private FullscreenDialogRegister(ModelUser user) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        setArguments(args);
    }

    public static FullscreenDialogRegister newInstance(ModelUser user) {
        return new FullscreenDialogRegister(user);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument is read here, before onCreateView runs, because onCreateView branches on
        // isEdit and cUser.
        this.cUser = (ModelUser) requireArguments().getSerializable("user");
        this.isEdit = (cUser != null);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        cView = inflater.inflate(R.layout.dialog_register, container, false);
        ImageButton cancel_button = cView.findViewById(R.id.fullscreen_dialog_close);
        TextView action_button = cView.findViewById(R.id.fullscreen_dialog_action);

        cancel_button.setOnClickListener(this);
        action_button.setOnClickListener(this);

        user_name = cView.findViewById(R.id.user_name);
        user_surname = cView.findViewById(R.id.user_surname);
        user_tckn = cView.findViewById(R.id.user_tckn);
        user_cell = cView.findViewById(R.id.user_cell);
        user_email = cView.findViewById(R.id.user_email);
        user_city = cView.findViewById(R.id.user_city);
        user_address = cView.findViewById(R.id.user_address);
        user_password = cView.findViewById(R.id.user_password);
        agree_contract = cView.findViewById(R.id.agree_contract);
        // The start_now view closes the whole dialog; setStep hides and shows the panels inside
        // the layout.
        cView.findViewById(R.id.start_now).setOnClickListener(view -> FullscreenDialogRegister.this.dismiss());

        // setStep looks views up through cView, so it can only run after the inflate above.
        setStep(1);
        createCityList();

        user_cell.addTextChangedListener(new TextWatcherCellNumber());
        agree_contract.setOnClickListener(view -> {
            if (agree_contract.isChecked())
                UIHelper.showMessage(ctx, R.string.contract);
            agree_contract.setError(null);
        });

        // In edit mode the contract box and password field are hidden. checkFormAndPost skips both
        // checks in that mode and takes the password from the prompt in onClick.
        if (isEdit) {
            agree_contract.setVisibility(View.GONE);
            user_password.setVisibility(View.GONE);
            //Fill data
            user_name.setText(cUser.getName());
            user_surname.setText(cUser.getSurname());
            user_tckn.setText(cUser.getTCKN());
            user_cell.setText(cUser.getGsm());
            user_email.setText(cUser.getEmail());
            user_address.setText(cUser.getBillingAddress());

            if (!"".equals(cUser.getBillingCity())) {
                try {
                    // getCityIndex maps the stored city to a position in the adapter set by
                    // createCityList. Any exception from this lookup leaves the city field empty.
                    int city_index = CityHelper.getInstance().getCityIndex(cUser.getBillingCity());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // Passing false as the filter flag stops the autocomplete dropdown from
                        // opening when the text is set.
                        user_city.setText(user_city.getAdapter().getItem(city_index).toString(),false);
                    } else{
                        user_city.setText(user_city.getAdapter().getItem(city_index).toString());
                    }

                } catch (Exception ignored) {
                }
            }
            //Dialog Title
            ((TextView) cView.findViewById(R.id.register_dialog_title)).setText(R.string.my_info);
            action_button.setText(R.string.save);
            action_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_save, 0, 0, 0);

        }
        return cView;
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.fullscreen_dialog_close:
                FullscreenDialogRegister.this.dismiss();
                break;
            case R.id.fullscreen_dialog_action:
                //Edit password alert
                if (isEdit) {
                    // Builds the prompt in code: a padded LinearLayout holding one masked text
                    // field.
                    LinearLayout pView = new LinearLayout(ctx);
                    LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pView.setLayoutParams(plp);
                    final TextInputEditText passET = new TextInputEditText(ctx);
                    passET.setBackgroundResource(R.drawable.edittext_border);
                    passET.setHint(ctx.getResources().getString(R.string.user_password));
                    passET.setLayoutParams(plp);
                    passET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pView.addView(passET);
                    pView.setPadding(50, 30, 50, 30);

                    new AlertDialog.Builder(ctx).setTitle("")
                            .setView(pView)
                            .setMessage(ctx.getResources().getString(R.string.user_password_enter))
                            .setPositiveButton(ctx.getResources().getString(R.string.ok), (dialog, whichButton) -> {
                                // The typed password becomes the pass argument. In edit mode
                                // checkFormAndPost keeps this argument and never reads
                                // user_password.
                                checkFormAndPost(passET.getText().toString());
                                dialog.dismiss();
                            }).setNeutralButton(ctx.getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).show();
                } else {
                    checkFormAndPost("");
                }
                break;
        }
    }

    private void createCityList() {
        final String[] cityNames = CityHelper.getInstance().getCityArray();

        // The adapter's positions follow the order of getCityArray, and the index lookup in
        // onCreateView depends on that order.
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, cityNames);
        user_city.setAdapter(cityAdapter);
    }

    private void checkFormAndPost(String pass) {
        // Stays empty for a new registration. In edit mode it takes the current user's app hash.
        String hash = "";
        //Check contract
        if ((!isEdit) && (!agree_contract.isChecked())) {
            agree_contract.requestFocus();
            agree_contract.setError(ctx.getResources().getString(R.string.agree_contract_required));
            // Scrolls the step1 scroll view down to the checkbox so the error it now shows is on
            // screen.
            NestedScrollView sView = cView.findViewById(R.id.step1);
            sView.scrollTo(0, agree_contract.getBottom());

            UIHelper.showAlert(ctx, R.string.agree_contract_required);
            return;
        }
        //User Name
        Editable text = user_name.getText();
        // For every field, a null Editable passes the check and becomes an empty string. Only a
        // non-null text that is too short stops the post.
        if ((text != null) && (text.length() < 1)) {
            user_name.requestFocus();
            user_name.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }
        String name = (text != null) ? text.toString() : "";
        //User Surname
        text = user_surname.getText();
        if ((text != null) && (text.length() < 1)) {
            user_surname.requestFocus();
            user_surname.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }
        String surname = (text != null) ? text.toString() : "";
        //User TCKN
        text = user_tckn.getText();
        // The 11-character minimum counts only the digits, which are all that is sent.
        if ((text != null) && (text.toString().replaceAll("\\D+", "").length() < 11)) {
            user_tckn.requestFocus();
            user_tckn.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }
        String tckn = (text != null) ? text.toString().trim().replaceAll("\\D+", "") : "";
        //User Email
        text = user_email.getText();
        // The email only needs at least 4 characters; its format is not checked here.
        if ((text != null) && (text.length() < 4)) {
            user_email.requestFocus();
            user_email.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }
        String email = (text != null) ? text.toString() : "";
        //User Cell
        text = user_cell.getText();
        // For the cell, 10 raw characters are required, then only the digits are sent.
        // For example, "0555 123 45 67" is sent as "05551234567".
        if ((text != null) && (text.length() < 10)) {
            user_cell.requestFocus();
            user_cell.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }
        String cell = (text != null) ? text.toString().trim().replaceAll("\\D+", "") : "";
        //User City
        text = user_city.getText();
        if ((text != null) && (text.length() < 1)) {
            user_city.requestFocus();
            user_city.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }
        // The city's display text is converted through CityHelper.getCityPlate, and that value is
        // what gets sent.
        String city = CityHelper.getInstance().getCityPlate((text != null) ? text.toString() : "");
        //User Address
        text = user_address.getText();
        if ((text != null) && (text.length() < 1)) {
            user_address.requestFocus();
            user_address.setError(ctx.getResources().getString(R.string.error_required_field));
            return;
        }
        String address = (text != null) ? text.toString() : "";

        //User Password
        if (!isEdit) {
            text = user_password.getText();
            // A new password must be at least 4 characters, e.g. "abc" is rejected and "abcd" is
            // accepted.
            if ((text != null) && (text.length() < 4)) {
                user_password.requestFocus();
                user_password.setError(ctx.getResources().getString(R.string.error_required_field));
                return;
            }
            pass = (text != null) ? text.toString() : "";
        } else {
            hash = cUser.getAppHash();
        }

        //Start post
        UIHelper.showProgress(ctx, 0);
        // Of the callback's three arguments, only user is read here. A null user means no usable
        // response arrived.
        ApiHelper.userRegister(ctx, hash, name, surname, tckn, cell, email, city, address, pass, (user, numbers, cards) -> {
            UIHelper.hideProgress(); //Hide progress
            if (user == null) {
                UIHelper.showAlert(ctx, R.string.api_service_is_not_available);
            } else {
                //No error
                if (user.getSuccess()) {
                    setStep(2);

                    final SettingPrefs settingPrefs = new SettingPrefs(ctx);
                    //save hash key
                    settingPrefs.putString("a_u_h", user.getAppHash());

                    // The activity is null-checked because the response can arrive after the
                    // dialog has been detached.
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).renderUser(user);

                    //Registration error
                } else {
                    String errorMessage = user.getMessage();
                    // An empty server message is replaced with a generic communication error
                    // string.
                    if ("".equals(errorMessage))
                        errorMessage = ctx.getResources().getString(R.string.api_communication_error);

                    UIHelper.showAlert(ctx, ctx.getResources().getString(R.string.error), errorMessage);
                    // Keeps the form visible so the user can correct the input and submit again.
                    setStep(1);
                }

            }
        });
    }

    private void setStep(int step) {
        View fullscreen_dialog_action = cView.findViewById(R.id.fullscreen_dialog_action);
        View step1 = cView.findViewById(R.id.step1);
        View step2 = cView.findViewById(R.id.step2);

        // Step 1 shows the form and the action button, and step 2 hides both and shows the success
        // panel. Any other value changes nothing.
        switch (step) {
            case 1:
                fullscreen_dialog_action.setVisibility(View.VISIBLE);
                step1.setVisibility(View.VISIBLE);
                step2.setVisibility(View.GONE);
                break;
            case 2:
                // In edit mode the success panel gets edit-specific text and its explanation line
                // is hidden.
                if (isEdit) {
                    ((TextView) cView.findViewById(R.id.register_success)).setText(R.string.register_success_edit);
                    cView.findViewById(R.id.register_success_exp).setVisibility(View.GONE);
                }
                fullscreen_dialog_action.setVisibility(View.GONE);
                step1.setVisibility(View.GONE);
                step2.setVisibility(View.VISIBLE);
                break;
        }
    }

}
