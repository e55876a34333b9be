/*
 * Supplies one shared comparator for sorting dial-in numbers, treating null fields as empty text.
 */
package com.sydabex.common.models.DDIPhoneNumber;

import java.util.Comparator;

/**
 * Orders dial-in numbers by country, then toll before toll-free, then by number.
 */
public class DDIPhoneNumberComparator {

    public static final Comparator<DDIPhoneNumber> COMPARATOR = new Comparator<DDIPhoneNumber>() {
        @Override
        public int compare(DDIPhoneNumber a, DDIPhoneNumber b) {
            int result = text(a.getCountry()).compareToIgnoreCase(text(b.getCountry()));
            if (result == 0) {
                // The arguments are swapped to sort type descending, so "GEO" comes before "FRE".
                result = text(b.getType()).compareTo(text(a.getType()));
            }
            return result != 0 ? result : text(a.getPhoneNumber()).compareTo(text(b.getPhoneNumber()));
        }
    };

    /**
     * Null becomes "", so null fields sort first instead of throwing.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
