package com.beldavio.sound.data.model;

/**
 * Organization Type is used by all organizations that can be categorized in the links.
 * Organization types stated in the API are handled as enumerated variables
 * in the application.
 *
 */
public enum OrganizationType {
    /**
     * These are the categories an organization can have in the app; RESELLER_INTEGRATOR is one
     * category of its own, separate from RESELLER and INTEGRATOR.
     */
    RESELLER,
    RENTAL,
    INTEGRATOR,
    MANUFACTURER,
    RESELLER_INTEGRATOR;

}
