/*
 * Holds five strings set by the constructor and returned unchanged by the getters; nothing is
 * checked, so null or empty values pass straight through.
 */
package com.velrobex.android.truehb.model;

/** One row of kerala_data: a subcentre with its institution, health block and district. */
public class HealthLocation {
    String serialNumber, district, healthBlock, parentInstitution, subcentre;

    /**
     * All five parameters are Strings, so callers must keep this order; swapping two still
     * compiles.
     */
    public HealthLocation(String serialNumber, String district, String healthBlock, String parentInstitution,
                          String subcentre) {
        this.serialNumber = serialNumber;
        this.district = district;
        this.healthBlock = healthBlock;
        this.parentInstitution = parentInstitution;
        this.subcentre = subcentre;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getDistrict() {
        return district;
    }

    public String getHealthBlock() {
        return healthBlock;
    }

    public String getParentInstitution() {
        return parentInstitution;
    }

    public String getSubcentre() {
        return subcentre;
    }
}
