/*
 * Matches the phone's manufacturer or brand to a guide that holds numbered steps, settings screens
 * to open and an online help page name. forThisPhone passes the build values to forMaker. forMaker
 * tries the manufacturer first and the brand second, using match's ordered substring tests on
 * lowercased text. stepsText turns the matched guide's steps resource into numbered text.
 * settingsIntents turns its screen list into intents and always adds the app details page last.
 */
package com.pelvemex.sunsettimer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Per-manufacturer instructions for keeping the phone from stopping the alarms, with the
 * maker's settings screens to try. The first screen listed for a maker is tried first, the
 * rest are fallbacks.
 */
enum MakerGuide {

    /**
     * Some entries share a steps array and reuse the same text. Entries given no screens get only
     * the app details page from settingsIntents.
     */
    SAMSUNG("Samsung", "samsung", R.array.maker_steps_samsung,
            "com.samsung.android.lool/com.samsung.android.sm.battery.ui.BatteryActivity",
            "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity"),

    XIAOMI("Xiaomi", "xiaomi", R.array.maker_steps_xiaomi,
            "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"),

    HUAWEI("Huawei", "huawei", R.array.maker_steps_huawei,
            "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity"),

    HONOR("Honor", "honor", R.array.maker_steps_huawei,
            "com.hihonor.systemmanager/com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),

    ONEPLUS("OnePlus", "oneplus", R.array.maker_steps_oneplus,
            "com.oneplus.security/com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),

    OPPO("OPPO", "oppo", R.array.maker_steps_oppo,
            "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity",
            "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity"),

    REALME("realme", "realme", R.array.maker_steps_oppo,
            "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity"),

    VIVO("vivo", "vivo", R.array.maker_steps_vivo,
            "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),

    MEIZU("Meizu", "meizu", R.array.maker_steps_meizu),

    ASUS("ASUS", "asus", R.array.maker_steps_asus,
            "com.asus.mobilemanager/com.asus.mobilemanager.autostart.AutoStartActivity",
            "com.asus.mobilemanager/com.asus.mobilemanager.entry.FunctionActivity"),

    NOKIA("Nokia", "nokia", R.array.maker_steps_nokia),

    LENOVO("Lenovo", "lenovo", R.array.maker_steps_lenovo),

    TECNO("TECNO", "tecno", R.array.maker_steps_transsion),

    INFINIX("Infinix", "infinix", R.array.maker_steps_transsion);

    // Preference key for the maker steps the user has done.
    static final String PREF_STEPS_DONE = "maker_steps_done";

    /** Maker name as shown in the guide. */
    final String displayName;

    /** Section name on dontkillmyapp.com. */
    final String dontKillSlug;
    /**
     * A string-array resource ID; stepsText formats each item with the app name.
     */
    final int steps;
    /**
     * Each entry has the "package/class" form that ComponentName.unflattenFromString parses.
     */
    private final String[] settingsPages;

    MakerGuide(String displayName, String dontKillSlug, int steps, String... settingsPages) {
        this.displayName = displayName;
        this.dontKillSlug = dontKillSlug;
        this.steps = steps;
        this.settingsPages = settingsPages;
    }

    /** The guide for this exact phone, or null if we have nothing specific for it. */
    @Nullable
    static MakerGuide forThisPhone() {
        return forMaker(Build.MANUFACTURER, Build.BRAND);
    }

    @Nullable
    static MakerGuide forMaker(@Nullable String manufacturer, @Nullable String brand) {
        // Fall back to the brand when the manufacturer gives no match.
        MakerGuide guide = match(manufacturer);
        // The brand is looked at only when the manufacturer matches nothing. If both are null or
        // both match nothing, the result is null.
        return guide != null ? guide : match(brand);
    }

    @Nullable
    private static MakerGuide match(@Nullable String name) {
        if (name == null) return null;
        // Locale.ROOT keeps the lowercasing independent of the device language. The tests run in
        // order and the first key found anywhere in the name wins, so a name containing two keys
        // gets the earlier entry.
        String n = name.toLowerCase(Locale.ROOT);
        if (n.contains("samsung")) return SAMSUNG;
        if (n.contains("xiaomi") || n.contains("redmi") || n.contains("poco")) return XIAOMI;
        if (n.contains("huawei")) return HUAWEI;
        if (n.contains("honor")) return HONOR;
        if (n.contains("oneplus")) return ONEPLUS;
        if (n.contains("oppo")) return OPPO;
        if (n.contains("realme")) return REALME;
        if (n.contains("vivo") || n.contains("iqoo")) return VIVO;
        if (n.contains("meizu")) return MEIZU;
        if (n.contains("asus")) return ASUS;
        if (n.contains("nokia") || n.contains("hmd")) return NOKIA;
        if (n.contains("lenovo")) return LENOVO;
        if (n.contains("tecno")) return TECNO;
        if (n.contains("infinix")) return INFINIX;
        return null;
    }

    /** The steps, numbered, with the app's own name filled in. */
    String stepsText(Context context) {
        String appName = context.getString(R.string.app_name);
        String[] lines = context.getResources().getStringArray(steps);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            // Steps are separated by a blank line and numbered from 1, so three lines give "1. …",
            // "2. …" and "3. …".
            if (i > 0) text.append("\n\n");
            // Each line is a format string with the app name as its only argument; a line without
            // a placeholder comes out unchanged.
            text.append(i + 1).append(". ").append(String.format(lines[i], appName));
        }
        return text.toString();
    }

    /**
     * The maker's settings screens first, then the app's own info page. Screens that cannot be
     * parsed are skipped.
     */
    List<Intent> settingsIntents(Context context) {
        List<Intent> intents = new ArrayList<>();
        for (String page : settingsPages) {
            ComponentName component = ComponentName.unflattenFromString(page);
            // unflattenFromString returns null for a string without a '/', and such entries are
            // left out.
            if (component == null) continue;
            intents.add(new Intent().setComponent(component));
        }
        // Always added last, so the list is never empty. A guide with two valid screens yields
        // three intents.
        intents.add(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())));
        return intents;
    }

    Intent onlineHelpIntent() {
        // The help address is a fixed site with the guide's slug appended as the path.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/" + dontKillSlug));
    }
}
