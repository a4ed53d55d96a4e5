/*
 * Builds a fixed, ordered list of review entries and hands it out. Each entry pairs an id and an
 * area label with a title, a body text and optional sources. build() assembles the list on the
 * first call to all(), which wraps it as unmodifiable and caches it in a static field under the
 * class lock; byId() searches that same cached list. Each Item fingerprints its own title, text
 * and source when it is constructed, using the first eight hex digits of a SHA-256 digest, so any
 * change of wording changes that fingerprint while the id and area do not affect it. A few bodies
 * call OmerText and Transliteration while the list is built, so their wording, and their
 * fingerprints, depend on what those calls return at that moment.
 */
package com.pelvemex.sunsettimer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The plain-language descriptions of what the app does and assumes, each with its area, the
 *  sources it relies on where given, and a short hash of its wording. */
final class ReviewItems {

    /**
     * Area labels shared by the entries below. An entry keeps its label in Item.area, but the
     * label is not fed into the hash, so editing a label's wording leaves every entry's
     * fingerprint as it was.
     */
    static final String ZMANIM = "Zmanim";
    static final String OMER = "Sefiras HaOmer";
    static final String REMINDERS = "Reminders";
    static final String DATES = "Yahrzeits and Hebrew birthdays";
    static final String KASHRUS = "Meat and milk";
    static final String DAVENING = "Davening on Today";
    /**
     * Used by the calendar.* ids and also by minhag.chabad and learning.chitas, so an id's prefix
     * does not always match its area; code that groups entries should read Item.area rather than
     * parse the id.
     */
    static final String CALENDAR = "Calendar";
    static final String HOLY = "Alarms on Shabbos and Yom Tov";
    /**
     * Every entry given this area has an id starting with "why.", and no "why." id uses another
     * area.
     */
    static final String EXPLANATIONS = "Show the why";

    /**
     * Cache for all(). It stays null until the first successful build and is written only inside
     * the synchronized all(). The local variable of the same name inside build() shadows it, so
     * build() never touches this field.
     */
    private static List<Item> all;

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private ReviewItems() {}

    /** All items, built once on first use. */
    synchronized static List<Item> all() {
        // The null check makes build() run only once; if build() throws, for example from one of
        // the OmerText or Transliteration calls, the field stays null and the next call tries
        // again. The unmodifiable wrapper makes add or remove by a caller throw
        // UnsupportedOperationException, so the shared cached list cannot be changed through it.
        if (all == null) all = java.util.Collections.unmodifiableList(build());
        return all;
    }

    /**
     * Linear search through all(), so the first lookup also triggers the build. The first entry
     * whose id matches wins, so if an id were added twice the later entry could never be reached
     * here. An unknown id, or a null one (equals(null) is false for every literal id), returns
     * null, and callers must check for that.
     */
    static Item byId(String id) {
        for (Item i : all()) if (i.id.equals(id)) return i;
        return null;
    }

