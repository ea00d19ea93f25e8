// Stand-in for the maker's BTS message library, which can't be had: a message of a scenario.
package com.nokia.em.bts.rp.master.message;

public class BtsMessage implements Message {

    private final int scenario;
    private final String content;
    private final Message.Target target;

    public BtsMessage(int scenario, String content, Message.Target target) {
        this.scenario = scenario;
        this.content = content;
        this.target = target;
    }

    public int getScenario() {
        return scenario;
    }

    public String getContent() {
        return content;
    }

    public Message.Target getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return content;
    }
}
