/*
 * Holds the ad zone ids for one device target, one for standard screens and one for HD screens,
 * where 0 means no zone is set. Both lookups prefer the requested variant and fall back to the
 * other.
 */
package com.beldavio.sound.data.advertisement;

import java.io.Serializable;

public class AdSize implements Serializable {
    private Target target;
    private int standard;
    private int hd;

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public void setStandard(int standard) {
        this.standard = standard;
    }

    public void setHd(int hd) {
        this.hd = hd;
    }

    /**
     * Reports which variant getZone would serve. Asking for HD with hd 0 and standard 7 gives
     * STANDARD; the result is null when both are 0.
     */
    public Preference getAvailableZone(Preference preference) {
        switch (preference) {
            case STANDARD:
                if (standard != 0) {
                    return Preference.STANDARD;
                } else if (hd != 0) {
                    return Preference.HD;
                }
                break;
            case HD:
                if (hd != 0) {
                    return Preference.HD;
                } else if (standard != 0) {
                    return Preference.STANDARD;
                }
                break;
        }
        return null;
    }

    /**
     * Returns the zone id itself, or 0 when neither is set.
     */
    public int getZone(Preference preference) {
        switch (preference) {
            case STANDARD:
                if (standard != 0) {
                    return standard;
                } else if (hd != 0) {
                    return hd;
                }
            case HD:
                if (hd != 0) {
                    return hd;
                } else if (standard != 0) {
                    return standard;
                }
                break;
        }
        return 0;
    }

    public enum Preference {
        STANDARD,
        HD
    }
}
