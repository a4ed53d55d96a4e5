/*
 * Fourteen named zones, each holding a fixed signed integer set by the constructor and returned
 * unchanged by getValue.
 */
package com.pelvemex.sunsettimer;

public enum TimeZoneEnum {
    Eastern(-5), Central(-6), Mountain(-7), Pacific(-8),
    Alaska(-9), Hawaii(-10), Greenwich(0), Paris(1),
    Israel(2), Moscow(3), Bangkok(7), Beijing(8),
    Seoul(9), Sydney(10);

    public int getValue() {
        return value;
    }

    private int value;

    private TimeZoneEnum(int value) {
        this.value = value;
    }
}
