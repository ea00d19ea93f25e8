package com.nokia.em.bts.coreasset.scenario;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.message.StatusMessage;
import com.nokia.em.bts.coreasset.scenario.techlogfiles.ScenarioListener;
import com.nokia.em.bts.rp.master.connection.MasterConnection;
import com.nokia.em.bts.rp.master.message.BtsMessage;

/**
 * A parameter request; the listener hears only the status answered. When no status comes,
 * the listener is not called: the caller waits with its own timeout.
 */
class ParameterScenario extends Scenario {

    private final ScenarioListener listener;

    ParameterScenario(MasterConnection connection, String content, ScenarioListener listener) {
        super(connection, content);
        this.listener = listener;
    }

    @Override
    void answered(int id, BtsMessage answer) {
        if (answer instanceof StatusMessage) {
            listener.onStatus(((StatusMessage) answer).getStatus());
        }
        else if (answer != null) {
            AppLog.error("scenario " + id + ": unexpected answer " + answer);
        }
    }

    @Override
    void failed() {
        AppLog.error("parameter request not sent, no status will follow");
    }
}
