/*
 * Accepts an edit only if the text it would produce parses as an integer between the two bounds.
 */
package com.qualanor.airbuddy.util;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {

    public RangeInputFilter(String min, String max) {
        // Bounds that do not parse throw NumberFormatException from the constructor.
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence src, int start,
                               int end, Spanned dst, int dstart, int dend) {

        try {
            // Rebuilds the would-be text: drop the replaced range, then insert src at dstart;
            // typing "3" at the end of "12" gives "123".
            String deleteMinus = dst.toString().substring(0, dstart)
                                 + dst.toString().substring(dend, dst.toString().length());

            String added = deleteMinus.substring(0, dstart)
                           + src.toString() + deleteMinus.substring(dstart, deleteMinus.length());


            int input = Integer.parseInt(added);

            // Null keeps the edit; returning "" discards it, so clearing the field, which gives an
            // unparsable "", is rejected too.
            if (isInRange(min, max, input)) return null;

        } catch (NumberFormatException nfe) {
            return "";
        }

        return "";
    }

    // The bounds may be given in either order
    private boolean isInRange(int boundA, int boundB, int value) {
        return boundB > boundA ? value >= boundA && value <= boundB : value >= boundB && value <= boundA;
    }
    private int max;
    private int min;
}
