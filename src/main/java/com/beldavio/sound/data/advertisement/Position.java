/*
 * Ad slot positions on a screen, each matched by its upper-case name; identifyPosition returns
 * null for an unknown, null or differently-cased string.
 */
package com.beldavio.sound.data.advertisement;

public enum Position {
	TOP("TOP"),
	BOTTOM("BOTTOM"),
	INTERSTITIAL("INTERSTITIAL"),
	CONTENT("CONTENT");

	private final String string;

	Position(String string) {
		this.string = string;
	}

	@Override
	public String toString() {
		return string;
	}

	public boolean isEqualTo(String key) {
		return string.equals(key);
	}

	public static Position identifyPosition(String key) {
		for (Position position : Position.values()) {
			if (position.isEqualTo(key)) {
				return position;
			}
		}
		return null;
	}
}