    /**
     * Makes a fresh list on every call and is reached only through all(). The order of the add
     * calls is the order callers see, and some texts refer to entries "above" them, so reordering
     * can make their wording read wrongly.
     */
    private static List<Item> build() {
    // Local list that shadows the static field; it is returned to all() at the end and is not
    // cached here.
    List<Item> all = new ArrayList<>();
    // ---- Zmanim --------------------------------------------------------
    all.add(new Item("zmanim.sun", ZMANIM, "Sunrise and sunset",
            "Sunrise and sunset are the sea-level times at the chosen location: the moment the top of "
            + "the sun meets a flat horizon, allowing for refraction (the sun's center 0.833° below the "
            + "horizon). The height of the place and hills or buildings on the horizon are not taken "
            + "into account.",
            "Astronomical convention (NOAA). Please say whether visible sunrise or elevation should "
            + "be offered."));
    // Source is null, so the hash input ends with a bare newline. Adding sources later changes
    // this entry's fingerprint even if the text stays the same. By the stated default, a sunrise
    // at 06:10 gives dawn at 04:58.
    all.add(new Item("zmanim.alos", ZMANIM, "Dawn (alos hashachar)",
            "Default: 72 minutes before sunrise, the same number of minutes all year. The user can "
            + "choose instead: 90 minutes before sunrise, or the sun 16.1° or 19.8° below the horizon.",
            null));
    // Worked example for the stated choices: with sunset at 19:30, the default 50 minutes gives
    // 20:20, 42 minutes gives 20:12 and 72 minutes gives 20:42. The text ties three other uses to
    // this one time, so its wording has to be kept in line with the fasts, evening reminder and
    // Omer entries below.
    all.add(new Item("zmanim.tzeis", ZMANIM, "Nightfall (tzeis hakochavim)",
            "Default: 50 minutes after sunset. The user can choose instead: 42 minutes, 72 minutes "
            + "(Rabbeinu Tam), the sun 7.083° below the horizon (three small stars) or 8.5° below. The "
            + "same time is used for the end of a fast, the evening reminders and the start of the "
            + "night for Omer counting.",
            null));
    // Worked example of the stated rule: sunrise 06:00 and sunset 19:12 make a 792-minute day, so
    // an hour is 66 minutes. Shema ends at 06:00 + 198 = 09:18 and Shacharis at 10:24. Chatzos is
    // at 12:36, mincha gedolah at 6.5 × 66 = 429 minutes (13:09), mincha ketanah at 627 minutes
    // (16:27) and plag at 709.5 minutes (17:49:30).
    all.add(new Item("zmanim.gra", ZMANIM, "Hours of the day (GRA)",
            "A halachic hour is a twelfth of the time from sunrise to sunset. Latest Shema (GRA): "
            + "end of the 3rd hour. Latest Shacharis: end of the 4th hour. Chatzos: halfway between "
            + "sunrise and sunset. Mincha gedolah: 6½ hours. Mincha ketanah: 9½ hours. Plag hamincha: "
            + "10¾ hours.",
            null));
    // Worked example: with dawn 72 minutes before a 06:00 sunrise (04:48) and the matching 72
    // minutes after a 19:12 sunset (20:24), the day is 936 minutes long and an hour is 78 minutes.
    // The Magen Avraham Shema therefore ends at 04:48 + 234 minutes = 08:42, twelve minutes before
    // the dawn-independent GRA time of 09:18.
    all.add(new Item("zmanim.mga", ZMANIM, "Hours of the day (Magen Avraham)",
            "The day runs from dawn to the matching nightfall: the same number of minutes (or seasonal "
            + "minutes) after sunset as dawn is before sunrise, or the sun the same number of degrees "
            + "below the horizon. A halachic hour is a twelfth of that. Latest Shema (MGA): end of the "
            + "3rd hour. So the MGA times follow the dawn choice, not the nightfall choice.",
            null));
    // Worked example: with sunset at 19:00, the default gives 18:42, or 18:20 for coordinates
    // inside Jerusalem. The six user choices listed here are part of the hashed text, so adding a
    // choice elsewhere also means editing this wording.
    all.add(new Item("zmanim.candles", ZMANIM, "Candle lighting",
            "Default: 18 minutes before sunset, and 40 minutes in Jerusalem (judged by coordinates "
            + "inside Jerusalem). The user can choose 15, 18, 20, 22, 30 or 40 minutes everywhere. "
            + "Shown on Fridays and on a weekday before Yom Tov.",
            "The custom of each place; 40 minutes is the long-standing Jerusalem custom."));
    // A seasonal minute is a 720th of the sunrise-to-sunset day, as the Sephardi pack entry below
    // defines it. On a 14-hour day (840 minutes) one seasonal minute is 7/6 of a clock minute, so
    // 72 seasonal minutes come to 84 clock minutes; on a 12-hour day they are exactly 72.
    all.add(new Item("zmanim.holy_end", ZMANIM, "End of Shabbos and Yom Tov",
            "Default: the same as nightfall (50 minutes after sunset unless changed). The user can "
            + "choose 42, 50, 60 or 72 minutes (Rabbeinu Tam) after sunset, 72 seasonal minutes "
            + "(Rabbeinu Tam as Rav Ovadia Yosef reckons it), or the sun 8.5° below the horizon. "
            + "Yom Kippur ends at the same time.",
            null));
    // Worked numbers for the stated definitions: on a 14-hour day, 13.5 seasonal minutes are 15.75
    // clock minutes and 72 are 84; on a 10-hour day (600 minutes) they are 11.25 and 60. The
    // source string holds the open questions, and because the source is hashed, answering them by
    // editing that string changes the fingerprint.
    all.add(new Item("zmanim.rav_ovadia", ZMANIM, "Rav Ovadia Yosef's zmanim (Sephardi pack)",
            "Offered to users whose community is Sephardi or Edot HaMizrach (listed first in setup, "
            + "and asked once when the community is switched in Settings); never set without the user "
            + "choosing it. Dawn: 72 seasonal minutes before sunrise. Nightfall: 13.5 seasonal minutes "
            + "after sunset. A seasonal minute is a 720th of the day from sunrise to sunset. Latest "
            + "Shema and Shacharis stay by the GRA (sunrise to sunset), with the Magen Avraham times "
            + "from dawn to 72 seasonal minutes after sunset. If the user ends Shabbos at Rabbeinu "
            + "Tam, it becomes 72 seasonal minutes after sunset. Candle lighting is not changed.",
            "Yalkut Yosef (Rav Yitzchak Yosef), and Yechave Daas / Yabia Omer of Rav Ovadia Yosef. "
            + "Please check: dawn at 72 seasonal minutes; nightfall at 13.5 seasonal minutes for "
            + "weekday matters; whether Rabbeinu Tam should be 72 seasonal minutes; and whether the "
            + "GRA should stay the default for Shema."));
    // The angles here are written as "degrees" where the entries above use the degree sign; the
    // two spellings are different bytes in the hashed text, so switching one for the other changes
    // the fingerprint.
    all.add(new Item("zmanim.israeli", ZMANIM, "Israeli luach zmanim (Israeli pack)",
            "Offered to users who live in Israel (listed first in setup, after Rav Ovadia's for "
            + "Sephardim) and asked once in Settings when Yom Tov days are switched to Israel or "
            + "Hallel is chosen for Yom HaAtzmaut; never set without the user choosing it. Dawn: "
            + "the sun 16.1 degrees below the horizon. Nightfall: 6.45 degrees below. The Magen "
            + "Avraham day runs from dawn to 16.1 degrees after sunset. Candle lighting and the end "
            + "of Shabbos are not changed.",
            "Luach Eretz Yisrael (Rav Yechiel Michel Tukachinsky), followed by the Chief Rabbinate's "
            + "luach. Please check both angles, and whether the end of Shabbos and candle lighting "
            + "(40 minutes in Jerusalem, 20-30 elsewhere in Israel) should be offered with them."));
    // The stated 1.583° for the sun's center is 0.75° lower than the 0.833° used for sunrise and
    // sunset in the first entry. Since the center passes 1.583° below the horizon before it
    // reaches 0.833° in the morning, and after it in the evening, netz amiti comes earlier and
    // shkiah amiti later, making this day and each of its hours longer.
    all.add(new Item("zmanim.alter_rebbe", ZMANIM, "The Alter Rebbe's zmanim (Chabad pack)",
            "Offered to users whose community is Chabad (listed first in setup, and asked once when "
            + "the community is switched in Settings); never set without the user choosing it. Dawn: "
            + "the sun 16.9 degrees below the horizon. Nightfall: 6 degrees below. The hours of the "
            + "day (Shema, tefillah, mincha gedolah and ketanah, plag) are counted from netz "
            + "amiti to shkiah amiti, when the center of the sun is 1.583 degrees below the "
            + "horizon; sunrise and sunset themselves stay on the visible sun. The Magen Avraham "
            + "day runs from dawn to 16.9 degrees after sunset. Candle lighting and the end of "
            + "Shabbos are not changed.",
            "Shulchan Aruch HaRav (Seder Hachnasas Shabbos; OC 58:3, 89:1), as computed in Chabad "
            + "luachs and in KosherJava's Baal Hatanya zmanim. Please check the three angles, "
            + "whether Shabbos should end at a later time for Chabad by default, and whether the "
            + "Magen Avraham Shema is needed for Chabad at all."));
    // Grouped under CALENDAR although its id starts with "minhag."; nothing in this class ties the
    // id prefix to the area.
    all.add(new Item("minhag.chabad", CALENDAR, "Chabad as a community",
            "Chabad is its own community choice. The Omer is counted with \"la'omer\" at the end (as "
            + "Ashkenaz), transliterations use the Ashkenazi pronunciation, and a yahrzeit from Adar "
            + "of a plain year is kept in Adar I of a leap year (as Ashkenaz).",
            "Siddur Tehillat Hashem (nusach Ari) for the Omer. Please check the Adar yahrzeit "
            + "custom for Chabad."));
    // The stated mapping counts aliyos by weekday: Sunday is the 1st and Shabbos the 7th, so a
    // Wednesday falls on the 4th aliyah. The checks named in the source are part of the hashed
    // wording.
    all.add(new Item("learning.chitas", CALENDAR, "Chabad daily Chumash (Chitas)",
            "One aliyah a day of the parsha read on the coming Shabbos: the 1st on Sunday through the "
            + "7th on Shabbos, the parshiyos read together as one reading. When that Shabbos has a "
            + "holiday reading, the next parsha in order is learned; from Yom Kippur until Simchas "
            + "Torah that is V'zos HaBracha, also on the days before Simchas Torah in a week whose "
            + "Shabbos reads Bereishis. On Simchas Torah: the rest of V'zos HaBracha and Bereishis up "
            + "to the day's aliyah. Israel and outside Israel follow their own readings. Tanya and "
            + "Hayom Yom only point to the date in Hayom Yom.",
            "Checked against Chabad.org's daily study for Sukkos 5786-5787, Pesach 5787 and a "
            + "combined parsha. Please check weeks when Israel and outside Israel read different "
            + "parshiyos."));
    // Worked example of the stated definition: with sunset at 19:00 and the next sunrise at 06:00,
    // the midpoint is 00:30, the same as 12 hours after a day chatzos of 12:30. The two drift
    // apart by the "minute or two" the text allows when the next sunrise moves. The title is split
    // over two lines but is still a single argument.
    all.add(new Item("chassidish.tikkun_chatzos", ZMANIM,
            "Chatzos at night and the Tikkun Chatzos alarm (Chassidish pack)",
            "Any alarm can be set from \"Chatzos (night)\": halfway between the evening's sunset and "
            + "the next sunrise (12 hours after chatzos of the day, to within a minute or two). The "
            + "Chassidish pack offers a Tikkun Chatzos alarm at that time, every night except Friday "
            + "night; Yom Tov nights are left out by the usual Shabbos / Yom Tov skip. It still rings "
            + "on nights when some don't say Tikkun Chatzos (Rosh Chodesh, Chol HaMoed, the Omer for "
            + "Tikkun Rachel, ...); the user can switch it off.",
            "Shulchan Aruch OC 1:3 and Mishnah Berurah 1:9 (chatzos at night is 12 hours after "
            + "chatzos of the day); Magen Avraham 1:4. Please check the definition, and whether the "
            + "alarm should skip more nights by default."));
    all.add(new Item("calendar.rebbe_yahrzeits", CALENDAR, "Rebbes' yahrzeits (Chassidish pack)",
            "Off unless the user turns it on (offered with the Chassidish community). Twenty "
            + "yahrzeits are named with the day's holidays: the Baal Shem Tov 6 Sivan, the Maggid of "
            + "Mezritch 19 Kislev, Rebbe Elimelech of Lizhensk 21 Adar, Reb Zusha 2 Shevat, Reb Levi "
            + "Yitzchak of Berditchev 25 Tishrei, Rebbe Nachman 18 Tishrei, the Baal HaTanya 24 "
            + "Teves, the Maggid of Kozhnitz 14 Tishrei, Reb Mendel of Rimanov 19 Iyar, the Chozeh "
            + "of Lublin 9 Av, the Apter Rav 5 Nisan, the Bnei Yissaschar 18 Teves, the Yismach "
            + "Moshe 28 Tammuz, Reb Yisrael of Ruzhin 3 Cheshvan, the Sar Shalom of Belz 27 Elul, "
            + "the Kotzker Rebbe 22 Shevat, the Chiddushei HaRim 23 Adar, the Divrei Chaim 25 Nisan, "
            + "the Sfas Emes 5 Shevat and the Divrei Yoel 26 Av. A yahrzeit from Adar of a plain "
            + "year is shown in Adar II of a leap year.",
            "Wikipedia (Hebrew date and civil date of each, checked against each other), Chabad.org "
            + "for Reb Zusha. Please check the dates, the names, which Rebbes belong on the list, and "
            + "Adar I or II in a leap year."));
    // "the end-of-Shabbos time above" points to the zmanim.holy_end entry added earlier in this
    // list, so that entry must stay ahead of this one for the wording to hold.
    all.add(new Item("zmanim.second_candles", ZMANIM, "Candles on the second night",
            "On the second night of Yom Tov, and on Yom Tov that begins right after Shabbos, the app "
            + "shows candle lighting at the end of the first day (the end-of-Shabbos time above), not "
            + "before sunset.",
            "Shulchan Aruch OC 503:1 (no preparing on one holy day for the next). Please check."));
    // "the user's choices above" refers to the dawn and nightfall entries earlier in the list. Yom
    // Kippur's end follows the holy_end entry rather than nightfall.
    all.add(new Item("zmanim.fasts", ZMANIM, "When fasts begin and end",
            "The minor fasts begin at dawn and end at nightfall (the user's choices above). Yom "
            + "Kippur and Tisha B'Av begin at sunset the evening before. Yom Kippur ends at the "
            + "end-of-Yom-Tov time; Tisha B'Av ends at nightfall. No separate, later \"end of fast\" "
            + "opinion is offered.",
            null));
    // Worked example with the day used above (sunrise 06:00, sunset 19:12, 66-minute hours):
    // eating ends at 10:24 and burning at 11:30 by the GRA. With the 78-minute Magen Avraham hours
    // from 04:48, they end at 10:00 and 11:18.
    all.add(new Item("zmanim.chametz", ZMANIM, "Chametz on erev Pesach",
            "Chametz may be eaten until the end of the 4th hour and must be burned by the end of the "
            + "5th hour. Both are shown by the Magen Avraham and by the GRA. When erev Pesach is "
            + "Shabbos, the burning time is shown on Friday (still the end of the 5th hour) and "
            + "Shabbos shows only the time to finish eating.",
            "Shulchan Aruch OC 443:1; erev Pesach on Shabbos: OC 444. Please check."));
    // The three stated choices decide Yom Tov matters, while the parsha follows the place. The
    // V'sein tal u'matar and Shnayim Mikra entries also go by the place, so the wording of all
    // three has to stay consistent.
    all.add(new Item("calendar.yom_tov_days", CALENDAR, "One or two days of Yom Tov",
            "Israel keeps one day of Yom Tov and the rest of the world two. The user chooses: by "
            + "where the phone is (the default; Israel is judged by the time zone), always one day "
            + "(lives in Israel, also while abroad), or always two days (lives abroad, also while "
            + "visiting Israel). Everything about Yom Tov (alarms, candles, reminders) follows this "
            + "choice; the parsha shown follows the place.",
            null));
    // The moves stated here always shift a date by one day, apart from Yom HaAtzmaut from a
    // Shabbos, which moves two days back to the Thursday. For example, 27 Nisan on a Friday goes
    // to Thursday and on a Sunday goes to Monday.
    all.add(new Item("calendar.israeli_days", CALENDAR, "Israel's national days",
            "Shown on Today unless the user hides them: Yom HaShoah (27 Nisan; from a Friday to "
            + "Thursday, from a Sunday to Monday), Yom HaZikaron (the day before Yom HaAtzmaut), "
            + "Yom HaAtzmaut (5 Iyar; from a Friday or Shabbos to the Thursday before, from a "
            + "Monday to Tuesday since 5764) and Yom Yerushalayim (28 Iyar, also when that is a "
            + "Friday). The same dates abroad.",
            "The dates set by the State of Israel and followed by the Chief Rabbinate. Please "
            + "check Yom Yerushalayim on a Friday (as in 5786)."));
    // The source string is left partly open ("please supply"); filling it in changes the
    // fingerprint, while the text itself is unchanged.
    all.add(new Item("calendar.moved_fasts", CALENDAR, "Fasts that fall on Shabbos",
            "Tzom Gedalia, 17 Tammuz and Tisha B'Av move to Sunday. Taanis Esther and Taanis "
            + "Bechoros move to the Thursday before.",
            "Taanis Esther: Shulchan Aruch OC 686:2. Others: please supply."));
    // In Purim Meshulash the stated observances spread over three civil days, the 14th through the
    // 16th. The reminders.purim and davening entries below repeat this split, so they have to be
    // edited together.
    all.add(new Item("calendar.purim", CALENDAR, "Purim in Jerusalem",
            "Jerusalem (judged by coordinates) keeps Purim on 15 Adar. When 15 Adar is Shabbos "
            + "(Purim Meshulash) the app shows Friday the 14th for the Megillah, Shabbos for Al "
            + "HaNissim, and Sunday the 16th for the seudah.",
            "Shulchan Aruch OC 688:6. Please check what is shown on each day."));
    // Boundary example for the stated rule: with Friday sunset at 19:00 and the chosen end at
    // 20:20 on Saturday, an alarm at 18:59 rings, one at 19:00 or 20:19 does not, and one at
    // exactly 20:20 rings.
    all.add(new Item("holy.skip", HOLY, "Alarms don't ring on Shabbos and Yom Tov",
            "With the setting on (the default), no alarm rings from sunset on Friday or erev Yom Tov "
            + "until the chosen end of Shabbos / Yom Tov; days next to each other (two days of Yom Tov, "
            + "Yom Tov next to Shabbos) join up. An alarm before sunset still rings, so a reminder "
            + "shortly before Shabbos works. An alarm exactly at the end time rings. The user can turn "
            + "the setting off.",
            null));
    // The text ends with a question for the reviewer; that question is hashed with the rest, so
    // removing it once answered gives a new fingerprint.
    all.add(new Item("holy.starts_at_sunset", HOLY, "Holy time starts at sunset",
            "For alarms, Shabbos and Yom Tov are taken to begin at sunset, not at candle lighting. An "
            + "alarm set between candle lighting and sunset still rings. Should it begin at candle "
            + "lighting instead?",
            null));
    // Worked example: with sunset at 19:00, a 10-minute snooze pressed at 18:55 would ring at
    // 19:05, so it is moved to 18:59. Pressed at 18:58:30, the 18:59 target is only 30 seconds
    // away, so by the stated rule the snooze is dropped.
    all.add(new Item("holy.snooze", HOLY, "Snoozing just before Shabbos",
            "A snooze that would ring inside Shabbos or Yom Tov rings one minute before sunset "
            + "instead. If that is less than a minute away, the snooze is dropped and the alarm stops.",
            null));
    // Source is null. As with every null-source entry, the hash input still carries the trailing
    // separator, so a null source and an empty one give the same fingerprint.
    all.add(new Item("holy.dnd", HOLY, "Do Not Disturb on Shabbos (optional)",
            "Off by default. When on, the phone goes into Do Not Disturb at candle lighting before "
            + "Shabbos or Yom Tov and back when it ends. Both changes are set up in advance; the user "
            + "does nothing on Shabbos.",
            null));
    // The stated ring length runs from 15 to 120 seconds. The quoted warning is part of the hashed
    // text, so even a one-word edit to it gives this entry a new fingerprint.
    all.add(new Item("holy.shabbos_alarm", HOLY, "Shabbos alarm that stops by itself (optional)",
            "Off by default, per alarm. Inside Shabbos or Yom Tov it rings for a set time (15 seconds "
            + "to 2 minutes) and stops by itself, with no snooze; it can ring once more a few minutes "
            + "later, again with no touch. The first time a user turns one on, the app says: "
            + "\"Opinions differ on setting an alarm to ring on Shabbos and Yom Tov, even one that "
            + "stops by itself. Ask your rav what to do.\" Please check the note.",
            null));
    // Worked example: with candle lighting at 18:42, the last call would come at 18:37, matching
    // the "5 minutes" in its quoted text.
    all.add(new Item("holy.before", HOLY, "Alarm summary and last call before Shabbos (optional)",
            "Both off by default. Hours before candle lighting, a list of the alarms that will and "
            + "won't ring until Shabbos / Yom Tov ends. Minutes before candle lighting, \"Shabbos in 5 "
            + "minutes: time to put the phone away\", which closes by itself at candle lighting. "
            + "Back-to-back days count as one; nothing comes between them.",
            null));
    // Worked example: when Friday night is wholly Shabbos and Shabbos begins at a 19:00 sunset,
    // the stated fallback puts the evening reminder at 17:00.
    all.add(new Item("holy.evening_reminders", HOLY, "Evening reminders on Friday night and Yom Tov nights",
            "Reminders for the evening (counting the Omer, starting V'sein tal u'matar) come at "
            + "nightfall, or when Shabbos / Yom Tov ends that evening. When the whole night is "
            + "Shabbos or Yom Tov, the reminder comes 2 hours before it begins instead, unless the "
            + "user lets alarms ring on Shabbos.",
            null));
    // This rule repeats the nightfall choice from the zmanim.tzeis entry, which names Omer
    // counting among its uses.
    all.add(new Item("omer.time", OMER, "When to count",
            "The reminder to count comes at nightfall (or when Shabbos / Yom Tov ends). The "
            + "notification has a \"Counted\" button.",
            "Shulchan Aruch OC 489:1 (counting at night, after nightfall). Please check."));
    // The two stated cases differ: a missed night leads to a daytime count without a bracha, and a
    // whole missed day makes the rest of the counts go without one; omer.bracha below relies on
    // the second case.
    all.add(new Item("omer.missed", OMER, "A missed night or day",
            "Once the user has used \"Counted\" that year: after a night that wasn't marked, a "
            + "morning reminder says to count during the day without a bracha. After a whole day "
            + "was missed, the evening reminders say to go on counting without a bracha. Nights "
            + "inside Shabbos or Yom Tov can't be marked and are never held against the user.",
            "Shulchan Aruch OC 489:7 and 489:8. Please check."));
    // Not a constant: the four OmerText calls run while build() runs, and their results are joined
    // into the text. The fingerprint therefore changes whenever OmerText's output for day 12 or 33
    // changes, even though this file stays the same. Any exception from those calls escapes
    // through build() and all().
    all.add(new Item("omer.text", OMER, "The words of the count",
            "Chosen by the user's community. Samples for day 12 and day 33:\n"
            + "Ashkenaz: " + OmerText.hebrew(12, OmerText.Nusach.ASHKENAZ) + " / "
            + OmerText.hebrew(33, OmerText.Nusach.ASHKENAZ) + "\n"
            + "Chassidish (nusach Sefard): " + OmerText.hebrew(12, OmerText.Nusach.SEFARD) + " / "
            + OmerText.hebrew(33, OmerText.Nusach.SEFARD) + "\n"
            + "Sephardi and Edot HaMizrach: " + OmerText.hebrew(12, OmerText.Nusach.EDOT_HAMIZRACH) + " / "
            + OmerText.hebrew(33, OmerText.Nusach.EDOT_HAMIZRACH) + "\n"
            + "English: " + OmerText.english(12) + "\n"
            + "Sefirah of the day, e.g. day 12: " + OmerText.sefirah(12)
            + " (English: " + OmerText.sefirahEnglish(12) + "). Shown next to the count on "
            + "Today, the widget and the reminder unless turned off in Settings.",
            null));
    // The Hebrew is written as Unicode escapes and hashed as UTF-8 bytes like the rest of the
    // text, so changing any single escape, or the "\n" separators, gives a new fingerprint.
    all.add(new Item("omer.bracha", OMER, "The bracha before the count",
            "The Omer reminder shows the bracha under the words to count, marked as said first (a "
            + "setting, on by default): \u05d1\u05e8\u05d5\u05da \u05d0\u05ea\u05d4 \u05d4\u05f3 \u05d0\u05dc\u05e7\u05d9\u05e0\u05d5 "
            + "\u05de\u05dc\u05da \u05d4\u05e2\u05d5\u05dc\u05dd, \u05d0\u05e9\u05e8 \u05e7\u05d3\u05e9\u05e0\u05d5 "
            + "\u05d1\u05de\u05e6\u05d5\u05ea\u05d9\u05d5 \u05d5\u05e6\u05d5\u05e0\u05d5 \u05e2\u05dc \u05e1\u05e4\u05d9\u05e8\u05ea "
            + "\u05d4\u05e2\u05d5\u05de\u05e8\n"
            + "English: Blessed are You, Hashem our God, King of the universe, who made us holy with "
            + "His commandments and commanded us to count the Omer.\n"
            + "It is left out when the user missed a whole day (the reminder then says to go on "
            + "counting without the blessing).",
            "Shulchan Aruch OC 489:1 (the bracha), 489:8 (a whole day missed). Please check the "
            + "wording of the English."));
    // Like omer.text, the wording is produced by Transliteration calls at build time, so the
    // fingerprint follows their output. The sample days span 12, 33 and 49 and mix the two styles
    // with three nusach values.
    all.add(new Item("omer.transliteration", OMER, "The Omer in English letters",
            "Off by default; asked in setup and in Settings, English screens only. The pronunciation "
            + "follows the community: Ashkenazi for Ashkenaz, Chassidish and Chabad, Sephardi for "
            + "Sephardi and Edot HaMizrach; the setting can pick either.\n"
            + "Ashkenazi: " + Transliteration.omerBracha(Transliteration.Style.ASHKENAZI) + "\n"
            + "Sephardi: " + Transliteration.omerBracha(Transliteration.Style.SEPHARDI) + "\n"
            + "Day 12, Ashkenaz: "
            + Transliteration.omerCount(12, OmerText.Nusach.ASHKENAZ, Transliteration.Style.ASHKENAZI) + "\n"
            + "Day 33, Chassidish: "
            + Transliteration.omerCount(33, OmerText.Nusach.SEFARD, Transliteration.Style.ASHKENAZI) + "\n"
            + "Day 12, Sephardi: "
            + Transliteration.omerCount(12, OmerText.Nusach.EDOT_HAMIZRACH, Transliteration.Style.SEPHARDI) + "\n"
            + "Day 49, Sephardi: "
            + Transliteration.omerCount(49, OmerText.Nusach.EDOT_HAMIZRACH, Transliteration.Style.SEPHARDI) + "\n"
            + "The sefirah: " + Transliteration.sefirah(48, Transliteration.Style.ASHKENAZI)
            + " / " + Transliteration.sefirah(48, Transliteration.Style.SEPHARDI) + ". The Name "
            + "is written out as it is said (Adonoy / Adonai) so the bracha can be read from the "
            + "screen.",
            "Please check the spelling and whether the Name should be written out."));
    // Worked example: with Shabbos candle lighting at 18:42 on a Friday, the stated rule puts the
    // Chanukah reminder at 18:22.
    all.add(new Item("reminders.chanukah", REMINDERS, "Chanukah lights",
            "The reminder comes at nightfall by default, or at sunset (a setting). On Friday it comes "
            + "20 minutes before the Shabbos candle-lighting time, to light before the Shabbos candles. "
            + "On Motzaei Shabbos it comes when Shabbos ends.",
            "Shulchan Aruch OC 672:1; Friday: OC 679. Please check."));
    // The stated window opens 3 (or 7) days after the molad and closes halfway to the next one,
    // which comes to roughly day 14¾ of a month of about 29½ days. The reminder is limited to the
    // first and last usable nights.
    all.add(new Item("reminders.kiddush_levana", REMINDERS, "Kiddush Levana",
            "From 3 days after the molad (or 7, a setting) until halfway to the next molad. Only at "
            + "night, from nightfall until dawn; never on Friday night or a Yom Tov night. In Tishrei "
            + "only after Yom Kippur, in Av only after Tisha B'Av. The app reminds on the first and on "
            + "the last night it can be said.",
            "Shulchan Aruch OC 426. Please supply the exact places for each rule."));
    // The two cases in the text follow from one day of Yom Tov in Israel and two abroad, as set
    // out in calendar.yom_tov_days.
    all.add(new Item("reminders.eruv_tavshilin", REMINDERS, "Eruv tavshilin",
            "A morning reminder on erev Yom Tov when Yom Tov runs into Shabbos with Yom Tov on "
            + "Friday: Thursday and Friday abroad, or Friday alone in Israel.",
            "Shulchan Aruch OC 527:1."));
    // Which start date applies goes by the place rather than the Yom Tov days choice. The
    // civil-date rule is stated only for the range of years the text names.
    all.add(new Item("reminders.tal_umatar", REMINDERS, "V'sein tal u'matar",
            "A reminder at Maariv on the night it starts: in Israel the evening of 7 Cheshvan; "
            + "elsewhere the evening of December 4, or December 5 before a civil leap year (worked "
            + "out for 1900-2099). Which applies goes by the place, not the Yom Tov days choice.",
            "Shulchan Aruch OC 117:1."));
    // The fallback moves the reminder by one day only, from 1 to 2 Nisan. The source asks two open
    // questions, and answering them in that string changes the fingerprint.
    all.add(new Item("reminders.ilanos", REMINDERS, "Birkas Ha'ilanos",
            "A morning reminder on 1 Nisan, or on 2 Nisan when 1 Nisan is Shabbos or Yom Tov (no "
            + "reminder on Shabbos). It is the same in the southern hemisphere, where Nisan is "
            + "autumn.",
            "Shulchan Aruch OC 226:1. Please say whether to avoid Shabbos and what to say south of "
            + "the equator."));
    // By the stated rule a Hebrew year n is a shmita year when n % 7 == 0; the two sample years in
    // the text are seven apart. The 4th and 7th years of the cycle are those with n % 7 == 4 and n
    // % 7 == 0.
    all.add(new Item("reminders.shmita", REMINDERS, "Shmita, pruzbul and biur ma'aseros",
            "Shmita years are those divisible by 7 (5782, 5789). In Israel (by the place): a "
            + "morning reminder on erev Rosh Hashanah before a shmita year. Everywhere: a pruzbul "
            + "reminder a week before the shmita year ends and on its last morning (erev Rosh "
            + "Hashanah). In Israel: biur ma'aseros on the morning of erev Pesach in the 4th and "
            + "7th years of the cycle (moved before Shabbos when erev Pesach is Shabbos). "
            + "On by default for a new install; existing users are asked once.",
            "Shulchan Aruch CM 67 (shmita of loans, pruzbul; the Rema on its force abroad "
            + "today); Rambam Hilchos Maaser Sheni 11 (biur and vidui). Please check: whether "
            + "the pruzbul reminder should reach Sephardim abroad, and the date for biur "
            + "ma'aseros."));
    // Source is null; the Friday-only, Israel-only rule sits entirely in the text.
    all.add(new Item("reminders.terumos", REMINDERS, "Terumos and ma'aseros",
            "Off by default. Every Friday morning, only when the location is in Israel.",
            null));
    // Worked example: with sunset at 19:30 the default lead of 1 hour gives 18:30, within the
    // stated range of 30 to 120 minutes. Four minor fasts are named, and Taanis Bechoros is
    // excluded.
    all.add(new Item("reminders.fasts", REMINDERS, "Eating before a fast",
            "Yom Kippur and Tisha B'Av: a reminder a chosen time (30 minutes to 2 hours, default 1 "
            + "hour) before sunset to finish eating and drinking. When Tisha B'Av begins right after "
            + "Shabbos, the reminder comes 2 hours before Shabbos and says to finish seudah shlishis "
            + "before sunset. The minor fasts (Tzom Gedalia, 10 Teves, Taanis Esther, 17 Tammuz) "
            + "begin at dawn; by default a reminder comes the evening before, saying: \"To eat or "
            + "drink before dawn, have that in mind before you go to sleep.\" The user can choose a "
            + "reminder before dawn instead, both, or none. Taanis Bechoros is left out.",
            "Going to sleep before a minor fast: Shulchan Aruch OC 564:1 with the Rema. Please "
            + "check the wording."));
    // Elul always has 29 days and its 29th is erev Rosh Hashanah, so the stated range from 1 to 28
    // Elul is every day but that one, before Shabbos is also removed.
    all.add(new Item("reminders.elul_shofar", REMINDERS, "Shofar in Elul",
            "A morning reminder (the user's morning time) each weekday from 1 Elul to 28 Elul: not on "
            + "Shabbos and not on erev Rosh Hashanah. It says the shofar is blown after Shacharis and "
            + "L'Dovid (Psalm 27) is said. It does not start on 30 Av (the first day of Rosh Chodesh).",
            "Rema OC 581:1 (blowing from Rosh Chodesh Elul), 581:3 (not on erev Rosh Hashanah); "
            + "L'Dovid: Mishnah Berurah 581:2. Please say whether to start on 30 Av, and what to say "
            + "to Edot HaMizrach."));
    // Worked example of the four-day rule: with Rosh Hashanah on Monday, Selichos from the Motzei
    // Shabbos just before would cover only Sunday, and with Tuesday only Sunday and Monday, so
    // both start a week earlier. With Thursday they get Sunday to Wednesday, exactly four days.
    all.add(new Item("reminders.selichos", REMINDERS, "When Selichos begin",
            "Ashkenaz and Chassidish: a reminder when Shabbos ends on the Motzei Shabbos before Rosh "
            + "Hashanah, or a week earlier when fewer than four days of Selichos would be left (Rosh "
            + "Hashanah on Monday or Tuesday). Sephardi and Edot HaMizrach (the minhag profile): a "
            + "reminder the evening before 2 Elul (Motzei Shabbos when 2 Elul is Shabbos). Only the "
            + "first night is reminded.",
            "Rema OC 581:1 and Mishnah Berurah 581:6 (four days); Shulchan Aruch OC 581:1 (from "
            + "Rosh Chodesh Elul). Please check the Sephardi start (2 Elul)."));
    // The stated timing depends on the holy.skip setting: 2 hours before Rosh Hashanah begins when
    // alarms are off, otherwise 2 hours before that day's sunset.
    all.add(new Item("reminders.tashlich", REMINDERS, "Tashlich",
            "For the first afternoon of Rosh Hashanah, or the second when the first is Shabbos. With "
            + "alarms off on Yom Tov (the default) the reminder comes 2 hours before Rosh Hashanah "
            + "begins; otherwise 2 hours before sunset that day. It says to say Tashlich by water "
            + "after Mincha, before sunset, and that it can be said until Hoshana Rabbah if missed.",
            "Rema OC 583:2; Mishnah Berurah 583:8. Please check, including the custom of not saying "
            + "it on Shabbos."));
    // Worked example: if the morning time is 09:30 but eating ends at 10:00 by the Magen Avraham,
    // the at-least-an-hour rule moves the reminder to 09:00. The sale lead is 3, 5, 7 or 10 days,
    // with 7 as the default.
    all.add(new Item("reminders.chametz", REMINDERS, "Chametz before Pesach",
            "Bedikas chametz: a reminder at sunset on the evening of 13 Nisan (Thursday evening "
            + "when erev Pesach is Shabbos), saying to search at nightfall after Al biur chametz "
            + "and to say Kol Chamira. Erev Pesach: at the morning time, but at least an hour "
            + "before the end of eating by the Magen Avraham, the times to finish and to burn "
            + "the chametz (both opinions), then Kol Chamira. When erev Pesach is Shabbos the "
            + "burning reminder is on Friday, keeping only what will be eaten on Shabbos, and "
            + "gives Shabbos's time to finish eating. Optional: \"Sell your chametz\" 3, 5, 7 "
            + "(default) or 10 days before Pesach; \"Most rabbis need the sale form a few days "
            + "before.\"",
            "Shulchan Aruch OC 431:1, 432, 434:2, 443:1, 444:1-2; selling: 448:3. Please check "
            + "the wording."));
    // Like the other optional entries, it is off unless turned on. The quoted text is hashed, and
    // the Thursday case matches the erev-Pesach-on-Shabbos handling in reminders.chametz.
    all.add(new Item("reminders.bechoros", REMINDERS, "Taanis Bechoros",
            "Off unless turned on. The evening before (14 Nisan, or Thursday 12 Nisan when erev "
            + "Pesach is Shabbos): \"Firstborns fast tomorrow, or eat after joining a siyum after "
            + "Shacharis. The father of a firstborn under bar mitzvah does so for him.\"",
            "Shulchan Aruch OC 470:1-2; the siyum: Mishnah Berurah 470:10. Please check."));
    // Friday is the default of the two stated days. The Israel reading rule matches
    // learning.chitas, which also splits readings by place.
    all.add(new Item("reminders.shnayim_mikra", REMINDERS, "Shnayim Mikra",
            "Thursday or Friday morning (the user chooses; Friday by default), with the coming "
            + "Shabbos's parsha (the Israel reading in Israel). None in a week whose Shabbos has a "
            + "holiday reading. Text: \"Read the parsha twice and the Targum once before Shabbos.\"",
            "Shulchan Aruch OC 285:1, 4. Please check."));
    // The stated days 15 through 21 Tishrei are seven in all, less any that fall on Shabbos.
    all.add(new Item("reminders.lulav", REMINDERS, "Lulav and esrog",
            "A morning reminder (the user's morning time) on each day of Sukkos, 15 to 21 Tishrei, "
            + "but Shabbos. A Yom Tov morning is reminded 2 hours before Yom Tov begins (with "
            + "alarms off on Yom Tov, the default), once for both days outside Israel. The first "
            + "day the lulav is taken (the second when the first is Shabbos): \"use a set that is "
            + "your own (a gift counts)\". Hoshana Rabbah: \"After the Hoshanos, beat the bundle "
            + "of five aravos.\"",
            "Shulchan Aruch OC 649:2 (lo lachem on the first day; a gift on condition: 658:3-4), "
            + "658:1 (not on Shabbos), 652:1 (in the morning), 664:4 (the aravos). Please check, "
            + "including the second day outside Israel."));
    // Worked example: with sunset at 18:00, the stated seudah reminder comes at 15:00, except on
    // Friday, when the text drops the afternoon reminder.
    all.add(new Item("reminders.purim", REMINDERS, "Purim",
            "The evening Purim begins (nightfall, or when Shabbos ends): hear the Megillah after "
            + "Maariv, and again by day. The morning: the Megillah, mishloach manos (two foods to "
            + "one person), matanos la'evyonim (to two poor people) and the seudah before sunset; "
            + "3 hours before sunset a seudah reminder. On Friday: the seudah in the morning, no "
            + "afternoon reminder. Jerusalem (by the location) keeps 15 Adar; Purim Meshulash: "
            + "Megillah and matanos la'evyonim on Friday, Al HaNissim on Shabbos, mishloach "
            + "manos and the seudah on Sunday. Cities in doubt (read on both days) are not "
            + "handled.",
            "Shulchan Aruch OC 687:1 (night and day), 694:1 (matanos la'evyonim), 695:2 with "
            + "the Rema (seudah by day; on Friday in the morning), 695:4 (mishloach manos), "
            + "688:6 (Purim Meshulash). Please check."));
    // Worked example: with sunset at 19:30 and the next sunrise at 05:50, the stated chatzos is
    // 00:40, the deadline for the afikoman.
    all.add(new Item("reminders.seder", REMINDERS, "Seder night",
            "2 hours before Pesach begins (Friday when erev Pesach is Shabbos): Kiddush after "
            + "nightfall (tzeis, or when Shabbos ends by the user's setting) and the afikoman "
            + "before chatzos, for both nights outside Israel. Chatzos is halfway between sunset "
            + "and the next sunrise. With alarms allowed on Yom Tov it comes at nightfall, with "
            + "no sound.",
            "Shulchan Aruch OC 472:1 (Kiddush after nightfall), 477:1 (the afikoman before "
            + "chatzos). Please check whether to add matzah and maror before chatzos."));
    // Worked example: a civil date entered with "after sunset" moves to the next Hebrew day. The
    // yahrzeit reminder then falls on the morning of the civil day before that Hebrew date, since
    // the yahrzeit begins that evening.
    all.add(new Item("dates.timing", DATES, "When a yahrzeit or birthday is",
            "A date entered as a civil date counts as the next Hebrew day when the user says it "
            + "was after sunset. The yahrzeit reminder comes on the morning of the day before "
            + "(it begins that evening); a Hebrew birthday on the morning of the day itself. "
            + "When that morning is Shabbos or Yom Tov, the reminder comes 2 hours before it "
            + "begins.",
            null));
    // This text is kept on one source line rather than split with "+" as elsewhere; only the
    // resulting string is hashed, so splitting it without changing characters keeps the
    // fingerprint.
    all.add(new Item("dates.yahrzeit_adar", DATES, "A yahrzeit in Adar",
            "A death in Adar of a plain year is kept in a leap year in Adar I for Ashkenaz and "
            + "Chassidish, and in Adar II for Sephardi and Edot HaMizrach (from the community chosen). A death in Adar I or Adar II of a leap year is kept in that Adar in later leap years, and in Adar in plain years. 30 Adar I of a leap year is kept on 30 Shevat in a plain year. There is no option yet to keep both Adars.",
            "Shulchan Aruch OC 568:7 and the Rema there."));
    // The text follows the reference named in its source and asks for a halachic one, so supplying
    // it changes the fingerprint.
    all.add(new Item("dates.yahrzeit_30", DATES, "A yahrzeit on 30 Cheshvan or 30 Kislev",
            "When the month of the first anniversary had no 30th, the yahrzeit is kept on the "
            + "last day of the month (the 29th or the 30th, whichever the year has). Otherwise "
            + "it is kept on the 30th, or on the 1st of the next month in a year without a 30th.",
            "Follows Dershowitz and Reingold, \"Calendrical Calculations\". Please supply the "
            + "halachic source."));
    all.add(new Item("dates.birthday_adar", DATES, "A Hebrew birthday in Adar",
            "A birthday in the last Adar of its year (Adar of a plain year, or Adar II of a leap "
            + "year) is kept in the last Adar of later years, as for a bar mitzvah. A birthday in "
            + "Adar I of a leap year is kept in Adar in a plain year and Adar I in a leap year. "
            + "A 30th that a year doesn't have is the 1st of the next month.",
            null));
    // The text claims one list for all communities, and the source asks where they differ; the
    // davening.israeli_days choice further down can add more days without Tachanun.
    all.add(new Item("davening.tachanun", DAVENING, "Days without Tachanun",
            "No Tachanun at Shacharis or Mincha on Shabbos, Yom Tov, Rosh Chodesh, all of Nisan, "
            + "Pesach Sheni (14 Iyar), Lag BaOmer, 1-12 Sivan, Tisha B'Av (also when put off to "
            + "Sunday), Tu B'Av, erev Rosh Hashanah, from erev Yom Kippur to the end of Tishrei, "
            + "Chanukah, Tu B'Shvat, 14-15 Adar I in a leap year, 14-15 Adar (both everywhere), "
            + "and in Jerusalem the Sunday of Purim Meshulash. The same list for every community.",
            "Shulchan Aruch OC 131:6-7 with the Rema and Mishnah Berurah; 1-12 Sivan and the "
            + "end of Tishrei by custom. Please say where communities differ."));
    // The three days named are each the day before a day in the list above: the day before Pesach
    // Sheni is 13 Iyar, and the other two are stated as 28 Elul and 8 Tishrei.
    all.add(new Item("davening.tachanun_mincha", DAVENING, "Mincha the day before",
            "Mincha the day before a day without Tachanun leaves it out too, and so does every "
            + "Friday (not shown as a change, being every week) and erev Yom Tov. This includes "
            + "the day before Pesach Sheni, before erev Rosh Hashanah (28 Elul) and before erev "
            + "Yom Kippur (8 Tishrei). Are those three right?",
            "Shulchan Aruch OC 131:7, Rema. Please check the three days named."));
    // Full and half Hallel are split by day and then by community for the bracha. The
    // "why.hallel_*" entries near the end give the matching explanations, one for each case.
    all.add(new Item("davening.hallel", DAVENING, "Hallel",
            "Full Hallel: all eight days of Chanukah, every day of Sukkos to Simchas Torah, the "
            + "first day of Pesach (the first two abroad) and Shavuos. Half Hallel: Rosh Chodesh "
            + "(full when it is in Chanukah) and the rest of Pesach. None on Rosh Hashanah, "
            + "Yom Kippur or Purim; the card says \"None\" on Rosh Hashanah and Yom Kippur. "
            + "Sephardi and Edot HaMizrach: half Hallel without a bracha; Ashkenaz and Chassidish "
            + "with one. "
            + "Sephardi and Edot HaMizrach also: on the first day of Pesach (the first two abroad) "
            + "the card says \"Full, at Arvit too\": full Hallel with a bracha in shul at Arvit of "
            + "the Seder night. Chassidim and many in Israel also say it; for now only the Sephardi "
            + "communities see it.",
            "Shulchan Aruch OC 422:2 (no bracha on Rosh Chodesh) and the Rema there; 488:1, "
            + "490:4, 644:1, 683:1; 487:4 (Hallel at Arvit on the Seder night, both nights "
            + "abroad). Please check whether Chassidish should see Hallel at Arvit too."));
    // The four stated choices make a fixed list with the last as default; only the first three
    // also drop Tachanun at Mincha the day before.
    all.add(new Item("davening.israeli_days", DAVENING, "Yom HaAtzmaut and Yom Yerushalayim",
            "The user chooses, in setup and Settings: full Hallel with a bracha and no Tachanun "
            + "(the Chief Rabbinate), full Hallel without a bracha and no Tachanun, no Tachanun "
            + "without Hallel, or davening as usual (the default). With any of the first three, "
            + "Tachanun is also left out at Mincha the day before. Nothing is chosen for the "
            + "user by community or place.",
            "Chief Rabbinate of Israel (5708, 5728). Please check the Mincha before, and whether "
            + "the choices cover the common customs."));
    // Under the stated rule, Purim Meshulash moves Al HaNissim in Jerusalem to Shabbos, matching
    // calendar.purim.
    all.add(new Item("davening.additions", DAVENING, "Yaaleh V'yavo, Al HaNissim and Mussaf",
            "Yaaleh V'yavo on Rosh Chodesh, Chol HaMoed and Yom Tov. Al HaNissim on the eight "
            + "days of Chanukah and on Purim (14 Adar; 15 in Jerusalem, and on Shabbos in a "
            + "Purim Meshulash year; not on "
            + "Shushan Purim elsewhere or on Purim Katan). Mussaf on Shabbos, Rosh Chodesh, "
            + "Chol HaMoed and Yom Tov. On a weekday these show as changes; on Shabbos Mussaf "
            + "doesn't.",
            "Shulchan Aruch OC 422:1, 423:1, 682:1, 693:2; Purim Meshulash: 688:6."));
    // Taanis Bechoros is left out here as in the fast reminders, and why.torah_fast explains the
    // fast reading.
    all.add(new Item("davening.torah", DAVENING, "The Torah reading",
            "Shown when it differs from an ordinary Monday, Thursday or Shabbos: Rosh Chodesh, "
            + "Chanukah (both, when Rosh Chodesh Teves is in Chanukah), Purim, Chol HaMoed, Yom "
            + "Tov, and the public fasts (at Shacharis and Mincha, Tisha B'Av too). Taanis "
            + "Bechoros has no fast reading. On Shabbos Rosh Chodesh or Chanukah the card names "
            + "the extra reading.",
            "Shulchan Aruch OC 135, 423, 566:1, 684, 693:4."));
    // The Mevarchim range of 23 to 29 covers the seven days from the 23rd to the 29th, so exactly
    // one Shabbos falls in it each month.
    all.add(new Item("calendar.special_shabbos", CALENDAR, "Special Shabbosos",
            "Shabbos Shuva: between Rosh Hashanah and Yom Kippur. Shekalim: on Rosh Chodesh "
            + "Adar (Adar II in a leap year) or the Shabbos before it. Zachor: the Shabbos "
            + "before Purim. HaChodesh: on Rosh Chodesh Nisan or the Shabbos before it; Parah "
            + "the Shabbos before HaChodesh. HaGadol: the Shabbos before Pesach. Chazon: the "
            + "Shabbos before Tisha B'Av, or Tisha B'Av itself when it is Shabbos. Nachamu: the "
            + "Shabbos after Tisha B'Av. Mevarchim: the Shabbos before Rosh Chodesh (23-29 of "
            + "the month), except before Tishrei.",
            "Shulchan Aruch OC 685:1-5 (the four parshiyos); 417:1, Rema (blessing the month), "
            + "Mishnah Berurah there."));
    // Each season is stated to begin at sunset the evening before; for example the Nine Days begin
    // at sunset on 29 Tammuz, the evening before 1 Av.
    all.add(new Item("calendar.seasons", CALENDAR, "Seasons on Today",
            "A chip on Today names the time of year: Aseres Yemei Teshuva (1-10 Tishrei), "
            + "Sefirah (the 49 days of the Omer, for every community, though mourning customs "
            + "differ), the Three Weeks (from 17 Tammuz, the date itself even when the fast is "
            + "put off) and the Nine Days (1-9 Av, to 10 Av when Tisha B'Av is put off to "
            + "Sunday). Each begins at sunset the evening before. No customs are listed yet.",
            "Shulchan Aruch OC 493 (Sefirah), 551:1-4 (the Three Weeks and the Nine Days), "
            + "602 (Aseres Yemei Teshuva). Please say whether the Nine Days should end at "
            + "chatzos of 10 Av."));
    // The molad is given in hours, minutes and chalakim, at 1080 chalakim to the hour, so each
    // minute is 18 chalakim.
    all.add(new Item("calendar.molad", CALENDAR, "The molad on Today",
            "In the week that ends with Shabbos Mevarchim, Today shows the coming month's "
            + "molad as announced in shul: the day, hours, minutes and chalakim by the fixed "
            + "calendar, in Jerusalem time, not moved to the user's time zone. Also the day(s) "
            + "of Rosh Chodesh. Kiddush Levana is shown from Rosh Chodesh: the first night it "
            + "can be said and the end of the window, by the same rules as the reminder.",
            "The molad: Rambam, Hilchos Kiddush HaChodesh 6. Please say whether the time should "
            + "also be given in local time."));
    // Worked example of the stated rule: finishing meat at 13:07:20 rounds up to 13:08, so a
    // 6-hour wait ends at 19:08 and a 5-hour-1-minute (301-minute) wait at 18:09.
    all.add(new Item("meat.wait", KASHRUS, "Waiting after meat",
            "Setup asks how long the user waits after meat before dairy, and the timer uses "
            + "that: 6 hours (\"most communities, Ashkenazi and Sephardi\"), 5 hours 1 minute "
            + "(into the sixth hour), 3 hours (\"a custom of many German Jews\") or 1 hour "
            + "(\"a custom of Dutch Jews\"), or any length typed in Settings. The wait counts "
            + "from when the user taps \"Just finished meat\", rounded up to the next minute. "
            + "The app says chicken counts as meat too. An optional second timer is for hard "
            + "cheese before meat (off by default; 1 hour, 6 hours or any length).",
            "Shulchan Aruch YD 89:1 and the Rema there (the six hours, and the custom of one "
            + "hour); Shach 89:8; Rema YD 89:2 (hard cheese). Please check the descriptions of "
            + "each community's custom, and whether the wait should count from the end of the "
            + "meal or the last bite."));
    // ---- Explanations --------------------------------------------------
    all.add(new Item("why.omer", EXPLANATIONS, "Sefiras HaOmer",
            "Count after nightfall, with a bracha. A night that was missed is counted the next day "
            + "without a bracha, and the count goes on with a bracha.",
            "Shulchan Aruch OC 489:1-2 (after nightfall), 489:7-8 (a missed night counted by day "
            + "without a bracha; a whole day missed: the rest without a bracha)."));
    // Uses escaped curly apostrophes where most entries use a plain "'"; the two are different
    // characters in the hashed text, so switching between them changes the fingerprint.
    all.add(new Item("why.omer_follow_up", EXPLANATIONS, "Sefiras HaOmer, the morning after",
            "Last night\u2019s count can still be made today, without a bracha; then tonight\u2019s "
            + "count is with a bracha as usual.",
            "Shulchan Aruch OC 489:7-8."));
    // The explanation entries keep their sources non-null; the null-source case comes up only in
    // the earlier areas.
    all.add(new Item("why.chanukah", EXPLANATIONS, "Chanukah lights",
            "The lights are for publicizing the miracle: they should burn for at least half an hour "
            + "after nightfall, where they can be seen.",
            "Shulchan Aruch OC 672:1-2 (half an hour), 671:5-7 (where they are seen)."));
    // Pairs with reminders.kiddush_levana, whose source asks for the exact places; this entry
    // gives 426:2-3.
    all.add(new Item("why.kiddush_levana", EXPLANATIONS, "Kiddush Levana",
            "Said outdoors under the moon, ideally on Motzaei Shabbos, and only until the middle of "
            + "the month.",
            "Shulchan Aruch OC 426:2-3 and the Rema (Motzaei Shabbos, under the sky, until the "
            + "middle of the month)."));
    // Pairs with reminders.eruv_tavshilin, which cites only 527:1; the extra sections appear only
    // here.
    all.add(new Item("why.eruv_tavshilin", EXPLANATIONS, "Eruv tavshilin",
            "Cooking on Yom Tov for Shabbos is allowed when it was begun before Yom Tov: a cooked "
            + "food and a baked one are set aside with the bracha, and kept until Shabbos.",
            "Shulchan Aruch OC 527:1-2 and 527:12, 527:16 (kept until Shabbos)."));
    // Contains both curly quotation marks and curly apostrophes as escapes, and all of them are
    // part of the hashed bytes.
    all.add(new Item("why.tal_umatar", EXPLANATIONS, "V'sein tal u'matar",
            "From Maariv tonight the weekday Amidah asks for rain: \u201cV\u2019sein tal u\u2019matar "
            + "livracha\u201d. Whether a slip needs the Amidah repeated depends on where it was noticed.",
            "Shulchan Aruch OC 117:1 (outside Israel from the 60th day after the equinox), 117:5 "
            + "(a slip). Please check \"depends on where it was noticed\"."));
    // One of the shortest explanations; its source, like all of them, is still hashed with the
    // title and text.
    all.add(new Item("why.ilanos", EXPLANATIONS, "Birkas Ha'ilanos",
            "A bracha said once a year, on first seeing fruit trees in bloom, ideally in Nisan.",
            "Shulchan Aruch OC 226:1 and Mishnah Berurah there."));
    // The shmita, pruzbul and biur entries here pair with the single reminders.shmita entry above.
    all.add(new Item("why.shmita", EXPLANATIONS, "The shmita year",
            "In the seventh year the land of Eretz Yisrael rests: fields and gardens are not worked, "
            + "and its produce has kedushas shevi\u2019is.",
            "Vayikra 25:1-7; Rambam Hilchos Shemitah V'Yovel 4."));
    // Pairs with the pruzbul part of reminders.shmita, which cites CM 67 without section numbers.
    all.add(new Item("why.pruzbul", EXPLANATIONS, "Pruzbul",
            "The shmita year cancels personal loans as it ends; a pruzbul hands them to a beis din "
            + "so they can still be collected.",
            "Shulchan Aruch CM 67:1, 67:18 and Rema."));
    // Stated for the 4th and 7th years of the cycle, which by the n % 7 rule above are the years
    // where n % 7 is 4 or 0.
    all.add(new Item("why.biur_maasros", EXPLANATIONS, "Biur ma'aseros",
            "In the 4th and 7th years of the cycle, terumos and ma\u2019aseros still in the house "
            + "are given or removed by erev the last day of Pesach, and vidui ma\u2019aser is said "
            + "on the last day.",
            "Devarim 26:12-13; Rambam Hilchos Maaser Sheni 11:1-7."));
    // Pairs with reminders.terumos, which itself has a null source.
    all.add(new Item("why.terumos", EXPLANATIONS, "Terumos and ma'aseros",
            "Produce grown in Eretz Yisrael may not be eaten until terumos and ma\u2019aseros are "
            + "taken; separating them before Shabbos is easiest.",
            "Rambam Hilchos Terumos 1 and Hilchos Maaser 1."));
    // Worded generically ("This fast") so that one entry serves both Yom Kippur and Tisha B'Av;
    // its source cites both.
    all.add(new Item("why.fast_sunset", EXPLANATIONS, "A fast from sunset",
            "This fast starts at sunset: the last meal is eaten and finished before then.",
            "Shulchan Aruch OC 553:2 (Tisha B'Av), 608:1 (Yom Kippur)."));
    // Generic in the same way, for all the minor fasts that start at dawn named in
    // reminders.fasts.
    all.add(new Item("why.fast_dawn", EXPLANATIONS, "A fast from dawn",
            "This fast starts at dawn. Eating before dawn is allowed when you got up for it or "
            + "planned it before going to sleep.",
            "Shulchan Aruch OC 564:1 and the Rema (a condition before sleeping)."));
    // Pairs with reminders.shnayim_mikra, whose quoted text names only the Targum; Rashi appears
    // only here.
    all.add(new Item("why.shnayim_mikra", EXPLANATIONS, "Shnayim Mikra",
            "Each week\u2019s parsha is read twice in the original and once in Targum (or with Rashi), "
            + "ideally finished before the Shabbos day meal.",
            "Shulchan Aruch OC 285:1-4 (Rashi in place of Targum; finished before the meal of "
            + "Shabbos day)."));
    // The exclusion of erev Rosh Hashanah matches the 1 to 28 Elul range in reminders.elul_shofar.
    all.add(new Item("why.elul_shofar", EXPLANATIONS, "Shofar in Elul",
            "Blown after Shacharis through Elul to wake us to teshuvah; not on erev Rosh Hashanah.",
            "Rema OC 581:1 and Mishnah Berurah 581:3 (after Shacharis), 581:24 (not on erev Rosh "
            + "Hashanah)."));
    // Split by community from the next entry, following the two starting rules in
    // reminders.selichos.
    all.add(new Item("why.selichos", EXPLANATIONS, "Selichos (Ashkenaz)",
            "Ashkenazim begin Selichos on the Motzei Shabbos that leaves at least four days before "
            + "Rosh Hashanah.",
            "Rema OC 581:1 and Mishnah Berurah 581:6 (at least four days)."));
    // The Sephardi explanation gives Rosh Chodesh Elul as the start, while reminders.selichos
    // reminds the evening before 2 Elul.
    all.add(new Item("why.selichos_sephardi", EXPLANATIONS, "Selichos (Sephardi)",
            "Sephardim say Selichos every day from Rosh Chodesh Elul until Yom Kippur.",
            "Shulchan Aruch OC 581:1."));
    // The source string is hashed with its "Please check" request, as in other entries.
    all.add(new Item("why.tashlich", EXPLANATIONS, "Tashlich",
            "Said on Rosh Hashanah afternoon by water, ideally with fish. When the first day is "
            + "Shabbos, many say it on the second day; it can be said until Hoshana Rabbah.",
            "Rema OC 583:2; Mishnah Berurah 583:8 (Shabbos); Kaf HaChaim 583:30 (until Hoshana "
            + "Rabbah). Please check."));
    // Pairs with the bedikas chametz part of reminders.chametz; the note on a flashlight is only
    // in the source.
    all.add(new Item("why.bedikas_chametz", EXPLANATIONS, "Bedikas chametz",
            "The search is made after nightfall by candle or flashlight, with the bracha, and the "
            + "chametz not found is annulled (bitul) afterwards.",
            "Shulchan Aruch OC 431:2, 433:2 (a single light), 432:1-2 (bracha and bitul). A "
            + "flashlight: Shemiras Shabbos K'hilchasa and later poskim; please check."));
    // The fourth and fifth hours here are the same ends of hours worked out in the zmanim.chametz
    // example above.
    all.add(new Item("why.biur_chametz", EXPLANATIONS, "Biur chametz",
            "Chametz may be eaten until the end of the fourth hour; it is burned before the end of "
            + "the fifth, followed by the second bitul.",
            "Shulchan Aruch OC 443:1, 434:2 (the second bitul)."));
    // Pairs with the optional sale reminder in reminders.chametz.
    all.add(new Item("why.chametz_sale", EXPLANATIONS, "Selling chametz",
            "Chametz kept over Pesach has to be sold to a non-Jew before Pesach: usually through "
            + "your rav, in person or online.",
            "Shulchan Aruch OC 448:3. \"Online\" refers to the sale forms many rabbanim now "
            + "offer."));
    // Pairs with reminders.bechoros and cites the same siyum source, Mishnah Berurah 470:10.
    all.add(new Item("why.bechoros", EXPLANATIONS, "Taanis Bechoros",
            "Firstborns fast on erev Pesach in memory of the plague of the firstborn; the custom is "
            + "to join a siyum, whose meal ends the fast.",
            "Shulchan Aruch OC 470:1 and Mishnah Berurah 470:10 (the siyum)."));
    // Pairs with reminders.lulav; both exclude Shabbos.
    all.add(new Item("why.lulav", EXPLANATIONS, "Lulav and esrog",
            "Taken each day of Sukkos but Shabbos, with the bracha \u201cAl netilas lulav\u201d, and "
            + "Shehecheyanu the first time.",
            "Shulchan Aruch OC 658:1, 658:9; 662:2 (the bracha); 662:2 and Rema (Shehecheyanu); not "
            + "on Shabbos: 658:2."));
    // The first of three Purim explanations, covering night, day and seudah, to match the parts of
    // reminders.purim.
    all.add(new Item("why.purim_night", EXPLANATIONS, "The Megillah at night",
            "The Megillah is heard at night and again by day; every word has to be heard.",
            "Shulchan Aruch OC 687:1, 690:5 (every word)."));
    // The counts repeat those in reminders.purim: two foods to one person and gifts to two poor
    // people.
    all.add(new Item("why.purim_day", EXPLANATIONS, "Purim day",
            "By day: the Megillah again, mishloach manos (two foods to at least one person) and "
            + "matanos la\u2019evyonim (a gift to each of at least two poor people).",
            "Shulchan Aruch OC 695:4 (two foods to one person), 694:1 (two poor people)."));
    // Pairs with the 3-hours-before-sunset seudah reminder in reminders.purim.
    all.add(new Item("why.purim_seudah", EXPLANATIONS, "The Purim seudah",
            "The Purim seudah is eaten by day, with most of it before sunset.",
            "Shulchan Aruch OC 695:2 and Rema (most of it by day)."));
    // Pairs with reminders.seder, which defines chatzos as the midpoint worked out above.
    all.add(new Item("why.seder", EXPLANATIONS, "Seder night",
            "Kiddush only after nightfall, so the four cups are all drunk at night; the afikoman "
            + "ideally before chatzos.",
            "Shulchan Aruch OC 472:1 (after nightfall); Mishnah Berurah 472:1; 477:1 (the "
            + "afikoman before chatzos)."));
    // The source marks this as a custom and asks for a check of the wording.
    all.add(new Item("why.yahrzeit", EXPLANATIONS, "A yahrzeit",
            "Many light a candle that burns from the evening, say Kaddish and learn Mishnayos in "
            + "the person\u2019s memory.",
            "Rema YD 376:4 and Kitzur Shulchan Aruch 221:8 (candle). A custom; please check the "
            + "wording."));
    // Adds reasons tied to a person's presence (a chasan or a bris) that the day-based list in
    // davening.tachanun does not cover.
    all.add(new Item("why.tachanun", EXPLANATIONS, "No Tachanun",
            "Tachanun is left out on days of joy, and also when a chasan or a bris is in shul.",
            "Shulchan Aruch OC 131:4 (a chasan or a bris), 131:6-7 (the days)."));
    // Pairs with davening.tachanun_mincha.
    all.add(new Item("why.tachanun_mincha", EXPLANATIONS, "No Tachanun at Mincha",
            "Left out at Mincha before a day that has no Tachanun.",
            "Shulchan Aruch OC 131:7 and Mishnah Berurah there."));
    // The first of five Hallel explanations, each matching one case in davening.hallel or
    // davening.israeli_days: full, at Arvit, half, half without a bracha, on the Israeli days, and
    // none.
    all.add(new Item("why.hallel_full", EXPLANATIONS, "Full Hallel",
            "Full Hallel, with a bracha, on days of a miracle or Yom Tov: Sukkos, Chanukah, Shavuos "
            + "and the start of Pesach.",
            "Shulchan Aruch OC 422:2 (Rosh Chodesh and the days of full Hallel), 488:1, 490:4, "
            + "644:1, 683:1."));
    // Matches the "Full, at Arvit too" card that davening.hallel shows only to Sephardi
    // communities.
    all.add(new Item("why.hallel_arvit", EXPLANATIONS, "Full Hallel at Arvit on the Seder night",
            "Full Hallel with a bracha, and on the Seder night Sephardim and Edot HaMizrach also "
            + "say it at Arvit in shul.",
            "Shulchan Aruch OC 487:4."));
    // With the next entry, splits half Hallel by whether a bracha is said, as davening.hallel
    // splits it by community.
    all.add(new Item("why.hallel_half", EXPLANATIONS, "Half Hallel",
            "Half Hallel is a custom on Rosh Chodesh and the last days of Pesach, so two passages "
            + "are left out.",
            "Shulchan Aruch OC 422:2 and Rema (a bracha by Ashkenazim); 490:4 (the last days of "
            + "Pesach)."));
    all.add(new Item("why.hallel_half_no_bracha", EXPLANATIONS, "Half Hallel without a bracha",
            "Half Hallel is a custom on Rosh Chodesh and the last days of Pesach; Sephardim and "
            + "Edot HaMizrach say it without a bracha.",
            "Shulchan Aruch OC 422:2 (without a bracha)."));
    // Follows the user's Settings choice from davening.israeli_days rather than a fixed rule.
    all.add(new Item("why.hallel_israel", EXPLANATIONS, "Hallel on Yom HaAtzmaut and Yom Yerushalayim",
            "Hallel on Yom HaAtzmaut and Yom Yerushalayim gives thanks for the deliverance of those "
            + "days; communities differ on saying it and on the bracha, so this follows your choice "
            + "in Settings.",
            "Chief Rabbinate of Israel; please supply further sources."));
    // Matches the "None" card that davening.hallel shows on these two days.
    all.add(new Item("why.hallel_none", EXPLANATIONS, "No Hallel on Rosh Hashanah and Yom Kippur",
            "No Hallel on Rosh Hashanah and Yom Kippur: days of judgment.",
            "Shulchan Aruch OC 584:1."));
    // Pairs with davening.additions, which lists when Yaaleh V'yavo is said.
    all.add(new Item("why.yaaleh_vyavo", EXPLANATIONS, "Yaaleh V'yavo",
            "Added in the Amidah and Birkas Hamazon. Forgotten at Shacharis or Mincha, the Amidah is "
            + "repeated; at Maariv of Rosh Chodesh it is not.",
            "Shulchan Aruch OC 422:1 (Rosh Chodesh; at Maariv no repeat), 490:2 (Chol Hamoed), "
            + "188:6-7 (Birkas Hamazon)."));
    // The no-repeat rule contrasts with the previous entry, where a forgotten Yaaleh V'yavo at
    // Shacharis or Mincha means repeating the Amidah.
    all.add(new Item("why.al_hanissim", EXPLANATIONS, "Al HaNissim",
            "Added in the Amidah and Birkas Hamazon; if it was forgotten, the Amidah is not repeated.",
            "Shulchan Aruch OC 682:1, 693:2."));
    all.add(new Item("why.mussaf", EXPLANATIONS, "Mussaf",
            "An extra Amidah after the Torah reading, in place of the day\u2019s extra offering.",
            "Shulchan Aruch OC 286:1; Bavli Berachos 26b (the tefillos in place of the offerings)."));
    // The source flags the number ten for checking.
    all.add(new Item("why.torah_fast", EXPLANATIONS, "The reading on a fast day",
            "Vayechal is read at Shacharis and Mincha when there are ten in shul who are fasting.",
            "Shulchan Aruch OC 566:1, 566:3 and Mishnah Berurah 566:14 (ten fasting; please check "
            + "the number needed)."));
    // The last entry added; its place at the end is also its position in the list from all().
    all.add(new Item("why.torah_special", EXPLANATIONS, "A special Torah reading",
            "The day has its own reading, about its offering or its miracle.",
            "Shulchan Aruch OC 423:1, 684:1, 693:4, 488:3, 663:1."));

    // Hands back the local list; wrapping it as unmodifiable and caching it happen in all().
    return all;
    }

