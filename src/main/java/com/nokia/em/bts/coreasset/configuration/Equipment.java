/*
 * Holds a base station's configured units as one list, returned as the very reference the
 * constructor got.
 */
package com.nokia.em.bts.coreasset.configuration;

import java.util.List;

/**
 * The units of a base station.
 */
public class Equipment {

    private final List<ConfiguredUnit> units;

    public Equipment(List<ConfiguredUnit> units) {
        this.units = units;
    }

    public List<ConfiguredUnit> getUnits() {
        return units;
    }
}
