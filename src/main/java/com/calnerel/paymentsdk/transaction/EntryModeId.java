/*
 * Maps each card entry mode to the one-letter code that call() puts in entry_mode_id.
 */
package com.calnerel.paymentsdk.transaction;

public enum EntryModeId {
	Swiped("S"),
	ChipCardRead("C"),
	TapCardRead("P"),
	Fallback("F");
	
	private final String name;
	
	private EntryModeId(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
