/*
 * Checks how MainActivity starts depending on the saved session hash. With no hash it shows the
 * register card; with a hash the API accepts it shows the user card; with one it rejects it erases
 * the hash and falls back to the register card. The hash is set with saveSession before start and
 * read back with savedSession afterwards.
 */
package net.welvivan.topup;

import static org.junit.Assert.assertEquals;

import android.view.View;

import net.welvivan.topup.models.ModelUser;

import org.junit.Test;

/** The start and the session check. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void startsWithTheRegisterCardWhenNoSessionIsSaved() {
        MainActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.number).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_register_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.user_registered_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.user_logging_in).getVisibility());
    }

    @Test
    public void anAcceptedSessionShowsTheUserCard() {
        ModelUser user = registerUser(uniqueCell());
        // The session must be saved before start so the activity finds it on launch.
        saveSession(user.getAppHash());

        MainActivity activity = start();
        // The session check finishes asynchronously, so the test waits for the user card instead
        // of asserting at once.
        waitFor(() -> activity.findViewById(R.id.user_registered_card).getVisibility() == View.VISIBLE);

        assertEquals("Ali Yılmaz", text(activity.getWindow().getDecorView(), R.id.user_registered_name));
        assertEquals(View.GONE, activity.findViewById(R.id.user_register_card).getVisibility());
        assertEquals(user.getAppHash(), savedSession());
    }

    @Test
    public void aRejectedSessionIsClearedAndTheRegisterCardShows() {
        saveSession("not-a-session");

        MainActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.user_register_card).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, activity.findViewById(R.id.user_registered_card).getVisibility());
        // A rejected hash is replaced by an empty string rather than left in place.
        assertEquals("", savedSession());
    }
}
