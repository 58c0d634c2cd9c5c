/*
 * Checks that the country list keeps Russia, Tajikistan and Turkmenistan at positions 183, 220 and
 * 229 in English, Russian, Tajik and Turkmen. Each expected name is the JDK's own display name for
 * that locale. The same positions must map to the single phone codes 7, 992 and 993.
 */
package ru.torronor.torronor.managers;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class CountryManagerTest {

    /**
     * RegPhoneFragment selects these positions for its flavors, whatever the language.
     */
    @Test
    public void flavorPositionsHoldInEveryLocale() {
        for (Locale locale : new Locale[]{Locale.ENGLISH, new Locale("ru"), new Locale("tg"), new Locale("tk")}) {
            String[] countries = CountryManager.getCountries(locale);
            assertEquals(new Locale("", "RU").getDisplayCountry(locale), countries[183]);
            assertEquals(new Locale("", "TJ").getDisplayCountry(locale), countries[220]);
            assertEquals(new Locale("", "TM").getDisplayCountry(locale), countries[229]);
        }
        assertArrayEquals(new String[]{"7"}, CountryManager.getPhoneCodes(183));
        assertArrayEquals(new String[]{"992"}, CountryManager.getPhoneCodes(220));
        assertArrayEquals(new String[]{"993"}, CountryManager.getPhoneCodes(229));
    }
}
