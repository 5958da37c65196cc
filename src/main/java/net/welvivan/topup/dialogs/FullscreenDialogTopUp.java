/*
 * Shows a full-screen, filterable list of ModelBundle entries for one phone number. The list holds
 * either operators or the packages of one operator. The number and the initial list come in
 * through the arguments, and renderList builds the title, the type filter popup and the adapter.
 * When the user picks an operator, selectOperator fetches that operator's bundles through
 * ApiHelper.inquiryAll and renders them in place. When the user picks a package, selectBundle
 * shows a confirmation and hands the number and bundle to MainActivity.startPayment.
 * filterSelectedTypes is shared between the popup and applyFilters, which combines it with the
 * search text and passes both to the adapter's filter.
 */
package net.welvivan.topup.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.ArrayList;

import net.welvivan.topup.MainActivity;
import net.welvivan.topup.R;
import net.welvivan.topup.adapters.topup_package_adapter;
import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.classes.UIHelper;
import net.welvivan.topup.models.ModelBundle;

public class FullscreenDialogTopUp extends DialogFragment {

    private View cView;
    private topup_package_adapter mAdapter;
    private SearchView searchView;
    /**
     * Holds the checked type menu items. Its emptiness tells setPopupFilters to check every type.
     */
    private final ArrayList<MenuItem> filterSelectedTypes = new ArrayList<>();
    private String phoneNumber;
    private ArrayList<ModelBundle> bundles;
    private Context ctx;

    public FullscreenDialogTopUp() {
    }

    /**
     * Stores both values in the arguments so onCreate can read them back after the framework
     * recreates the fragment.
     */
    private FullscreenDialogTopUp(String number, ArrayList<ModelBundle> bundles) {
        Bundle args = new Bundle();
        args.putString("number", number);
        args.putSerializable("bundles", bundles);
        setArguments(args);
    }

    public static FullscreenDialogTopUp newInstance(String number, ArrayList<ModelBundle> bundles) {
        return new FullscreenDialogTopUp(number, bundles);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.phoneNumber = requireArguments().getString("number");
        // The cast is unchecked; the list is whatever was serialized under "bundles".
        this.bundles = (ArrayList<ModelBundle>) requireArguments().getSerializable("bundles");
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        cView = inflater.inflate(R.layout.dialog_top_up, container, false);

        searchView = cView.findViewById(R.id.filter_name);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            //Call when submit by keyboard
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyFilters();
                // Returning false lets the SearchView also run its default submit handling after
                // filtering.
                return false;
            }

