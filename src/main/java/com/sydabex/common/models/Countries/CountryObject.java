/*
 * An immutable value holding one country's name, dialling prefix, prefix number and ISO code.
 * Equality and hashing decide how instances match in collections, and toString gives the label
 * shown in lists.
 */
package com.sydabex.common.models.Countries;

/**
 * A country of the dial lists: its name, its dialling prefix ("+44"), the prefix's number and
 * its ISO code ("GB").
 */
public class CountryObject {
    private final String countryName;
    private final String countryPrefix;
    private final String countryPrefixID;
    private final String countryCode;

    public CountryObject(String countryName, String countryPrefix, String countryPrefixID, String countryCode) {
        this.countryName = countryName;
        this.countryPrefix = countryPrefix;
        this.countryPrefixID = countryPrefixID;
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryPrefix() {
        return countryPrefix;
    }

    public String getCountryPrefixID() {
        return countryPrefixID;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CountryObject)) {
            return false;
        }
        CountryObject other = (CountryObject) o;
        // Equal objects must match on name, prefix and code; countryPrefixID takes no part in the
        // comparison.
        return eq(countryName, other.countryName) && eq(countryPrefix, other.countryPrefix) && eq(countryCode, other.countryCode);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Only code and name feed the hash, and equals compares both, so equal objects always
        // share a hash. For example, two "GB" entries with the same name hash alike even when
        // their prefixes differ.
        return (countryCode != null ? countryCode.hashCode() : 0) * 31 + (countryName != null ? countryName.hashCode() : 0);
    }

    /** How the country shows in a list. */
    @Override
    public String toString() {
        // With a null or empty prefix only the name shows; otherwise the prefix follows in
        // brackets, as in "United Kingdom (+44)".
        return countryPrefix == null || countryPrefix.isEmpty() ? countryName : countryName + " (" + countryPrefix + ")";
    }
}
