package com.beldavio.sound.data.model;

/**
 * Data Type is used by all resources that can be categorized in the links.
 * Data types stated in the API are handled as enumerated variables
 * in the application.
 *
 */
public enum DataType {
    RIGGING,
    RESELLERS,
    INTEGRATORS,
    RENTALS;

    /**
     * Each enum value maps to a singular lower-case string used by the API, for example RESELLERS
     * becomes "reseller".
     */
    public String toApiDataTypeString() {
        switch (this) {
            case RIGGING:
                return "rigging";
            case RESELLERS:
                return "reseller";
            case INTEGRATORS:
                return "integrator";
            case RENTALS:
                return "rental";
            // This should not happen.
            default:
                // This branch can't be reached with the four current values; a new value added
                // without its own case would return null.
                return null;
        }
    }
}