    /**
     * Package-private and usable on any text: it encodes the text as UTF-8, so Hebrew and curly
     * quotation marks count by their multi-byte encodings. It returns the 32-byte digest as 64
     * lowercase hex characters. A null argument fails at getBytes with NullPointerException.
     */
    static String sha256(String text) {
        try {
            // A new MessageDigest on each call, so concurrent callers share no digest state.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) {
                // Each byte becomes two hex digits, high nibble first. For a byte of -1 (0xFF),
                // (value >> 4) sign-extends, and the & 0xF brings it back to 15, giving "ff"; 0x0A
                // gives "0a". Without the mask, a negative byte would pass a negative digit to
                // forDigit, which then returns the null character.
                hex.append(Character.forDigit((value >> 4) & 0xF, 16))
                   .append(Character.forDigit(value & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support SHA-256, so this path is not expected to
            // run. It turns the checked exception into an unchecked one so that callers, including
            // the Item constructor, need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String text) {
        // Keeps the first 8 hex characters, that is the first 4 digest bytes. A digest starting
        // with the bytes 3A 07 C1 5E gives "3a07c15e".
        return sha256(text).substring(0, 8);
    }

    /** One article of the review. */
    static final class Item {
        /**
         * The lookup key used by byId; every shown entry passes a dotted literal, and the code
         * does not enforce that ids are unique.
         */
        final String id;
        /**
         * Always one of the class's area constants for the shown entries; it is left out of the
         * hash.
         */
        final String area;
        final String title;
        /**
         * The body text, which may hold "\n" line breaks and values computed while build() runs;
         * it is hashed in full.
         */
        final String text;
        /** The sources the article relies on, or null when none are given. */
        final String source;
        /**
         * Eight lowercase hex characters computed once in the constructor from title, text and
         * source. Since the fields are final, it cannot go out of step with them.
         */
        final String hash;

        Item(String id, String area, String title, String text, String source) {
            this.id = id;
            this.area = area;
            this.title = title;
            this.text = text;
            this.source = source;
            // Joins the three fields with "\n" and turns a null source into "", so source null and
            // source "" give the same fingerprint. For example, a title "T", text "X" and null
            // source hash the string "T\nX\n".
            this.hash = hash(title + "\n" + text + "\n" + (source == null ? "" : source));
        }
    }
}
