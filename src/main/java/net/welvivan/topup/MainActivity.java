/*
 * Drives the main screen, where the user picks a package for a phone number and pays for it. The
 * user types or picks a ten-digit number, the continue button asks ApiHelper for that number's
 * packages, and a full-screen top-up dialog lists them. A hash saved in SettingPrefs drives a
 * background session check. That check fills cUser and the user's numbers and cards, switches
 * between the register, registered and logging-in cards, and loads the transaction list. Numbers
 * from contacts, from the saved-numbers popup or from a tapped transaction row all pass through
 * setPhoneNumber to be formatted. The last number and its package list are kept, so a repeat tap
 * reopens the dialog without a new request.
 */
package net.welvivan.topup;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.classes.Logger;
import net.welvivan.topup.classes.SettingPrefs;
import net.welvivan.topup.classes.TextWatcherCellNumber;
import net.welvivan.topup.classes.UIHelper;
import net.welvivan.topup.dialogs.FullscreenDialogChangePassword;
import net.welvivan.topup.dialogs.FullscreenDialogLogin;
import net.welvivan.topup.dialogs.FullscreenDialogPages;
import net.welvivan.topup.dialogs.FullscreenDialogPayment;
import net.welvivan.topup.dialogs.FullscreenDialogRegister;
import net.welvivan.topup.dialogs.FullscreenDialogTopUp;
import net.welvivan.topup.dialogs.FullscreenDialogUserNumbers;
import net.welvivan.topup.models.ModelBundle;
import net.welvivan.topup.models.ModelCard;
import net.welvivan.topup.models.ModelNumber;
import net.welvivan.topup.models.ModelTransaction;
import net.welvivan.topup.models.ModelUser;

