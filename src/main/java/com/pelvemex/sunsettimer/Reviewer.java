package com.pelvemex.sunsettimer;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * The reviewer mode.
 *
 * <p>A reviewer signs in with a code. We store only a hash of the code,
 * never the code itself. Each code comes with a salt: we hash the code the
 * person typed with it and compare hashes.</p>
 *
 * <p>This is gating, not encryption: anything shipped inside the app can be
 * taken apart.</p>
 */
final class Reviewer {

    /** One reviewer's code. Only the hash is kept. */
    static final class Code {
        /**
         * The id is what gets stored when signed in, so it must stay unique and unchanged once
         * issued.
         */
        final String id;
        final String name;
        final String salt;
        final String hash;
        /** A retired code no longer signs anyone in. */
        final boolean retired;

        Code(String id, String name, String salt, String hash, boolean retired) {
            this.id = id;
            this.name = name;
            this.salt = salt;
            this.hash = hash;
            this.retired = retired;
        }
    }

    /**
     * The codes we have issued. Each hash is {@link ReviewItems#sha256} of the
     * salt plus the code cleaned by {@link #normalize}; set {@code retired} to
     * true to cut someone off.
     */
    static final Code[] CODES = new Code[]{
        new Code(
            "r1",
            "Test reviewer (Alex)",
            "2ef2035ead7e1182",
            "6db6fe274e72c724491cc1d39439bc7fd759de929ad910776652b13ba0745522",
            false)
    };

    static final String PREF_ID = "reviewer_id";
    private static final String PREF_STATE = "review_state";
    private static final String PREF_GENERAL = "review_general";

    private Reviewer() {
    }

    /** The code that is signed in, or null. */
    static Code current(Context context) {
        // Only the stored id is checked here. The hash is not asked for again, so a signed-in code
        // stays in until it is retired or locked.
        String id = MyPreferenceManager.loadString(context, PREF_ID, null);
        if (id == null) {
            return null;
        }
        for (Code code : CODES) {
            if (code.id.equals(id)) {
                // Retiring a code also signs out anyone already signed in with it, because a
                // retired match gives null.
                return code.retired ? null : code;
            }
        }
        return null;
    }

    /** Check a code the person typed. Returns the code, or null. */
    static Code unlock(Context context, String typed) {
        Code code = match(typed);
        if (code != null) {
            MyPreferenceManager.save(context, PREF_ID, code.id);
        }
        return code;
    }

    /** The code a person typed, or null if it is not one of ours. */
    static Code match(String typed) {
        String cleaned = normalize(typed);
        // Input with no letters or digits is rejected before hashing, so it can never match a
        // code.
        if (cleaned.isEmpty()) {
            return null;
        }
        for (Code code : CODES) {
            if (code.retired) {
                continue;
            }
            // The salt goes before the cleaned code, as when the hashes were made. The first code
            // in CODES that is not retired and matches wins.
            if (ReviewItems.sha256(code.salt + cleaned).equals(code.hash)) {
                return code;
            }
        }
        return null;
    }

    /** We accept any case and ignore everything but letters and digits, so
     * "abc-123" and "ABC123" are the same code. */
    static String normalize(String typed) {
        if (typed == null) {
            return "";
        }
        // Locale.US keeps upper-casing the same on every device. Anything outside A-Z and 0-9 is
        // dropped after that, non-ASCII letters included.
        return typed.toUpperCase(java.util.Locale.US).replaceAll("[^A-Z0-9]", "");
    }

    static void lock(Context context) {
        // Only the sign-in is forgotten; the stored answers and general comments are kept.
        MyPreferenceManager.delete(context, PREF_ID);
    }

    // ----- the reviewer's answers -----------------------------------------

    /** What a reviewer said about one item. */
    static final class Answer {
        /** true = approved, false = needs a change, null = not reviewed. */
        Boolean approved;
        String note;
        /** The content hash they reviewed, so we can show what changed. */
        String hash;
    }

