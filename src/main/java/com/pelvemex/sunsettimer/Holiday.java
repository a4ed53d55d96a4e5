package com.pelvemex.sunsettimer;

/** Holidays and fast days, each with the string resource of its name and its {@link Kind}. */
public enum Holiday {
    /**
     * Constants are grouped by season, starting with Rosh Hashanah, and values() and ordinal()
     * follow this order.
     */
    EREV_ROSH_HASHANAH(R.string.holiday_erev_rosh_hashanah, Kind.EREV),
    ROSH_HASHANAH(R.string.holiday_rosh_hashanah, Kind.YOM_TOV),
    TZOM_GEDALIA(R.string.holiday_tzom_gedalia, Kind.MINOR_FAST),
    EREV_YOM_KIPPUR(R.string.holiday_erev_yom_kippur, Kind.EREV),
    YOM_KIPPUR(R.string.holiday_yom_kippur, Kind.YOM_TOV),

    EREV_SUKKOS(R.string.holiday_erev_sukkos, Kind.EREV),
    SUKKOS(R.string.holiday_sukkos, Kind.YOM_TOV),
    CHOL_HAMOED_SUKKOS(R.string.holiday_chol_hamoed_sukkos, Kind.CHOL_HAMOED),
    /**
     * HOSHANA_RABBA is CHOL_HAMOED, so isYomTov() is false for it.
     */
    HOSHANA_RABBA(R.string.holiday_hoshana_rabba, Kind.CHOL_HAMOED),
    SHEMINI_ATZERES(R.string.holiday_shemini_atzeres, Kind.YOM_TOV),
    SIMCHAS_TORAH(R.string.holiday_simchas_torah, Kind.YOM_TOV),
    /**
     * The combined day is its own constant beside SHEMINI_ATZERES and SIMCHAS_TORAH, and all three
     * are YOM_TOV.
     */
    SHEMINI_ATZERES_SIMCHAS_TORAH(R.string.holiday_shemini_atzeres_simchas_torah, Kind.YOM_TOV),

    ROSH_CHODESH(R.string.holiday_rosh_chodesh, Kind.MINOR),
    CHANUKAH(R.string.holiday_chanukah, Kind.MINOR),
    ASARA_BTEVES(R.string.holiday_asara_bteves, Kind.MINOR_FAST),
    TU_BSHVAT(R.string.holiday_tu_bshvat, Kind.MINOR),

    PURIM_KATAN(R.string.holiday_purim_katan, Kind.MINOR),
    TAANIS_ESTHER(R.string.holiday_taanis_esther, Kind.MINOR_FAST),
    PURIM(R.string.holiday_purim, Kind.MINOR),
    SHUSHAN_PURIM(R.string.holiday_shushan_purim, Kind.MINOR),
    PURIM_MESHULASH(R.string.holiday_purim_meshulash, Kind.MINOR),

    TAANIS_BECHOROS(R.string.holiday_taanis_bechoros, Kind.MINOR_FAST),
    EREV_PESACH(R.string.holiday_erev_pesach, Kind.EREV),
    PESACH(R.string.holiday_pesach, Kind.YOM_TOV),
    CHOL_HAMOED_PESACH(R.string.holiday_chol_hamoed_pesach, Kind.CHOL_HAMOED),
    SHVII_SHEL_PESACH(R.string.holiday_shvii_shel_pesach, Kind.YOM_TOV),
    ACHARON_SHEL_PESACH(R.string.holiday_acharon_shel_pesach, Kind.YOM_TOV),
    PESACH_SHENI(R.string.holiday_pesach_sheni, Kind.MINOR),

    LAG_BAOMER(R.string.holiday_lag_baomer, Kind.MINOR),

    EREV_SHAVUOS(R.string.holiday_erev_shavuos, Kind.EREV),
    SHAVUOS(R.string.holiday_shavuos, Kind.YOM_TOV),
    SHIVA_ASAR_BTAMMUZ(R.string.holiday_shiva_asar_btammuz, Kind.MINOR_FAST),
    /**
     * TISHA_BAV is the only MAJOR_FAST.
     */
    TISHA_BAV(R.string.holiday_tisha_bav, Kind.MAJOR_FAST),
    TU_BAV(R.string.holiday_tu_bav, Kind.MINOR),

    YOM_HASHOAH(R.string.holiday_yom_hashoah, Kind.MINOR),
    YOM_HAZIKARON(R.string.holiday_yom_hazikaron, Kind.MINOR),
    YOM_HAATZMAUT(R.string.holiday_yom_haatzmaut, Kind.MINOR),

    YOM_YERUSHALAYIM(R.string.holiday_yom_yerushalayim, Kind.MINOR);

    public enum Kind {
        /** A yom tov proper. */
        YOM_TOV,
        /** The intermediate days of Sukkos and Pesach. */
        CHOL_HAMOED,
        /** A minor fast. */
        MINOR_FAST,
        /** Tisha B'av, which begins the night before. */
        MAJOR_FAST,
        /** The day before a yom tov. */
        EREV,
        /** Rosh Chodesh and the other minor days. */
        MINOR
    }

    /** String resource of the holiday's name. */
    public final int name;

    public final Kind kind;

    Holiday(int name, Kind kind) {
        this.name = name;
        this.kind = kind;
    }

    /**
     * This is true for YOM_KIPPUR as well, and false for CHOL_HAMOED and EREV days.
     */
    public boolean isYomTov() {
        return kind == Kind.YOM_TOV;
    }

    /** Minor and major fasts, and Yom Kippur, which is a {@link Kind#YOM_TOV}. */
    public boolean isFast() {
        // YOM_KIPPUR is matched by identity because its kind is YOM_TOV.
        return kind == Kind.MINOR_FAST || kind == Kind.MAJOR_FAST || this == YOM_KIPPUR;
    }

    /** Tisha B'av and Yom Kippur begin the evening before. */
    public boolean fastStartsTheEveningBefore() {
        // Minor fasts give false. Among YOM_TOV days only YOM_KIPPUR gives true.
        return kind == Kind.MAJOR_FAST || this == YOM_KIPPUR;
    }
}