/**
 * Main Activity
 *
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult in pickContact; onActivityResult ignores any
     * result that does not carry it.
     */
    private static final int PICK_CONTACT_REQUEST = 1337;
    /**
     * Set to this activity in onCreate and used as the Context for dialogs, popups, prefs and
     * ApiHelper calls, including inside lambdas where this would not name the activity.
     */
    private MainActivity mAct;
    private Button continueButton;
    private Button chooseFromButton;
    private EditText numberEditText;

    /**
     * Logged-in user, or null when there is no session. renderUser sets it, while isUserLogged (at
     * its start) and logoutUser clear it. getUserTransactions and showPopupMyNumbers stop early
     * while it is null.
     */
    public ModelUser cUser;
    /**
     * Session cards: register for no session, registered for a logged-in user, and logging-in
     * while the session check runs.
     */
    private View user_register_card;
    private View user_registered_card;
    private View user_logging_in;
    /**
     * Filled from the userCheck callback through setUserNumbers and cleared on logout; while null
     * or empty, showPopupMyNumbers offers only the add-number item.
     */
    private ArrayList<ModelNumber> userNumbers = null;
    /**
     * Cards from the same callback, handed to the payment dialog as they stand, so that dialog may
     * receive null.
     */
    private ArrayList<ModelCard> userCards = null;

    // Save last results
    private ArrayList<ModelBundle> lastPackageResult = null;
    /**
     * Digits of the number whose packages were last requested. It is set in the inquiry callback
     * on every outcome, and together with lastPackageResult it decides whether a continue tap
     * reuses the kept list. It starts empty, which never equals a ten-digit number.
     */
    private String lastNumber = "";

    /**
     * Activity Override Methods
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // views inflated below.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAct = MainActivity.this;

        continueButton = findViewById(R.id.continueButton);
        chooseFromButton = findViewById(R.id.contactsButton);
        numberEditText = findViewById(R.id.number);

        user_register_card = findViewById(R.id.user_register_card);
        user_registered_card = findViewById(R.id.user_registered_card);
        user_logging_in = findViewById(R.id.user_logging_in);

        // setupAll attaches listeners to the views found above, so it must run after those
        // lookups.
        setupAll();

        // A Handler built without a looper binds to this thread's looper, so isUserLogged runs as
        // a later message after onCreate has returned rather than inside it.
        new Handler().postDelayed(this::isUserLogged, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Page items open FullscreenDialogPages with the item's title and an HTML string resource.
        // Two items instead hand a web address to whatever app handles ACTION_VIEW. Ids not
        // matched here fall through to the superclass.
        if (id == R.id.action_contact) {
            startPage(item.getTitle().toString(), getResources().getString(R.string.contact));
            return true;
        } else if (id == R.id.action_query_transaction) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://topup.example/islem-durumu-sorgula")));
            return true;
        } else if (id == R.id.action_suggestion) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://topup.example/oneri-sikayet")));
            return true;
        } else if (id == R.id.action_faq) {
            startPage(item.getTitle().toString(), getResources().getString(R.string.faq));
            return true;
        } else if (id == R.id.action_privacy_policy) {
            startPage(item.getTitle().toString(), getResources().getString(R.string.privacy));
            return true;
        } else if (id == R.id.action_security) {
            startPage(item.getTitle().toString(), getResources().getString(R.string.security));
            return true;
        } else if (id == R.id.action_distance_selling_contract) {
            startPage(item.getTitle().toString(), getResources().getString(R.string.contract));
            return true;
        } else if (id == R.id.action_card_contract) {
            startPage(item.getTitle().toString(), getResources().getString(R.string.card_contract));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads transactions each time the screen comes to the front. On first start cUser is
        // still null here, because the session check is only posted, so this returns at once and
        // renderUser loads the list later.
        getUserTransactions();
    }

    /**
     * Setup Content and Listeners
     *
     */
    private void setupAll() {
        continueButton.setOnClickListener(v -> {
            // Keeps only digits, so formatting spaces do not count. For example, "532 123 4567"
            // becomes "5321234567", which has length 10 and goes on; any other length makes the
            // tap do nothing.
            String numberValue = numberEditText.getText().toString().trim().replaceAll("\\D+", "");
            if (numberValue.length() != 10) {
                return;
            }
            numberEditText.clearFocus();

            // The same number with a kept list reopens the top-up dialog with no network call;
            // startTopUp stores that same list again.
            if (numberValue.equals(lastNumber) && lastPackageResult != null) {
                startTopUp(lastNumber, lastPackageResult);

            } else {
                // The button stays disabled until the callback runs, which blocks a second request
                // for the same tap. The callback re-enables it on every outcome, including
                // failure. The kept list belongs to the last number, so it goes before asking.
                lastPackageResult = null;
                continueButton.setText(getString(R.string.processing_title));
                continueButton.setEnabled(false);
                UIHelper.showProgress(mAct, R.string.processing_number);

                ApiHelper.inquiryAll(mAct, numberValue, "0", (result, data) -> {
                    UIHelper.hideProgress();
                    continueButton.setText(getString(R.string.continue_));
                    continueButton.setEnabled(true);
                    // lastNumber changes even when the call fails, but lastPackageResult was
                    // cleared before the call, so the next tap still asks again.
                    lastNumber = numberValue;

                    // A null result shows a fixed alert. A failed result shows its own message, or
                    // a generic error when that message is empty.
                    if (result == null) {
                        UIHelper.showAlert(mAct, R.string.api_service_is_not_available);
                        return;

                    } else if (!result.getSuccess()) {
                        String errorMessage = ("".equals(result.getMessage())) ?
                                mAct.getResources().getString(R.string.api_communication_error) :
                                result.getMessage();
                        UIHelper.showAlert(mAct, getResources().getString(R.string.error), errorMessage);
                        return;
                    }

                    // The list goes through startTopUp, which keeps it and opens the dialog only
                    // when it is non-empty; an empty or null list shows nothing.
                    startTopUp(lastNumber, data);
                });
            }
        });

        numberEditText.addTextChangedListener(new TextWatcherCellNumber());

        // Gaining focus hides the contact-name hint shown by setPhoneNumber; losing focus closes
        // the soft keyboard.
        numberEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                findViewById(R.id.hint_contact_name).setVisibility(View.GONE);
            } else {
                UIHelper.hideSoftKeyboard(numberEditText);
            }
        });

        // Setup popup menus
        initPopupChooseFrom(chooseFromButton);
        initPopupUserMenu(findViewById(R.id.userMenuButton));

        findViewById(R.id.advantagesButton).setOnClickListener(v -> showAdvantagesDialog());
        findViewById(R.id.registerButton).setOnClickListener(v -> startRegister());
        findViewById(R.id.loginButton).setOnClickListener(v -> startLogin());
        findViewById(R.id.myCardsButton).setOnClickListener(v -> startUserCardEdit());
        findViewById(R.id.myNumbersButton).setOnClickListener(v -> startUserNumberEdit());
        // Tapping the history title reloads the list by hand; as in onResume, this does nothing
        // without a logged-in user.
        findViewById(R.id.transaction_history_title).setOnClickListener(v -> getUserTransactions());
    }

    /**
     * Set number and name to edittext and hint.
     * This action will trigger after selecting phone number from phonebook or numbers list
     *
     * @param number number
     * @param name name of number (if exist)
     */
    public void setPhoneNumber(String number, String name) {
        // Worked example: "+90 532 123 45 67" becomes "905321234567", the leading 9 is dropped to
        // give "05321234567", and then the leading 0 is dropped to give "5321234567".
        String finalNumber = number.replaceAll("\\D+", "");

        // Each check looks only at the first character, so at most one 9 and then at most one 0
        // are removed, in that order. A number starting "05" skips this step and loses only the 0.
        if ("9".equals(finalNumber.substring(0, 1))) {
            // Remove 9
            finalNumber = finalNumber.substring(1);
        }

        if ("0".equals(finalNumber.substring(0, 1))) {
            // Remove 0
            finalNumber = finalNumber.substring(1);
        }

        Logger.d("number = " +  finalNumber);

        finalNumber = finalNumber.trim();
        finalNumber = finalNumber.replace(" ","");

        // More than eight digits are grouped 3-3-rest, so "5321234567" becomes "532 123 4567".
        // Eight or fewer digits stay ungrouped.
        if (finalNumber.length() > 8) {
            finalNumber =
                    finalNumber.substring(0, 3) + " " +
                            finalNumber.substring(3, 6) + " " +
                            finalNumber.substring(6);
        }

        numberEditText.setText(finalNumber);
        // Moves the cursor to the end so further typing appends to the number.
        numberEditText.setSelection(numberEditText.getText().length());

        TextView hint_contact_name = findViewById(R.id.hint_contact_name);

        // An empty name hides the hint; transaction rows pass "" so that a number tapped from
        // history shows no contact name.
        if (!"".equals(name)) {
            hint_contact_name.setVisibility(View.VISIBLE);
            hint_contact_name.setText(name);
        } else {
            hint_contact_name.setVisibility(View.GONE);
        }
    }

    /**
     * Init popup menu
     *
     * @param anchorView View
     */
    public void initPopupUserMenu(final View anchorView) {
        anchorView.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(mAct, anchorView);
            // Reflection calls the menu's setOptionalIconsVisible so item icons appear. Any
            // exception is swallowed, and the menu then opens without icons.
            try {
                // Force menu icons to be shown
                Method setForceIcons = popup.getMenu().getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", boolean.class);
                setForceIcons.setAccessible(true);
                setForceIcons.invoke(popup.getMenu(), true);
            } catch (Exception ignored) {}

            popup.getMenuInflater().inflate(R.menu.user_menu_popup_menu, popup.getMenu());

            // Each click is reported as handled; the three known ids open change-password, log
            // out, or open the register dialog with the current user as "my info".
            popup.setOnMenuItemClickListener(menuItem -> {
                int id = menuItem.getItemId();

                if (id == R.id.change_password) {
                    startChangePassword();

                } else if (id == R.id.logout) {
                    logoutUser();

                } else if (id == R.id.my_info) {
                    startRegister();
                }

                return true;
            });

            popup.show();
        });
    }

    /**
     * Init popup menu
     *
     * @param anchorView View
     */
    public void initPopupChooseFrom(final View anchorView) {
        anchorView.setOnClickListener(v -> {
            // If the button takes focus, the number field loses it and its focus listener hides
            // the keyboard before the popup opens.
            anchorView.requestFocusFromTouch();
            anchorView.requestFocus();

            PopupMenu popup = new PopupMenu(mAct, anchorView);
            try {
                // Force menu icons to be shown
                Method setForceIcons = popup.getMenu().getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", boolean.class);
                setForceIcons.setAccessible(true);
                setForceIcons.invoke(popup.getMenu(), true);
            } catch (Exception ignored) {}

            popup.getMenuInflater().inflate(R.menu.user_choose_number_from_popup_menu, popup.getMenu());

            // Contacts starts the system picker, and my-numbers replaces this popup with a second
            // one anchored to the same button.
            popup.setOnMenuItemClickListener(menuItem -> {
                int id = menuItem.getItemId();

                if (id == R.id.contacts) {
                    pickContact();

                } else if (id == R.id.my_numbers) {
                    showPopupMyNumbers(anchorView);
                }

                return true;
            });

            popup.show();
        });
    }

    /**
     * Show user number list as popup menu.
     *
     * @param anchorView View
     */
    public void showPopupMyNumbers(final View anchorView) {
        // Saved numbers belong to a logged-in user, so without a session only an alert is shown.
        if (cUser == null) {
            UIHelper.showAlert(mAct, R.string.number_select_error);
            return;
        }

        final PopupMenu popup = new PopupMenu(mAct, anchorView);

        // The add-number item uses 154684 as its id. Saved numbers use their parsed ID plus that
        // value, so a number with ID "3" gets item id 154687.
        if (userNumbers == null || userNumbers.size() < 1) {
            popup.getMenu().add(1, 154684, 1,
            mAct.getResources().getString(R.string.add_number_now));

        } else {
            for (ModelNumber number : userNumbers) {
                int itemId = Integer.parseInt(number.getID()) + 154684;
                popup.getMenu().add(1, itemId, 1, number.getName() + " - " + number.getNumber());
            }
        }

        // The add item's id opens the numbers editor. Any other id is matched back through the
        // same offset, and the first matching number fills the field with its name as the hint.
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 154684) {
                startUserNumberEdit();
                return true;
            }

            for (ModelNumber number : userNumbers) {
                if (item.getItemId() == Integer.parseInt(number.getID()) + 154684) {
                    setPhoneNumber(number.getNumber(), number.getName());
                    break;
                }
            }
            return true;
        });

        popup.show();
    }

    /**
     * Gets a contacts number;
     */
    public void pickContact() {
        // Create an intent to "pick" a phone number from the contacts
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Asking for the phone content type makes the picker return a URI for a single phone
        // entry, which has a number column as well as the contact's name and has-number flag.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request it is that we're responding to
        if (requestCode != PICK_CONTACT_REQUEST || resultCode != RESULT_OK) {
            return;
        }

        // data is the result of our intent...
        Uri contactUri = data.getData();
        if (contactUri == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.choose_a_contact), Toast.LENGTH_LONG).show();
            return;
        }

        Cursor cursor;
        try {
            // A null projection returns every column of the picked row.
            cursor = getContentResolver().query(contactUri, null, null, null, null);
        } catch (SecurityException e) {
            //htc bug
            Toast.makeText(getApplicationContext(), getString(R.string.choose_a_contact_error_htc), Toast.LENGTH_LONG).show();
            return;
        }

        if (cursor == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.choose_a_contact), Toast.LENGTH_LONG).show();
            return;
        }

        // dumpCursor prints the cursor's rows to standard output; moveToFirst then places the
        // cursor on the picked row before any column is read.
        DatabaseUtils.dumpCursor(cursor);
        // Move to the first row in the Cursor
        cursor.moveToFirst();
        // If the contact has phone number...
        int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
        String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

        if (hasPhoneNumber > 0) {
            setPhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), name);

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.contact_has_no_number), Toast.LENGTH_LONG).show();
        }
        // The cursor is closed after either branch.
        cursor.close();
    }

    /**
     * Set user numbers.
     */
    public void setUserNumbers(ArrayList<ModelNumber> userNumbers) {
        // Replaces the list that showPopupMyNumbers and startUserNumberEdit read.
        this.userNumbers = userNumbers;
    }

    /**
     * Set user cards, used in payment dialog.
     */
    public void setUserCards(ArrayList<ModelCard> userCards) {
        // Replaces the list passed to each new payment dialog.
        this.userCards = userCards;
    }

    /**
     * Show full screen dialog contract page
     *
     */
    private void startPage(String title, String html) {
        // title is shown as the page heading source and html as its body; each call opens a new
        // dialog under the same tag.
        FullscreenDialogPages dialog = FullscreenDialogPages.newInstance(title, html);
        dialog.show(getSupportFragmentManager(), "FullscreenDialogPages");
    }

    /**
     * Setup user package Dialog
     *
     */
    private void startTopUp(String number, ArrayList<ModelBundle> data) {
        // A null or empty list clears the kept result, so a repeat tap asks the service again, and
        // no dialog appears.
        if (data == null || data.size() < 1) {
            lastPackageResult = null;
            return;
        }

        lastPackageResult = data;
        FullscreenDialogTopUp dialog = FullscreenDialogTopUp.newInstance(number, data);
        dialog.show(getSupportFragmentManager(), "FullscreenDialogTopUp");
    }

    /**
     * Show payment dialog
     *
     */
    public void startPayment(String number, ModelBundle package_item) {
        // cUser and userCards may be null when no one is logged in; the dialog receives them as
        // they are.
        FullscreenDialogPayment dialog = FullscreenDialogPayment.newInstance(number, package_item, cUser, userCards);
        dialog.show(getSupportFragmentManager(), "FullscreenDialogPayment");
    }

    public void startOverTopUp() {
        // Looks the dialog up by the tag startTopUp uses, closes it if open, then empties and
        // focuses the number field. Focusing hides the contact hint through the focus listener.
        FullscreenDialogTopUp topUp = (FullscreenDialogTopUp) getSupportFragmentManager()
                .findFragmentByTag("FullscreenDialogTopUp");
        if (topUp != null) {
            topUp.dismiss();
        }
        numberEditText.getText().clear();
        numberEditText.requestFocus();
    }

    /**
     * Show user numbers dialog
     *
     */
    private void startUserNumberEdit() {
        // Hands the current user and number list, either of which may be null, to the numbers
        // editor.
        FullscreenDialogUserNumbers dialog = FullscreenDialogUserNumbers.newInstance(cUser, userNumbers);
        dialog.show(getSupportFragmentManager(), "FullscreenDialogUserEditNumbers");
    }

    /**
     * Inform user that card storage is unavailable
     *
     */
    private void startUserCardEdit() {
        // Shows a fixed Turkish notice in an alert instead of opening a card editor.
        UIHelper.showAlert(mAct, "Kart Saklama", "Değerli kullanıcımız;\n" + "ödeme aracımız değiştiği için kart saklama hizmetini geçici olarak durdurmak zorunda kaldık. " +
                "Kart bilgileri yasal olarak yetkili ödeme aracılarının sunucularında saklanmak zorundadır. Bu nedenle ödeme aracısı değiştiğinde eski kartlara ulaşım sağlayamıyoruz. Özür dileriz.\n\n" +
        "Kart bilgilerinizi girerek satın almaya devam edebilirsiniz.");
    }

    /**
     * Show register dialog
     *
     */
    private void startRegister() {
        // Also reached from "my info" in the user menu and from the advantages dialog; cUser is
        // null when nobody is logged in.
        FullscreenDialogRegister dialog = FullscreenDialogRegister.newInstance(cUser);
        dialog.show(getSupportFragmentManager(), "FullscreenDialogRegister");
    }

    /**
     * Show login dialog
     *
     */
    private void startLogin() {
        FullscreenDialogLogin dialog = FullscreenDialogLogin.newInstance();
        dialog.show(getSupportFragmentManager(), "FullscreenDialogLogin");
    }

    /**
     * Show change password dialog
     *
     */
    private void startChangePassword() {
        FullscreenDialogChangePassword dialog = FullscreenDialogChangePassword.newInstance(cUser);
        dialog.show(getSupportFragmentManager(), "FullscreenDialogChangePassword");
    }

    /**
     * Check user in background
     *
     */
    public void isUserLogged() {
        // All three cards are hidden and cUser cleared first, so no stale user or card stays
        // visible while the check runs.
        user_register_card.setVisibility(View.GONE);
        user_registered_card.setVisibility(View.GONE);
        user_logging_in.setVisibility(View.GONE);
        cUser = null;

        SettingPrefs pref = new SettingPrefs(mAct);
        // Session hash stored under "a_u_h". An empty value means no session, so the register card
        // shows without any network call.
        String hash = pref.getString("a_u_h", "");

        if (!"".equals(hash)) {
            user_logging_in.setVisibility(View.VISIBLE);

            // The callback receives the user result together with that user's numbers and cards.
            ApiHelper.userCheck(mAct, hash, (userResult, userNumbers, userCards) -> {
                user_logging_in.setVisibility(View.GONE);

                // On a null result a snack reports the error, the hash is kept so the next start
                // tries again, and all three cards stay hidden.
                if (userResult == null) {
                    UIHelper.showSnack(continueButton, getResources().getString(R.string.api_communication_error));
                    return;
                }

                // The lists are stored before renderUser shows the registered card, so popups and
                // payment see them from that point on.
                if (userResult.getSuccess()) {
                    setUserNumbers(userNumbers);
                    setUserCards(userCards);
                    renderUser(userResult);

                } else {
                    // A rejected hash is erased so later starts skip the check, and
                    // renderUser(null) shows the register card.
                    pref.putString("a_u_h","");
                    renderUser(null);
                }
            });

        } else {
            user_register_card.setVisibility(View.VISIBLE);
            user_registered_card.setVisibility(View.GONE);
        }
    }

    /**
     * Render user data to view
     *
     * @param result_user user object
     */
    public void renderUser(ModelUser result_user) {
        // Setting cUser here, including to null, is what the other methods check for a session.
        cUser = result_user;

        if (result_user == null) {
            user_register_card.setVisibility(View.VISIBLE);
            user_registered_card.setVisibility(View.GONE);
            return;
        }

        user_register_card.setVisibility(View.GONE);
        user_registered_card.setVisibility(View.VISIBLE);

        TextView user_registered_name = mAct.findViewById(R.id.user_registered_name);
        // The greeting uses getName, while the card label below uses getDisplayName.
        String message = getResources().getString(R.string.login_successful) + " " + cUser.getName();
        UIHelper.showSnack(user_registered_name, message);
        user_registered_name.setText(result_user.getDisplayName());

        // cUser is set now, so this call actually requests the history.
        getUserTransactions();
    }

    /**
     * Logout user
     *
     */
    public void logoutUser() {
        // Clearing cUser, the member's lists and the transactions card leaves the screen as a start
        // with no session shows it. Clearing the saved hash keeps the next start logged out.
        cUser = null;
        userNumbers = null;
        userCards = null;
        user_register_card.setVisibility(View.VISIBLE);
        user_registered_card.setVisibility(View.GONE);
        TextView mes = findViewById(R.id.transaction_history_not_logged_in_message);
        mes.setText(R.string.transaction_history_not_logged_in);
        mes.setVisibility(View.VISIBLE);
        findViewById(R.id.last_transactions_list).setVisibility(View.GONE);

        SettingPrefs pref = new SettingPrefs(mAct);
        pref.putString("a_u_h", "");
    }

    /**
     * Get user transactions
     *
     */
    public void getUserTransactions() {
        // Without a user no request is made, and the message and list keep their current state.
        if (cUser == null) {
            return;
        }

        final TextView mes = findViewById(R.id.transaction_history_not_logged_in_message);
        // The not-logged-in message view is reused for loading and error text, and the list stays
        // hidden until a call succeeds.
        mes.setText(R.string.transaction_history_loading);
        mes.setVisibility(View.VISIBLE);
        findViewById(R.id.last_transactions_list).setVisibility(View.GONE);

        ApiHelper.getUserTransactions(mAct, cUser, (result, transactions) -> {
            // On failure the message view keeps the error text and the list stays hidden.
            if (result == null) {
                mes.setText(R.string.api_communication_error);
                return;

            } else if (!result.getSuccess()) {
                String errorMessage = ("".equals(result.getMessage())) ?
                        mAct.getResources().getString(R.string.api_communication_error) :
                        result.getMessage();
                mes.setText(errorMessage);
                return;
            }

            // On success the message is hidden; if transactions is null, renderTransactions
            // returns and the list also stays hidden.
            mes.setVisibility(View.GONE);
            renderTransactions(transactions);
        });
    }

    /**
     * Render transactions to User Panel Card
     *
     */
    private void renderTransactions(final ArrayList<ModelTransaction> transactions) {
        if (transactions == null) {
            return;
        }

        ListView list = findViewById(R.id.last_transactions_list);
        list.setVisibility(View.VISIBLE);

        // One map is built per transaction in the same order, so row position in listData matches
        // the index in transactions. SimpleAdapter binds the "number" and "bundle_name" keys to
        // the row views with those ids.
        ArrayList<Map<String, String>> listData = new ArrayList<>();

        for (ModelTransaction t : transactions) {
            Map<String, String> item = new HashMap<>();
            item.put("id", t.getID());
            item.put("number", t.getNumber());
            item.put("bundle_name", t.getBundleName());
            listData.add(item);
        }

        SimpleAdapter listAdapter = new SimpleAdapter(
                mAct, listData, R.layout.content_main_transaction_list_item,
                new String[]{"number", "bundle_name"},
                new int[]{R.id.number, R.id.bundle_name}) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // super binds the two text fields; this override adds the parts SimpleAdapter
                // cannot map, using the transaction at the same position.
                View view = super.getView(position, convertView, parent);

                final ModelTransaction modelTransaction = transactions.get(position);

                ImageView status = view.findViewById(R.id.status);
                Button btn_details = view.findViewById(R.id.details);
                TextView number = view.findViewById(R.id.number);

                // Status "2" picks the success icon, "3" the fail icon, and any other value, null
                // included, keeps the in-process icon.
                int statusIco =  R.drawable.ic_transaction_in_process;
                if ("2".equals(modelTransaction.getStatus())) {
                    statusIco = R.drawable.ic_transaction_success;
                } else if ("3".equals(modelTransaction.getStatus())) {
                    statusIco = R.drawable.ic_transaction_fail;
                }

                status.setImageResource(statusIco);
                btn_details.setOnClickListener(v -> showTransactionDetailDialog(modelTransaction));
                // Tapping the number sends its shown text back through setPhoneNumber with an
                // empty name, which refills the entry field and hides the contact hint.
                number.setOnClickListener(v -> setPhoneNumber(number.getText().toString(), ""));

                return view;
            }
        };
        list.setAdapter(listAdapter);
    }

    /**
     * Show transaction details in a dialog
     *
     */
    private void showTransactionDetailDialog(final ModelTransaction item) {
        final Dialog dialog = new Dialog(mAct);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_transaction_detail);

        // Copies the window's current attributes, then sets full width and content height; the
        // result is applied to the window after show.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
        }
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

        int statusResID;
        String statusText;
        // Uses the same status codes as the row icon: "2" gives a green label with the success
        // icon, "3" a red one with the fail icon, and anything else a blue in-process label. The
        // Turkish labels are HTML that Html.fromHtml renders.
        if ("2".equals(item.getStatus())) {
            statusResID = R.drawable.ic_transaction_success;
            statusText = "<font color='#6BD14F'><b>Yüklendi</b></font>";
        } else if ("3".equals(item.getStatus())) {
            statusResID = R.drawable.ic_transaction_fail;
            statusText = "<font color='#E53935'><b>İptal Edildi</b></font>";
        } else {
            statusResID = R.drawable.ic_transaction_in_process;
            statusText = "<font color='#039BE5'><b>İşlemde</b></font>";
        }

        TextView tv_status = dialog.findViewById(R.id.status);
        tv_status.setText(Html.fromHtml(statusText));
        tv_status.setCompoundDrawablesWithIntrinsicBounds(statusResID, 0, 0, 0);

        ((TextView) dialog.findViewById(R.id.process_id)).setText(item.getID());
        ((TextView) dialog.findViewById(R.id.number)).setText(item.getNumber());
        ((TextView) dialog.findViewById(R.id.bundle_name)).setText(item.getBundleName());
        ((TextView) dialog.findViewById(R.id.price)).setText(item.getPrice());

        // An empty user explanation hides its view instead of showing blank text.
        if ("".equals(item.getUserExp())) {
            dialog.findViewById(R.id.status_exp).setVisibility(View.GONE);
        } else {
            ((TextView) dialog.findViewById(R.id.status_exp)).setText(item.getUserExp());
        }

        // The cancellation note shows only for status "3".
        dialog.findViewById(R.id.status_canceled_exp).setVisibility(
                "3".equals(item.getStatus()) ? View.VISIBLE : View.GONE);

        // The documents panel shows only for status "2". Its two buttons open receipt and invoice
        // pages, built from the payment ID, in an external viewer.
        if ("2".equals(item.getStatus())) {
            dialog.findViewById(R.id.documents_panel).setVisibility(View.VISIBLE);

            dialog.findViewById(R.id.show_receipt_button).setOnClickListener(v -> {
                String url = "https://topup.example/_work/pdf-receipt.php?id=" + item.getPaymentID();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            });

            dialog.findViewById(R.id.show_invoice_button).setOnClickListener(v -> {
                String url = "https://topup.example/_work/pdf-ebill.php?id=" + item.getPaymentID();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            });

        } else {
            dialog.findViewById(R.id.documents_panel).setVisibility(View.GONE);
        }

        ((TextView) dialog.findViewById(R.id.transaction_date)).setText(item.getStartDate());
        ((TextView) dialog.findViewById(R.id.process_date)).setText(item.getProcessDate());

        // The dialog holds no other state, so closing is just dismiss.
        dialog.findViewById(R.id.cancel_button).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Show advantages
     *
     */
    public void showAdvantagesDialog() {
        // Sized the same way as the transaction dialog: full width, content height, with
        // attributes applied after show.
        Dialog dialog = new Dialog(mAct);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_advantages);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
        }
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

        Button btn_cancel = dialog.findViewById(R.id.cancel_button);
        Button btn_register = dialog.findViewById(R.id.register_button);

        btn_cancel.setOnClickListener(v -> dialog.dismiss());

        // The dialog is dismissed before the register dialog opens, passing cUser, so the two do
        // not stack.
        btn_register.setOnClickListener(v -> {
            dialog.dismiss();
            startRegister();
        });
    }
}
