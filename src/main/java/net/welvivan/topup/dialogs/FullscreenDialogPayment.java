/*
 * Shows a fullscreen payment dialog that takes a top-up purchase through three panels: a form, an
 * embedded payment page, and a result screen. The phone number, bundle, user and saved cards go
 * into the fragment arguments and are read back in onCreate. onCreateView then fills the form and
 * picks the personal-info panel by whether a user was supplied. Pressing the action button
 * validates the form and calls ApiHelper.startPayment; on a usable reply the returned URL loads in
 * the WebView at step 2. Pages whose URL contains one of two path markers move to step 3, where
 * the completion marker triggers ApiHelper.checkPayment with the returned pid to choose between
 * success and failure.
 */
package net.welvivan.topup.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import net.welvivan.topup.MainActivity;
import net.welvivan.topup.R;
import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.classes.CityHelper;
import net.welvivan.topup.classes.Logger;
import net.welvivan.topup.classes.TextWatcherCellNumber;
import net.welvivan.topup.classes.UIHelper;
import net.welvivan.topup.models.ModelBundle;
import net.welvivan.topup.models.ModelCard;
import net.welvivan.topup.models.ModelUser;

/**
 * A fullscreen dialog to show payment form
 */
public class FullscreenDialogPayment extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onAttach and used for resources, adapters and API calls, so every use needs the
     * dialog to be attached first.
     */
    Context ctx;
    View cView;
    /**
     * Derived in onCreateView from whether a user object arrived. It decides both which
     * personal-info panel is visible and whether checkFormAndPost validates and sends the form
     * fields.
     */
    private boolean isLoggedIn;
    private boolean hasCards;
    String phoneNumber;
    ModelBundle cBundle;
    private ModelUser cUser;
    private ArrayList<ModelCard> cCards;

    /**
     * Card ID sent to startPayment. It keeps the default "0" unless createCardList preselects a
     * saved card or the user picks one from the card list.
     */
    private String selectedCardId = "0";
    
    /**
     * No-argument constructor, which the fragment framework uses when it recreates the dialog; the
     * state then comes back from the saved arguments rather than from any fields.
     */
    public FullscreenDialogPayment() {
    }

    /**
     * Ctor
     * 
     * @param phoneNumber Phone number to top up
     * @param bundle Bundle that selected by user
     */
    private FullscreenDialogPayment(String phoneNumber, ModelBundle bundle, ModelUser user, ArrayList<ModelCard> cards) {
        // Values are stored as fragment arguments rather than fields so they survive recreation;
        // onCreate reads them back under the same four keys.
        Bundle args = new Bundle();
        args.putString("number", phoneNumber);
        args.putSerializable("bundle", bundle);
        args.putSerializable("user", user);
        args.putSerializable("cards", cards);
        setArguments(args);
    }

    @SuppressWarnings("WeakerAccess")
    public static FullscreenDialogPayment newInstance(String phoneNumber, ModelBundle bundle, ModelUser user, ArrayList<ModelCard> cards) {
        return new FullscreenDialogPayment(phoneNumber, bundle, user, cards);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the values stored by the private constructor. The casts rely on the same
        // types being put under "bundle", "user" and "cards".
        phoneNumber = requireArguments().getString("number");
        cBundle = (ModelBundle) requireArguments().getSerializable("bundle");
        cUser = (ModelUser) requireArguments().getSerializable("user");
        cCards = (ArrayList<ModelCard>) requireArguments().getSerializable("cards");
        // Applies the no-title fullscreen theme here because the style must be set before the
        // dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE,R.style.AppTheme_FullscreenDialogTheme);
    }

    /**
     * Creates view of dialog
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cView = inflater.inflate(R.layout.dialog_payment, container, false);

        // Both flags are recomputed on every view creation. A null or empty card list leaves
        // hasCards false.
        isLoggedIn = cUser != null;
        hasCards = cCards != null && cCards.size() > 0;

        ImageButton close;
        TextView post;
        TextInputEditText userCell;

        close = cView.findViewById(R.id.fullscreen_dialog_close);

        post = cView.findViewById(R.id.fullscreen_dialog_action);

        TextView txtCell = cView.findViewById(R.id.packet_cell_number);
        txtCell.setText(phoneNumber);

        TextView txtName = cView.findViewById(R.id.packet_name);
        txtName.setText(cBundle.getName());

        TextView txtAmount = cView.findViewById(R.id.packet_amount);
        txtAmount.setText(cBundle.getAmount());

        userCell = cView.findViewById(R.id.user_cell);
        // The watcher is attached before the initial number is set, so the prefilled number also
        // passes through it.
        userCell.addTextChangedListener(new TextWatcherCellNumber());
        userCell.setText(phoneNumber);

        createCityList();

        close.setOnClickListener(this);
        post.setOnClickListener(this);

        // Starts on the form panel, which also makes the action button visible.
        setStep(1);

        ViewGroup panelPersonalInfoShow = cView.findViewById(R.id.panel_personal_info_show);
        ViewGroup panelPersonalInfoEdit = cView.findViewById(R.id.panel_personal_info_edit);

        // A logged-in user sees a read-only summary from getDisplayInfo, while a guest gets the
        // editable fields that checkFormAndPost later validates.
        if (isLoggedIn) {
            panelPersonalInfoShow.setVisibility(View.VISIBLE);
            panelPersonalInfoEdit.setVisibility(View.GONE);

            TextView txtUserDetails = cView.findViewById(R.id.user_details);
            txtUserDetails.setText(cUser.getDisplayInfo());

        } else {
            panelPersonalInfoShow.setVisibility(View.GONE);
            panelPersonalInfoEdit.setVisibility(View.VISIBLE);
        }

        return cView;
    }

    /**
     * Shows as dialog
     *
     * @param manager FragmentManager that the dialog will use to show itself.
     * @param tag Tag name of the dialog
     */
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Adds the dialog through its own transaction instead of the default show, so the
        // transaction commit can run even after the host state is saved.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // commitAllowingStateLoss does not throw when state is already saved. Any
            // IllegalStateException from the transaction is caught, and in that case the dialog is
            // simply not shown.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
            // ignore
        }
    }


    @Override
    public void onClick(View view) {
        // Only the action button and the close button register this listener, so views with other
        // IDs are ignored.
        switch (view.getId()) {
            case R.id.fullscreen_dialog_action:
                checkFormAndPost();
                break;

            case R.id.fullscreen_dialog_close:
                dismiss();
                break;
        }
    }

    /**
     * Builds the saved-card picker. Index 0 is the "another card" entry and card i sits at index i
     * + 1. For example, with cards [A, B] the list is ["[another card]", A, B], and clicking
     * position 2 selects cCards.get(1), which is B.
     */
    private void createCardList() {
        ArrayList<String> cards = new ArrayList<>(1);
        // The bracketed label sets this entry apart from the card names that follow it.
        cards.add("[" + ctx.getResources().getString(R.string.pay_with_another_card) + "]");
        for(ModelCard c: cCards) {
            cards.add(c.getDisplayName());
        }

        ArrayAdapter<String> cardAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, cards.toArray(new String[0]));
        final AutoCompleteTextView listView = cView.findViewById(R.id.cc_choose);
        listView.setAdapter(cardAdapter);

        // With saved cards the first card is preselected and its ID stored right away. Without
        // saved cards, position 0 is shown along with the panel for entering card details.
        int position;
        if (hasCards) {
            position = 1;
            selectedCardId = cCards.get(0).getID();
        } else {
            final ViewGroup panelCardInfoEdit = cView.findViewById(R.id.panel_card_info_edit);
            panelCardInfoEdit.setVisibility(View.VISIBLE);
            position = 0;
        }

        // setText with false, available from API 17, fills the field without filtering the
        // dropdown, so the full list stays available. Older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            listView.setText(listView.getAdapter().getItem(position).toString(), false);
        } else {
            listView.setText(listView.getAdapter().getItem(position).toString());
        }

        // Choosing position 0 reopens the card-entry panel but leaves selectedCardId as it was.
        // Any other position hides the panel and maps back to cCards with an offset of one.
        listView.setOnItemClickListener((parent, v, clickedPosition, id) -> {
            Logger.d("position " + clickedPosition);
            final ViewGroup panelCardInfoEdit = cView.findViewById(R.id.panel_card_info_edit);
            if (clickedPosition == 0) {
                panelCardInfoEdit.setVisibility(View.VISIBLE);
            } else {
                panelCardInfoEdit.setVisibility(View.GONE);
                selectedCardId = cCards.get(clickedPosition - 1).getID();
            }
        });

    }

    /**
     * Offers the city names from CityHelper as suggestions; the chosen name is converted with
     * getCityPlate at submit time.
     */
    private void createCityList() {

        String[] cities = CityHelper.getInstance().getCityArray();

        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, cities);
        AutoCompleteTextView userCity = cView.findViewById(R.id.user_city);
        userCity.setAdapter(cityAdapter);
    }

    /**
     * Validates the guest form field by field and stops at the first failure, focusing that field
     * and showing the required-field error. Logged-in users skip validation, so empty strings are
     * sent along with cUser.
     */
    private void checkFormAndPost() {
        TextInputEditText userName = cView.findViewById(R.id.user_name_surname);
        TextInputEditText userTcknVkn = cView.findViewById(R.id.user_tckn);
        TextInputEditText userCell = cView.findViewById(R.id.user_cell);
        TextInputEditText userEmail = cView.findViewById(R.id.user_email);
        AutoCompleteTextView userCity = cView.findViewById(R.id.user_city);
        TextInputEditText userAddress = cView.findViewById(R.id.user_address);

        String name = "";
        String tcknVkn = "";
        String email = "";
        String cell = "";
        String city = "";
        String address = "";

        Editable txt;

        if (!isLoggedIn) {
            txt = userName.getText();
            // A field fails only when its text is non-null and shorter than the minimum. Minimums
            // are 1 for name, city and address, 11 for user_tckn, 4 for email and 10 for the cell.
            if (txt != null && txt.length() < 1) {
                userName.requestFocus();
                userName.setError(ctx.getResources().getString(R.string.error_required_field));
                return;
            }
            name = (txt != null) ? txt.toString() : "";

            txt = userTcknVkn.getText();
            if (txt != null && txt.length() < 11) {
                userTcknVkn.requestFocus();
                userTcknVkn.setError(ctx.getResources().getString(R.string.error_required_field));
                return;
            }
            tcknVkn = (txt != null) ? txt.toString() : "";

            txt = userEmail.getText();
            if (txt != null && txt.length() < 4) {
                userEmail.requestFocus();
                userEmail.setError(ctx.getResources().getString(R.string.error_required_field));
                return;
            }
            email = (txt != null) ? txt.toString() : "";

            txt = userCell.getText();
            if (txt != null && txt.length() < 10) {
                userCell.requestFocus();
                userCell.setError(ctx.getResources().getString(R.string.error_required_field));
                return;
            }
            // The length check counts the text as typed, and non-digits are stripped only
            // afterwards. For example, "(555) 010 20 30" passes the check and is sent as
            // "5550102030".
            cell = (txt != null) ? txt.toString().trim().replaceAll("\\D+","") : "";

            txt = userCity.getText();
            if (txt != null && txt.length() < 1) {
                userCity.requestFocus();
                userCity.setError(ctx.getResources().getString(R.string.error_required_field));
                return;
            }
            // The city is sent as the value getCityPlate returns for the typed name, not as the
            // name itself.
            city = CityHelper.getInstance().getCityPlate(((txt != null) ? txt.toString() : ""));

            txt = userAddress.getText();
            if (txt != null && txt.length() < 1) {
                userAddress.requestFocus();
                userAddress.setError(ctx.getResources().getString(R.string.error_required_field));
                return;
            }
            address = (txt != null) ? txt.toString() : "";
        }

        // The progress indicator is hidden first thing in the callback, whatever the result.
        UIHelper.showProgress(ctx, 0);

        // A null result means the service gave no usable reply. A result counts as usable only if
        // it reports success and has a non-empty URL and a non-empty pid.
        ApiHelper.startPayment(ctx, name, tcknVkn, cell, email, city, address, "", "", "", "", cBundle.getID(), phoneNumber, selectedCardId, cUser, checkResult -> {
            UIHelper.hideProgress();
            if (checkResult == null) {
                UIHelper.showAlert(ctx, R.string.api_service_is_not_available);
            } else {
                if (checkResult.getSuccess() && !"".equals(checkResult.getUrl()) && !"".equals(checkResult.getPid())) {
                    setStep(2);

                    WebView paymentBrowser = cView.findViewById(R.id.sms_password_browser);
                    // The static debugging switch exists from API 19, so older devices skip it. It
                    // applies to every WebView in the app, not only this one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        WebView.setWebContentsDebuggingEnabled(false);
                    }
                    WebSettings webSettings = paymentBrowser.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setAppCacheEnabled(true);
                    webSettings.setDomStorageEnabled(true);
                    // Clears the cache before loading, so the payment page is fetched fresh on
                    // each attempt.
                    paymentBrowser.clearCache(true);

                    final ViewGroup loadingPanel = cView.findViewById(R.id.loading_panel);
                    loadingPanel.setVisibility(View.VISIBLE);

                    // The loading panel is shown whenever a page starts and hidden when it
                    // finishes. Only finished pages are checked against the two path markers, and
                    // any other URL leaves the dialog at step 2.
                    paymentBrowser.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            loadingPanel.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPageFinished(WebView view, final String url) {
                            loadingPanel.setVisibility(View.GONE);
                            Logger.d("onPageFinished " + url);
                            // The completion marker does not yet count as success. It shows a
                            // checking state and asks the server to confirm with the pid from
                            // startPayment.
                            if (url.contains("/odeme_tamamlandi")) { // success
                                setStep(3);

                                ImageView resultImg = cView.findViewById(R.id.result_image);
                                TextView resultTxt = cView.findViewById(R.id.result_text);
                                TextView resultDet = cView.findViewById(R.id.result_detail);
                                Button retry = cView.findViewById(R.id.retry_payment);
                                Button newTopup = cView.findViewById(R.id.new_topup);

                                resultImg.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_pay_checking));
                                resultTxt.setText(ctx.getResources().getString(R.string.checking));
                                resultDet.setText(ctx.getResources().getString(R.string.please_wait));
                                resultDet.setVisibility(View.VISIBLE);                                

                                // Retry returns to the form panel without clearing its fields, so
                                // the user can submit again.
                                retry.setOnClickListener(v -> {
                                    setStep(1);
                                });
                                newTopup.setOnClickListener(v -> {
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).startOverTopUp();
                                    }
                                    dismiss();
                                });

                                // A null reply shows an alert and leaves the checking state on
                                // screen. Otherwise the reply's success flag chooses the success
                                // or failure result, and on success the host activity refreshes
                                // the user's transactions.
                                ApiHelper.checkPayment(ctx, checkResult.getPid(), paymentCheckResult -> {
                                    if (paymentCheckResult == null) {
                                        UIHelper.showAlert(ctx, R.string.api_communication_error);
                                    } else {
                                        if (paymentCheckResult.getSuccess()) {
                                            resultImg.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_pay_success));
                                            resultTxt.setText(ctx.getResources().getString(R.string.payment_success));
                                            resultDet.setText(ctx.getResources().getString(R.string.payment_success_detail)
                                                    + "\n\n" + ctx.getResources().getString(R.string.phone_number)
                                                    + ": " + phoneNumber
                                                    + "\n" + ctx.getResources().getString(R.string.bundle_to_topup)
                                                    + ": " + cBundle.getName()
                                                    + "\n");

                                            retry.setVisibility(View.GONE);
                                            newTopup.setVisibility(View.VISIBLE);
                                            if (getActivity() != null) {
                                                ((MainActivity) getActivity()).getUserTransactions();
                                            }

                                        } else {
                                            resultImg.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_pay_failed));
                                            // An empty server message is replaced by the generic
                                            // communication-error text so the failure line always
                                            // has a reason.
                                            resultTxt.setText(ctx.getResources().getString(R.string.payment_error) + " : " + ("".equals(paymentCheckResult.getMessage()) ? ctx.getResources().getString(R.string.api_communication_error) : paymentCheckResult.getMessage()));                                            
                                            resultDet.setVisibility(View.GONE);

                                            retry.setVisibility(View.VISIBLE);
                                            newTopup.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } else if (url.contains("/odeme_basarisiz")) {
                                // The failure marker goes straight to the failed result without
                                // asking the server, and only retry is offered.
                                setStep(3);

                                ImageView resultImg = cView.findViewById(R.id.result_image);
                                TextView resultTxt = cView.findViewById(R.id.result_text);
                                TextView resultDet = cView.findViewById(R.id.result_detail);
                                Button retry = cView.findViewById(R.id.retry_payment);
                                Button newTopup = cView.findViewById(R.id.new_topup);

                                retry.setOnClickListener(v -> setStep(1));

                                resultImg.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_pay_failed));
                                resultTxt.setText(ctx.getResources().getString(R.string.payment_error));
                                resultDet.setVisibility(View.GONE);

                                retry.setVisibility(View.VISIBLE);
                                newTopup.setVisibility(View.GONE);
                            }
                        }
                    });


                    // Loading starts only after the client is set, so the first page's callbacks
                    // already reach the handlers above.
                    paymentBrowser.loadUrl(checkResult.getUrl());
                } else {
                    // An empty message from the server falls back to the generic
                    // communication-error text.
                    String errorMessage = ("".equals(checkResult.getMessage()) ? ctx.getResources().getString(R.string.api_communication_error) : checkResult.getMessage());
                    UIHelper.showAlert(ctx, ctx.getResources().getString(R.string.error), errorMessage);
                }
            }
        });
    }

    /**
     * Shows exactly one of the three step containers and shows the action button only on step 1. A
     * number other than 1, 2 or 3 changes nothing.
     */
    final void setStep(int stepNumber) {
        View post = cView.findViewById(R.id.fullscreen_dialog_action);

        View stepA = cView.findViewById(R.id.step1);
        View stepB = cView.findViewById(R.id.step2);
        View stepC = cView.findViewById(R.id.step3);
        switch (stepNumber) {
            case 3:
                post.setVisibility(View.GONE);
                stepA.setVisibility(View.GONE);
                stepB.setVisibility(View.GONE);
                stepC.setVisibility(View.VISIBLE);
                break;
            case 2:
                post.setVisibility(View.GONE);
                stepA.setVisibility(View.GONE);
                stepB.setVisibility(View.VISIBLE);
                stepC.setVisibility(View.GONE);
                break;
            case 1:
                post.setVisibility(View.VISIBLE);
                stepA.setVisibility(View.VISIBLE);
                stepB.setVisibility(View.GONE);
                stepC.setVisibility(View.GONE);
                break;
        }
    }
}
