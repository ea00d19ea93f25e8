package com.nokia.em.bts.coreasset.scenario.btstests;

/**
 * Told how a reset scenario went.
 */
public interface TestListener {

    /**
     * The reset was done.
     */
    void completed();

    /**
     * The scenario got no usable answer.
     * @param msgType the message type of the request
     */
    void failed(int msgType);

    /**
     * The base station reported another status than the reset being done.
     * @param reason the status code
     */
    void statusChanged(int reason);

    /**
     * The base station refused the request.
     * @param msgType the message type of the request
     */
    void rejected(int msgType);
}
