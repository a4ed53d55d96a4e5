/*
 * Checks HebrewText's numerals and dates, and the Omer count and sefirah from OmerText and
 * Transliteration, against fixed expected strings. The Hebrew expectations are Unicode escapes
 * compared character by character, so any change in a mark, a space or the word order fails.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hebrew numerals and dates, and the Omer count in Hebrew, English and transliteration. */
public class HebrewWordsTest {

    @Test
    public void numeralsAvoidTheDivineNameAndMarkTheLastLetter() {
        // Single-letter and multi-letter results end with different marks. Each number is compared
        // as a whole string.
        assertEquals("\u05d0\u05f3", HebrewText.number(1));
        assertEquals("\u05d8\u05f4\u05d5", HebrewText.number(15));
        assertEquals("\u05e7\u05d8\u05f4\u05d6", HebrewText.number(116));
        assertEquals("\u05ea\u05e9\u05e4\u05f4\u05d4", HebrewText.number(5785));
        // A date is day, month and year numerals joined by spaces.
        assertEquals("\u05d9\u05f4\u05d3 \u05d0\u05d3\u05e8 \u05d1\u05f3 \u05ea\u05e9\u05e4\u05f4\u05d3",
                HebrewText.date(HebDateTime.of(5784, HebMonth.AdarII, 14)));
    }

    @Test
    public void hebrewCountByNusach() {
        // count and weeks are shared pieces. The nusachim differ only in the closing word and in
        // where it goes.
        String count = "\u05d4\u05d9\u05d5\u05dd \u05e9\u05dc\u05e9\u05d4 \u05d5\u05e9\u05dc\u05e9\u05d9\u05dd \u05d9\u05d5\u05dd";
        String weeks = ", \u05e9\u05d4\u05dd \u05d0\u05e8\u05d1\u05e2\u05d4 \u05e9\u05d1\u05d5\u05e2\u05d5\u05ea"
                + " \u05d5\u05d7\u05de\u05e9\u05d4 \u05d9\u05de\u05d9\u05dd";
        // The one-argument overload and Sefard put the closing word after the weeks, but differ in
        // that word. Edot Hamizrach puts the default's closing word before the weeks.
        assertEquals(count + weeks + " \u05dc\u05e2\u05d5\u05de\u05e8", OmerText.hebrew(33));
        assertEquals(count + weeks + " \u05d1\u05e2\u05d5\u05de\u05e8", OmerText.hebrew(33, OmerText.Nusach.SEFARD));
        assertEquals(count + " \u05dc\u05e2\u05d5\u05de\u05e8" + weeks,
                OmerText.hebrew(33, OmerText.Nusach.EDOT_HAMIZRACH));
        // 12 days make one week and five days, here with the default nusach.
        assertEquals("\u05d4\u05d9\u05d5\u05dd \u05e9\u05e0\u05d9\u05dd \u05e2\u05e9\u05e8 \u05d9\u05d5\u05dd,"
                + " \u05e9\u05d4\u05dd \u05e9\u05d1\u05d5\u05e2 \u05d0\u05d7\u05d3 \u05d5\u05d7\u05de\u05e9\u05d4"
                + " \u05d9\u05de\u05d9\u05dd \u05dc\u05e2\u05d5\u05de\u05e8", OmerText.hebrew(12));
        // Lag BaOmer is hod shebehod.
        assertEquals("\u05d4\u05d5\u05d3 \u05e9\u05d1\u05d4\u05d5\u05d3", OmerText.sefirah(33));
    }

    @Test
    public void englishAndTransliteratedCounts() {
        // English uses "day" for 1, then "is" or "are" before the weeks according to their number,
        // as 7 and 42 show.
        assertEquals("Today is one day of the Omer.", OmerText.english(1));
        assertEquals("Today is seven days, which is one week, of the Omer.", OmerText.english(7));
        assertEquals("Today is forty-two days, which are six weeks, of the Omer.", OmerText.english(42));
        // The nusach sets the word order and the style sets the pronunciation. The Edot Hamizrach
        // count places la'omer before the weeks.
        assertEquals("Hayom sh'loshoh ush'loshim yom, shehaym arbo'oh shovu'os vachamishoh yomim lo'omer",
                Transliteration.omerCount(33, OmerText.Nusach.ASHKENAZ, Transliteration.Style.ASHKENAZI));
        assertEquals("Hayom achad asar yom la'omer, shehem shavua echad v'arba'a yamim",
                Transliteration.omerCount(11, OmerText.Nusach.EDOT_HAMIZRACH, Transliteration.Style.SEPHARDI));
        // Day 10 in the Sephardi style.
        assertEquals("Tiferet sheb'Gevurah", Transliteration.sefirah(10, Transliteration.Style.SEPHARDI));
    }
}
