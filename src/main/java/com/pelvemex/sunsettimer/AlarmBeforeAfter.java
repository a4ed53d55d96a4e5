/*
 * Says whether an alarm's offset falls before or after its base time; getValue gives 0 or 1.
 */
package com.pelvemex.sunsettimer;

import java.io.Serializable;

public enum AlarmBeforeAfter implements Serializable {
    BEFORE(0),
    AFTER(1);
    
    private int value;

    AlarmBeforeAfter(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
