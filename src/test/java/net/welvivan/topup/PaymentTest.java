/*
 * Walks the payment dialog from package confirmation to result, both for a guest and for a
 * logged-in user. openPayment reaches the dialog through TopUpTest's helpers. payAndFinishOn
 * submits the form, waits for the dialog's WebView to load the payment page, requests the result
 * page itself, and then calls the WebViewClient's onPageFinished, after which the dialog's result
 * is checked. The tests cover a success followed by a new top-up, a refusal followed by a retry,
 * the history icons for both, and a form that fails validation.
 */
package net.welvivan.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.welvivan.topup.dialogs.FullscreenDialogPayment;
import net.welvivan.topup.dialogs.FullscreenDialogTopUp;
import net.welvivan.topup.models.ModelUser;

import org.junit.Test;

import java.io.IOException;
import java.net.URL;

/** Paying for a confirmed package, as a guest or as a user. */
public class PaymentTest extends AppTestBase {

    /** Confirms the package in this row for the number and returns the payment dialog's view. */
    static View openPayment(MainActivity activity, String number, int row) {
        // row is the adapter position in the package list for that number. Clicking it opens the
        // confirmation dialog, whose topup button then opens the payment fragment.
        RecyclerView list = TopUpTest.list(TopUpTest.continueWith(activity, number));
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        tap(activity.getString(R.string.topup));
        return waitForFragment(activity, FullscreenDialogPayment.class).getView();
    }

    static void fillGuestForm(View form, String tckn) {
        type(form, R.id.user_name_surname, "Ayşe Demir");
        type(form, R.id.user_tckn, tckn);
        type(form, R.id.user_email, "ayse@example.com");
        type(form, R.id.user_city, "İzmir");
        type(form, R.id.user_address, "Alsancak 5");
    }

    /**
     * Sends the form, then plays the payment page: its redirect (the completion or failure page)
     * is requested from the stand-in, and the dialog's WebViewClient is told that page finished.
     */
    static void payAndFinishOn(View form, String resultPage) throws IOException {
        WebView browser = form.findViewById(R.id.sms_password_browser);
        // The last loaded URL is captured before sending so the wait can tell when a new page
        // loads. String.valueOf turns a null first URL into "null", so equals still works.
        String before = String.valueOf(shadowOf(browser).getLastLoadedUrl());
        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        waitFor(() -> !before.equals(String.valueOf(shadowOf(browser).getLastLoadedUrl())));
        // For example, a URL ending /odeme?pid=X becomes /odeme_basarisiz?pid=X for a refusal.
        String redirect = shadowOf(browser).getLastLoadedUrl().replace("/odeme?", "/" + resultPage + "?");
        // Robolectric's WebView loads nothing over the network, so the test makes the request
        // itself and then reports the page as finished.
        new URL(redirect).openStream().close();
        shadowOf(browser).getWebViewClient().onPageFinished(browser, redirect);
        // idle runs whatever the page-finished callback posted.
        idle();
    }

    @Test
    public void aGuestPaysAndStartsANewTopUp() throws IOException {
        // The dialog is opened on the first activity and only then is the activity recreated, so
        // the form used below is the restored one.
        openPayment(start(), "5321234567", 0);
        // Turned, the screen makes the package list and the payment form again.
        MainActivity activity = recreate();
        View form = waitForFragment(activity, FullscreenDialogPayment.class).getView();
        // The cell field is prefilled from the top-up number in grouped form.
        assertEquals("532 123 45 67", text(form, R.id.user_cell));
        fillGuestForm(form, "12345678901");

        payAndFinishOn(form, "odeme_tamamlandi");
        waitFor(() -> text(form, R.id.result_text).equals(activity.getString(R.string.payment_success)));
        // The detail text carries the raw ten-digit number and the name of the package in row 0.
        assertTrue(text(form, R.id.result_detail).contains("5321234567"));
        assertTrue(text(form, R.id.result_detail).contains("50 TL Yükleme"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.step3).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.retry_payment).getVisibility());

        // A new top-up clears the number field and removes both the payment and package fragments.
        form.findViewById(R.id.new_topup).performClick();
        idle();
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.number));
        assertNull(fragment(activity, FullscreenDialogPayment.class));
        assertNull(fragment(activity, FullscreenDialogTopUp.class));
    }

    @Test
    public void aUsersRefusedThenPaidTopUpsShowAsCancelledAndLoadedInTheHistory() throws IOException {
        ModelUser user = registerUser(uniqueCell());
        MainActivity activity = startLoggedIn(user);
        View form = openPayment(activity, "5421234567", 1);
        // For a logged-in user the editable personal-info panel is hidden, and the summary shows
        // the registered name instead.
        assertEquals(View.GONE, form.findViewById(R.id.panel_personal_info_edit).getVisibility());
        assertTrue(text(form, R.id.user_details).startsWith("Ali Yılmaz"));

        payAndFinishOn(form, "odeme_basarisiz");
        ListView history = activity.findViewById(R.id.last_transactions_list);
        // The history title is tapped, and the list must then show the refused payment as its only
        // row, with the fail icon.
        activity.findViewById(R.id.transaction_history_title).performClick();
        waitFor(() -> history.getVisibility() == View.VISIBLE && history.getChildCount() == 1);
        assertEquals(R.drawable.ic_transaction_fail, HistoryTest.icon(history.getChildAt(0)));

        // Retry pays again from the same form. After success the history holds two rows, and the
        // second is the paid 5 GB package from row 1.
        form.findViewById(R.id.retry_payment).performClick();
        payAndFinishOn(form, "odeme_tamamlandi");
        waitFor(() -> text(form, R.id.result_text).equals(activity.getString(R.string.payment_success)));
        waitFor(() -> history.getVisibility() == View.VISIBLE && history.getChildCount() == 2);
        assertEquals("5 GB İnternet", text(history.getChildAt(1), R.id.bundle_name));
        assertEquals(R.drawable.ic_transaction_success, HistoryTest.icon(history.getChildAt(1)));
    }

    @Test
    public void theFailurePageOffersARetryThatKeepsTheForm() throws IOException {
        MainActivity activity = start();
        View form = openPayment(activity, "5321234567", 1);
        fillGuestForm(form, "12345678901");

        payAndFinishOn(form, "odeme_basarisiz");
        // On failure the result text is payment_error and a retry is offered. The retry returns to
        // step 1 with the guest fields still filled.
        assertEquals(activity.getString(R.string.payment_error), text(form, R.id.result_text));
        assertEquals(View.VISIBLE, form.findViewById(R.id.retry_payment).getVisibility());

        form.findViewById(R.id.retry_payment).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.step1).getVisibility());
        assertEquals("Ayşe Demir", text(form, R.id.user_name_surname));
    }

    @Test
    public void aShortFieldStopsTheFormAndSendsNothing() {
        MainActivity activity = start();
        View form = openPayment(activity, "5321234567", 0);
        // A ten-digit TCKN is one digit short of the eleven the form accepts, so the error lands
        // on that field.
        fillGuestForm(form, "1234567890");

        form.findViewById(R.id.fullscreen_dialog_action).performClick();
        idle();
        TextView tckn = form.findViewById(R.id.user_tckn);
        assertEquals(activity.getString(R.string.error_required_field), tckn.getError().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.step1).getVisibility());
        // The WebView never loaded a URL, so the form sent nothing.
        assertNull(shadowOf((WebView) form.findViewById(R.id.sms_password_browser)).getLastLoadedUrl());
    }
}
