/*
 * Holds one alarm's settings as a serializable record of mostly public fields. These are an hour
 * and minute offset before or after a base time, the alarm time in milliseconds, the repeat type,
 * name and ringtone, plus holiday, snooze and Shabbos options. getOffsetMinutes turns the offset
 * into signed minutes. describeOffset renders those minutes as text, and zmanMillis subtracts them
 * from the due time to get back the base time. The text getters all format the Calendar built by
 * getAlarmTime, and clone copies the alarm and option fields into a new instance.
 */
package com.pelvemex.sunsettimer;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

public class AlarmData implements Serializable {
    static final int DEFAULT_SHABBOS_SECONDS = 30;
    static final int MAX_SHABBOS_SECONDS = 120;
    static final int MIN_SHABBOS_SECONDS = 15;
    /**
     * isTest compares the absolute alarm number with this, so both Integer.MAX_VALUE and
     * -Integer.MAX_VALUE mark a test alarm.
     */
    static final int TEST_ALARM_NUM = Integer.MAX_VALUE;
    private String alarmText;
    public boolean autoStop;
    /**
     * Null means no explicit choice; ringsOnErevYomTov then decides from the repeat days alone.
     */
    public Boolean erevYomTov;
    public String ringMode;
    public boolean ringOnHolyDays;
    public boolean secondRing;
    public int shabbosAgainMinutes;
    public boolean shabbosAlarm;
    /**
     * Zero or negative means the 30 second default; shabbosRingSeconds clamps other values into 15
     * to 120.
     */
    public int shabbosSeconds;
    public long skippedHolyMillis;
    public int snoozeMinutes;
    /**
     * When nonzero, zmanMillis uses this instead of alarmTimeMiliseconds as the due time.
     */
    public long snoozedFromMillis;
    public int AlarmNum;
    public int hourOffset;
    public int minuteOffset;
    public AlarmBeforeAfter before_after;
    public AlarmBaseTime baseTime;
    public long alarmTimeMiliseconds;
    public boolean toggled;
    public int alarmRepeatType;
    public String alarmName;
    public String ringtoneURIString;

    public boolean isTest() {
        return Math.abs(this.AlarmNum) == TEST_ALARM_NUM;
    }

    public AlarmData(int AlarmNum, int hourOffset, boolean toggle, int minOffset, AlarmBeforeAfter before_after, AlarmBaseTime baseTime, long alarmTimeMiliseconds, int alarmRepeatType, String alarmName) {
        this(AlarmNum, hourOffset, toggle, minOffset, before_after, baseTime, alarmTimeMiliseconds, alarmRepeatType, alarmName, "content://media/internal/audio/media/10?title=Contact&canonical=1");
    }

    public AlarmData(int AlarmNum, int hourOffset, boolean toggle, int minOffset, AlarmBeforeAfter before_after, AlarmBaseTime baseTime, long alarmTimeMiliseconds, int alarmRepeatType, String alarmName, String ringtoneURIString) {
        this.AlarmNum = AlarmNum;
        this.hourOffset = hourOffset;
        this.toggled = toggle;
        this.minuteOffset = minOffset;
        this.before_after = before_after;
        this.baseTime = baseTime;
        this.alarmTimeMiliseconds = alarmTimeMiliseconds;
        this.alarmRepeatType = alarmRepeatType;
        this.alarmName = alarmName;
        this.ringtoneURIString = ringtoneURIString;
    }

    public static AlarmData getDefaultData() {
        // Alarm number -1, switched on, zero offset before sunrise, single repeat, no name, and
        // due at the current MyCalendar time.
        return new AlarmData(-1, 0, true, 0, AlarmBeforeAfter.BEFORE, AlarmBaseTime.SUNRISE, MyCalendar.getInstance().getTimeInMillis(), AlarmRepeatTypeEnum.SINGLE.getValue(), null);
    }

    public String getAlarmText() {
        return DateFormatter.formatDate(getAlarmTime());
    }

    public String getAlarmTextNoAM() {
        return DateFormatter.formatJustTime(getAlarmTime());
    }

    public String getAlarmTextJustAM() {
        return DateFormatter.formatAM(getAlarmTime());
    }

    public String getDescriptionText() {
        return describeOffset(getOffsetMinutes(), this.baseTime);
    }

    public int getOffsetMinutes() {
        // Example: hourOffset 1 and minuteOffset 30 give 90, returned as -90 for BEFORE and 90 for
        // AFTER.
        int minutes = (this.hourOffset * 60) + this.minuteOffset;
        return this.before_after == AlarmBeforeAfter.BEFORE ? -minutes : minutes;
    }

