package com.nokia.em.bts.coreasset.application.tools;

/** The tilt asked for one antenna unit: a range, or one angle (minimum and maximum alike). */
public class TiltRange {

    private final int unitId;
    private final float minimumTilt;
    private final float maximumTilt;

    public TiltRange(int unitId, float minimumTilt, float maximumTilt) {
        this.unitId = unitId;
        this.minimumTilt = minimumTilt;
        this.maximumTilt = maximumTilt;
    }

    public TiltRange(int unitId, float angle) {
        this(unitId, angle, angle);
    }

    public int getUnitId() {
        return unitId;
    }

    public float getMinimumTilt() {
        return minimumTilt;
    }

    public float getMaximumTilt() {
        return maximumTilt;
    }
}
