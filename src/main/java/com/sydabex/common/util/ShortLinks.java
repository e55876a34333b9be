package com.sydabex.common.util;

/**
 * The links of an invitation, as they are sent.
 */
public class ShortLinks {
    public String webLink;
    public String globalNumLink;
    public String audioLink;
    public String phoneNumber;
}
