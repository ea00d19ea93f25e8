/*
 * Turns the answers to a reset request into TestListener calls. The inherited run passes the first
 * answer to answered. An accepted BtsResponse is followed by a wait for a StatusMessage in the
 * same scenario. A refusal goes to rejected, and a missing or unexpected answer or an unsent
 * request goes to failed, with the message type given at construction.
 */
package com.nokia.em.bts.coreasset.scenario;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.message.StatusMessage;
import com.nokia.em.bts.coreasset.scenario.btstests.TestListener;
import com.nokia.em.bts.rp.master.connection.MasterConnection;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.BtsResponse;

/**
 * A reset request: once accepted, the status that follows tells whether the reset was done.
 */
class ResetScenario extends Scenario {

    /** Message type of a normal reset. */
    static final int NORMAL_RESET = 1;
    /** Message type of an old style reset. */
    static final int OLD_RESET = 2;

    /**
     * Only this status code counts as completed; any other code goes to statusChanged.
     */
    private static final int RESET_DONE = 36;

    private final TestListener listener;
    private final int msgType;

    ResetScenario(MasterConnection connection, String content, TestListener listener, int msgType) {
        super(connection, content);
        this.listener = listener;
        this.msgType = msgType;
    }

    @Override
    void answered(int id, BtsMessage answer) {
        // A null answer is not logged again here, since run already logs a missing answer.
        if (!(answer instanceof BtsResponse)) {
            if (answer != null) {
                AppLog.error("scenario " + id + ": unexpected answer " + answer);
            }
            listener.failed(msgType);
            return;
        }
        if (!((BtsResponse) answer).isAccepted()) {
            AppLog.error("scenario " + id + ": reset refused");
            listener.rejected(msgType);
            return;
        }
        // Waits up to another ANSWER_TIMEOUT in the scenario, which run deletes only after
        // answered returns. A StatusMessage with code 36 gives completed, and one with 53 gives
        // statusChanged(53).
        BtsMessage status = nextAnswer(id);
        if (status instanceof StatusMessage) {
            int code = ((StatusMessage) status).getStatus();
            if (code == RESET_DONE) {
                listener.completed();
            }
            else {
                listener.statusChanged(code);
            }
        }
        else {
            AppLog.error("scenario " + id + ": no reset status, got " + status);
            listener.failed(msgType);
        }
    }

    @Override
    void failed() {
        listener.failed(msgType);
    }
}
