package net.welvivan.topup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheRegisterCardWhenNoSessionIsSaved() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.number).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_register_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.user_registered_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.user_logging_in).getVisibility());
    }
}
