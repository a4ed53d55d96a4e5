package com.pelvemex.sunsettimer;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The app's shitos — when alos, tzeis, candle lighting and the end of Shabbos and Yom Tov fall —
 * as a value. {@link #DEFAULT} is this app's own choices (72 and 50 minutes);
 * {@link #load(Context)} reads them off the settings.
 */
public final class Shitos {
  private final int candles;
  final Unit holyEndUnit;
  /** The end of yom tov and shabbos — it may be counted apart from tzeis. */
  final double holyEnd;

  /** An explicit choice. */
  public Shitos(String alos, String tzeis, String candles, String holyEnd) {
    // An unreadable value falls back to the default for that setting.
    alosUnit = unit(alos, DEFAULT_ALOS);
    this.alos = amount(alos, DEFAULT_ALOS);
    tzeisUnit = unit(tzeis, DEFAULT_TZEIS);
    this.tzeis = amount(tzeis, DEFAULT_TZEIS);
    // -1 means auto. Negative numbers clamp to 0, e.g. "-5" becomes 0, and "auto", null or
    // unparsable input stay -1.
    int c = -1; // auto
    if (candles != null) {
      try {
        if (!CANDLES_AUTO.equals(candles)) c = Math.max(0, Integer.parseInt(candles));
      } catch (NumberFormatException e) {} // unreadable: auto
    }
    this.candles = c;
    // "same" or null takes the raw tzeis string, so an unreadable tzeis falls back to
    // DEFAULT_TZEIS here too.
    var end = holyEnd == null || HOLY_END_SAME.equals(holyEnd) ? tzeis : holyEnd;
    holyEndUnit = unit(end, DEFAULT_TZEIS);
    this.holyEnd = amount(end, DEFAULT_TZEIS);
  }

  public Shitos(String alos, String tzeis, String candles) {
    this(alos, tzeis, candles, HOLY_END_SAME);
  }

  public static Shitos load(Context c) {
    return load(c, null);
  }

  /**
   * As {@link #load(Context)}, but a setting held in {@code overrides} wins over the store. An
   * absent key reads the store; one present but null falls back to the default for it.
   */
  static Shitos load(Context c, @Nullable Map<String, ?> overrides) {
    return new Shitos(value(c, overrides, PREF_ALOS, DEFAULT_ALOS),
        value(c, overrides, PREF_TZEIS, DEFAULT_TZEIS),
        value(c, overrides, PREF_CANDLES, CANDLES_AUTO),
        value(c, overrides, PREF_HOLY_END, HOLY_END_SAME))
        .withYomTovDays(value(c, overrides, "yom_tov_days", "auto"))
        .withDay(value(c, overrides, PREF_DAY, DAY_SUNRISE));
  }

  private static String value(Context c, @Nullable Map<String, ?> overrides, String key,
      String def) {
    if (overrides != null && overrides.containsKey(key)) {
      var v = overrides.get(key);
      // Present but null gives the default, not the stored value.
      return v == null ? def : v.toString();
    }
    return MyPreferenceManager.loadString(c, key, def);
  }

  /** What a "day" begins at: sunrise, or amiti. */
  public Shitos withDay(@Nullable String day) {
    // The with* methods change this instance, so the shared DEFAULT must never pass through them.
    if (this == DEFAULT) throw new IllegalStateException("DEFAULT is shared");
    amitiDay = DAY_AMITI.equals(day);
    return this;
  }

  boolean amitiDay() {
    return amitiDay;
  }

  /** How many days of Yom Tov to keep, as normalized by {@link Minhag#normalizeDays}. */
  public Shitos withYomTovDays(@Nullable String days) {
    if (this == DEFAULT) throw new IllegalStateException("DEFAULT is shared");
    yomTovDays = Minhag.normalizeDays(days);
    return this;
  }

  /** True for one day of Yom Tov, false for two, null when not pinned either way. */
  @Nullable
  Boolean oneDayYomTov() {
    if ("israel".equals(yomTovDays)) return true;
    if ("abroad".equals(yomTovDays)) return false;
    return null;
  }

  private String yomTovDays = "auto";
  private boolean amitiDay;

  /** What a "day" begins at — see {@link #withDay}: sunrise or amiti. */
  public static final String PREF_DAY = "shita_day";
  static final String DAY_SUNRISE = "sunrise";
  static final String DAY_AMITI = "amiti";
  static final double AMITI_DEGREES = 1.583;

  /** True when the key is one of the shita settings. */
  static boolean isPref(@Nullable String key) {
    // "yom_tov_days" must stay identical to the key load() reads.
    return PREF_ALOS.equals(key) || PREF_TZEIS.equals(key) || PREF_CANDLES.equals(key) || PREF_HOLY_END.equals(key)
        || PREF_DAY.equals(key) || "yom_tov_days".equals(key);
  }

  /** Minutes before sunset for candle lighting: the entry's number, else the Jerusalem habit, else eighteen. */
  public int candleMinutes(@Nullable Location loc) {
    if (candles >= 0) return candles;
    // Used when the setting is auto: 40 in Jerusalem, else 18.
    return loc != null && loc.isJerusalem() ? 40 : 18;
  }

  /**
   * Splits a value such as "min:40", "zmn:3" or "deg:12" into its unit and amount, falling back
   * to the default when it isn't one.
   */
  private static String[] parts(@Nullable String setting, String def) {
    // Example: "deg:12" gives ["deg", "12"]. "deg:12:3" and "hours:2" both take the default.
    var parts = setting == null ? null : setting.split(":");
    if (parts == null || parts.length != 2
        || !("min".equals(parts[0]) || "zmn".equals(parts[0]) || "deg".equals(parts[0])))
      parts = def.split(":");
    try {
      // Example: "min:abc" takes the default. def itself is never checked, so it must always
      // parse.
      Double.parseDouble(parts[1]);
    } catch (NumberFormatException e) { // not a number
      parts = def.split(":");
    }
    return parts;
  }

  private static Unit unit(String setting, String def) {
    var unit = parts(setting, def)[0];
    // Anything other than deg or zmn counts as minutes.
    return "deg".equals(unit) ? Unit.DEGREES : "zmn".equals(unit) ? Unit.SEASONAL_MINUTES : Unit.MINUTES;
  }

  private static double amount(String setting, String def) {
    // parts() has already checked the number, so this parse doesn't throw as long as def is valid.
    return Double.parseDouble(parts(setting, def)[1]);
  }

  public static final String PREF_ALOS = "shita_alos";
  public static final String PREF_TZEIS = "shita_tzeis";
  public static final String PREF_CANDLES = "shita_candles";
  static final String CANDLES_AUTO = "auto";

  /** The end of Shabbos and Yom Tov: "same" follows the tzeis setting; or a value of its own. */
  public static final String PREF_HOLY_END = "shita_shabbos_end";
  static final String HOLY_END_SAME = "same";

  private static final String DEFAULT_ALOS = "min:72";
  private static final String DEFAULT_TZEIS = "min:50";

  final Unit alosUnit;
  final double alos;
  final Unit tzeisUnit;
  final double tzeis;
  /** How a shita's amount is counted. */
  enum Unit {
    /** Clock minutes. */
    MINUTES,
    /** Seasonal minutes. */
    SEASONAL_MINUTES,
    /** Degrees. */
    DEGREES
  }

  /** The app's own shitos, as chosen by default. */
  public static final Shitos DEFAULT = new Shitos(DEFAULT_ALOS, DEFAULT_TZEIS, "auto");
}
