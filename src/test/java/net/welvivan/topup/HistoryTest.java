/*
 * Checks a logged-in user's transaction history. Three top-ups with different outcomes are made
 * directly through ApiHelper, then MainActivity's history list is checked row by row for status
 * icons and package names. Its row actions are then exercised: tapping a number fills the main
 * number field, and the details dialog shows the status and price and starts receipt and invoice
 * links. The helpers topUp and icon are static, so PaymentTest reuses icon for its own history
 * checks.
 */
package net.welvivan.topup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.models.ModelApiResult;
import net.welvivan.topup.models.ModelUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

/** The transaction history and a transaction's details. */
public class HistoryTest extends AppTestBase {

    /**
     * A top-up of the user through the app's own calls, its payment page finished on this page
     * (or left open with null). Returns the payment id.
     */
    static String topUp(ModelUser user, String packageId, String resultPage) throws IOException {
        // startPayment answers through a callback, so its result is caught in an AtomicReference
        // and polled by waitFor before the URL or payment id is read.
        AtomicReference<ModelApiResult> started = new AtomicReference<>();
        ApiHelper.startPayment(RuntimeEnvironment.getApplication(), "", "", "", "", "", "", "", "", "", "",
                packageId, "5321234567", "0", user, started::set);
        waitFor(() -> started.get() != null);
        if (resultPage != null) {
            // Rewrites the payment page's path to the named result page and opens it, closing the
            // stream at once because only the request matters. For example, with
            // "odeme_tamamlandi" a URL ending /odeme?pid=X becomes /odeme_tamamlandi?pid=X.
            new URL(started.get().getUrl().replace("/odeme?", "/" + resultPage + "?")).openStream().close();
        }
        return started.get().getPid();
    }

    static int icon(View row) {
        // Reads the resource id the status ImageView's drawable was created from, through
        // Robolectric's shadow, so tests can compare it with R.drawable ids rather than with
        // drawable objects.
        return shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theHistoryListsTheUsersTopUpsWithTheirDetails() throws IOException {
        ModelUser user = registerUser(uniqueCell());
        // Three top-ups in order: package 101 completed, 103 refused and 104 left unfinished. The
        // row checks below expect this same order, so reordering these calls changes which row
        // carries which icon.
        String paid = topUp(user, "101", "odeme_tamamlandi");
        topUp(user, "103", "odeme_basarisiz");
        topUp(user, "104", null);

        MainActivity activity = startLoggedIn(user);
        ListView list = activity.findViewById(R.id.last_transactions_list);
        // The history fills asynchronously after login, so the test waits for the list to be
        // visible and to hold exactly three rows before reading any of them.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.transaction_history_not_logged_in_message).getVisibility());
        assertEquals(R.drawable.ic_transaction_success, icon(list.getChildAt(0)));
        assertEquals(R.drawable.ic_transaction_fail, icon(list.getChildAt(1)));
        assertEquals(R.drawable.ic_transaction_in_process, icon(list.getChildAt(2)));
        assertEquals("1000 Dakika", text(list.getChildAt(2), R.id.bundle_name));

        // Tapping a row's number fills the main field with the cell used for the top-ups,
        // 5321234567, shown in 3-3-2-2 groups as 532 123 45 67.
        list.getChildAt(0).findViewById(R.id.number).performClick();
        assertEquals("532 123 45 67", text(activity.getWindow().getDecorView(), R.id.number));
        assertEquals(View.GONE, activity.findViewById(R.id.hint_contact_name).getVisibility());

        list.getChildAt(1).findViewById(R.id.details).performClick();
        // The details view is a plain dialog, not a fragment, so it is read as Robolectric's
        // latest dialog. For the refused top-up, the cancellation explanation and reason are
        // expected to be visible and the documents panel hidden.
        View cancelled = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("İptal Edildi", text(cancelled, R.id.status));
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.status_canceled_exp).getVisibility());
        assertEquals("Ödeme kuruluşu ödemeyi onaylamadı.", text(cancelled, R.id.status_exp));
        assertEquals(View.GONE, cancelled.findViewById(R.id.documents_panel).getVisibility());
        // Closes this dialog so that the next details tap opens a new one, which getLatestDialog
        // then returns.
        cancelled.findViewById(R.id.cancel_button).performClick();

        list.getChildAt(0).findViewById(R.id.details).performClick();
        View loaded = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Yüklendi", text(loaded, R.id.status));
        assertEquals("50 TL Yükleme", text(loaded, R.id.bundle_name));
        assertEquals("50,00 TL", text(loaded, R.id.price));
        assertEquals(View.GONE, loaded.findViewById(R.id.status_exp).getVisibility());
        loaded.findViewById(R.id.show_receipt_button).performClick();
        // The receipt and invoice buttons start ACTION_VIEW intents whose URLs end with the
        // payment id that topUp returned for the completed top-up.
        Intent receipt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, receipt.getAction());
        assertEquals("https://topup.example/_work/pdf-receipt.php?id=" + paid, receipt.getDataString());
        loaded.findViewById(R.id.show_invoice_button).performClick();
        assertEquals("https://topup.example/_work/pdf-ebill.php?id=" + paid, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
