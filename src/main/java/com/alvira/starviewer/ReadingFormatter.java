/*
 * Formats doubles as short strings with four significant digits and an SI prefix. Each public
 * method repeats the same steps: take the value's decimal exponent, round to four digits, carry a
 * rollover to 10000 into the exponent, then pick the first prefix whose exponent does not exceed
 * it. BuildDisplayValue returns digits, prefix and units. The other methods return only the prefix
 * or the exponent, or format digits against a given exponent.
 */
package com.alvira.starviewer;

/**
 * Handles display formatting
 */
public class ReadingFormatter {

    public static class SiPrefix {
        String prefix;
        String exponentNotation;
        int    exponent;
        double coeff;
        double invCoeff;

        public SiPrefix(String prefix, String exponentNotation, int exponent, double coeff, double invCoeff) {
            this.prefix = prefix;
            this.exponentNotation = exponentNotation;
            this.exponent = exponent;
            this.coeff = coeff;
            this.invCoeff = invCoeff;
        }
    }


    /**
     * Ordered from largest exponent to smallest; the searches take the first entry at or below the
     * value's exponent, so this order decides which prefix is used.
     */
    public static SiPrefix[] displaySiPrefixes = new SiPrefix[] {
            new SiPrefix("G",     "E+09",  9,   1E9,  1E-9),
            new SiPrefix("M",     "E+06",  6,   1E6,  1E-6),
            new SiPrefix("K",     "E+03",  3,   1E3,  1E-3),
            new SiPrefix("k",     "E+03",  3,   1E3,  1E-3),
            new SiPrefix("",      "E+00",  0,   1,    1),
            new SiPrefix("m",     "E-03", -3,   1E-3, 1E3),
            new SiPrefix("u",     "E-06", -6,   1E-6, 1E6),
            new SiPrefix("n",     "E-09", -9,   1E-9, 1E9),
            new SiPrefix("p",     "E-12", -12,  1E-12, 1E12)
    };

    static public String BuildDisplayValue(double val, String units) {
        // For 1234.5 the exponent is 3 and the four-digit integer is 1235, giving "1.235K". Zero
        // makes log10 negative infinity, but the product still rounds to 0, which resets the
        // exponent and yields "0.000".
        int v10exponent = (int)Math.floor(Math.log10(Math.abs(val)));
        int num4decirnd = (int)Math.round(val * Math.pow(10, -v10exponent+3));
        if (num4decirnd == 0) {
            v10exponent = 0;
        }
        // Rounding can produce five digits: 9999.7 becomes 10000, which is cut to 1000 at exponent
        // 4 and shown as "10.00K".
        if ((num4decirnd > 9999) || (num4decirnd < -9999)) {
            num4decirnd /= 10;
            v10exponent++;
        }
        int prefixIndex = 0;
        for (; prefixIndex < displaySiPrefixes.length; prefixIndex++) {
            if (displaySiPrefixes[prefixIndex].exponent <= v10exponent) {
                //found the first prefix needed to carry the value to the right - we can move on
                break;
            }
        }
        // Values below the smallest prefix fall through the loop and take it with a negative
        // remainder.
        if (prefixIndex >= displaySiPrefixes.length) prefixIndex = displaySiPrefixes.length - 1;
        int v10remainder = v10exponent - displaySiPrefixes[prefixIndex].exponent;

        Boolean isNeg = num4decirnd < 0;
        int absNum4DecimalPlaces = Math.abs(num4decirnd);
        StringBuilder sb = new StringBuilder();
        sb.append(absNum4DecimalPlaces);
        while (sb.length() < 4) {
            sb.insert(0, '0');
        }
        // For 1.5E-14 the remainder is -2, so "1500" becomes "0.01500", cut to "0.015p".
        if (v10remainder < 0) {
            for (int i = 0; i < -v10remainder-1; i++) {
                sb.insert(0, '0');
            }
            sb.insert(0, "0.");
        }
        else {
            // Remainder 1 turns 4560 into "45.60", so 0.0456 shows as "45.60m". Remainders of 3 or
            // more occur only above the largest prefix; they pad with zeros and place no point.
            if (v10remainder < 3) {
                sb.insert(v10remainder+1,'.');
            }
            else {
                for (int i = 0; i < v10remainder-3; i++) {
                    sb.append('0');
                }
            }
        }

        // Truncate before adding the sign so the sign does not count toward the length
        sb.delete( 5, sb.length());
        if (isNeg) {
            sb.insert(0, '-');
        }
        sb.append(displaySiPrefixes[prefixIndex].prefix);
        sb.append(units);
        return(sb.toString());
    }