    /**
     * Example: -90 with SUNSET gives total 90, hours 1 and minutes 30, which builds "1 hour and 30
     * minutes before sunset"; 60 with TZEIS gives "1 hour after tzeis", and an offset of 0 returns
     * just the lowercased base name with underscores as spaces.
     */
    static String describeOffset(int offsetMinutes, AlarmBaseTime baseTime) {
        int total = Math.abs(offsetMinutes);
        int hours = total / 60;
        int minutes = total % 60;
        String zman = baseTime.toString().toLowerCase(Locale.ROOT).replace('_', ' ');
        if (total == 0) {
            return zman;
        }
        StringBuilder text = new StringBuilder().append(hours > 0 ? hours + " hour" + (hours > 1 ? "s " : " ") : "").append((hours <= 0 || minutes <= 0) ? "" : "and ").append(minutes > 0 ? minutes + " minute" + (minutes <= 1 ? " " : "s ") : "");
        AlarmBeforeAfter alarmBeforeAfter = offsetMinutes < 0 ? AlarmBeforeAfter.BEFORE : AlarmBeforeAfter.AFTER;
        return text.append(alarmBeforeAfter.toString().toLowerCase(Locale.ROOT)).append(" ").append(zman).toString();
    }

    public long zmanMillis() {
        long due = this.snoozedFromMillis != 0 ? this.snoozedFromMillis : this.alarmTimeMiliseconds;
        // Subtracting the signed offset undoes it; a due time of 18:00 with offset -90 gives a
        // base time of 19:30.
        return due - (((long) getOffsetMinutes()) * 60000);
    }

    public int actualOffsetMinutes() {
        // Without a snooze this equals getOffsetMinutes. With snoozedFromMillis set, it measures
        // the stored alarm time against the base time derived from the snoozed-from time, rounded
        // to whole minutes.
        return (int) Math.round((this.alarmTimeMiliseconds - zmanMillis()) / 60000.0d);
    }

    /**
     * Only repeat day bits that include Friday can qualify. An explicit erevYomTov then decides;
     * otherwise the result is true only when Friday is the sole day set.
     */
    public boolean ringsOnErevYomTov() {
        int days = AlarmScheduler.repeatDayBits(this.alarmRepeatType);
        if ((AlarmRepeatTypeEnum.FRIDAY.getValue() & days) == 0) {
            return false;
        }
        if (this.erevYomTov != null) {
            return this.erevYomTov.booleanValue();
        }
        return days == AlarmRepeatTypeEnum.FRIDAY.getValue();
    }

    public int shabbosRingSeconds() {
        if (this.shabbosSeconds <= 0) {
            return DEFAULT_SHABBOS_SECONDS;
        }
        return Math.max(MIN_SHABBOS_SECONDS, Math.min(MAX_SHABBOS_SECONDS, this.shabbosSeconds));
    }

    public AlarmData toggleAlarm(boolean val) {
        this.toggled = val;
        return this;
    }

    public Calendar getAlarmTime() {
        Calendar cal = MyCalendar.today(null);
        // Only the millis of the calendar from MyCalendar are replaced, and a clone is returned
        // rather than cal itself.
        cal.setTimeInMillis(this.alarmTimeMiliseconds);
        return (Calendar) cal.clone();
    }

    @Override
    public AlarmData clone() {
        AlarmData data = new AlarmData(this.AlarmNum, this.hourOffset, this.toggled, this.minuteOffset, this.before_after, this.baseTime, this.alarmTimeMiliseconds, this.alarmRepeatType, this.alarmName, this.ringtoneURIString);
        data.snoozedFromMillis = this.snoozedFromMillis;
        data.snoozeMinutes = this.snoozeMinutes;
        data.ringOnHolyDays = this.ringOnHolyDays;
        data.erevYomTov = this.erevYomTov;
        data.skippedHolyMillis = this.skippedHolyMillis;
        data.shabbosAlarm = this.shabbosAlarm;
        data.shabbosSeconds = this.shabbosSeconds;
        data.shabbosAgainMinutes = this.shabbosAgainMinutes;
        data.autoStop = this.autoStop;
        data.secondRing = this.secondRing;
        data.ringMode = this.ringMode;
        return data;
    }

    public String toString() {
        return "AlarmData{AlarmNum=" + this.AlarmNum + ",AlarmTime=" + getAlarmText() + ",Toggled=" + this.toggled + ",Millis=" + this.alarmTimeMiliseconds + "}";
    }
}
