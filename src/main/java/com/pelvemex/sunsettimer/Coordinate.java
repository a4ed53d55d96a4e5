/*
 * Holds a latitude and longitude pair in decimal degrees and formats it as degrees, minutes and
 * seconds with hemisphere letters. Each setter ignores values outside -180 to 180 and keeps the
 * previous value, so the two-argument constructor can leave a field at its default 0.
 */
package com.pelvemex.sunsettimer;

public class Coordinate
{
  private double mLattitude;
  private double mLongitude;

  public Coordinate()
  {
    mLattitude = 0;
    mLongitude = 0;
  }

  public Coordinate( double lat, double lon )
  {
    setLattitude( lat );
    setLongitude( lon );
  }

  public static double ToDecimal( double degree, double minute,
                                  double second )
  {
    // Example: 40, 30, 36 gives 40 + 0.5 + 0.01 = 40.51.
    return minute / 60 + degree + second / 3600;
  }

  public double getLattitude()
  {
    return mLattitude;
  }

  public void setLattitude( double num )
  {
    if (num < -180 || num > 180)
      return;

    mLattitude = num;
  }

  public double getLongitude()
  {
    return mLongitude;
  }

  public void setLongitude( double num )
  {
    if (num < -180 || num > 180)
      return;

    mLongitude = num;
  }

  private static String dms( double deg, String pos, String neg )
  {
    // Rounding to whole seconds before splitting lets carries come out right: 40.51 gives 145836
    // seconds, which is 40°, 30' and 36". The sign is dropped here and shown only by the letter,
    // and zero counts as positive.
    long s = Math.round(Math.abs(deg) * 3600);
    long degs = s / 3600;
    long mins = s % 3600 / 60;
    long secs = s % 60;
    return degs + "\u00b0 " + mins + "' " + secs + "\" " + (deg >= 0 ? pos : neg);
  }

  public String DisplayString()
  {
    return dms(getLattitude(), "N", "S") + " / " + dms(getLongitude(), "E", "W");
  }

  public String ToString()
  {
    return DisplayString();
  }
}
