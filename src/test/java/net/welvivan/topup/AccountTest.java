/*
 * Drives the account flows through a real MainActivity against the API that AppTestBase points the
 * app at, tapping forms and reading alerts the way a user would. Each test registers its own user
 * with uniqueCell, so no two tests share an email or cell. The static helpers open and fill the
 * register and login dialogs and look into the newest dialog. Server replies come back
 * asynchronously through Volley, so steps that wait on them poll with waitFor, while local form
 * checks need at most one idle.
 */
package net.welvivan.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.dialogs.FullscreenDialogChangePassword;
import net.welvivan.topup.dialogs.FullscreenDialogLogin;
import net.welvivan.topup.dialogs.FullscreenDialogRegister;
import net.welvivan.topup.dialogs.FullscreenDialogUserNumbers;
import net.welvivan.topup.models.ModelUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/** Register, log in, forgot password, my info, change password, log out. */
public class AccountTest extends AppTestBase {

    /**
     * Taps the register button and waits until the register fragment is added and has a view. The
     * returned view is the form that the type calls fill.
     */
    static View openRegister(MainActivity activity) {
        activity.findViewById(R.id.registerButton).performClick();
        return waitForFragment(activity, FullscreenDialogRegister.class).getView();
    }

    /**
     * Every field gets a fixed value except email and cell. Those two must differ per user,
     * because the server refuses an email or cell that is already registered.
     */
    static void fillRegisterForm(View form, String email, String cell) {
        type(form, R.id.user_name, "Mehmet");
        type(form, R.id.user_surname, "Kaya");
        type(form, R.id.user_tckn, "10987654321");
        type(form, R.id.user_cell, cell);
        type(form, R.id.user_email, email);
        type(form, R.id.user_city, "Ankara");
        type(form, R.id.user_address, "Kızılay 3");
        type(form, R.id.user_password, PASSWORD);
    }

    /**
     * The remember switch decides whether a successful login saves the session hash. The login
     * test checks both settings.
     */
    static View openLogin(MainActivity activity, String emailOrCell, String password, boolean remember) {
        activity.findViewById(R.id.loginButton).performClick();
        View form = waitForFragment(activity, FullscreenDialogLogin.class).getView();
        type(form, R.id.user_email_or_cell, emailOrCell);
        type(form, R.id.user_password, password);
        ((Switch) form.findViewById(R.id.remember_me)).setChecked(remember);
        return form;
    }

