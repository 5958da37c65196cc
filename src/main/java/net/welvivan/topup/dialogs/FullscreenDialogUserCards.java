/*
 * Presents a full-screen dialog listing the cards of the user passed to newInstance, with add and
 * delete actions backed by ApiHelper. The user travels in the fragment arguments and is read back
 * in onCreate, while the card list lives only in a field: onViewCreated either fetches it through
 * forceRefreshList or draws it at once. Each successful fetch, delete or save replaces that field
 * with the list the server returns, copies it to the hosting MainActivity and calls renderList
 * again. Adding goes through showCardContract, which asks for contract acceptance while no cards
 * exist, and then through the form built by showAddEditDialog.
 */
package net.welvivan.topup.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;

import net.welvivan.topup.MainActivity;
import net.welvivan.topup.R;
import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.classes.TextWatcherCreditCard;
import net.welvivan.topup.classes.TextWatcherDate;
import net.welvivan.topup.classes.UIHelper;
import net.welvivan.topup.models.ModelCard;
import net.welvivan.topup.models.ModelUser;

/**
 * Handles its own close and add buttons; onClick tells them apart by view id.
 */
public class FullscreenDialogUserCards extends DialogFragment implements View.OnClickListener{

    /**
     * Set in onAttach; every resource lookup, alert and child dialog uses it, so those calls
     * assume the fragment is attached.
     */
    private Context ctx;
    /**
     * Root view from onCreateView; renderList and the save callback find the list view inside it,
     * so they need the view to exist.
     */
    private View cView;
    private ModelUser cUser;
    /**
     * Cards as the server last returned them; adapter row positions index straight into this list.
     */
    private ArrayList<ModelCard> resultList;

    /**
     * Empty constructor the fragment framework uses on recreation; such an instance gets only the
     * user, from its restored arguments.
     */
    public FullscreenDialogUserCards() {
    }

