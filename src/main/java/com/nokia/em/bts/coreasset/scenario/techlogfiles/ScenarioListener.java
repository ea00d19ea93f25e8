package com.nokia.em.bts.coreasset.scenario.techlogfiles;

/**
 * Told the status the base station answered to a parameter scenario.
 */
public abstract class ScenarioListener {

    /**
     * @param status the status code of the answer
     */
    public abstract void onStatus(int status);
}
