/*
 * Covers the user's saved numbers and two ways of filling the main number field: the saved-numbers
 * popup and the system contact picker. Numbers are added, edited and deleted through the
 * FullscreenDialogUserNumbers fragment, which must survive a recreation, and an edited name must
 * also reach MainActivity's popup. PickedContact is registered as the contacts provider so that a
 * picked contact URI resolves to a fixed row.
 */
package net.welvivan.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.dialogs.FullscreenDialogUserNumbers;
import net.welvivan.topup.models.ModelUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

/** My numbers, and choosing the number from them or from the contacts. */
public class NumbersTest extends AppTestBase {

    /**
     * The contacts app's part: the picked phone row. Row 1 has a number, row 2 none.
     */
    public static class PickedContact extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only a URI whose last segment is 1 gets a number. Any other, such as data/2, gives
            // HAS_PHONE_NUMBER "0" and a null number, which drives the app's no-number path.
            boolean hasNumber = "1".equals(uri.getLastPathSegment());
            MatrixCursor row = new MatrixCursor(new String[]{ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Both rows use the same name. The number carries a country code, parentheses and
            // spaces, and the test expects the app to reduce it to 532 765 43 21.
            row.addRow(new Object[]{hasNumber ? "1" : "0", "Zeynep", hasNumber ? "+90 (532) 765 43 21" : null});
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void saveNumber(ModelUser user, String name, String number) {
        AtomicBoolean done = new AtomicBoolean();
        // Saves a number directly through ApiHelper, bypassing the UI, and blocks until the
        // callback has run.
        ApiHelper.saveUserNumber(RuntimeEnvironment.getApplication(), user, "0", name, number, (result, list) -> done.set(true));
        waitFor(done::get);
    }

    static void saveInForm(String name, String cell) {
        // Fills whichever dialog is latest, so it must be called right after the add or edit form
        // has opened.
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(form, R.id.item_name, name);
        type(form, R.id.item_cell, cell);
        form.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void myNumbersAddsEditsAndDeletes() {
        MainActivity activity = startLoggedIn(registerUser(uniqueCell()));
        activity.findViewById(R.id.myNumbersButton).performClick();
        View dialog = waitForFragment(activity, FullscreenDialogUserNumbers.class).getView();
        ListView list = dialog.findViewById(R.id.item_list);

        dialog.findViewById(R.id.fullscreen_dialog_action).performClick();
        idle();
        saveInForm("", "5321112233");
        // An empty name is refused with the required-field error on the name field, and the same
        // form stays open for the next attempt.
        assertEquals(activity.getString(R.string.error_required_field),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.item_name)).getError().toString());

        saveInForm("Annem", "5321112233");
        // Exactly one row is expected, which shows that the attempt with an empty name added
        // nothing.
        waitFor(() -> list.getChildCount() == 1);

        // Turned, the screen makes the dialog again with the list it last showed.
        MainActivity rotated = recreate();
        // After recreation the old list view belongs to the destroyed activity, so the new one is
        // looked up here and used from now on.
        ListView shown = waitForFragment(rotated, FullscreenDialogUserNumbers.class).getView().findViewById(R.id.item_list);
        waitFor(() -> shown.getChildCount() == 1);
        assertEquals("Annem", text(shown.getChildAt(0), R.id.name));
        // The saved 5321112233 is shown in 3-3-2-2 groups.
        assertEquals("532 111 22 33", text(shown.getChildAt(0), R.id.cell));

        shown.getChildAt(0).findViewById(R.id.edit).performClick();
        idle();
        assertEquals("Annem", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.item_name));
        saveInForm("Annecim", "5321112233");
        // The wait checks both the count and the name, since the row count stays at one after an
        // edit and only the name shows the refresh.
        waitFor(() -> shown.getChildCount() == 1 && text(shown.getChildAt(0), R.id.name).equals("Annecim"));

        // MainActivity's copy follows: the saved-numbers popup lists the edited name.
        rotated.findViewById(R.id.contactsButton).performClick();
        // The popup lists entries as "name - number". Choosing the edited one puts its number into
        // the main field of the recreated activity.
        tap(rotated.getString(R.string.my_numbers));
        tap("Annecim - 532 111 22 33");
        assertEquals("532 111 22 33", text(rotated.getWindow().getDecorView(), R.id.number));

        // Deleting asks for confirmation first, and the empty list is read from the adapter's
        // count.
        shown.getChildAt(0).findViewById(R.id.delete).performClick();
        tap(rotated.getString(R.string.yes));
        waitFor(() -> shown.getAdapter().getCount() == 0);
    }

    @Test
    public void theSavedNumbersPopupFillsTheFieldAndNeedsAUser() {
        MainActivity guest = start();
        guest.findViewById(R.id.contactsButton).performClick();
        tap(guest.getString(R.string.my_numbers));
        // A guest has no numbers to offer, so choosing My numbers only shows the
        // number_select_error message.
        assertEquals(guest.getString(R.string.number_select_error), latestMessage());

        ModelUser user = registerUser(uniqueCell());
        // The number is saved with a leading zero and listed that way in the popup, but the field
        // gets 542 333 44 55, so the zero is dropped when filling.
        saveNumber(user, "Babam", "0542 333 44 55");
        MainActivity activity = startLoggedIn(user);
        activity.findViewById(R.id.contactsButton).performClick();
        tap(activity.getString(R.string.my_numbers));
        tap("Babam - 0542 333 44 55");

        assertEquals("542 333 44 55", text(activity.getWindow().getDecorView(), R.id.number));
        // Choosing a saved number also sets the contact-name hint to that entry's name.
        assertEquals("Babam", text(activity.getWindow().getDecorView(), R.id.hint_contact_name));
    }

    @Test
    public void aPickedContactFillsTheFieldOrToastsWithoutANumber() {
        // Registers PickedContact under the contacts authority so that the app's query for the
        // picked URI reaches it.
        Robolectric.setupContentProvider(PickedContact.class, ContactsContract.AUTHORITY);
        MainActivity activity = start();
        activity.findViewById(R.id.contactsButton).performClick();
        tap(activity.getString(R.string.choose_from_contacts));
        // Robolectric records the ACTION_PICK intent instead of launching a picker, and the test
        // answers it below.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // receiveResult feeds the picked URI back to the activity as the contacts app would.
        // data/1 is the row that has a number.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("532 765 43 21", text(activity.getWindow().getDecorView(), R.id.number));
        assertEquals("Zeynep", text(activity.getWindow().getDecorView(), R.id.hint_contact_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint_contact_name).getVisibility());

        // data/2 has no number: a toast says so, and the field keeps the previous number, which
        // still starts with 532 765.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/2")));
        assertEquals(activity.getString(R.string.contact_has_no_number), ShadowToast.getTextOfLatestToast());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.number).startsWith("532 765"));
    }
}
