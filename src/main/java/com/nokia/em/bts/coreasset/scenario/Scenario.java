package com.nokia.em.bts.coreasset.scenario;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.rp.master.connection.MasterConnection;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.Message;

/**
 * One request to the base station, run on its own thread: the request is sent in a scenario
 * of its own, the answers are read and handed on to a listener.
 */
public abstract class Scenario extends Thread {

    /** Milliseconds to wait for each answer. */
    static final long ANSWER_TIMEOUT = 30000;

    private final MasterConnection connection;
    private final String content;

    /**
     * @param connection the connection to send on
     * @param content the request as XML text
     */
    Scenario(MasterConnection connection, String content) {
        this.connection = connection;
        this.content = content;
    }

    @Override
    public void run() {
        int id = connection.createScenario();
        try {
            BtsMessage answer;
            try {
                connection.sendToBTS(new BtsMessage(id, content, Message.Target.BTS));
                answer = connection.receiveFromBTS(id, ANSWER_TIMEOUT);
            }
            catch (RuntimeException e) {
                AppLog.error("scenario " + id + ": request " + content + " could not be sent", e);
                failed();
                return;
            }
            if (answer == null) {
                AppLog.error("scenario " + id + ": no answer to " + content);
            }
            answered(id, answer);
        }
        finally {
            connection.deleteScenario(id);
        }
    }

    /**
     * @return the next answer in the scenario, or null when none came in time
     */
    BtsMessage nextAnswer(int id) {
        return connection.receiveFromBTS(id, ANSWER_TIMEOUT);
    }

    /**
     * Handles the first answer to the request.
     * @param id the scenario
     * @param answer the answer, or null when none came in time
     */
    abstract void answered(int id, BtsMessage answer);

    /**
     * Handles a request that could not be sent.
     */
    abstract void failed();
}
