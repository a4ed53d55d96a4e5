package com.pelvemex.sunsettimer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The bundled list of world places (cities.tsv): names, coordinates and time
 * zones, with a small local search over names, Hebrew names and aliases.
 * <p>
 * Query syntax: "name, place" splits the query at the comma and requires the
 * place part to match; without a comma, each trailing run of words may also
 * be read as the place ("parsippany nj"), at a small cost in rank.
 * <p>
 * The search function is pure and static so it is unit testable without an
 * Android context.
 */
public final class CitySearch {

    /**
     * One bundled place. All search keys are derived in the constructor, so a search never
     * normalizes a city name, only the query.
     */
    public static final class City {
        public final String name;
        /** Native (Hebrew) name, or empty. */
        public final String hebrewName;
        /** ISO 3166-1 alpha-2 country code. */
        public final String country;
        /** Region/state name, or empty. */
        public final String region;
        public final double lat;
        public final double lon;
        /** IANA time zone id, e.g. "Asia/Jerusalem". */
        public final String zone;
        /** Population (0 if unknown). */
        public final int population;

        /** Search keys, computed once at parse time. */
        final String key;
        final String hebrewKey;   // with niqqud stripped
        final String[] aliasKeys;
        final String regionKey;
        final String regionCode;  // lowercased
        final String countryKey;

        City(String name, String hebrewName, String country, String region,
                String iso2, double lat, double lon, String zone, int population,
                String aliases) {
            this.name = name;
            this.hebrewName = hebrewName;
            this.country = country;
            this.region = region;
            this.lat = lat;
            this.lon = lon;
            this.zone = zone;
            this.population = population;
            this.key = normalize(name);
            this.hebrewKey = normalize(hebrewName);
            // An empty field gives no aliases rather than one empty key. Aliases are separated by
            // "|", e.g. "nyc|big apple" gives two keys.
            String[] aliasForms = aliases.isEmpty() ? new String[0] : aliases.split("\\|");
            this.aliasKeys = new String[aliasForms.length];
            for (int i = 0; i < aliasForms.length; i++) {
                this.aliasKeys[i] = normalize(aliasForms[i]);
            }
            this.regionKey = normalize(region);
            this.regionCode = iso2.toLowerCase(Locale.ROOT);
            // The country key always uses English names, so "germany" finds German places whatever
            // the device language is.
            this.countryKey = normalize(countryName(country, Locale.ENGLISH));
        }

        /** The name to show the user: native where they asked for it and we have it. */
        public String displayName(boolean preferHebrew) {
            return preferHebrew && !hebrewName.isEmpty() ? hebrewName : name;
        }
    }

    private static final String TAG = "CitySearch";
    private static volatile List<City> cities;

    private CitySearch() {
    }

    /** Human country name for display, e.g. "US" to "United States". */
    public static String countryName(String iso2, Locale locale) {
        if (iso2 == null || iso2.isEmpty()) {
            return "";
        }
        // Falls back to the code itself when the platform has no name for it.
        String name = new Locale("", iso2).getDisplayCountry(locale);
        return name.isEmpty() ? iso2 : name;
    }

    /** Loads the whole dataset once; results are cached for the process. */
    public static List<City> load(Context context) {
        // Double-checked load. The volatile field is read once into a local, so the fast path
        // never takes the lock.
        List<City> result = cities;
        if (result != null) {
            return result;
        }
        // Re-checked under the lock so that two first callers parse the file only once.
        synchronized (CitySearch.class) {
            if (cities != null) {
                return cities;
            }
            try (Reader reader = new InputStreamReader(
                    context.getAssets().open("cities.tsv"), StandardCharsets.UTF_8)) {
                cities = parse(reader);
            } catch (IOException e) {
                Log.e(TAG, "Could not read the city list", e);
                // A failed read is not cached. The field stays null, so the next call tries the
                // asset again.
                return Collections.emptyList();
            }
            return cities;
        }
    }

