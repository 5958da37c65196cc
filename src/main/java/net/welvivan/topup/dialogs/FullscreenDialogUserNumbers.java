/*
 * Presents a full-screen dialog listing the saved cell numbers of the user passed to newInstance,
 * with add, edit and delete actions backed by ApiHelper. Both the user and the number list live in
 * the fragment arguments and are read back in onCreate. Each list that reaches the dialog, the
 * initial one or one returned after a save or delete, goes through forceRefreshList, which stores
 * it, writes it back to the arguments, hands it to the hosting MainActivity and redraws. Adding
 * and editing share one separate Dialog form.
 */
package net.welvivan.topup.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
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
import net.welvivan.topup.classes.TextWatcherCellNumber;
import net.welvivan.topup.classes.UIHelper;
import net.welvivan.topup.models.ModelNumber;
import net.welvivan.topup.models.ModelUser;

public class FullscreenDialogUserNumbers extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onAttach and used for every resource lookup and dialog.
     */
    private Context ctx;
    private View cView;
    private ModelUser cUser;
    /**
     * Mirrors the "list" argument; forceRefreshList updates both together, so a recreated dialog
     * restores the latest list.
     */
    private ArrayList<ModelNumber> resultList;

    public FullscreenDialogUserNumbers() {
    }

    /**
     * The list goes into the arguments rather than a field, so it survives recreation; onCreate
     * reads it back.
     */
    private FullscreenDialogUserNumbers(ModelUser user, ArrayList<ModelNumber> resultList) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        args.putSerializable("list", resultList);
        setArguments(args);
    }

    /**
     * A null list leads only to the guide; no fetch is made.
     */
    public static FullscreenDialogUserNumbers newInstance(ModelUser user, ArrayList<ModelNumber> list) {
        return new FullscreenDialogUserNumbers(user, list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.cUser = (ModelUser) requireArguments().getSerializable("user");
        // Unchecked cast of whatever list was stored under "list".
        this.resultList = (ArrayList<ModelNumber>) requireArguments().getSerializable("list");

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        cView = inflater.inflate(R.layout.dialog_user_numbers, container, false);

        ImageButton btnClose = cView.findViewById(R.id.fullscreen_dialog_close);
        TextView btnAction = cView.findViewById(R.id.fullscreen_dialog_action);

        btnClose.setOnClickListener(this);
        btnAction.setOnClickListener(this);

        return cView;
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the list in the arguments: the one passed to newInstance, or the latest one after a
        // recreation. A null list only shows the guide.
        forceRefreshList(resultList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fullscreen_dialog_close:
                dismiss();
                break;
            case R.id.fullscreen_dialog_action:
                // null opens the form in add mode.
                showAddEditDialog(null);
                break;
        }
    }

    /**
     * Adopts the given list, keeps it in the arguments, mirrors it to the host (which must be a
     * MainActivity, and is skipped when detached) and redraws. No network request is made here.
     */
    private void forceRefreshList(ArrayList<ModelNumber> resultList) {
        this.resultList = resultList;
        // Rewritten on each change, so the arguments always hold the list last adopted here.
        requireArguments().putSerializable("list", resultList);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setUserNumbers(resultList);
        }

        renderList();
    }

    private void renderList() {

        // Null and empty both show the guide, pointing at the add button through its id.
        if (resultList == null || resultList.size() < 1) {
            UIHelper.showGuide(ctx.getResources().getString(R.string.numbers_guide_title),
                    ctx.getResources().getString(R.string.numbers_guide_text),
                    this,
                    R.id.fullscreen_dialog_action);
        }

        // With no list the current adapter stays; an empty list installs an empty adapter.
        if (resultList == null) {
            return;
        }

        ListView lvList = cView.findViewById(R.id.item_list);
        ArrayList<HashMap<String, String>> li = new ArrayList<>();

        for (ModelNumber item : resultList) {
            HashMap<String,String> temp = new HashMap<>();
            temp.put("id", item.getID());
            temp.put("name", item.getName());
            temp.put("cell", item.getNumber());
            li.add(temp);
        }

        // Rows come from resultList in the same order, so getView can fetch the number for a row
        // by its position.
        ListAdapter adapter = new SimpleAdapter(ctx, li, R.layout.dialog_user_numbers_list_item,
                new String[] {"name", "cell"},
                new int[] {R.id.name, R.id.cell}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);

                final ModelNumber itemTmp = resultList.get(position);

                Button btnEdit = view.findViewById(R.id.edit);
                Button btnDelete = view.findViewById(R.id.delete);

                // Edit reopens the shared form filled with this number's name and cell.
                btnEdit.setOnClickListener(v -> showAddEditDialog(itemTmp));

                btnDelete.setOnClickListener(v -> {
                    String message = ctx.getResources().getString(R.string.delete_confirm_message) + itemTmp.getName();

                    new AlertDialog.Builder(ctx)
                            .setTitle(ctx.getResources().getString(R.string.delete))
                            .setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_delete))
                            .setMessage(message)
                            .setPositiveButton(ctx.getResources().getString(R.string.yes), (dialog, which) -> {
                                dialog.dismiss();

                                UIHelper.showProgress(ctx, 0);

                                // On success the server sends back the remaining numbers, which go
                                // through forceRefreshList.
                                ApiHelper.deleteUserNumber(ctx, cUser, itemTmp.getID(), (result, resultList) -> {
                                    UIHelper.hideProgress();

                                    if (result == null) {
                                        UIHelper.showAlert(ctx, R.string.api_communication_error);

                                        return;
                                    }

                                    if (result.getSuccess()) {
                                        UIHelper.showSnack(lvList, ctx.getResources()
                                                .getString(R.string.delete_successful));

                                        forceRefreshList(resultList);
                                    } else {
                                        // A failed delete shows the server message, or the generic
                                        // communication error when that message is empty.
                                        String errorMessage = "".equals(result.getMessage()) ?
                                                ctx.getResources().getString(R.string.api_communication_error) : result.getMessage();

                                        UIHelper.showAlert(ctx, ctx.getResources().getString(R.string.delete_error), errorMessage);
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

    private void showAddEditDialog(final ModelNumber item) {
        // An existing item fills the form and its id is sent on save; null means add.
        boolean isEdit = item != null;

        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_user_numbers_add_edit);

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

        TextInputEditText inputName = dialog.findViewById(R.id.item_name);
        TextInputEditText inputCell = dialog.findViewById(R.id.item_cell);

        // Attached before the fill-in below, so the edited number's text passes through the
        // watcher too.
        inputCell.addTextChangedListener(new TextWatcherCellNumber());

        if (isEdit) {
            inputName.setText(item.getName());
            inputCell.setText(item.getNumber());
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnSave.setOnClickListener(v -> {
            Editable etNumberName = inputName.getText();
            if (etNumberName != null && etNumberName.length() < 1) {
                inputName.requestFocus();
                inputName.setError(ctx.getResources().getString(R.string.error_required_field));

                return;
            }

            String name = etNumberName != null ? etNumberName.toString() : "";

            Editable etNumberCell = inputCell.getText();
            // Counts the text as shown, including any formatting characters; at least 13 are
            // needed, and the cell is sent as typed, without stripping.
            if (etNumberCell != null && etNumberCell.length() < 13) {
                inputCell.requestFocus();
                inputCell.setError(ctx.getResources().getString(R.string.error_required_field));

                return;
            }

            String cell = etNumberCell != null ? etNumberCell.toString() : "";

            UIHelper.showProgress(ctx, 0);

            // "0" as the id marks a new number; an existing one sends its own id.
            ApiHelper.saveUserNumber(ctx, cUser, isEdit ? item.getID() : "0", name, cell, (result, resultList) -> {
                UIHelper.hideProgress();

                if (result == null) {
                    UIHelper.showAlert(ctx, R.string.api_communication_error);

                    return;
                }

                if (result.getSuccess()) {
                    UIHelper.showSnack(cView.findViewById(R.id.item_list), ctx.getResources()
                            .getString(R.string.saved));

                    forceRefreshList(resultList);
                } else {
                    String errorMessage = "".equals(result.getMessage()) ?
                            ctx.getResources().getString(R.string.api_communication_error) : result.getMessage();

                    UIHelper.showAlert(ctx, ctx.getResources().getString(R.string.error), errorMessage);
                }
            });

            // The form closes right away; the result arrives later as a snack or an alert over the
            // list.
            dialog.dismiss();
        });

        // The keyboard opens on the name field and is hidden again however the form is dismissed.
        UIHelper.showSoftKeyboard(inputName);

        dialog.setOnDismissListener(dialog1 -> UIHelper.hideSoftKeyboard(inputName));
    }
}
