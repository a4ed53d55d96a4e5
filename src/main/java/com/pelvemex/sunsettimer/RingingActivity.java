package com.pelvemex.sunsettimer;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

/**
 * The full-screen alarm.
 *
 * <p>It shows over the lock screen and turns the screen on, and lets the
 * alarm be snoozed or dismissed.</p>
 *
 * <p>Back is swallowed, so a stray back gesture cannot leave an alarm
 * ringing.</p>
 */
public class RingingActivity extends AppCompatActivity {

    /** The longest a snooze can be. */
    private static final int MAX_SNOOZE = 60;
    private static final int MIN_SNOOZE = 1;

    private AlarmData alarm;
    private String alarmJson;
    private int snoozeMinutes;
    private TextView time;
    private TextView amPm;
    private Button snoozeButton;
    private TextView rule;
    private CharSequence ruleDetails = "";

    /** When a Shabbos ring ends, or 0 when the alarm does not stop on its own. */
    private long stopsAt;

    private static final String STATE_STOPS_AT = "stopsAt";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            time.setText(AlarmText.time(RingingActivity.this, now));
            amPm.setText(AlarmText.amPm(RingingActivity.this, now));
            // Only a Shabbos ring sets stopsAt, so other alarms show no countdown.
            if (stopsAt > 0) {
                showStopsIn(now);
            }
            // The loop runs from onResume until onPause removes it.
            handler.postDelayed(this, 1_000);
        }
    };

    /** Closes this screen when the ring stops. */
    private final BroadcastReceiver stopped = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // Runs on every creation, recreation included, because window flags belong to each new
        // window.
        showOverLockScreen();
        setContentView(R.layout.activity_ringing);
        // Keep the content clear of the status and navigation bars.
        SystemBars.padTopAndBottom(findViewById(R.id.ringing_root));

        alarmJson = getIntent().getStringExtra("AlarmData");
        // With no alarm in the intent the screen still shows, as untitled, and only dismissing
        // works.
        alarm = alarmJson == null ? null : new Gson().fromJson(alarmJson, AlarmData.class);
        // This starts from the stored snooze length. Changes made here apply only to this ring.
        snoozeMinutes = AlarmReceiver.snoozeMinutes(this);

        // Start the sound only on first creation, when nothing is ringing yet
        // and the intent asks for it. Bringing the screen up must not
        // interrupt an alarm that is already sounding.
        if (savedInstanceState == null && alarm != null
                && !AlarmRingService.isRinging()
                && getIntent().getBooleanExtra("StartSound", false)) {
            AlarmRingService.start(this, alarm);
        }

        time = findViewById(R.id.ring_time);
        amPm = findViewById(R.id.ring_am_pm);
        snoozeButton = findViewById(R.id.snooze);

        // bindAlarm sets rule, which the clock writes to once onResume posts it.
        bindAlarm();
        updateSnoozeLabel();

        if (alarm != null && alarm.autoStop) {
            // A Shabbos ring goes off by itself, so the snooze controls are hidden.
            findViewById(R.id.snooze_row).setVisibility(View.GONE);

            // Keep the end time across recreation so the countdown does not restart.
            stopsAt = savedInstanceState != null
                    ? savedInstanceState.getLong(STATE_STOPS_AT, 0)
                    : 0;
            if (stopsAt == 0) {
                // For example, 90 ring seconds gives now + 90000 ms. The long multiply keeps large
                // values from overflowing int.
                stopsAt = System.currentTimeMillis() + (alarm.shabbosRingSeconds() * 1_000L);
            }
        }

        // Above 5 the steps are 5, otherwise 1, so 10 goes to 5, then 4. Upward, 4 goes to 5, then
        // 10. The result is clamped to 1..60, so 58 + 5 gives 60.
        findViewById(R.id.snooze_less).setOnClickListener(
                v -> changeSnooze(snoozeMinutes > 5 ? -5 : -1));
        findViewById(R.id.snooze_more).setOnClickListener(
                v -> changeSnooze(snoozeMinutes < 5 ? 1 : 5));
        snoozeButton.setOnClickListener(v -> send("ACTION_SNOOZE"));
        findViewById(R.id.dismiss).setOnClickListener(v -> send("ACTION_DISMISS"));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Swallow it. You cannot get off an alarm by pressing back.
            }
        });

        // Not exported, so only broadcasts from inside the app close the screen. It is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, stopped,
                new IntentFilter("com.pelvemex.sunsettimer.ALARM_STOPPED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // A gentle pulse on a single view.
        pulse = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.ring_pulse),
                PropertyValuesHolder.ofFloat("scaleX", 0.85f, 1.05f),
                PropertyValuesHolder.ofFloat("scaleY", 0.85f, 1.05f));
        // Scales between 0.85 and 1.05 over 900 ms each way, reversing forever. It starts in
        // onResume.
        pulse.setDuration(900);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
    }

    private ObjectAnimator pulse;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The end time is kept so a recreated screen goes on with the same countdown.
        outState.putLong(STATE_STOPS_AT, stopsAt);
    }

    /**
     * Add the countdown to the end of the ring details.
     */
    private void showStopsIn(long now) {
        // Rounding up keeps this from reading 0:00 for the last second alive.
        long seconds = Math.max(0, (stopsAt - now + 999) / 1_000);
        // For example, 1500 ms left rounds up to 2 s and reads "0:02", and 125 s reads "2:05".
        // Past the end it reads "0:00".
        String line = getString(R.string.ring_stops_in,
                (seconds / 60) + ":" + String.format(java.util.Locale.ROOT, "%02d", seconds % 60));
        // Rebuilt from ruleDetails on each tick, so countdown lines replace each other instead of
        // piling up.
        rule.setText(ruleDetails.length() == 0 ? line : ruleDetails + "\n" + line);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting runs the first tick right away, so the time shows without a one-second wait.
        handler.post(clock);
        pulse.start();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(clock);
        pulse.cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, which runs whenever the screen is created.
        unregisterReceiver(stopped);
        super.onDestroy();
    }

    private void showOverLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            // Keep the screen on while the alarm shows.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Before API 27 the window flags do the same job.
            getWindow().addFlags(FLAGS_LEGACY);
        }
    }

    // Show over the lock screen, turn the screen on and keep it on.
    private static final int FLAGS_LEGACY = 0
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    private void bindAlarm() {
        TextView title = findViewById(R.id.ring_title);
        rule = findViewById(R.id.ring_rule);

        if (alarm == null) {
            title.setText(R.string.alarm_untitled);
            rule.setText("");
            return;
        }
        if (alarm.isTest()) {
            title.setText(R.string.test_alarm_name);
            rule.setText(R.string.test_alarm_body);
            return;
        }

        boolean named = alarm.alarmName != null && !alarm.alarmName.trim().isEmpty();
        String schedule = AlarmText.rule(this, alarm);
        // A named alarm shows its name as the title; without a name the rule
        // is the title.
        title.setText(named ? alarm.alarmName.trim() : schedule);

        String zman = getString(R.string.ring_zman_at,
                AlarmText.zmanName(this, alarm.baseTime),
                AlarmText.timeWithAmPm(this, alarm.zmanMillis()));

        // What this ring is: Shabbos or a snooze returning, the rule behind a
        // name when it is offset from the zman, then the zman itself.
        StringBuilder details = new StringBuilder();
        if (alarm.autoStop) {
            details.append(getString(
                    alarm.secondRing ? R.string.ring_shabbos_second : R.string.ring_shabbos)).append('\n');
        } else if (alarm.snoozedFromMillis != 0) {
            details.append(getString(R.string.ring_snoozed)).append('\n');
        }
        // Under a name, the rule is shown only when it is offset from the zman, since otherwise
        // the zman line already says the same.
        if (named && alarm.getOffsetMinutes() != 0) {
            details.append(schedule).append('\n');
        }
        details.append(zman);

        ruleDetails = details;
        rule.setText(details);
    }

    private void changeSnooze(int delta) {
        snoozeMinutes = Math.max(MIN_SNOOZE, Math.min(MAX_SNOOZE, snoozeMinutes + delta));
        updateSnoozeLabel();
    }

    private void updateSnoozeLabel() {
        snoozeButton.setText(getString(R.string.ring_snooze, snoozeMinutes));
    }

    /** Hand the choice back to the alarm receiver, which owns the schedule. */
    private void send(String action) {
        // Without an alarm there is nothing to snooze, so only dismiss.
        String sentAction = alarmJson == null ? "ACTION_DISMISS" : action;
        Intent intent = new Intent(this, AlarmReceiver.class).setAction(sentAction);
        if (alarmJson != null) {
            intent.putExtra("AlarmData", alarmJson);
        }
        // Pass the snooze length chosen on this screen.
        intent.putExtra("SnoozeMinutes", snoozeMinutes);
        sendBroadcast(intent);
        // The screen closes right after the broadcast. The receiver decides what happens to the
        // ring.
        finish();
    }
}
