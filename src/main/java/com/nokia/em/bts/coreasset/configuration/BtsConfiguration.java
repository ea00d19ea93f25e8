package com.nokia.em.bts.coreasset.configuration;

/**
 * The configuration of a base station: its device type and equipment.
 */
public class BtsConfiguration {

    private final int deviceType;
    private final Equipment equipment;

    public BtsConfiguration(int deviceType, Equipment equipment) {
        this.deviceType = deviceType;
        this.equipment = equipment;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public Equipment getEquipment() {
        return equipment;
    }

    /**
     * @return the unit with that id, or null when the base station has none
     */
    public ConfiguredUnit findUnit(int unitId) {
        for (ConfiguredUnit unit : equipment.getUnits()) {
            if (unit.getUnitId() == unitId) {
                return unit;
            }
        }
        return null;
    }
}
