/*
 * Device classes an ad size is meant for; identifyTarget matches "PHONE" or "TABLET" exactly and
 * returns null for any other string.
 */
package com.beldavio.sound.data.advertisement;

public enum Target {
	PHONE("PHONE"),
	TABLET("TABLET");

	private final String string;

	Target(String string) {
		this.string = string;
	}

	@Override
	public String toString() {
		return string;
	}

	public boolean isEqualTo(String key) {
		return string.equals(key);
	}

	public static Target identifyTarget(String key) {
		for (Target target : Target.values()) {
			if (target.isEqualTo(key)) {
				return target;
			}
		}
		return null;
	}
}
