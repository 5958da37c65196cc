/*
 * Drives MainActivity's options menu, its advantages dialog and its card notice. Each information
 * page is opened through the overflow menu and checked for its title, for body text equal to its
 * HTML string resource, and for at least one span. The two web entries must instead start
 * ACTION_VIEW intents, and a recreation checks that an open page is restored.
 * chooseFromOptionsMenu is the shared step that opens the overflow popup and picks an entry by its
 * title.
 */
package net.welvivan.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import net.welvivan.topup.dialogs.FullscreenDialogPages;
import net.welvivan.topup.dialogs.FullscreenDialogRegister;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The information pages, the links, the advantages dialog and the card notice. */
public class InformationTest extends AppTestBase {

    static void chooseFromOptionsMenu(MainActivity activity, int title) {
        // The action bar's overflow button, then the entry in its popup.
        ArrayList<View> overflow = new ArrayList<>();
        // The overflow button is found by AppCompat's overflow content description. If nothing
        // matches, get(0) throws IndexOutOfBoundsException and the test fails here.
        activity.getWindow().getDecorView().findViewsWithText(overflow,
                activity.getString(R.string.abc_action_menu_overflow_description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        overflow.get(0).performClick();
        // The popup entry is then chosen by its visible title text.
        tap(activity.getString(title));
    }

    @Test
    public void theOptionsMenuOpensEachPageAndTheLinks() {
        MainActivity activity = start();
        // Each pair is the menu entry's title string and the HTML string resource its page must
        // show.
        int[][] pages = {{R.string.action_contact, R.string.contact}, {R.string.action_faq, R.string.faq},
                {R.string.action_privacy_policy, R.string.privacy}, {R.string.action_security, R.string.security},
                {R.string.action_distance_selling_contract, R.string.contract},
                {R.string.action_card_contract, R.string.card_contract}};
        for (int[] page : pages) {
            chooseFromOptionsMenu(activity, page[0]);
            FullscreenDialogPages dialog = waitForFragment(activity, FullscreenDialogPages.class);
            assertEquals(activity.getString(page[0]), text(dialog.getView(), R.id.page_title));
            CharSequence body = ((TextView) dialog.getView().findViewById(R.id.page_text)).getText();
            // Both sides are compared as plain text after Html.fromHtml, so only the visible text
            // must match, not the markup.
            assertEquals(Html.fromHtml(activity.getString(page[1])).toString(), body.toString());
            // Having spans shows that the body was set as styled HTML rather than as the raw
            // string.
            assertTrue(((Spanned) body).getSpans(0, body.length(), Object.class).length > 0);
            dialog.dismiss();
            // idle runs the queued dismissal so that the next loop starts with no page open.
            idle();
        }

        chooseFromOptionsMenu(activity, R.string.action_query_transaction);
        // These two entries open the browser rather than a page dialog, so the next started
        // activity is checked instead of a fragment.
        Intent query = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, query.getAction());
        assertEquals("https://topup.example/islem-durumu-sorgula", query.getDataString());
        chooseFromOptionsMenu(activity, R.string.action_suggestion);
        assertEquals("https://topup.example/oneri-sikayet", shadowOf(activity).getNextStartedActivity().getDataString());

        // Turned, the screen makes the open page again.
        chooseFromOptionsMenu(activity, R.string.action_faq);
        waitForFragment(activity, FullscreenDialogPages.class);
        // recreate returns the new activity, and the FAQ page fragment must be restored there with
        // the same title and text.
        View page = waitForFragment(recreate(), FullscreenDialogPages.class).getView();
        assertEquals(activity.getString(R.string.action_faq), text(page, R.id.page_title));
        assertEquals(Html.fromHtml(activity.getString(R.string.faq)).toString(), text(page, R.id.page_text));
    }

    @Test
    public void theAdvantagesDialogLeadsToRegistration() {
        MainActivity activity = start();
        activity.findViewById(R.id.advantagesButton).performClick();
        View advantages = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        advantages.findViewById(R.id.register_button).performClick();

        // The register button leads to the full-screen form in register mode: its title is the
        // register string and its password field is shown.
        View form = waitForFragment(activity, FullscreenDialogRegister.class).getView();
        assertEquals(activity.getString(R.string.register), text(form, R.id.register_dialog_title));
        assertEquals(View.VISIBLE, form.findViewById(R.id.user_password).getVisibility());
    }

    @Test
    public void myCardsShowsTheCardStorageNotice() {
        MainActivity activity = startLoggedIn(registerUser(uniqueCell()));
        activity.findViewById(R.id.myCardsButton).performClick();
        // idle lets the message posted by the click appear before latestMessage reads it.
        idle();
        assertTrue(latestMessage().contains("kart saklama hizmetini geçici olarak durdurmak"));
    }
}
