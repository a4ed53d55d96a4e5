package com.pelvemex.sunsettimer;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Location extends Coordinate {

    private String mName = "";
    private boolean mUsesDST = true;
    /**
     * The default -5 is unused until the zone is made explicit; until then getTimeZoneObject uses
     * the device default.
     */
    private int mTimeZone = -5;
    private String mTimeZoneId = null;
    private boolean mTimeZoneExplicit = false;
    private boolean mFull = true;

    public Location() {
    }

    public Location(String name, double lattitude, double longitude) {
        super(lattitude, longitude);
        mName = name;
    }

    /**
     * An integer offset makes the zone explicit, bypassing the device default.
     */
    public Location(String name, double lattitude, double longitude, int timeZone, boolean usesDST)
    {
        super(lattitude, longitude);
        mName = name;
        mTimeZone = timeZone;
        mUsesDST = usesDST;
        mTimeZoneExplicit = true;
    }

    public Location(String name, double lattitude, double longitude, String timeZoneId) {
        this(name, lattitude, longitude);
        setTimeZoneId(timeZoneId);
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public boolean getUsesDST()
    {
        return mUsesDST;
    }

    public void setUsesDST(boolean isUsed)
    {
        mUsesDST = isUsed;
    }

    public boolean getFull()
    {
        return mFull;
    }

    public void setFull(boolean isFull)
    {
        mFull = isFull;
    }

    public boolean InDST(Calendar date)
    {
        return InDST(date.getTimeInMillis());
    }

    // true if daylight time is in effect at the given instant for this location's zone
    public boolean InDST(long timeInMillis)
    {
        // Without DST this is always false, even if the zone itself observes daylight time.
        if(!getUsesDST())
            return false;
        return getTimeZoneObject().inDaylightTime(new Date(timeInMillis));
    }

    public TimeZone getTimeZoneObject()
    {
        // A zone id always takes precedence over the integer offset.
        if(mTimeZoneId != null)
            return TimeZone.getTimeZone(mTimeZoneId);

        // No explicit zone: fall back to the device default.
        if(!mTimeZoneExplicit)
            return TimeZone.getDefault();

        // Preserve the preset US zones for DST observers; everyone else gets a fixed
        // offset zone equal to the configured standard-time offset.
        if(mUsesDST)
        {
            switch(mTimeZone)
            {
                case -8: return TimeZone.getTimeZone("America/Los_Angeles");
                case -7: return TimeZone.getTimeZone("America/Denver");
                case -6: return TimeZone.getTimeZone("America/Chicago");
                case -5: return TimeZone.getTimeZone("America/New_York");
            }
        }

        // Whole hours only. Example: -5 without DST gives "GMT-05:00", and 2 gives "GMT+02:00".
        int minutes = mTimeZone * 60;
        String sign = minutes < 0 ? "-" : "+";
        int absolute = Math.abs(minutes);
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                sign, absolute / 60, absolute % 60));
    }

    public String getTimeZoneId()
    {
        return mTimeZoneId;
    }

    // True when this location's time zone is an Israel zone.
    public boolean isInIsrael()
    {
        String id = getTimeZoneObject().getID();
        // Matched by zone id only. A fixed-offset zone such as GMT+02:00 never counts as Israel.
        return "Asia/Jerusalem".equals(id)
                || "Asia/Tel_Aviv".equals(id)
                || "Israel".equals(id);
    }

    // Whether this place keeps Yom Tov for one day. The location's shitos choice wins;
    // otherwise Israel time keeps one day and everywhere else two.
    public boolean keepsOneDayYomTov()
    {
        // A non-null shitos choice overrides the zone-based default.
        Boolean override = getShitos().oneDayYomTov();
        if (override != null)
            return override;
        return isInIsrael();
    }

    // Israel time with coordinates inside a box around Jerusalem.
    public boolean isJerusalem()
    {
        // Bounds are exclusive on all four sides.
        return isInIsrael() && getLattitude() > 31.70 && getLattitude() < 31.88
                && getLongitude() > 35.12 && getLongitude() < 35.30;
    }

    public void setTimeZoneId(String timeZoneId)
    {
        mTimeZoneId = timeZoneId;
        // A null id clears the id but keeps the previous offset and explicit flag.
        if(timeZoneId != null)
        {
            mTimeZoneExplicit = true;
            // Integer division truncates toward zero. Example: 5:30 (19,800,000 ms) becomes 5, and
            // -3:30 becomes -3.
            mTimeZone = TimeZone.getTimeZone(timeZoneId).getRawOffset() / (60 * 60 * 1000);
        }
    }

    public int getTimeZone()
    {
        return mTimeZone;
    }

    public void setTimeZone(int num)
    {
        mTimeZone = num;
        // Marks the zone explicit, but an id set earlier still wins in getTimeZoneObject.
        mTimeZoneExplicit = true;
    }

    /** The listed zone of this hour offset, or null if none is listed */
    public TimeZoneEnum getTimeZoneEnum()
    {
        for(TimeZoneEnum zone : TimeZoneEnum.values())
            if(zone.getValue() == getTimeZone())
                return zone;
        return null;
    }

    public void setTimeZoneEnum(int num)
    {
        setTimeZone(num);
    }

    private Shitos shitos;

    public Shitos getShitos() {
        // Never returns null; an unset shitos yields Shitos.DEFAULT.
        if (shitos == null)
            return Shitos.DEFAULT;
        return shitos;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Location setShitos(Shitos shitos) {
        this.shitos = shitos;
        return this;
    }

    private boolean mShowCandlelighting = true;
    public boolean getShowCandlelighting()
    {
        return mShowCandlelighting;
    }
    public void setShowCandlelighting(boolean isCandleLighting)
    {
        mShowCandlelighting = isCandleLighting;
    }

    private boolean mShowDafYomi = true;

    private Date dt;

    @Override
    public String ToString()
    {
        // Only a null name becomes "--Unknown--".
        return getName() == null ? "--Unknown--" : getName();
    }

}
