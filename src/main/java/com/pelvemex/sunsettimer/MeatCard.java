/*
 * Drives the card for a waiting timer with two kinds, using the stored timer state. setUp attaches
 * click handlers that start, stop or configure the timer, then run the caller's redraw. bind reads
 * the state at a given time and shows either the running countdown with a stop button or the idle
 * wait with start buttons, hiding the card when the timer is not to be shown.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * The card for the meat/milk waiting timer.
 */
public final class MeatCard {

    private MeatCard() { }

    /** Wire the clicks; redraw is run after each change. */
    public static void setUp(View card, Runnable redraw) {
        Context context = card.getContext();

        // With no stored wait (0 or less), the chooser runs first, and the timer starts and the
        // card redraws only in the chooser's callback.
        card.findViewById(R.id.meat_start).setOnClickListener(v -> {
            // With a stored wait, start at once; otherwise ask for the wait first.
            if (MeatTimer.waitMinutes(context, MeatTimer.Kind.MEAT) > 0) {
                MeatTimer.start(context, MeatTimer.Kind.MEAT);
                redraw.run();
                return;
            }
            MeatTimer.choose(context, MeatTimer.Kind.MEAT, () -> {
                MeatTimer.start(context, MeatTimer.Kind.MEAT);
                redraw.run();
            });
        });

        // The cheese timer starts without asking.
        card.findViewById(R.id.meat_cheese).setOnClickListener(v -> {
            // bind hides this button unless the cheese wait is above 0.
            MeatTimer.start(context, MeatTimer.Kind.CHEESE);
            redraw.run();
        });

        card.findViewById(R.id.meat_stop).setOnClickListener(v -> {
            MeatTimer.stop(context);
            redraw.run();
        });

        // Change the wait, only while no timer is running.
        card.findViewById(R.id.meat_detail).setOnClickListener(v -> {
            // Checked against the current time, so a click that lands after a timer started does
            // nothing. The redraw passed to the chooser shows the newly chosen wait.
            if (MeatTimer.running(context, java.lang.System.currentTimeMillis()) == null) {
                MeatTimer.choose(context, MeatTimer.Kind.MEAT, redraw);
            }
        });
    }

    /** Draw the live countdown. Hides the card when the timer is not shown. */
    public static void bind(View card, long now) {
        Context context = card.getContext();
        // A GONE card takes no space in the layout, and none of the fields below are touched.
        if (!MeatTimer.isShown(context)) {
            card.setVisibility(View.GONE);
            return;
        }
        card.setVisibility(View.VISIBLE);

        TextView status = card.findViewById(R.id.meat_status);
        TextView detail = card.findViewById(R.id.meat_detail);
        View start = card.findViewById(R.id.meat_start);
        View cheese = card.findViewById(R.id.meat_cheese);
        View stop = card.findViewById(R.id.meat_stop);

        // A non-null kind means a timer is running at now; it picks the running layout below.
        MeatTimer.Kind running = MeatTimer.running(context, now);
        if (running != null) {
            // The status shows the time allowed from for the running kind; the detail shows the
            // countdown from now to that end time.
            long until = MeatTimer.until(context, now);
            status.setText(MeatTimer.allowedFrom(context, running, until));
            status.setVisibility(View.VISIBLE);
            detail.setText(AlarmText.countdown(context, until, now));
            // Made unclickable while running; the idle branch turns clicking back on.
            detail.setClickable(false);
            start.setVisibility(View.GONE);
            cheese.setVisibility(View.GONE);
            stop.setVisibility(View.VISIBLE);
            return;
        }

        status.setVisibility(View.GONE);
        int wait = MeatTimer.waitMinutes(context, MeatTimer.Kind.MEAT);
        // A wait above 0 is shown as text; otherwise the message says no wait is set.
        detail.setText(wait > 0
                ? context.getString(R.string.meat_wait_line, MeatTimer.waitText(context, wait))
                : context.getString(R.string.meat_wait_unset));
        detail.setClickable(true);
        start.setVisibility(View.VISIBLE);
        // The cheese start appears only when a cheese wait greater than 0 is stored.
        cheese.setVisibility(MeatTimer.waitMinutes(context, MeatTimer.Kind.CHEESE) > 0
                ? View.VISIBLE : View.GONE);
        stop.setVisibility(View.GONE);
    }
}
