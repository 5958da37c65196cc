/*
 * Saves one card for a new user directly through ApiHelper and waits for the callback. It then
 * opens the saved cards dialog by hand on a logged-in activity and checks that the list shows that
 * single row, both at first and after a recreate.
 */
package net.welvivan.topup;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.dialogs.FullscreenDialogUserCards;
import net.welvivan.topup.models.ModelUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/** The saved cards screen, which the app itself does not open. */
public class CardsTest extends AppTestBase {

    @Test
    public void theCardsScreenListsTheSavedCardsAndFetchesThemAgainWhenTurned() {
        ModelUser user = registerUser(uniqueCell());
        AtomicBoolean saved = new AtomicBoolean();
        // The card number ends in 1234, which the row later shows as "**** **** **** 1234". The
        // test waits for the callback flag so the card exists before the list loads.
        ApiHelper.saveUserCard(RuntimeEnvironment.getApplication(), user, "0", "Maaş kartım", "5400123412341234",
                "12/29", "123", "Ali Yılmaz", (result, cards) -> saved.set(true));
        waitFor(saved::get);
        MainActivity activity = startLoggedIn(user);
        // The dialog is shown through newInstance with the logged-in cUser, because no tap in the
        // app opens it.
        FullscreenDialogUserCards.newInstance(activity.cUser, null).show(activity.getSupportFragmentManager(), "FullscreenDialogUserCards");
        ListView list = waitForFragment(activity, FullscreenDialogUserCards.class).getView().findViewById(R.id.item_list);
        waitFor(() -> list.getChildCount() == 1);

        // After recreate the dialog is rebuilt, and its list must reach one row again before the
        // row's name and masked number are checked.
        ListView shown = waitForFragment(recreate(), FullscreenDialogUserCards.class).getView().findViewById(R.id.item_list);
        waitFor(() -> shown.getChildCount() == 1);
        assertEquals("Maaş kartım", text(shown.getChildAt(0), R.id.name));
        assertEquals("**** **** **** 1234", text(shown.getChildAt(0), R.id.card_number));
    }
}
