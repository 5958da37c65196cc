package net.welvivan.topup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.welvivan.topup.classes.ApiHelper;
import net.welvivan.topup.classes.SettingPrefs;
import net.welvivan.topup.models.ModelUser;
import net.welvivan.topup.stubs.TopUpApiStub;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Starts the top-up API stand-in once and points the app at it, then drives the app as a user
 * would: MainActivity started as the launcher starts it, taps, and waits for the replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PASSWORD = "gizli1";
    private static final AtomicInteger SEQUENCE = new AtomicInteger((int) (System.nanoTime() % 1000000));

    static {
        try {
            System.setProperty("topup.api.url", new TopUpApiStub(0).getUrl());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ActivityController<MainActivity> controller;

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Turns the screen: the last started activity and its dialogs are saved and made again. */
    protected MainActivity recreate() {
        controller.recreate();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper until the condition holds, for Volley's replies, up to ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** A cell number no other test uses, as the app sends it: ten digits. */
    protected static String uniqueCell() {
        return String.format("53%08d", SEQUENCE.incrementAndGet());
    }

    /** Registers a user through the app's own ApiHelper, as the register dialog does. */
    protected static ModelUser registerUser(String cell) {
        AtomicReference<ModelUser> user = new AtomicReference<>();
        ApiHelper.userRegister(RuntimeEnvironment.getApplication(), "", "Ali", "Yılmaz", "12345678901", cell,
                "ali" + cell + "@example.com", "34", "Moda Cad. 1", PASSWORD, (u, numbers, cards) -> user.set(u));
        waitFor(() -> user.get() != null);
        return user.get();
    }

    protected static void saveSession(String hash) {
        new SettingPrefs(RuntimeEnvironment.getApplication()).putString("a_u_h", hash);
    }

    protected static String savedSession() {
        return new SettingPrefs(RuntimeEnvironment.getApplication()).getString("a_u_h", "");
    }

    /** A started app whose saved session is a newly registered user, with the user card shown. */
    protected MainActivity startLoggedIn(ModelUser user) {
        saveSession(user.getAppHash());
        MainActivity activity = start();
        waitFor(() -> activity.cUser != null);
        return activity;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) found = (T) f;
        }
        return found;
    }

    protected static <T extends Fragment> T waitForFragment(MainActivity activity, Class<T> type) {
        waitFor(() -> fragment(activity, type) != null && fragment(activity, type).getView() != null);
        return fragment(activity, type);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /** The message of the newest dialog shown, an alert's. */
    protected static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Taps the newest on-screen view that shows this text: a popup menu's entry or a dialog's
     * button, as a finger would.
     */
    protected static void tap(String label) {
        idle();
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), label);
            if (view == null) continue;
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.getParent() instanceof AbsListView) {
                    AbsListView list = (AbsListView) child.getParent();
                    int position = list.getPositionForView(child);
                    list.performItemClick(child, position, list.getItemIdAtPosition(position));
                    idle();
                    return;
                }
            }
            view.performClick();
            idle();
            return;
        }
        fail("nothing on screen shows " + label);
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
