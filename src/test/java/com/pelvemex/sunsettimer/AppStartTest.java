/*
 * Boots MainActivity from the package's launcher intent and walks the bottom navigation's first
 * four menu items in order, matching them to the names array by index. For each tab it idles the
 * main looper, asserts the selection stuck, prints the visible text of the whole window and draws
 * the decor view into a bitmap. NATIVE graphics mode lets that drawing render real pixels.
 */
package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric, the host here, creates HalachicAlarmsApp and launches MainActivity from
 * its launcher intent, then shows the four tabs in turn, prints what each shows and writes a
 * picture of each to target/tab-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsAndShowsEachTab() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        BottomNavigationView tabs = activity.findViewById(R.id.nav_view);
        String[] names = {"today", "zmanim", "alarms", "dates"};
        for (int i = 0; i < names.length; i++) {
            tabs.setSelectedItemId(tabs.getMenu().getItem(i).getItemId());
            // Runs the work posted by the tab switch so it is done before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs.getMenu().getItem(i).getItemId(), tabs.getSelectedItemId());
            View screen = activity.getWindow().getDecorView();
            StringBuilder shown = new StringBuilder();
            collectText(screen, shown);
            System.out.println("== " + names[i] + " tab ==" + shown);
            // Sized from the decor view, which has been laid out by setup(); the four pictures are
            // written one per pass.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The target directory must already exist, since FileOutputStream does not create it
            // and throws instead.
            try (FileOutputStream out = new FileOutputStream(new File("target", "tab-" + names[i] + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void collectText(View view, StringBuilder shown) {
        // A hidden or gone view skips its whole subtree, so text inside invisible containers is
        // left out; empty TextViews add nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), shown);
        }
    }
}