    /**
     * Uses the caller's exponent rather than the value's own, so labels sharing one exponent share
     * one prefix, and adds no prefix or units. With exponent 3, the value 5 becomes "0.005".
     */
    static public String BuildYLabelsDisplayValue(double val, int v10exponent) {
        int num4decirnd = (int)Math.round(val * Math.pow(10, -v10exponent+3));
        if (num4decirnd == 0) {
            v10exponent = 0;
        }
        if ((num4decirnd > 9999) || (num4decirnd < -9999)) {
            num4decirnd /= 10;
            v10exponent++;
        }
        int prefixIndex = 0;
        for (; prefixIndex < displaySiPrefixes.length; prefixIndex++) {
            if (displaySiPrefixes[prefixIndex].exponent <= v10exponent) {
                //found the first prefix needed to carry the value to the right - we can move on
                break;
            }
        }
        if (prefixIndex >= displaySiPrefixes.length) prefixIndex = displaySiPrefixes.length - 1;
        int v10remainder = v10exponent - displaySiPrefixes[prefixIndex].exponent;

        Boolean isNeg = num4decirnd < 0;
        int absNum4DecimalPlaces = Math.abs(num4decirnd);
        StringBuilder sb = new StringBuilder();
        sb.append(absNum4DecimalPlaces);
        while (sb.length() < 4) {
            sb.insert(0, '0');
        }
        if (v10remainder < 0) {
            for (int i = 0; i < -v10remainder-1; i++) {
                sb.insert(0, '0');
            }
            sb.insert(0, "0.");
        }
        else {
            if (v10remainder < 3) {
                sb.insert(v10remainder+1,'.');
            }
            else {
                for (int i = 0; i < v10remainder-3; i++) {
                    sb.append('0');
                }
            }
        }

        // Truncate before adding the sign so the sign does not count toward the length
        sb.delete( 5, sb.length());
        if (isNeg) {
            sb.insert(0, '-');
        }
        return(sb.toString());
    }

    /**
     * Returns only the prefix that BuildDisplayValue would attach for the same value.
     */
    public static String getPrefixUnit (double val) {
        int v10exponent = (int)Math.floor(Math.log10(Math.abs(val)));
        int num4decirnd = (int)Math.round(val * Math.pow(10, -v10exponent+3));
        if (num4decirnd == 0) {
            v10exponent = 0;
        }
        if ((num4decirnd > 9999) || (num4decirnd < -9999)) {
            num4decirnd /= 10;
            v10exponent++;
        }
        int prefixIndex = 0;
        for (; prefixIndex < displaySiPrefixes.length; prefixIndex++) {
            if (displaySiPrefixes[prefixIndex].exponent <= v10exponent) {
                //found the first prefix needed to carry the value to the right - we can move on
                break;
            }
        }
        if (prefixIndex >= displaySiPrefixes.length) prefixIndex = displaySiPrefixes.length - 1;
        return displaySiPrefixes[prefixIndex].prefix;
    }


    /**
     * Passing this result to BuildYLabelsDisplayValue gives the same digits that BuildDisplayValue
     * produces for that value.
     */
    public static int getExponent (double val) {
        int v10exponent = (int)Math.floor(Math.log10(Math.abs(val)));
        int num4decirnd = (int)Math.round(val * Math.pow(10, -v10exponent+3));
        if (num4decirnd == 0) {
            v10exponent = 0;
        }
        if ((num4decirnd > 9999) || (num4decirnd < -9999)) {
            num4decirnd /= 10;
            v10exponent++;
        }
        return v10exponent;
    }



}