    private static final Type ANSWERS = new TypeToken<Map<String, Answer>>() {}.getType();
    private static final Gson GSON = new Gson();

    static Map<String, Answer> answers(Context context) {
        String json = MyPreferenceManager.loadString(context, PREF_STATE, null);
        if (json == null) {
            return new HashMap<>();
        }
        try {
            // Gson gives null for empty input, and unreadable JSON throws. Either way the reviewer
            // starts from an empty map, and the next save overwrites what was stored.
            Map<String, Answer> loaded = GSON.fromJson(json, ANSWERS);
            return loaded == null ? new HashMap<>() : loaded;
        } catch (RuntimeException e) {
            return new HashMap<>();
        }
    }

    static void save(Context context, Map<String, Answer> answers) {
        MyPreferenceManager.save(context, PREF_STATE, GSON.toJson(answers));
    }

    static String general(Context context) {
        return MyPreferenceManager.loadString(context, PREF_GENERAL, "");
    }

    static void saveGeneral(Context context, String text) {
        MyPreferenceManager.save(context, PREF_GENERAL, text);
    }

    /** True if an answer was given for this exact wording. An approval made
     * of an older wording should not count. */
    static boolean isCurrent(Answer answer, ReviewItems.Item item) {
        // An answer with a null hash, or with a wording hash that has since changed, is never
        // current. item.hash must not be null.
        return answer != null
                && answer.approved != null
                && item.hash.equals(answer.hash);
    }

    static int reviewedCount(Context context) {
        Map<String, Answer> answers = answers(context);
        int count = 0;
        for (ReviewItems.Item item : ReviewItems.all()) {
            if (isCurrent(answers.get(item.id), item)) {
                count++;
            }
        }
        return count;
    }

    // ----- the report -----------------------------------------------------

    /** Write the answers out as one text document. */
    static String report(Context context, Code code) {
        Map<String, Answer> answers = answers(context);
        StringBuilder out = new StringBuilder();
        out.append("Reviewer: ").append(code.name).append(" (code ").append(code.id).append(")\n");
        out.append("App: ").append(BuildConfig.VERSION_NAME)
                .append(" (").append(BuildConfig.VERSION_CODE).append(")\n");
        // Only answers to the current wording are counted, so this can be lower than the number of
        // answers stored.
        out.append("Reviewed: ").append(reviewedCount(context)).append(" of ")
                .append(ReviewItems.all().size()).append("\n");

        String general = general(context).trim();
        if (!general.isEmpty()) {
            out.append("\nGeneral comments:\n").append(general).append('\n');
        }

        String area = null;
        for (ReviewItems.Item item : ReviewItems.all()) {
            // A header is written each time the area differs from the item before. Items of one
            // area must be adjacent in ReviewItems.all(), or the area shows up more than once.
            if (!item.area.equals(area)) {
                area = item.area;
                out.append("\n== ").append(area).append(" ==\n");
            }
            Answer answer = answers.get(item.id);
            String verdict = "not reviewed";
            if (answer != null && answer.approved != null) {
                boolean fresh = isCurrent(answer, item);
                // A stale answer keeps its old verdict under a CHANGED label. A current "needs a
                // change" is upper-cased so it stands out, and a current approval stays plain.
                verdict = answer.approved ? "approved" : "needs a change";
                if (!fresh) {
                    verdict = "CHANGED since reviewed (was " + verdict + ")";
                } else if (!answer.approved) {
                    verdict = "NEEDS A CHANGE";
                }
            }
            out.append("\n[").append(item.id).append(" #").append(item.hash).append("] ")
                    .append(item.title).append(": ").append(verdict).append('\n');
            if (answer != null && answer.note != null && !answer.note.trim().isEmpty()) {
                // Later lines of a note are indented so they stay under "Note:".
                out.append("  Note: ").append(answer.note.trim().replace("\n", "\n  ")).append('\n');
            }
        }
        return out.toString();
    }
}
