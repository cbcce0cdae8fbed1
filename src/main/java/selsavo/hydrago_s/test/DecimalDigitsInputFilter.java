package selsavo.hydrago_s.test;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.DecimalFormatSymbols;

public class DecimalDigitsInputFilter implements InputFilter {

    private final int decimalDigits;
    private char separator;

    public DecimalDigitsInputFilter(int decimalDigits) {
        this.decimalDigits = decimalDigits;
        DecimalFormatSymbols decimalFormatSymbols= DecimalFormatSymbols.getInstance();
        separator = decimalFormatSymbols.getDecimalSeparator(); // '.' or ','
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Only the first typed character is checked; the separator the default locale does not use
        // is rejected.
        if(separator == ',' && source.length() > 0 && source.charAt(0) == '.'){
            return "";
        }
        if(separator == '.' && source.length() > 0 && source.charAt(0) == ','){
            return "";
        }
        // Stays -1 when dest has no separator outside the replaced range dstart..dend; the first
        // '.' or ',' counts, whatever the locale.
        int dotPos = -1;
        int lenDest = dest.length();
        for (int i = 0; i < lenDest; i++) {
            char c = dest.charAt(i);
            if (((c == '.')||(c == ',')) && (i < dstart || i >= dend)) {
                dotPos = i;
                break;
            }
        }
        if (dotPos >= 0) {
            // A separator is already present, so no second one is allowed
            String inserted = source.subSequence(start, end).toString();
            if ((inserted.contains("."))||(inserted.contains(","))){
                return "";
            }
            // Edits before the separator are not limited
            if (dend <= dotPos) {
                return null;
            }
            // Counts the decimals after the edit: with decimalDigits 2, typing one digit into
            // "1.23" gives 4 - 1 - 1 + 1 = 3, which exceeds 2, so the edit is dropped.
            if (lenDest - dotPos - 1 - (dend - dstart) + (end - start) > decimalDigits) {
                return "";
            }
        }

        return null;
    }
}
