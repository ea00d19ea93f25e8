// Stand-in for the maker's BTS message library, which can't be had: a request written as XML.
package com.nokia.em.bts.rp.master.message;

public class ScenarioRequestMessage extends BtsMessage {

    public ScenarioRequestMessage(int scenario, String request) {
        super(scenario, request, Message.Target.BTS);
    }
}
