package com.nokia.em.bts.coreasset.message;

import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.Message;

/**
 * A status code sent by the base station for a scenario.
 */
public class StatusMessage extends BtsMessage {

    private final int status;

    public StatusMessage(int scenario, int status) {
        super(scenario, "<status value=\"" + String.valueOf(status) + "\"/>", Message.Target.BTS);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
