/*
 * Covers the first step of a top-up: typing a number in MainActivity, opening
 * FullscreenDialogTopUp, and the package list it fills. continueWith types a number and opens the
 * dialog, list returns the dialog's RecyclerView after idling, and row reads a row's name;
 * PaymentTest reuses the first two. The tests check the field's formatting, short numbers, reuse
 * of an earlier list, the operator choice for an unknown prefix, filtering and confirmation.
 */
package net.welvivan.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import net.welvivan.topup.dialogs.FullscreenDialogPayment;
import net.welvivan.topup.dialogs.FullscreenDialogTopUp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A number, its operator and packages, and the confirmation. */
public class TopUpTest extends AppTestBase {

    static FullscreenDialogTopUp continueWith(MainActivity activity, String number) {
        EditText field = activity.findViewById(R.id.number);
        // The field is cleared and then filled one character at a time with append, so any
        // formatting applied while typing acts as it would for a user. For example, 5321234567
        // ends as 532 123 45 67.
        field.setText("");
        for (char c : number.toCharArray()) field.append(String.valueOf(c));
        activity.findViewById(R.id.continueButton).performClick();
        return waitForFragment(activity, FullscreenDialogTopUp.class);
    }

    static RecyclerView list(FullscreenDialogTopUp dialog) {
        RecyclerView list = dialog.getView().findViewById(R.id.list_RecyclerView);
        // idle lets the adapter and layout catch up so that view holders exist before rows are
        // read.
        idle();
        return list;
    }

    static String row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and a null
        // here would throw a NullPointerException.
        return text(list.findViewHolderForAdapterPosition(position).itemView, R.id.list_name);
    }

    @Test
    public void tenDigitsOpenTheOperatorsPackages() {
        MainActivity activity = start();
        EditText field = activity.findViewById(R.id.number);
        for (char c : "5321234567".toCharArray()) field.append(String.valueOf(c));
        assertEquals("532 123 45 67", field.getText().toString());

        activity.findViewById(R.id.continueButton).performClick();
        FullscreenDialogTopUp dialog = waitForFragment(activity, FullscreenDialogTopUp.class);

        RecyclerView list = list(dialog);
        // Four packages are expected for this number, the first being 50 TL Yükleme.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("50 TL Yükleme", row(list, 0));
        assertEquals(activity.getString(R.string.available_packets), text(dialog.getView(), R.id.topup_title));

        // Turned, the screen makes the dialog again with the same packages.
        assertEquals(4, list(waitForFragment(recreate(), FullscreenDialogTopUp.class)).getAdapter().getItemCount());
    }

    @Test
    public void otherLengthsMakeNoCallAndTheSameNumberReusesItsList() {
        MainActivity activity = start();
        View continueButton = activity.findViewById(R.id.continueButton);
        ((EditText) activity.findViewById(R.id.number)).setText("532 123 45");
        // With eight digits, the click neither disables the button nor opens the dialog.
        continueButton.performClick();
        assertTrue(continueButton.isEnabled());
        idle();
        assertNull(fragment(activity, FullscreenDialogTopUp.class));

        // Dismissing the first dialog keeps its loaded list for the next click on the same number.
        continueWith(activity, "5321234567").dismiss();
        idle();
        continueButton.performClick();
        // No request: the button is never disabled, and the list opens at once.
        assertTrue(continueButton.isEnabled());
        idle();
        assertEquals(4, list(fragment(activity, FullscreenDialogTopUp.class)).getAdapter().getItemCount());
    }

    @Test
    public void anUnknownPrefixListsOperatorsAndChoosingOneListsItsPackages() {
        MainActivity activity = start();
        // The 59 prefix gets the choose_operator title and a list of three operators instead of
        // packages.
        FullscreenDialogTopUp dialog = continueWith(activity, "5912345678");
        RecyclerView list = list(dialog);
        assertEquals(activity.getString(R.string.choose_operator), text(dialog.getView(), R.id.topup_title));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Vodafone", row(list, 1));

        // Choosing row 1 loads that operator's packages. list(dialog) is fetched again inside the
        // wait because the content changes.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> list(dialog).getAdapter().getItemCount() == 2);
        assertEquals("5 GB İnternet", row(list(dialog), 1));
        assertEquals(activity.getString(R.string.available_packets), text(dialog.getView(), R.id.topup_title));
    }

    @Test
    public void theTypeFilterAndTheSearchNarrowTheList() {
        MainActivity activity = start();
        FullscreenDialogTopUp dialog = continueWith(activity, "5351234567");

        dialog.getView().findViewById(R.id.filterButton).performClick();
        tap("TL Yükleme");
        // The filter popup's TL Yükleme entry leaves two packages.
        assertEquals(2, list(dialog).getAdapter().getItemCount());

        ((SearchView) dialog.getView().findViewById(R.id.filter_name)).setQuery("gb", false);
        // The search "gb" matches "GB" regardless of case and leaves one row, 10 GB İnternet,
        // which is not a TL Yükleme package. So the result is not limited to the type chosen
        // above.
        RecyclerView list = list(dialog);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("10 GB İnternet", row(list, 0));
    }

    @Test
    public void confirmingAPackageOpensThePayment() {
        MainActivity activity = start();
        RecyclerView list = list(continueWith(activity, "5321234567"));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        // Row 2 opens a confirmation dialog showing the price 150,00 TL.
        assertEquals("150,00 TL", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.packet_amount));

        tap(activity.getString(R.string.topup));
        FullscreenDialogPayment payment = waitForFragment(activity, FullscreenDialogPayment.class);
        // Confirming with the topup button opens the payment fragment for the same package.
        assertEquals("10 GB İnternet", text(payment.getView(), R.id.packet_name));
    }
}
