/*
 * Maps the answer to a tilt, tilt range or calibration request onto the listener. An accepted
 * BtsResponse calls onTiltDone, and a refused one passes its reason to onTiltFailed. A missing or
 * unexpected answer, or an unsent request, passes NO_ANSWER.
 */
package com.nokia.em.bts.coreasset.scenario;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.scenario.antennamanagement.AntennaTiltListener;
import com.nokia.em.bts.rp.master.connection.MasterConnection;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.BtsResponse;

/**
 * A tilt, tilt range or calibration request. The listener is always called back once.
 */
class TiltScenario extends Scenario {

    /**
     * Listener code for no usable answer; a refusal carrying reason -1 reaches the listener the
     * same way.
     */
    private static final int NO_ANSWER = -1;

    private final AntennaTiltListener listener;

    TiltScenario(MasterConnection connection, String content, AntennaTiltListener listener) {
        super(connection, content);
        this.listener = listener;
    }

    @Override
    void answered(int id, BtsMessage answer) {
        if (answer instanceof BtsResponse) {
            BtsResponse response = (BtsResponse) answer;
            if (response.isAccepted()) {
                listener.onTiltDone();
            }
            else {
                AppLog.error("scenario " + id + ": antenna request refused, reason " + response.getReason());
                listener.onTiltFailed(response.getReason());
            }
        }
        else {
            if (answer != null) {
                AppLog.error("scenario " + id + ": unexpected answer " + answer);
            }
            // A null answer was already logged by run, so only other answers are logged above.
            listener.onTiltFailed(NO_ANSWER);
        }
    }

    @Override
    void failed() {
        listener.onTiltFailed(NO_ANSWER);
    }
}
