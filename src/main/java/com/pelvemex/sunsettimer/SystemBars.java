package com.pelvemex.sunsettimer;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads a view by the system-bar and display-cutout insets, on top of the padding it had
 * when set up. The original padding is read once, so insets are never added twice.
 */
public final class SystemBars {

    private SystemBars() {}

    public static void padTop(View view) { pad(view, true, false); }

    public static void padBottom(View view) { pad(view, false, true); }

    public static void padTopAndBottom(View view) { pad(view, true, true); }

    private static void pad(View view, boolean top, boolean bottom) {
        int start = view.getPaddingStart();
        int padTop = view.getPaddingTop();
        int end = view.getPaddingEnd();
        int padBottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            v.setPaddingRelative(start, padTop + (top ? bars.top : 0),
                    end, padBottom + (bottom ? bars.bottom : 0));
            return windowInsets;
        });
    }
}
