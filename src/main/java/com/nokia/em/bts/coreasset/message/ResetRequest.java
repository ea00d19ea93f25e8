package com.nokia.em.bts.coreasset.message;

import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.Message;

/**
 * A request to reset the base station.
 */
public class ResetRequest extends BtsMessage {

    /**
     * @param scenario the scenario the request is sent in
     * @param deviceType the device type of the base station to reset
     * @param scope what is reset
     * @param kind the kind of reset
     */
    public ResetRequest(int scenario, int deviceType, int scope, int kind) {
        super(scenario, "<resetRequest deviceType=\"" + String.valueOf(deviceType)
                + "\" scope=\"" + String.valueOf(scope)
                + "\" kind=\"" + String.valueOf(kind) + "\"/>", Message.Target.BTS);
    }
}
