/*
 * Gives each repeat kind its own bit, so kinds can be ORed into one int; WEEKDAYS and WEEKENDS are
 * unions of day bits.
 */
package com.pelvemex.sunsettimer;

import java.io.Serializable;

public enum AlarmRepeatTypeEnum implements Serializable{
	SINGLE (1 << 0),
	DAILY (1 << 1),
	SUNDAY (1 << 2),
	MONDAY (1 << 3),
	TUESDAY (1 << 4),
	WEDNESDAY (1 << 5),
	THURSDAY (1 << 6),
	FRIDAY (1 << 7),
	SATURDAY (1 << 8),
	/**
	 * Monday through Friday: 8|16|32|64|128 = 248.
	 */
	WEEKDAYS (MONDAY.getValue() | TUESDAY.getValue() | WEDNESDAY.getValue() | THURSDAY.getValue() | FRIDAY.getValue()),
	WEEKENDS (SUNDAY.getValue() | SATURDAY.getValue());

	private int value;

	private AlarmRepeatTypeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
