/*
 * Input filter that builds the text an edit would produce and accepts the edit only if that text
 * matches a digits, optional dot, digits pattern.
 */
package util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/** Lets a field hold at most the given digits before and after the decimal point. */
public class DecimalDigitsInputFilter implements InputFilter {
    private final Pattern pattern;

    public DecimalDigitsInputFilter(int digitsBeforeDot, int digitsAfterDot) {
        pattern = Pattern.compile("[0-9]{0," + digitsBeforeDot + "}(\\.[0-9]{0," + digitsAfterDot + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Splices the incoming text into the current text; with limits (3, 2), typing 5 at the end
        // of 12.34 gives 12.345, which breaks the two-decimal limit.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        // Returning null keeps the edit; returning the span being replaced keeps the old text, so
        // a rejected insertion inserts nothing.
        return pattern.matcher(result).matches() ? null : dest.subSequence(dstart, dend);
    }
}
