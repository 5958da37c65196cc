package net.welvivan.topup.classes;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a card number in groups of four while the user types, as "1234 5678 9012 3456".
 */
public class TextWatcherCreditCard implements TextWatcher {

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
        if (digits.length() > 16) digits = digits.substring(0, 16);

        // A space goes before every fourth digit but the first, so deleting still works.
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) formatted.append(' ');
            formatted.append(digits.charAt(i));
        }

        if (!formatted.toString().equals(s.toString())) {
            mFormatting = true;
            s.replace(0, s.length(), formatted);
            mFormatting = false;
        }
    }
}
