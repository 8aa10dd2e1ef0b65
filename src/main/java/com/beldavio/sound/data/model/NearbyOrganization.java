package com.beldavio.sound.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The organizations within a radius of the user's location. The list is never null; the radius
 * is kept as the text to show.
 */
public class NearbyOrganization {
    private String radius;
    private List<Organization> organizationList = new ArrayList<>();

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public List<Organization> getOrganizationList() {
        return organizationList;
    }

    /**
     * The list stays never-null only as long as callers pass a list here, not null.
     */
    public void setOrganizationList(List<Organization> organizationList) {
        this.organizationList = organizationList;
    }
}
