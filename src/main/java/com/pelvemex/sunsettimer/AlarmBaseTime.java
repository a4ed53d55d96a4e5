/*
 * Lists the base times of day an alarm can be offset from; getValue returns each one's fixed code,
 * from 0 for DAWN to 11 for CHATZOS_NIGHT.
 */
package com.pelvemex.sunsettimer;

import java.io.Serializable;

public enum AlarmBaseTime implements Serializable {
    DAWN(0),
    SUNRISE(1),
    SHMA1(2),
    SHMA2(3),
    TEFILA(4),
    MIDDAY(5),
    MINCHA_GEDOLAH(6),
    MINCHA_KETANAH(7),
    PLAG(8),
    SUNSET(9),
    TZEIS(10),
    CHATZOS_NIGHT(11);
    
    private int value;

    AlarmBaseTime(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
