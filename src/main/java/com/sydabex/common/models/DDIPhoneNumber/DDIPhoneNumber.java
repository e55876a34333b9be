package com.sydabex.common.models.DDIPhoneNumber;

/**
 * A dial-in number of the conference service: its country, number, type ("GEO" for a toll
 * number, "FRE" for a toll-free one), a comment, and whether it is shown to users.
 */
public class DDIPhoneNumber {
    private final String countryCode;
    private final String country;
    private final String phoneNumber;
    private final String type;
    private final String comment;
    private final boolean displayed;

    public DDIPhoneNumber(String countryCode, String country, String phoneNumber, String type, String comment, boolean displayed) {
        this.countryCode = countryCode;
        this.country = country;
        this.phoneNumber = phoneNumber;
        this.type = type;
        this.comment = comment;
        this.displayed = displayed;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountry() {
        return country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getType() {
        return type;
    }

    public String getComment() {
        return comment;
    }

    public boolean getDisplayed() {
        return displayed;
    }
}
