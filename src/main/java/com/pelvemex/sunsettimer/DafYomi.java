/*
 * Maps a Gregorian date to a day of the daf yomi cycle of DAFYOMI_DAYS days, then to a masechta
 * and page. cycleDay counts days from January 5, 2020, using HebDateTime's fixed-day numbers, and
 * wraps with floorMod so earlier dates also land in 1..DAFYOMI_DAYS. getMasechta and getPageNum
 * each work out the cycle day again and scan Masechtas for the entry whose start..end range holds
 * it. describe and toString combine the two results into display text.
 */
package com.pelvemex.sunsettimer;

import java.util.Calendar;

public class DafYomi
{
  /**
   * Matches the last entry's end day; cycle days above any entry's end would find no masechta.
   */
  public static int DAFYOMI_DAYS = 2711;
  /**
   * Lookups scan in array order and take the first entry whose getStart..getEnd range holds the
   * cycle day.
   */
  public static Mesechta[] Masechtas = {
    new Mesechta( "Berachos", 63, 1, 63 ),
    new Mesechta( "Shabbos", 156, 64, 219 ),
    new Mesechta( "Eruvin", 104, 220, 323 ),
    new Mesechta( "Pesachim", 120, 324, 443 ),
    new Mesechta( "Shekalim", 21, 444, 464 ),
    new Mesechta( "Yoma", 87, 465, 551 ),
    new Mesechta( "Sukkah", 55, 552, 606 ),
    new Mesechta( "Beitzah", 39, 607, 645 ),
    new Mesechta( "Rosh Hashanah", 34, 646, 679 ),
    new Mesechta( "Taanis", 30, 680, 709 ),
    new Mesechta( "Megillah", 31, 710, 740 ),
    new Mesechta( "Moed Katan", 28, 741, 768 ),
    new Mesechta( "Chagigah", 26, 769, 794 ),
    new Mesechta( "Yevamos", 121, 795, 915 ),
    new Mesechta( "Kesuvos", 111, 916, 1026 ),
    new Mesechta( "Nedarim", 90, 1027, 1116 ),
    new Mesechta( "Nazir", 65, 1117, 1181 ),
    new Mesechta( "Sotah", 48, 1182, 1229 ),
    new Mesechta( "Gittin", 89, 1230, 1318 ),
    new Mesechta( "Kidushin", 81, 1319, 1399 ),
    new Mesechta( "Bava Kama", 118, 1400, 1517 ),
    new Mesechta( "Bava Metzia", 118, 1518, 1635 ),
    new Mesechta( "Bava Basra", 175, 1636, 1810 ),
    new Mesechta( "Sanhedrin", 112, 1811, 1922 ),
    new Mesechta( "Makkos", 23, 1923, 1945 ),
    new Mesechta( "Shevuos", 48, 1946, 1993 ),
    new Mesechta( "Avodah Zarah", 75, 1994, 2068 ),
    new Mesechta( "Horayos", 13, 2069, 2081 ),
    new Mesechta( "Zevachim", 119, 2082, 2200 ),
    new Mesechta( "Menachos", 109, 2201, 2309 ),
    new Mesechta( "Chulin", 141, 2310, 2450 ),
    new Mesechta( "Bechoros", 60, 2451, 2510 ),
    new Mesechta( "Erchin", 33, 2511, 2543 ),
    new Mesechta( "Temurah", 33, 2544, 2576 ),
    new Mesechta( "Kerisus", 27, 2577, 2603 ),
    new Mesechta( "Meilah", 21, 2604, 2624 ),
    // These three do not start on the usual first page.
    new Mesechta( "Kinnim", 3, 2625, 2627, 23 ),
    new Mesechta( "Tamid", 8, 2628, 2635, 26 ),
    new Mesechta( "Middos", 4, 2636, 2639, 34 ),
    new Mesechta( "Niddah", 72, 2640, 2711 ) };

  private DafYomi()
  {
  }

  public static int CycleDay( Calendar cal )
  {
    int year = cal.get( Calendar.YEAR );
    // Calendar.MONTH is zero-based, so 1 is added to get the calendar month that cycleDay expects.
    int month = cal.get( Calendar.MONTH ) + 1;
    int day = cal.get( Calendar.DAY_OF_MONTH );
    return cycleDay( year, month, day );
  }

  /**
   * The 1-based position in the daf yomi cycle for the given Gregorian date,
   * counted from January 5, 2020.
   */
  public static int cycleDay( int year, int month, int day )
  {
    int start = HebDateTime.gregorianToFixed( 2020, 1, 5 );
    int rd = HebDateTime.gregorianToFixed( year, month, day );
    // Example: January 5, 2020 gives 0 + 1 = 1; January 4, 2020 gives floorMod(-1, 2711) + 1 =
    // 2711, the last day of the previous cycle.
    return Math.floorMod( rd - start, DAFYOMI_DAYS ) + 1;
  }

  public static Mesechta getMasechta( Calendar cal )
  {
    int cycleDay = CycleDay( cal );
    for (Mesechta m : Masechtas)
    {
      if (m.getStart() <= cycleDay && cycleDay <= m.getEnd())
      {
        return m;
      }
    }
    // Returned when no entry covers the cycle day; describe turns this into an empty string and
    // toString into "Unknown".
    return null;
  }

  public static int getPageNum( Calendar cal )
  {
    int cycleDay = CycleDay( cal );
    for (Mesechta m : Masechtas)
    {
      if (m.getStart() <= cycleDay && cycleDay <= m.getEnd())
      {
        // The day's offset into the entry is added to that entry's first page, so the first day of
        // an entry reads its first page.
        return cycleDay - m.getStart() + m.getFirstPage();
      }
    }
    // Sentinel for a cycle day that no entry covers.
    return -1;
  }

  /**
   * Describe the daf for {@code cal}, e.g. "Shabbos 72". English uses the
   * masechta's name; Hebrew renders the name and the daf number through
   * HebrewText. Returns an empty string when there is no daf.
   */
  public static String describe( Calendar cal, boolean hebrew )
  {
    Mesechta m = getMasechta( cal );
    if (m == null)
      return "";
    // Reached only after a masechta was found, so the page is not -1 here.
    int page = getPageNum( cal );
    return hebrew
      ? HebrewText.masechta( m.getName() ) + " " + HebrewText.number( page )
      : m.getName() + " " + page;
  }

  public static String toString( Calendar cal )
  {
    // This is -1 when no masechta is found, but in that case it is never used.
    int pageNum = getPageNum( cal );
    Mesechta m = getMasechta( cal );
    if (m != null)
    {
      return m.getName() + " " + pageNum;
    } else
    {
      return "Unknown";
    }
  }
}
