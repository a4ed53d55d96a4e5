package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.Intent;

/**
 * The help topics and the screens a topic can lead to.
 */
final class Help {

    /** A place in the app that a topic's button opens. */
    enum Action {
        /** Just the answer, no button. */
        NONE,
        ALARM_CHECK,
        LUACH,
        CITY_SEARCH,
        FEEDBACK
    }

    /**
     * One entry per question, in the order shown. The strings are resources.
     */
    enum Topic {
        /**
         * Declaration order is display order, because HelpActivity lists values() in turn. The
         * label is 0 exactly when the action is NONE.
         */
        ALARM_MOVED(R.string.help_moved_q, R.string.help_moved_a, Action.NONE, 0),
        SHABBOS(R.string.help_shabbos_q, R.string.help_shabbos_a, Action.NONE, 0),
        MISSED(R.string.help_missed_q, R.string.help_missed_a, Action.ALARM_CHECK,
                R.string.help_open_alarm_check),
        SHITA(R.string.help_shita_q, R.string.help_shita_a, Action.LUACH, R.string.luach_title),
        LUACH_DIFFERS(R.string.help_luach_q, R.string.help_luach_a, Action.LUACH,
                R.string.luach_title),
        LOCATION(R.string.help_location_q, R.string.help_location_a, Action.CITY_SEARCH,
                R.string.help_pick_city),
        PRIVACY(R.string.help_privacy_q, R.string.help_privacy_a, Action.NONE, 0),
        FEEDBACK(R.string.help_feedback_q, R.string.help_feedback_a, Action.FEEDBACK,
                R.string.feedback_title);

        final int question;
        final int answer;
        final Action action;
        /** 0 when the question has no button. */
        final int actionLabel;

        Topic(int question, int answer, Action action, int actionLabel) {
            this.question = question;
            this.answer = answer;
            this.action = action;
            this.actionLabel = actionLabel;
        }

        /** The topic with this name, or null. Names are passed in Intents and saved state,
         *  so they do not depend on where a topic sits in the enum. */
        static Topic named(String name) {
            // Unlike valueOf, an unknown or null name gives null instead of throwing, so a stale
            // name in an Intent or saved state is ignored. Renaming a constant stops old names
            // from matching.
            if (name == null) {
                return null;
            }
            for (Topic topic : values()) {
                if (topic.name().equals(name)) {
                    return topic;
                }
            }
            return null;
        }
    }

    private Help() {
    }

    static void run(Context context, Action action) {
        // A null action throws NullPointerException from the switch. NONE does nothing.
        switch (action) {
            case ALARM_CHECK:
                context.startActivity(AlarmHealthActivity.intent(context));
                break;
            case LUACH:
                context.startActivity(LuachMatchActivity.intent(context));
                break;
            case CITY_SEARCH:
                context.startActivity(new Intent(context, CitySearchActivity.class));
                break;
            case FEEDBACK:
                Feedback.choose(context);
                break;
            case NONE:
                break;
        }
    }
}