            //Call when search text changing
            @Override
            public boolean onQueryTextChange(final String newText) {
                applyFilters();
                // Every keystroke filters the list again, so there is no separate search button.
                return true;
            }
        });

        //OnClick listener
        View cancel_button = cView.findViewById(R.id.fullscreen_dialog_close);
        cancel_button.setOnClickListener(view -> FullscreenDialogTopUp.this.dismiss());

        //OnLoad
        renderList(bundles);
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


    private void renderList(ArrayList<ModelBundle> bundles) {
        // A null list means the inquiry returned nothing usable, so an alert is shown and the
        // dialog stays empty.
        if (bundles == null) {
            UIHelper.showAlert(ctx, R.string.api_service_is_not_available);
            return;
        }
        setPopupFilters(cView.findViewById(R.id.filterButton), bundles);

        //Show topup menus
        TextView title_textView = cView.findViewById(R.id.topup_title);

        // The first entry decides the title for the whole list: an operator entry means the list
        // offers operators.
        String title = bundles.get(0).isOperator() ? getString(R.string.choose_operator) : getString(R.string.available_packets);
        if (!bundles.get(0).isOperator()) {
            // Looks for a drawable named "f" plus the operator id. getIdentifier returns 0 when
            // none exists, and then the operator name is appended to the title instead.
            int operator_logo_id = ctx.getResources().getIdentifier("f" + bundles.get(0).getOperatorId(), "drawable", ctx.getPackageName());
            if (operator_logo_id > 0)
                title_textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, operator_logo_id, 0);
            else
                title += " (" + bundles.get(0).getOperatorName() + ")";
        }
        title_textView.setText(title);

        //SetAdapter
        final RecyclerView mRecyclerView = cView.findViewById(R.id.list_RecyclerView);
        // The adapter reports taps back through these two callbacks, one for operator rows and one
        // for package rows.
        mAdapter = new topup_package_adapter(ctx, bundles, new topup_package_adapter.SetSelectListener() {
            @Override
            public void onSelectOperator(ModelBundle bundle) {
                selectOperator(bundle);
            }

            @Override
            public void onSelectBundle(ModelBundle bundle) {
                selectBundle(bundle);
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        //Show the list once it has been laid out
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the list is made visible only once, after its
                // first layout. Below API 16 it is not removed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void selectOperator(ModelBundle bundle) {
        UIHelper.showProgress(ctx, R.string.processing_number);
        ApiHelper.inquiryAll(ctx, phoneNumber, bundle.getID(), (result, bundles) -> {
            UIHelper.hideProgress();

            if (result == null) {
                UIHelper.showAlert(ctx, R.string.api_service_is_not_available);
            } else if (!result.getSuccess()) {
                String errorMessage = result.getMessage();
                if ("".equals(errorMessage))
                    errorMessage = ctx.getResources().getString(R.string.api_communication_error);

                UIHelper.showAlert(ctx, ctx.getResources().getString(R.string.error), errorMessage);
            } else {
                // Clearing the selection before renderList makes setPopupFilters check every type
                // of the new list.
                filterSelectedTypes.clear();
                //api success. General operations
                renderList(bundles);
            }
        });
    }

    private void selectBundle(final ModelBundle bundle) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_top_up_confirm);

        // The window's current attributes are copied so that only width and height change. They
        // are applied after show(), making the dialog full width with its height wrapped to its
        // content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null)
            lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        //noinspection ConstantConditions
        dialog.getWindow().setAttributes(lp);
        final TextView title = dialog.findViewById(R.id.packet_name);
        final TextView extra = dialog.findViewById(R.id.packet_exp);
        final TextView amount = dialog.findViewById(R.id.packet_amount);
        final Button cancel = dialog.findViewById(R.id.cancel_button);
        final Button confirm = dialog.findViewById(R.id.topup_button);

        title.setText(bundle.getName());
        amount.setText(bundle.getAmount());
        // A missing description can arrive as an empty string or as the literal text "null", and
        // both hide the field. Any other value is rendered as HTML.
        if ("".equals(bundle.getExp()) || "null".equals(bundle.getExp())) {
            extra.setVisibility(View.GONE);
        } else {
            extra.setVisibility(View.VISIBLE);
            extra.setText(Html.fromHtml(bundle.getExp()));
        }

        cancel.setOnClickListener(view -> dialog.dismiss());

        // The confirmation dialog closes before payment starts, and the payment itself runs in the
        // activity.
        confirm.setOnClickListener(view -> {
            dialog.dismiss();
            if (getActivity() != null)
                ((MainActivity) getActivity()).startPayment(phoneNumber, bundle);
        });
    }

    private void setPopupFilters(final View view, final ArrayList<ModelBundle> bundles) {
        if ((bundles == null) || (bundles.size() < 1))
            return;

        final PopupMenu popup = new PopupMenu(ctx, view);

        try {
            // Calls the menu's hidden setOptionalIconsVisible by reflection so the type icons
            // appear. If that fails, the menu is shown without icons.
            final Method m = popup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(popup.getMenu(), true);
        } catch (Exception ignored) {
        }

        // Example: on a first render with types 1 and 3 present, nothing is selected yet, so both
        // new items are added and shown checked.
        final boolean selectAll = (filterSelectedTypes.size() < 1);
        final ArrayList<Integer> listedTypes = new ArrayList<>();
        for (ModelBundle bundle : bundles) {
            // Adds one menu item per distinct type, using the item id, name and logo of the first
            // bundle with that type.
            if (!listedTypes.contains(bundle.getType())) {
                listedTypes.add(bundle.getType());
                final MenuItem item = popup.getMenu().add(1, bundle.getType(), 1, bundle.getTypeName());
                item.setIcon(bundle.getLogo());
                item.setCheckable(true);
                if (selectAll)
                    filterSelectedTypes.add(item);

                item.setChecked(filterSelectedTypes.contains(item));
            }
        }

        popup.setOnMenuItemClickListener(item -> {
            // Toggles the tapped type, updates the shared selection and filters the list again
            // straight away.
            final boolean check = !item.isChecked();

            item.setChecked(check);
            if (!item.isChecked())
                filterSelectedTypes.remove(item);
            else
                filterSelectedTypes.add(item);

            applyFilters();

            //Trick to prevent menu dismiss
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            item.setActionView(new View(ctx));
            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return false;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return false;
                }
            });
            // Returning false means the click is not reported as fully handled, which works with
            // the action-view setup above.
            return false;
        });

        view.setOnClickListener(v -> {
            popup.show();//showing popup menu
        });
    }

    private void applyFilters() {
        final ArrayList<Integer> cTypes = new ArrayList<>();
        for (MenuItem item : filterSelectedTypes) {
            // A menu item's id is its bundle type, so this turns the checked items into type
            // values. For example, with types 1 and 3 checked and query "10", the adapter gets
            // filter("10", [1, 3]).
            cTypes.add(item.getItemId());
        }
        mAdapter.filter(searchView.getQuery().toString(), cTypes);
    }
}
