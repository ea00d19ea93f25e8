package com.nokia.em.bts.coreasset.scenario.antennamanagement;

/**
 * Told whether the base station took a tilt, tilt range or calibration request.
 */
public interface AntennaTiltListener {

    /**
     * The request was accepted.
     */
    void onTiltDone();

    /**
     * The request was refused or got no answer.
     * @param errorCode the reason of the refusal, -1 when there was no answer
     */
    void onTiltFailed(int errorCode);
}
