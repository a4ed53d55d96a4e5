/*
 * Holds one kind of Hebrew year: a name, its day count, the lengths of Heshvan and Kislev, and
 * whether each of seven parshiyos is marked double. The constructor sets all of it, and
 * IsDoubleParsha answers lookups afterwards.
 */
package com.pelvemex.sunsettimer;

import java.util.Hashtable;

public class YearType {

    public enum ParshaYearTypes {
        BX,
        BS,
        GC,
        HC,
        HX,
        HS,
        ZX,
        ZS,
    }

    public String Name = "";
    public int DaysInYear = 0;
    public int DaysInHeshvan = 0;
    public int DaysInKislev = 0;
    /**
     * Filled only by the constructor, always with exactly the seven parshiyos it names as keys.
     */
    private Hashtable<Parsha, Boolean> DoubleParsha = new Hashtable<>();

    public YearType(String name, int daysinyear, int daysinheshvan, int daysinkislev,
            int vayakhel,  int tazria,  int achreimot,
            int behar,     int chukat,  int matot,
            int nitzavim) {
       Name = name;
       DaysInYear = daysinyear;
       DaysInHeshvan = daysinheshvan;
       DaysInKislev = daysinkislev;

       // Any positive count marks the parsha double, and zero or a negative count does not:
       // vayakhel 1 gives true, 0 gives false.
       DoubleParsha.put(Parsha.Vayakhel,   (vayakhel > 0));
       DoubleParsha.put(Parsha.Tazria,     (tazria   > 0));
       DoubleParsha.put(Parsha.AchareiMos, (achreimot> 0));
       DoubleParsha.put(Parsha.Behar,      (behar    > 0));
       DoubleParsha.put(Parsha.Chukas,     (chukat   > 0));
       DoubleParsha.put(Parsha.Matos,      (matot    > 0));
       DoubleParsha.put(Parsha.Nitzavim,   (nitzavim > 0));
    }

    public boolean IsDoubleParsha(Parsha parsha) {
        // A parsha outside the seven keys counts as not double, so get never returns null here to
        // be unboxed.
        if (DoubleParsha.containsKey(parsha)) {
            return DoubleParsha.get(parsha);
        } else {
            return false;
        }
    }
}
