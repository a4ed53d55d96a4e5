/*
 * Feeds CitySearch.parse a small tab-separated table and runs CitySearch.search on it with a limit
 * of ten. Columns are name, Hebrew name, country, region, region code, latitude, longitude, zone,
 * a number and optional pipe-separated aliases.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

public class CitySearchTest {

    /**
     * The Broken row's latitude is not a number, so parse drops it and four cities remain; the
     * Texas Paris row has no trailing tab and still parses.
     */
    private static final String ROWS =
            "Paris\tפריז\tFR\tÎle-de-France\tIDF\t48.85\t2.35\tEurope/Paris\t2100000\t\n"
            + "Paris\t\tUS\tTexas\tTX\t33.66\t-95.55\tAmerica/Chicago\t25000\n"
            + "Parsippany\t\tUS\tNew Jersey\tNJ\t40.86\t-74.43\tAmerica/New_York\t53000\t\n"
            + "New York City\tניו יורק\tUS\tNew York\tNY\t40.71\t-74.01\tAmerica/New_York\t8800000\tnyc|big apple\n"
            + "Broken\t\tUS\t\t\tnot-a-number\t0\tUTC\t0\n";

    private static List<CitySearch.City> search(String query) throws Exception {
        return CitySearch.search(CitySearch.parse(new StringReader(ROWS)), query, 10);
    }

    @Test
    public void parsesRowsAndSkipsMalformedOnes() throws Exception {
        List<CitySearch.City> all = CitySearch.parse(new StringReader(ROWS));
        assertEquals(4, all.size());
        assertEquals("America/Chicago", all.get(1).zone);
        // New York City's alias field "nyc|big apple" splits on the pipe into two keys.
        assertEquals(2, all.get(3).aliasKeys.length);
    }

    @Test
    public void queryRules() throws Exception {
        assertTrue(search("  ").isEmpty());
        // A comma pins the place part: a region code or a country.
        assertEquals(1, search("paris, tx").size());
        assertEquals("Texas", search("paris, tx").get(0).region);
        assertEquals("FR", search("paris, france").get(0).country);
        // Without a comma, trailing words may be the place.
        assertEquals("Parsippany", search("parsippany nj").get(0).name);
        // Hebrew names and aliases match; an exact name beats a prefix.
        assertEquals("New York City", search("ניו יורק").get(0).name);
        assertEquals("New York City", search("nyc").get(0).name);
        List<CitySearch.City> par = search("par");
        // "par" starts Paris, Paris and Parsippany, and no other name.
        assertEquals(3, par.size());
        assertEquals("Paris", search("paris").get(0).name);
        assertEquals("New York City", search("york").get(0).name);
    }
}
