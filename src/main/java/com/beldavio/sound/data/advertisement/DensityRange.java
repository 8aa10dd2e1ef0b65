/*
 * Screen density buckets, from lowest to highest, used to choose ad zones.
 */
package com.beldavio.sound.data.advertisement;

public enum DensityRange {
	LDPI,
	MDPI,
	HDPI,
	XHDPI
}
