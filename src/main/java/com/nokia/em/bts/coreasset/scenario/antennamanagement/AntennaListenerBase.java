package com.nokia.em.bts.coreasset.scenario.antennamanagement;

/**
 * Base of the tools' tilt listeners.
 */
public abstract class AntennaListenerBase implements AntennaTiltListener {
}
