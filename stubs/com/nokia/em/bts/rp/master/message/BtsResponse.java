// Stand-in for the maker's BTS message library, which can't be had: the base station's answer to a request.
package com.nokia.em.bts.rp.master.message;

public class BtsResponse extends BtsMessage {

    private final boolean accepted;
    private final int reason;

    public BtsResponse(int scenario, boolean accepted, int reason) {
        super(scenario, accepted ? "accepted" : "refused, reason " + reason, Message.Target.BTS);
        this.accepted = accepted;
        this.reason = reason;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public int getReason() {
        return reason;
    }
}
