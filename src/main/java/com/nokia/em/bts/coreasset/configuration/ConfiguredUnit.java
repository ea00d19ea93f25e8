package com.nokia.em.bts.coreasset.configuration;

/**
 * One unit of a base station. The tools wait on unit objects, so no method here is synchronized.
 */
public class ConfiguredUnit {

    private final int unitId;
    private final String unitType;

    public ConfiguredUnit(int unitId, String unitType) {
        this.unitId = unitId;
        this.unitType = unitType;
    }

    public int getUnitId() {
        return unitId;
    }

    public String getUnitType() {
        return unitType;
    }
}
