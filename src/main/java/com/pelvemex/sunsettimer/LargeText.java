package com.pelvemex.sunsettimer;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButtonToggleGroup;

public final class LargeText {

    /**
     * fontScale of 1.5, i.e. system text at 150% or larger.
     */
    static final float STACK_FROM = 1.5f;

    private LargeText() { }

    public static boolean isLarge(Context context) {
        return context.getResources().getConfiguration().fontScale >= STACK_FROM;
    }

    /**
     * At large font sizes, stack a horizontal row of controls vertically at full width:
     * a plain row gets a gap between its children, a button-toggle group stacks without gaps.
     */
    public static void stackIfLarge(LinearLayout row) {
        // Below the threshold the row is left untouched.
        if (!isLarge(row.getContext()))
            return;
        row.setOrientation(LinearLayout.VERTICAL);
        boolean gap = !(row instanceof MaterialButtonToggleGroup);
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            // Weights are cleared because in vertical orientation they would split the row's
            // height.
            lp.weight = 0;
            // Horizontal margins are dropped so each child spans the full width.
            lp.setMarginStart(0);
            lp.setMarginEnd(0);
            if (gap && i > 0)
                lp.topMargin = row.getResources().getDimensionPixelSize(R.dimen.space_s);
            child.setLayoutParams(lp);
        }
    }
}
