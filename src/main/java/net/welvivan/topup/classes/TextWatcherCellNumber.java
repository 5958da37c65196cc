/*
 * Formats a mobile number in an edit field as it is typed, into groups like "532 123 45 67", with
 * spaces at indexes 3, 7 and 10 and a total length of 13. Below 10 characters, a lone first
 * character other than '5' is cleared, stray spaces are removed, and the three spaces are
 * inserted. At 10 or more characters, on edits that insert text, the number is reformatted with
 * PhoneNumberUtils for region "TR", trimmed to start at '5', and cut to 13 characters.
 * `mFormatting` stops the rewrite from re-entering itself when it changes the text.
 */
package net.welvivan.topup.classes;

import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;

public class TextWatcherCellNumber implements TextWatcher {

    /**
     * The number of characters the pending edit inserts. Zero means a pure deletion, which skips
     * reformatting of long numbers.
     */
    private int mAfter;
    private boolean mFormatting;
    private static final char SPACING_CHAR = ' ';


    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        mAfter = after;
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
        int sLen = s.length();
        if (sLen >= 10) {
            if (!mFormatting) {
                mFormatting = true;
                // Deletions in a long number leave the text as it is, so backspace is not undone
                // by reformatting.
                if (mAfter != 0) {
                    String sNumber = s.toString();
                    String formatted = null;
                    // Below Lollipop, formatted stays null, so input of 10 or more characters is left
                    // as typed.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        formatted = PhoneNumberUtils.formatNumber(sNumber, "TR");
                    }
                    // Drops leading characters until the text starts with '5'. If no '5' remains,
                    // the field ends up empty.
                    if (formatted != null) {
                        while(!formatted.isEmpty() && !formatted.startsWith("5")) formatted = formatted.substring(1);
                        if (formatted.length() > 13) formatted = formatted.substring(0, 13);

                        s.clear();
                        s.append(formatted);
                        Logger.d("formatted" + formatted);
                    }
                }
                mFormatting = false;
            }
        } else {
            Logger.d("sLen1 " + sLen);
            Logger.d("s1 " + s.toString());
            // A single character is kept only if it is '5', so every number starts with 5.
            if (sLen == 1) {
                if (s.charAt(0) != '5') {
                    s.clear();
                }
                return;
            }
            if (sLen > 0) {
                // Walks backward so each deletion shifts only characters already checked. The
                // bound check guards against the text changing length while the loop runs.
                for (int i = s.length() - 1; i >= 0; i--) {
                    if (i < s.length()) {
                        if (s.charAt(i) == SPACING_CHAR && i != 3 && i != 7 && i != 10) {
                            s.delete(i, i + 1);
                        }
                    }
                }
                Logger.d("sLen2 " + sLen);
                Logger.d("s2 " + s.toString());

                // Inserts in ascending order, so each earlier insert moves later digits into
                // place. For example, "5321234" becomes "532 1234" and then "532 123 4".
                if (3 < s.length()) {
                    if (s.charAt(3) != SPACING_CHAR) {
                        s.insert(3, String.valueOf(SPACING_CHAR));
                    }
                }

                if (7 < s.length()) {
                    if (s.charAt(7) != SPACING_CHAR) {
                        s.insert(7, String.valueOf(SPACING_CHAR));
                    }
                }
                if (10 < s.length()) {
                    if (s.charAt(10) != SPACING_CHAR) {
                        s.insert(10, String.valueOf(SPACING_CHAR));
                    }
                }
            }
            Logger.d("sLen3 " + sLen);
            Logger.d("s3 " + s.toString());
        }
    }
}
