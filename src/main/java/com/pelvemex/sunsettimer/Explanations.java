package com.pelvemex.sunsettimer;

import android.content.Context;

/**
 * Says WHY a reminder rings or a part of the prayers is said today, for people who want to
 * understand it. Shown only when the "show_why" setting is on; the prose lives in
 * {@code strings.xml}.
 */
final class Explanations {
	static final String PREF = "show_why";

	private Explanations() {}

	static boolean isOn(Context context) {
		return MyPreferenceManager.loadBoolean(context, PREF, false);
	}

	/** Why this reminder is rung, or 0 when there is nothing to explain. */
	static int forReminder(ReminderCalendar.Reminder r) {
		switch (r.kind) {
			case SHNAYIM_MIKRA:    return R.string.why_shnayim_mikra;
			case KIDDUSH_LEVANA_START:
			case KIDDUSH_LEVANA_LAST: return R.string.why_kiddush_levana;
			case CHANUKAH:         return R.string.why_chanukah;
			case ERUV_TAVSHILIN:   return R.string.why_eruv_tavshilin;
			// whether the fast begins at sunset or at dawn depends on which fast it is
			case FAST_BEGINS:      return r.fast.fastStartsTheEveningBefore() ? R.string.why_fast_sunset : R.string.why_fast_dawn;
			case TASHLICH:         return R.string.why_tashlich;
			// A number of 1 selects the Sephardi text; any other number selects the general one.
			case SELICHOS:         return r.number == 1 ? R.string.why_selichos_sephardi : R.string.why_selichos;
			case BEDIKAS_CHAMETZ:  return R.string.why_bedikas_chametz;
			case BIUR_CHAMETZ:     return R.string.why_biur_chametz;
			case TAANIS_BECHOROS:  return R.string.why_bechoros;
			case PURIM_NIGHT:      return R.string.why_purim_night;
			case PURIM_DAY:        return R.string.why_purim_day;
			case PURIM_SEUDAH:     return R.string.why_purim_seudah;
			case SEDER:            return R.string.why_seder;
			case FAST_EVE:         return r.fast.fastStartsTheEveningBefore() ? R.string.why_fast_sunset : R.string.why_fast_dawn;
			case YAHRZEIT:         return R.string.why_yahrzeit;
			case OMER:             return R.string.why_omer;
			case OMER_FOLLOW_UP:   return R.string.why_omer_follow_up;
			case ELUL_SHOFAR:      return R.string.why_elul_shofar;
			case ILANOS:           return R.string.why_ilanos;
			case TAL_UMATAR:       return R.string.why_tal_umatar;
			case LULAV:            return R.string.why_lulav;
			case SHMITA_BEGINS:    return R.string.why_shmita;
			case PRUZBUL:          return R.string.why_pruzbul;
			case BIUR_MAASROS:     return R.string.why_biur_maasros;
			case CHAMETZ_SALE:     return R.string.why_chametz_sale;
			case TERUMOS:          return R.string.why_terumos;
			default: return 0;
		}
	}

	/** Why this part is said (or not said) today, or 0 when there is nothing to explain. */
	static int forPart(Tefillah t, Tefillah.Part part) {
		switch (part) {
			case TACHANUN:
				// A Tachanun that is not said on Shabbos or Yom Tov gets no explanation. Only
				// weekday omissions are explained.
				if (t.tachanun == Tefillah.Tachanun.NOT_SAID && !t.shabbos && !t.yomTov) return R.string.why_tachanun;
				if (t.tachanun == Tefillah.Tachanun.NOT_AT_MINCHA) return R.string.why_tachanun_mincha;
				return 0;
			case HALLEL:
				// the Israeli days are explained only when some Hallel is said
				if (t.hallel != Tefillah.Hallel.NONE && IsraeliDays.isHallelDay(t.date)) return R.string.why_hallel_israel;
				switch (t.hallel) {
					case FULL:       return R.string.why_hallel_full;
					case FULL_AND_ARVIT: return R.string.why_hallel_arvit;
					case HALF:       return R.string.why_hallel_half;
					case HALF_NO_BRACHA: return R.string.why_hallel_half_no_bracha;
					default:         return t.yomTov ? R.string.why_hallel_none : 0; // only a holiday could want one
				}
			case YAALEH_VYAVO:  return t.yaalehVyavo ? R.string.why_yaaleh_vyavo : 0;
			case AL_HANISSIM:   return t.alHanissim ? R.string.why_al_hanissim : 0;
			case MUSSAF:        return t.mussaf ? R.string.why_mussaf : 0;
			// Every other part is explained by the Torah reading. WEEKDAY, SHABBOS and NONE give
			// nothing; any other reading kind gets the general special-reading text.
			default:
				switch (t.torah) {
					case FAST:    return R.string.why_torah_fast;
					case WEEKDAY:
					case SHABBOS: return 0;
					case NONE:    return 0;
					default:      return R.string.why_torah_special;
				}
		}
	}
}
