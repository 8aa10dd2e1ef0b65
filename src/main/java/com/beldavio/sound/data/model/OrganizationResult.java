/*
 * Combines a list of organizations with an optional NearbyOrganization that holds its own list,
 * and reports their emptiness, size and contents as one. organizationList must be set before any
 * of these methods are called, because each reads it directly.
 */
package com.beldavio.sound.data.model;

import java.util.ArrayList;
import java.util.List;

public class OrganizationResult {
    private NearbyOrganization nearbyOrganization;
    private List<Organization> organizationList;

    public NearbyOrganization getNearbyOrganization() {
        return nearbyOrganization;
    }

    public void setNearbyOrganization(NearbyOrganization nearbyOrganization) {
        this.nearbyOrganization = nearbyOrganization;
    }

    public List<Organization> getOrganizationList() {
        return organizationList;
    }

    public void setOrganizationList(List<Organization> organizationList) {
        this.organizationList = organizationList;
    }

    public boolean isEmpty() {
        return (nearbyOrganization == null ? organizationList.isEmpty()
                : nearbyOrganization.getOrganizationList().isEmpty()
                && organizationList.isEmpty());
    }

    public List<Organization> getAllOrganizations() {
        List<Organization> result = new ArrayList<>();

        // The own list comes first, then the nearby entries, so callers see them in that order.
        result.addAll(organizationList);

        if (nearbyOrganization != null) {
            result.addAll(nearbyOrganization.getOrganizationList());
        }

        return result;
    }

    public int size() {
        // Sums both lists; for example 2 nearby plus 3 others gives 5.
        return nearbyOrganization == null ? organizationList.size()
                : nearbyOrganization.getOrganizationList().size() + organizationList.size();
    }
}