    static List<City> parse(Reader source) throws IOException {
        // This is only an initial capacity. The list grows past it if the file is longer.
        List<City> result = new ArrayList<>(36000);
        BufferedReader reader = new BufferedReader(source, 1 << 16);
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 keeps trailing empty fields, so a row ending in an empty alias column still
            // has its tenth field.
            String[] fields = line.split("\t", -1);
            // Rows need at least nine columns. The tenth (aliases) is optional.
            if (fields.length < 9) {
                continue;
            }
            try {
                result.add(new City(fields[0], fields[1], fields[2], fields[3], fields[4],
                        Double.parseDouble(fields[5]), Double.parseDouble(fields[6]),
                        fields[7], Integer.parseInt(fields[8]),
                        fields.length > 9 ? fields[9] : ""));
            } catch (NumberFormatException ignored) {
                // Skip the malformed record.
            }
        }
        return result;
    }

    /** Characters dropped entirely by {@link #normalize}, so "ha'dvir" stays one word. */
    private static final String APOSTROPHES = "'`\".\u2018\u2019\u02BB\u02BC\u02BE\u02BF\u05F3\u05F4";

    /**
     * Returns at most limit cities, best first, and an empty list for a blank query. Within a
     * score, cities keep their order in source.
     */
    public static List<City> search(List<City> source, String rawQuery, int limit) {
        List<City> matches = new ArrayList<>();
        String query = normalize(rawQuery);
        if (query.isEmpty()) {
            return matches;
        }

        // Parse the query into alternative (name, place) readings. A "," pins
        // the boundary hard; otherwise the whole query is a name, and each
        // trailing run of words (the last word alone first) is a candidate place.
        List<String[]> parses = new ArrayList<>();
        // The comma is looked for in the raw query because normalize turns it into a space.
        int comma = rawQuery.indexOf(',');
        if (comma >= 0) {
            parses.add(new String[] {
                    normalize(rawQuery.substring(0, comma)),
                    normalize(rawQuery.substring(comma + 1))});
        } else {
            parses.add(new String[] {query, ""});
            // For "new york ny" this adds ("new york", "ny") and then ("new", "york ny").
            String[] words = query.split(" ");
            for (int i = words.length - 1; i >= 1; i--) {
                parses.add(new String[] {
                        join(words, 0, i), join(words, i, words.length)});
            }
        }

        // One tier per score; lower scores list first.
        List<List<City>> tiers = new ArrayList<>();
        // The worst possible score is 6: a later-word match (4), +1 for an alias, +1 for a soft
        // place boundary. So 8 tiers hold every match.
        for (int i = 0; i < 8; i++) {
            tiers.add(new ArrayList<>());
        }
        for (City city : source) {
            int best = Integer.MAX_VALUE;
            for (int p = 0; p < parses.size(); p++) {
                String namePart = parses.get(p)[0];
                String placePart = parses.get(p)[1];
                // A query such as ", fr" has no name part and matches nothing under that reading.
                if (namePart.isEmpty()) {
                    continue;
                }
                int score = Math.min(nameScore(city.key, namePart),
                        nameScore(city.hebrewKey, namePart));
                // An alias match ranks just below the same match on the name.
                for (String alias : city.aliasKeys) {
                    int as = nameScore(alias, namePart);
                    if (as != Integer.MAX_VALUE) {
                        // Alias scores become 1, 3 or 5, each just below the same kind of match on
                        // the name.
                        score = Math.min(score, as + 1);
                    }
                }
                if (score == Integer.MAX_VALUE) {
                    continue;
                }
                if (!placePart.isEmpty()) {
                    if (!placeMatches(city, placePart)) {
                        continue;
                    }
                    // Only readings guessed from word boundaries pay the extra point. The comma
                    // reading and the whole-query reading (index 0) never do.
                    if (p > 0) {
                        score++; // a soft boundary is a guess; a comma isn't
                    }
                }
                best = Math.min(best, score);
            }
            // Cities that matched no reading keep MAX_VALUE and are dropped here.
            if (best < tiers.size()) {
                tiers.get(best).add(city);
            }
        }
        for (List<City> tier : tiers) {
            for (City city : tier) {
                if (matches.size() >= limit) {
                    return matches;
                }
                matches.add(city);
            }
        }
        return matches;
    }

    /**
     * How a name key relates to the name part: 0 for an exact match, 2 for a
     * prefix, 4 for a match at the start of a later word, MAX for no match.
     */
    private static int nameScore(String key, String query) {
        if (key.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        if (key.equals(query)) {
            return 0;
        }
        if (key.startsWith(query)) {
            return 2;
        }
        // A space before the query keeps this to word starts. "york" matches "new york" but not
        // "yorkshire", which is a prefix match anyway.
        if (key.contains(" " + query)) {
            return 4;
        }
        return Integer.MAX_VALUE;
    }

    private static boolean placeMatches(City c, String p) {
        // The place part is already normalized (lowercase), so region codes compare exactly and
        // ISO country codes ignore case. "nj", "us", "new j" and "united" all match a New Jersey
        // city.
        return c.regionCode.equals(p)
                || c.country.equalsIgnoreCase(p)
                // Region and country names match by prefix.
                || (!c.regionKey.isEmpty() && c.regionKey.startsWith(p))
                || c.countryKey.startsWith(p)
                // Common abbreviations.
                || ("usa".equals(p) && "US".equals(c.country))
                || ("uk".equals(p) && "GB".equals(c.country));
    }

    private static String join(String[] words, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(words[i]);
        }
        return sb.toString();
    }

    /** "Region, country" without repeating a city that is its own region. */
    public static String where(String name, String region, String country, Locale locale) {
        String countryName = countryName(country, locale);
        // A region equal to the city name is left out, e.g. Singapore shows just the country.
        if (region != null && !region.isEmpty() && !region.equals(name)) {
            return countryName.isEmpty() ? region : region + ", " + countryName;
        }
        return countryName;
    }

    /**
     * Folds text to the key space the names use: decomposed, non-spacing
     * marks dropped (so niqqud and accents vanish), apostrophes and dots
     * removed, letters lowercased, and every run of other non-alphanumeric
     * characters turned into a single space, with no leading or trailing space.
     */
    static String normalize(String text) {
        if (text == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(decomposed.length());
        boolean space = true; // also trims the leading edge
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            int type = Character.getType(c);
            // Marks and apostrophes are skipped without ending a word. "Zürich" gives "zurich",
            // "St. Louis" gives "st louis", and "Ha'Dvir-Street" gives "hadvir street".
            if (type == Character.NON_SPACING_MARK
                    || APOSTROPHES.indexOf(c) >= 0) {
                continue; // transparent: keeps "ha'dvir" whole
            }
            if (Character.isLetterOrDigit(c)) {
                out.append(Character.toLowerCase(c));
                space = false;
            } else if (!space) {
                out.append(' ');
                space = true;
            }
        }
        int end = out.length();
        // Runs of separators collapse to one space, so at most one trailing space can be left to
        // cut.
        if (end > 0 && out.charAt(end - 1) == ' ') {
            out.setLength(end - 1);
        }
        return out.toString();
    }
}
