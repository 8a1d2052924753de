/*
 * Checks RegUtil's mobile-number and e-mail patterns against inputs that must pass and inputs that
 * must fail.
 */
package com.ixsaza.shike.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RegUtilTest {

    @Test
    public void mobileNumbersAreElevenDigitsFrom13To19() {
        assertTrue(RegUtil.isMobileNO("13800138000"));
        // isMobileNO accepts a StringBuilder as well as a String.
        assertTrue(RegUtil.isMobileNO(new StringBuilder("19912345678")));
        // Rejected: a 12 prefix, 10 digits, 12 digits, and a letter in place of a digit.
        assertFalse(RegUtil.isMobileNO("12800138000"));
        assertFalse(RegUtil.isMobileNO("1380013800"));
        assertFalse(RegUtil.isMobileNO("138001380001"));
        assertFalse(RegUtil.isMobileNO("1380013800a"));
    }

    @Test
    public void emailsNeedNameAtDomainDotTld() {
        assertTrue(RegUtil.isEmail("a.b@mail.example.com"));
        // Rejected: a domain without a dot, and a space in the name.
        assertFalse(RegUtil.isEmail("ab@example"));
        assertFalse(RegUtil.isEmail("a b@example.com"));
    }
}
