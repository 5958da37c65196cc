package net.welvivan.topup.classes;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a card's expiry date as "MM/YY" while the user types.
 */
public class TextWatcherDate implements TextWatcher {

    private boolean mFormatting;

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
        // replace() fires this watcher again. The flag stops that nested call from reformatting.
        if (mFormatting) {
            return;
        }
        String digits = s.toString().replaceAll("\\D+", "");
        if (digits.length() > 4) digits = digits.substring(0, 4);

        // The slash comes only once the year is being typed, so deleting still works.
        String formatted = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;

        if (!formatted.equals(s.toString())) {
            mFormatting = true;
            s.replace(0, s.length(), formatted);
            mFormatting = false;
        }
    }
}