    /**
     * A null list means the cards have not been loaded and makes the view fetch them. An empty
     * list counts as already loaded. Only the user is kept in the arguments, so a recreated dialog
     * starts with a null list and fetches the cards again.
     */
    private FullscreenDialogUserCards(ModelUser user, ArrayList<ModelCard> resultList) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        setArguments(args);
        this.resultList = resultList;
    }

    /**
     * Passing a non-null list skips the initial fetch.
     */
    public static FullscreenDialogUserCards newInstance(ModelUser user, ArrayList<ModelCard> list) {
        return new FullscreenDialogUserCards(user, list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one written in the private constructor; requireArguments throws
        // if no arguments were set.
        this.cUser = (ModelUser) requireArguments().getSerializable("user");
        // setStyle has to run before the dialog is built, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the fragment adds the returned view itself.
        cView = inflater.inflate(R.layout.dialog_user_cards, container, false);

        ImageButton btnClose = cView.findViewById(R.id.fullscreen_dialog_close);
        TextView btnAction = cView.findViewById(R.id.fullscreen_dialog_action);

        btnClose.setOnClickListener(this);
        btnAction.setOnClickListener(this);

        return cView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both branches end in renderList, which looks up the list view inside cView, so this
        // cannot run earlier than onViewCreated.
        if (resultList == null ) {
            forceRefreshList();
        } else {
            renderList();
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Commit allowing state loss so showing after onSaveInstanceState does not crash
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
                dismiss();
                break;
            case R.id.fullscreen_dialog_action:
                // null means a new card; showCardContract decides whether the form opens at once.
                showCardContract(null);
                break;
        }
    }

    private void forceRefreshList() {
        UIHelper.showProgress(ctx, 0);

        ApiHelper.getUserCards(ctx, cUser, (result, resultList) -> {
            UIHelper.hideProgress();

            // A null result means no response at all and is shown as service unavailable rather
            // than as a communication error.
            if (result == null) {
                UIHelper.showAlert(ctx, R.string.api_service_is_not_available);

                return;
            }

            if (!result.getSuccess()) {
                // An empty server message falls back to the generic communication error text.
                String errorMessage = "".equals(result.getMessage()) ?
                        ctx.getResources().getString(R.string.api_communication_error) : result.getMessage();

                UIHelper.showAlert(ctx, ctx.getResources().getString(R.string.error), errorMessage);

                return;
            }

            // Stored before rendering because renderList and the row handlers read the field, not
            // this callback argument.
            FullscreenDialogUserCards.this.resultList = resultList;

            // Mirrored to the host so it holds the same cards; the cast assumes the host is a
            // MainActivity.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setUserCards(resultList);
            }

            renderList();
        });
    }

    /**
     * Rebuilds the whole adapter on each call; no row is updated in place.
     */
    private void renderList() {

        // Null and empty both show the guide, which points at the add button through its id.
        if (resultList == null || resultList.size() < 1) {
            UIHelper.showGuide(ctx.getResources().getString(R.string.cards_guide_title),
                    ctx.getResources().getString(R.string.cards_guide_text),
                    this,
                    R.id.fullscreen_dialog_action);
        }

        // With no list the current adapter stays as it is; an empty list goes on and installs an
        // empty adapter.
        if (resultList == null) {
            return;
        }

        ListView lvList = cView.findViewById(R.id.item_list);
        // Each card becomes a map whose keys match the adapter's from array.
        ArrayList<HashMap<String, String>> li = new ArrayList<>();

        for (ModelCard item : resultList) {
            HashMap<String,String> temp = new HashMap<>();
            temp.put("id", item.getID());
            temp.put("name", item.getName());
            temp.put("bank_name", item.getBankName());
            // Only the last four digits are shown, so 1234 becomes "**** **** **** 1234".
            temp.put("card_number", "**** **** **** " + item.getCnLast4());
            temp.put("holder_name", item.getHolderName());
            li.add(temp);
        }

        // Rows come from resultList in the same order, so getView can fetch the card for a row by
        // its position.
        ListAdapter adapter = new SimpleAdapter(ctx, li, R.layout.dialog_user_cards_list_item,
                new String[] {"name", "bank_name", "holder_name", "card_number"},
                new int[] {R.id.name, R.id.bank_name, R.id.holder_name, R.id.card_number}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);

                final ModelCard itemTmp = resultList.get(position);

                Button btnEdit = view.findViewById(R.id.edit);
                Button btnDelete = view.findViewById(R.id.delete);

                // For an existing card this reaches only the restriction alert in
                // showAddEditDialog.
                btnEdit.setOnClickListener(v -> showAddEditDialog(itemTmp));

                btnDelete.setOnClickListener(v -> {
                    // The card name is appended straight onto the confirmation text.
                    String message = ctx.getResources().getString(R.string.delete_confirm_message) + itemTmp.getName();

                    new AlertDialog.Builder(ctx)
                            .setTitle(ctx.getResources().getString(R.string.delete))
                            .setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_delete))
                            .setMessage(message)
                            .setPositiveButton(ctx.getResources().getString(R.string.yes), (dialog, which) -> {
                                dialog.dismiss();

                                UIHelper.showProgress(ctx, 0);

                                // On success the server sends back the remaining cards, which
                                // replace the field.
                                ApiHelper.deleteUserCard(ctx, cUser, itemTmp.getID(), (result, resultList) -> {
                                    UIHelper.hideProgress();

                                    if (result == null) {
                                        UIHelper.showAlert(ctx, R.string.api_communication_error);

                                        return;
                                    }

                                    if (result.getSuccess()) {
                                        UIHelper.showSnack(lvList, ctx.getResources()
                                                .getString(R.string.delete_successful));

                                        // The redraw uses the new list, so the deleted row
                                        // disappears.
                                        FullscreenDialogUserCards.this.resultList = resultList;

                                        if (getActivity() != null) {
                                            ((MainActivity) getActivity()).setUserCards(resultList);
                                        }

                                        renderList();
                                    } else {
                                        // A failed delete shows only a fixed snack text; the
                                        // server message is not shown.
                                        UIHelper.showSnack(lvList, ctx.getResources()
                                                .getString(R.string.delete_error));
                                    }
                                });
                            })
                            .setNegativeButton(ctx.getResources().getString(R.string.no), (dialog, which) -> dialog.dismiss())
                            .show();
                });

                return view;
            }
        };

        lvList.setAdapter(adapter);
    }

    private void showCardContract(final ModelCard item) {

        // The contract is only shown before the first card is added
        if (resultList == null || resultList.size() < 1) {
            new AlertDialog.Builder(ctx)
                    .setTitle("")
                    .setMessage(Html.fromHtml(ctx.getResources().getString(R.string.card_contract)))
                    .setPositiveButton(ctx.getResources().getString(R.string.accept_contract), (dialog, which) -> {
                        dialog.dismiss();
                        // Only accepting leads on to the form; the neutral button just closes.
                        showAddEditDialog(item);
                    })
                    .setNeutralButton(ctx.getResources().getString(R.string.decline_contract), (dialog, which) -> dialog.dismiss())
                    .show();

            return;
        }

        showAddEditDialog(item);
    }

    private void showAddEditDialog(final ModelCard item) {
        boolean isEdit = item != null;
        // Existing cards cannot be edited
        if (isEdit) {
            UIHelper.showAlert(ctx, R.string.card_edit_restriction);
            return;
        }

        // A plain Dialog stacked over this full-screen fragment.
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_user_cards_add_edit);

        // Starts from the window's current attributes, then widens to full width with height
        // fitting the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
        }

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();

        dialog.getWindow().setAttributes(lp);

        TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
        dialogTitle.setText(ctx.getResources().getString(isEdit ? R.string.edit : R.string.add_new));

        Button btnCancel = dialog.findViewById(R.id.cancel_button);
        Button btnSave = dialog.findViewById(R.id.save_button);

        TextInputEditText inputName = dialog.findViewById(R.id.card_name);
        TextInputEditText inputCcNumber = dialog.findViewById(R.id.cc_number);
        TextInputEditText inputCcExp = dialog.findViewById(R.id.cc_expiration_date);
        TextInputEditText inputCcCvv2 = dialog.findViewById(R.id.cc_cvv);
        TextInputEditText inputHolderName = dialog.findViewById(R.id.cc_holder_name);

        ViewGroup panelNew = dialog.findViewById(R.id.panel_new);
        ViewGroup panelEdit = dialog.findViewById(R.id.panel_edit);

        if (isEdit) {
            inputName.setText(item.getName());

            panelNew.setVisibility(View.GONE);
            panelEdit.setVisibility(View.VISIBLE);
        } else {
            panelNew.setVisibility(View.VISIBLE);
            panelEdit.setVisibility(View.GONE);
        }

        inputCcNumber.addTextChangedListener(new TextWatcherCreditCard());
        inputCcExp.addTextChangedListener(new TextWatcherDate());

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Fields are checked in the order name, number, expiry, CVV, holder; the first failing one
        // gets focus and an error, and nothing is sent.
        btnSave.setOnClickListener(v -> {
            Editable etCardName = inputName.getText();
            if (etCardName != null && etCardName.length() < 1) {
                inputName.requestFocus();
                inputName.setError(ctx.getResources().getString(R.string.error_required_field));

                return;
            }

            String cardName = etCardName != null ? etCardName.toString() : "";
            String ccNumber = "";
            String ccExp = "";
            String ccCvv = "";
            String holderName = "";

            if (!isEdit) {
                Editable etCcNumber = inputCcNumber.getText();
                // Counts the raw text, separators included: sixteen digits with three spaces is 19
                // characters and passes, and stripping non-digits then leaves the 16 digits that
                // are sent.
                if (etCcNumber != null && etCcNumber.length() < 19) {
                    inputCcNumber.requestFocus();
                    inputCcNumber.setError(ctx.getResources().getString(R.string.error_required_field));

                    return;
                }

                ccNumber = etCcNumber != null ? etCcNumber.toString().trim().replaceAll("\\D+", "") : "";

                Editable etCcExp = inputCcExp.getText();
                // Expiry needs at least three characters and is sent as typed, while number and
                // CVV are reduced to digits.
                if (etCcExp != null && etCcExp.length() < 3) {
                    inputCcExp.requestFocus();
                    inputCcExp.setError(ctx.getResources().getString(R.string.error_required_field));

                    return;
                }

                ccExp = etCcExp != null ? etCcExp.toString() : "";

                Editable etCcCvv2 = inputCcCvv2.getText();
                // Measured before non-digits are removed.
                if (etCcCvv2 != null && etCcCvv2.length() < 3) {
                    inputCcCvv2.requestFocus();
                    inputCcCvv2.setError(ctx.getResources().getString(R.string.error_required_field));

                    return;
                }

                ccCvv = etCcCvv2 != null ? etCcCvv2.toString().trim().replaceAll("\\D+", "") : "";

                Editable etHolderName = inputHolderName.getText();
                if (etHolderName != null && etHolderName.length() < 1) {
                    inputHolderName.requestFocus();
                    inputHolderName.setError(ctx.getResources().getString(R.string.error_required_field));

                    return;
                }

                holderName = etHolderName != null ? etHolderName.toString() : "";
            }

            UIHelper.showProgress(ctx, 0);

            // "0" is sent as the id when adding a new card.
            ApiHelper.saveUserCard(ctx,
                    cUser,
                    isEdit ? item.getID() : "0",
                    cardName,
                    ccNumber,
                    ccExp,
                    ccCvv,
                    holderName,
                    (result, resultList) -> {
                        UIHelper.hideProgress();

                        if (result == null) {
                            UIHelper.showAlert(ctx, R.string.api_communication_error);

                            return;
                        }

                        // The response carries the updated card list, which replaces the field and
                        // the host's copy.
                        if (result.getSuccess()) {
                            FullscreenDialogUserCards.this.resultList = resultList;

                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).setUserCards(resultList);
                            }

                            renderList();

                            UIHelper.showSnack(cView.findViewById(R.id.item_list), ctx.getResources()
                                    .getString(R.string.saved));
                        } else {
                            String errorMessage = "".equals(result.getMessage()) ?
                                    ctx.getResources().getString(R.string.api_communication_error) : result.getMessage();

                            UIHelper.showAlert(ctx, ctx.getResources().getString(R.string.error), errorMessage);
                        }
                    });

            // The form closes as soon as the request starts, so server errors appear as alerts
            // over the list, not in the form.
            dialog.dismiss();
        });

        // The keyboard opens on the name field and is hidden again however the form is dismissed.
        UIHelper.showSoftKeyboard(inputName);

        dialog.setOnDismissListener(dialog1 -> UIHelper.hideSoftKeyboard(inputName));
    }
}
