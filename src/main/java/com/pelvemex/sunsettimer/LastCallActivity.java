/*
 * Full-screen reminder shown before candle lighting. It shows the candle time and a minute
 * countdown, then closes itself. The launching intent carries the candle time and a Yom Tov flag.
 * onCreate fixes closeAt. The tick runs on the main thread only while the screen is resumed,
 * refreshing the title each second until closeAt.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

public class LastCallActivity extends AppCompatActivity {

    private static final String EXTRA_CANDLES = "candles";

    private static final String EXTRA_YOM_TOV = "yomTov";

    /**
     * The longest the screen stays open.
     */
    private static final long SHOW_MILLIS = DateUtils.MINUTE_IN_MILLIS;

    /**
     * Main-looper handler, so tick can touch views and call finish.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private long candles;

    private long closeAt;

    private boolean yomTov;

    private TextView title;

    // Updates the countdown once a second and closes the screen once closeAt is reached.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (now >= closeAt) {
                finish();
                return;
            }
            showTitle(now);
            handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
        }
    };

    static Intent intent(Context context, long candleOpenTime, boolean yomTov) {
        // NEW_TASK lets a non-activity context start it. NO_USER_ACTION marks the launch as not
        // caused by the user.
        return new Intent(context, LastCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                          Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra(EXTRA_CANDLES, candleOpenTime)
                .putExtra(EXTRA_YOM_TOV, yomTov);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_call);
        SystemBars.padTopAndBottom(findViewById(R.id.last_call_root));

        // A missing extra becomes now, which makes closeAt now, so the first tick finishes at
        // once.
        candles = getIntent().getLongExtra(EXTRA_CANDLES, System.currentTimeMillis());
        yomTov = getIntent().getBooleanExtra(EXTRA_YOM_TOV, false);
        // Opened 5 minutes before candles, it closes after 1 minute. Opened 30 s before, it closes
        // at candle time.
        closeAt = Math.min(candles, System.currentTimeMillis() + SHOW_MILLIS);

        title = findViewById(R.id.last_call_title);
        ((TextView) findViewById(R.id.last_call_candles)).setText(
                getString(R.string.last_call_text, AlarmText.timeWithAmPm(this, candles)));
        findViewById(R.id.last_call_ok).setOnClickListener(v -> finish());

        // The full screen is showing; drop the matching notification.
        BeforeShabbos.cancel(this, BeforeShabbos.LAST_CALL_NOTIFICATION_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts ticking at once on each resume. onPause removes it, so no updates or finish
        // happen while paused.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(tick);
        super.onPause();
    }

    private void showTitle(long now) {
        // Rounds up to whole minutes: 61 s left gives (61000 + 59999) / 60000 = 2. Zero or less is
        // held at 1.
        int minutes = (int) Math.max(1, (candles - now + DateUtils.MINUTE_IN_MILLIS - 1) /
                                        DateUtils.MINUTE_IN_MILLIS);
        title.setText(getResources().getQuantityString(
                yomTov ? R.plurals.last_call_title_yom_tov : R.plurals.last_call_title_shabbos,
                minutes, minutes));
    }
}
