package com.beldavio.sound.data.advertisement;

import android.content.Context;
import android.content.res.Resources;

import com.beldavio.sound.R;
import com.beldavio.sound.manager.AdsManager;

import java.io.Serializable;
import java.util.List;

import timber.log.Timber;

/**
 * One ad page and the zones placed on it, looked up by position.
 */
public class AdPage implements Serializable {
	private static final String LOG_TAG = "AdPage";

	private PageKey pageKey;
	private List<AdZone> zones;

	public PageKey getPageKey() {
		return pageKey;
	}

	public void setPageKey(PageKey pageKey) {
		this.pageKey = pageKey;
	}

	public List<AdZone> getZones() {
		return zones;
	}

	public void setZones(List<AdZone> zones) {
		this.zones = zones;
	}

	/**
	 * When several zones share a position, the first one wins; null when none match.
	 */
	public AdZone getZoneInPosition(Position position) {
		if (zones != null) {
			for (AdZone zone : zones) {
				if (zone.getPosition() == position) {
					return zone;
				}
			}
		}
		return null;
	}

	/**
	 * Returns -1 when there is no zone or it has no sizes. Interstitials prefer the tablet size on
	 * tablets and fall back to the phone size, and give -1 when the zone has neither. Other
	 * positions use the first size. Low and medium
	 * densities ask for the standard zone, all others for HD.
	 */
	public int getZoneId(Context context, Position position) {
		AdZone zoneInPosition = getZoneInPosition(position);
		if (zoneInPosition != null) {
			List<AdSize> adSizes = zoneInPosition.getAdSizes();
			if (adSizes != null) {
				if (!adSizes.isEmpty()) {
					AdSize adSize;
					switch (position) {
						case INTERSTITIAL:
							Resources resources = context.getResources();
							if (resources.getBoolean(R.bool.isTablet)) {
								adSize = zoneInPosition.getSizeOnTarget(Target.TABLET);
							} else {
								adSize = null;
							}
							if (adSize == null) {
								adSize = zoneInPosition.getSizeOnTarget(Target.PHONE);
							}
							if (adSize == null) {
								return -1;
							}
							switch (AdsManager.getDensityRange(context)) {
								case LDPI:
								case MDPI:
									return adSize.getZone(AdSize.Preference.STANDARD);
								default:
									return adSize.getZone(AdSize.Preference.HD);
							}
						default:
							adSize = adSizes.get(0);
							switch (AdsManager.getDensityRange(context)) {
								case LDPI:
								case MDPI:
									return adSize.getZone(AdSize.Preference.STANDARD);
								default:
									return adSize.getZone(AdSize.Preference.HD);
							}
					}
				} else {
					Timber.tag(LOG_TAG).e("zoneInPosition(" + position.toString() + ").adSizes:(empty)");
				}
			} else {
				Timber.tag(LOG_TAG).e("zoneInPosition(" + position.toString() + ").adSizes:(null)");
			}
		} else {
			Timber.tag(LOG_TAG).e("zoneInPosition(" + position.toString() + "):(null)");
		}
		return -1;
	}
}
