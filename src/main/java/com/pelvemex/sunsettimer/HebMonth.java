package com.pelvemex.sunsettimer;

import java.io.Serializable;

public enum HebMonth implements Serializable{
    Tishrei (1),
    Cheshvan (2),
    Kislev (3),
    Tevet (4),
    Shevat (5),
    Adar (6),
    AdarI (7),
    AdarII (8),
    Nisan (9),
    Iyar (10),
    Sivan (11),
    Tammuz (12),
    Av (13),
    Elul (14);

    private int value;

    HebMonth (int value) {
        this.value = value;
    }

    /**
     * The constructor's number, such as 9 for Nisan.
     */
    public int getValue () {
        return value;
    }
}
