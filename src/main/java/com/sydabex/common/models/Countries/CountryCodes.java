package com.sydabex.common.models.Countries;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The countries one can dial: every region with a calling code, named in the device's language
 * and sorted by name.
 */
public class CountryCodes {

    private static List<CountryObject> countries;

    public static synchronized List<CountryObject> getListCountryCodes() {
        if (countries == null) {
            PhoneNumberUtil phoneNumbers = PhoneNumberUtil.getInstance();
            List<CountryObject> list = new ArrayList<>();
            for (String region : phoneNumbers.getSupportedRegions()) {
                String prefix = String.valueOf(phoneNumbers.getCountryCodeForRegion(region));
                list.add(new CountryObject(new Locale("", region).getDisplayCountry(), "+" + prefix, prefix, region));
            }
            final Collator collator = Collator.getInstance();
            Collections.sort(list, (a, b) -> collator.compare(a.getCountryName(), b.getCountryName()));
            countries = list;
        }
        return countries;
    }

    /** The country of an ISO code (any case), or null. */
    public static CountryObject getByCode(String code) {
        if (code == null) {
            return null;
        }
        for (CountryObject country : getListCountryCodes()) {
            if (country.getCountryCode().equalsIgnoreCase(code)) {
                return country;
            }
        }
        return null;
    }
}
