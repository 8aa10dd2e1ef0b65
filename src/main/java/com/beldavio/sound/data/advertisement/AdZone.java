package com.beldavio.sound.data.advertisement;

import java.io.Serializable;
import java.util.List;

/**
 * One ad zone of a page: its position, the content frequencies (null when the server sends
 * none) and the sizes per target.
 */
public class AdZone implements Serializable {
    private static final long serialVersionUID = 1L;

    private Position position;
    /**
     * The array is stored and returned as is, not copied, so changes made through either side are
     * shared.
     */
    private int[] frequency;
    private List<AdSize> adSizes;

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public int[] getFrequency() {
        return frequency;
    }

    public void setFrequency(int[] frequency) {
        this.frequency = frequency;
    }

    public List<AdSize> getAdSizes() {
        return adSizes;
    }

    public void setAdSizes(List<AdSize> adSizes) {
        this.adSizes = adSizes;
    }

    /**
     * Returns the first size made for this target, or null when there is none.
     */
    public AdSize getSizeOnTarget(Target target) {
        // Having no sizes gives null, the same as having no match.
        if (adSizes != null) {
            for (AdSize adSize : adSizes) {
                // Targets are compared with ==. When several sizes share a target, the first one
                // in the list wins.
                if (adSize.getTarget() == target) {
                    return adSize;
                }
            }
        }
        return null;
    }
}
