/*
 * Groups the last known coordinates, the city name found for them and whether the location setting
 * is on, so they travel as one value. Each field is set on its own, and nothing keeps them
 * consistent.
 */
package com.beldavio.sound.data.model;

/**
 * A snapshot of the last known position, its city, and whether the device location setting is
 * on.
 */
public class LocationInformation {
    /**
     * Both coordinates start at 0.0, which is a real position, so unset and zero look the same.
     */
    private double longitude;
    private double latitude;
    private String currentCity;
    private boolean locationService;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getCurrentCity() {
        return currentCity;
    }

    public void setCurrentCity(String currentCity) {
        this.currentCity = currentCity;
    }

    public boolean getLocationService() {
        return locationService;
    }

    public void setLocationService(boolean locationService) {
        this.locationService = locationService;
    }
}