    /** The text field of the newest dialog, such as the password prompt. */
    static EditText dialogField() {
        // Starts from the newest dialog's decor view, so the field found belongs to the last
        // dialog shown, such as the password prompt.
        return findField((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first in child order: one child's subtree is searched fully before its next sibling.
     * It returns the first EditText it meets, or null if the tree has none.
     */
    private static EditText findField(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
            EditText found = child instanceof ViewGroup ? findField((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void registeringNeedsTheContractThenSavesTheSessionAndShowsTheUser() {
        MainActivity activity = start();
        View form = openRegister(activity);
        String cell = uniqueCell();
        fillRegisterForm(form, "mehmet" + cell + "@example.com", cell);

        // This first tap is made without ticking the contract, so the alert shows
        // agree_contract_required and the form stays on step1.
        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        idle();
        assertEquals(activity.getString(R.string.agree_contract_required), latestMessage());
        assertEquals(View.VISIBLE, form.findViewById(R.id.step1).getVisibility());

        // Ticking the contract opens an alert with the contract text. That is why latestMessage
        // now starts with the contract title.
        form.findViewById(R.id.agree_contract).performClick();
        idle();
        assertTrue(latestMessage().startsWith("Mesafeli Satış Sözleşmesi"));
        // The second tap goes to the server, so the test polls until step2 becomes visible instead
        // of idling once.
        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        waitFor(() -> form.findViewById(R.id.step2).getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.register_success), text(form, R.id.register_success));
        // Registering saves the session even though there is no remember switch, so the stored
        // hash equals the new user's appHash.
        assertEquals(activity.cUser.getAppHash(), savedSession());
        assertEquals("Mehmet Kaya", text(activity.getWindow().getDecorView(), R.id.user_registered_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_registered_card).getVisibility());
    }

    @Test
    public void aTakenEmailShowsTheServersMessage() {
        // registerUser makes the email "ali"+cell+"@example.com". The form reuses that email with
        // a fresh cell, so only the email collides.
        String cell = uniqueCell();
        registerUser(cell);
        MainActivity activity = start();
        View form = openRegister(activity);
        fillRegisterForm(form, "ali" + cell + "@example.com", uniqueCell());
        form.findViewById(R.id.agree_contract).performClick();

        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        waitFor(() -> "Bu e-posta adresi ya da cep telefonu ile kayıtlı bir üye var.".equals(latestMessage()));
        // A refused registration leaves cUser null.
        assertNull(activity.cUser);
    }

    @Test
    public void loginChecksThePasswordAndKeepsTheSessionOnlyWhenAsked() {
        ModelUser user = registerUser(uniqueCell());
        MainActivity activity = start();
        // With password "abc", the error_required_field message is checked after a single idle,
        // before any server reply is awaited.
        View form = openLogin(activity, user.getEmail(), "abc", true);
        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        idle();
        assertEquals(activity.getString(R.string.error_required_field), ((TextView) form.findViewById(R.id.user_password)).getError().toString());

        // A well-formed but wrong password does reach the server, and the alert shows the server's
        // own message.
        type(form, R.id.user_password, "yanlis1");
        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        waitFor(() -> "E-posta, cep telefonu ya da şifre hatalı.".equals(latestMessage()));

        ((Switch) form.findViewById(R.id.remember_me)).setChecked(false);
        type(form, R.id.user_password, PASSWORD);
        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        waitFor(() -> activity.cUser != null);
        assertEquals("", savedSession());

        // Logs out through the user menu so that the next login starts from no user.
        activity.findViewById(R.id.userMenuButton).performClick();
        tap(activity.getString(R.string.logout));
        // By cell this time, and remembered: a new start finds the session.
        openLogin(activity, user.getGsm(), PASSWORD, true).findViewById(R.id.fullscreen_dialog_action).performClick();
        waitFor(() -> activity.cUser != null);
        assertEquals(user.getAppHash(), savedSession());
        // A fresh start reads the remembered hash and logs in without the form, which fills cUser
        // and shows the user card.
        MainActivity restarted = start();
        waitFor(() -> restarted.cUser != null);
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.user_registered_card).getVisibility());
    }

    @Test
    public void forgotPasswordSendsAndGoesBackToLogin() {
        ModelUser user = registerUser(uniqueCell());
        // The login form is opened with an empty password and remember off. recreate then rebuilds
        // the activity, and the login dialog must appear in the new one.
        openLogin(start(), user.getEmail(), "", false);
        // Turned, the screen makes the login dialog again.
        MainActivity activity = recreate();
        View form = waitForFragment(activity, FullscreenDialogLogin.class).getView();
        type(form, R.id.user_email_or_cell, user.getEmail());
        // The forgot button switches the same dialog into forgot mode: the title changes, the
        // password field is hidden and the action button reads send_password.
        form.findViewById(R.id.forgot_password_button).performClick();
        assertEquals(activity.getString(R.string.forgot_password), text(form, R.id.dialog_title));
        assertEquals(View.GONE, form.findViewById(R.id.user_password).getVisibility());
        assertEquals(activity.getString(R.string.send_password), text(form, R.id.fullscreen_dialog_action));

        // After the server confirms, the dialog returns to login mode in place, with the password
        // field visible again.
        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        waitFor(() -> activity.getString(R.string.password_renewed).equals(latestMessage()));
        assertEquals(activity.getString(R.string.login), text(form, R.id.dialog_title));
        assertEquals(View.VISIBLE, form.findViewById(R.id.user_password).getVisibility());
    }

    @Test
    public void myInfoOpensPrefilledAndSavesWithThePassword() {
        ModelUser user = registerUser(uniqueCell());
        // The user is logged in from the saved session. The menu's my_info entry opens the
        // register dialog in edit mode.
        MainActivity before = startLoggedIn(user);
        before.findViewById(R.id.userMenuButton).performClick();
        tap(before.getString(R.string.my_info));
        waitForFragment(before, FullscreenDialogRegister.class);
        // Turned, the screen makes the dialog again for the same user.
        MainActivity activity = recreate();
        // The rebuilt activity logs in again from the session, so the test waits for cUser before
        // checking the prefilled fields.
        waitFor(() -> activity.cUser != null);
        View form = waitForFragment(activity, FullscreenDialogRegister.class).getView();
        assertEquals(activity.getString(R.string.my_info), text(form, R.id.register_dialog_title));
        assertEquals("Yılmaz", text(form, R.id.user_surname));
        // registerUser sent the city as "34", and the form shows "İstanbul" for it.
        assertEquals("İstanbul", text(form, R.id.user_city));
        // Edit mode hides the password field. The password is asked for in a separate prompt once
        // the action is tapped.
        assertEquals(View.GONE, form.findViewById(R.id.user_password).getVisibility());

        type(form, R.id.user_address, "Bağdat Cad. 9");
        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        idle();
        // dialogField finds the prompt's text field. The edit is saved only after ok is tapped
        // with the right password.
        dialogField().setText(PASSWORD);
        tap(activity.getString(R.string.ok));
        waitFor(() -> form.findViewById(R.id.step2).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.register_success_edit), text(form, R.id.register_success));
        // After the save, cUser holds the new address, so the activity's user reflects the edit.
        assertEquals("Bağdat Cad. 9", activity.cUser.getBillingAddress());
    }

    @Test
    public void changingThePasswordNeedsMatchingOnesAndTheNewOneLogsIn() {
        ModelUser user = registerUser(uniqueCell());
        MainActivity before = startLoggedIn(user);
        before.findViewById(R.id.userMenuButton).performClick();
        tap(before.getString(R.string.change_password));
        waitForFragment(before, FullscreenDialogChangePassword.class);
        // The dialog is checked in the recreated activity, so the change-password form must
        // survive the rebuild.
        MainActivity activity = recreate();
        View form = waitForFragment(activity, FullscreenDialogChangePassword.class).getView();
        type(form, R.id.current_password, PASSWORD);
        type(form, R.id.user_password, "yeni1234");
        // The two new passwords differ by one digit. The mismatch error is asserted with no idle
        // at all, so the check happens synchronously on tap.
        type(form, R.id.user_password_again, "yeni12345");
        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        assertEquals(activity.getString(R.string.new_password_dont_match), ((TextView) form.findViewById(R.id.user_password_again)).getError().toString());

        type(form, R.id.user_password_again, "yeni1234");
        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        waitFor(() -> activity.getString(R.string.password_saved).equals(latestMessage()));

        // Confirms the change at the server with a direct userLogin using the new password,
        // outside the activity.
        AtomicReference<ModelUser> login = new AtomicReference<>();
        ApiHelper.userLogin(RuntimeEnvironment.getApplication(), user.getEmail(), "yeni1234", (u, numbers, cards) -> login.set(u));
        waitFor(() -> login.get() != null);
        assertTrue(login.get().getSuccess());
    }

    @Test
    public void logoutClearsTheSessionAndTheMembersDataForTheNextMember() throws IOException {
        ModelUser first = registerUser(uniqueCell());
        // Gives the first member a saved number and one top-up, so the transactions list is
        // visible before logout.
        NumbersTest.saveNumber(first, "Annem", "5321112233");
        HistoryTest.topUp(first, "101", null);
        MainActivity activity = startLoggedIn(first);
        waitFor(() -> activity.findViewById(R.id.last_transactions_list).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.userMenuButton).performClick();
        tap(activity.getString(R.string.logout));

        // Logout clears cUser and the saved session. It shows the register card, hides the
        // registered card and the transaction list, and shows the not-logged-in label.
        assertNull(activity.cUser);
        assertEquals("", savedSession());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_register_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.user_registered_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.last_transactions_list).getVisibility());
        TextView label = activity.findViewById(R.id.transaction_history_not_logged_in_message);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(activity.getString(R.string.transaction_history_not_logged_in), label.getText().toString());

        // A second member registers in the same activity. The my_numbers path must offer
        // add_number_now and open the numbers dialog for this member.
        View form = openRegister(activity);
        String cell = uniqueCell();
        fillRegisterForm(form, "mehmet" + cell + "@example.com", cell);
        form.findViewById(R.id.agree_contract).performClick();
        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        waitFor(() -> activity.cUser != null);
        activity.findViewById(R.id.contactsButton).performClick();
        tap(activity.getString(R.string.my_numbers));
        tap(activity.getString(R.string.add_number_now));
        waitForFragment(activity, FullscreenDialogUserNumbers.class);
    }
}
