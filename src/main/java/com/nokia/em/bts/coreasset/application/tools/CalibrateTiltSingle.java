/*
 * Runs a tilt calibration on each configured unit of one unit type, optionally restricted to a
 * list of unit ids, and reports how many units ran and how many succeeded. execute opens a
 * connection if none is given, reads the configuration and passes every unit to calibrateUnit,
 * which returns null for skipped units and a Boolean for calibrated ones. Each calibration runs on
 * its own thread, which first waits for the tilt listener callback and then for a unit state
 * notification, so units are handled strictly one after another. The fields awaitingResponse and
 * calibrationSucceeded are shared by that thread and both listeners, and are reset for each unit.
 */
package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.application.util.BtsConnection;
import com.nokia.em.bts.coreasset.application.util.ToolRequest;
import com.nokia.em.bts.coreasset.configuration.BtsConfiguration;
import com.nokia.em.bts.coreasset.configuration.ConfiguredUnit;
import com.nokia.em.bts.coreasset.message.UnitStateMessage;
import com.nokia.em.bts.coreasset.scenario.ScenarioController;
import com.nokia.em.bts.coreasset.scenario.antennamanagement.AntennaListenerBase;
import com.nokia.em.bts.coreasset.scenario.antennamanagement.AntennaTiltListener;
import com.nokia.em.bts.rp.master.connection.BtsNotificationListener;
import com.nokia.em.bts.rp.master.connection.MasterConnection;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.poseidon.util.ParameterSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//*************************************************************************
/**
 * Calibrate tilt tool operation that calibrates the matching units one at a time.
 */
// *************************************************************************
public class CalibrateTiltSingle extends ToolBase {
    // Texts are stored XOR-masked and decoded when the class loads
    private static final String[] TEXTS = decode(111, 1, 75, 26, 102,
            "", "", "", "", "", "", "", "", "", "", "");

    /**
     * The text tables for the tilt listener, the state listener and the calibration thread each
     * use their own five keys and are decoded once, at class load.
     */
    private static final String[] TILT_LISTENER_TEXTS = decode(35, 30, 55, 121, 51,
            "", "", "", "");

    private static final String[] TILT_STATE_TEXTS = decode(89, 35, 82, 116, 30,
            "", "", "");

    private static final String[] CALIBRATION_THREAD_TEXTS = decode(116, 36, 38, 10, 42,
            "", "", "", "", "", "", "", "");

    /**
     * Null means no id filter, so every unit of the matching type is calibrated; it is set again
     * from the parameter in each execute call.
     */
    private List<Integer> allowedIds = null;
    String btsName;
    ScenarioController scenarioController;
    /**
     * True while the calibration thread still expects a completion state for the current unit; it
     * is cleared by the state listener or by a tilt failure.
     */
    boolean awaitingResponse;
    /**
     * Outcome for the current unit; it is reset to true per unit and set to false by any failure
     * path before calibrateUnit reads it.
     */
    boolean calibrationSucceeded;

    /**
     * Character i of each text is XORed with the key at position i mod 5, so k0 applies to
     * characters 0, 5, 10 and so on; applying the same keys to the result gives back the input.
     */
    private static String[] decode(int k0, int k1, int k2, int k3, int k4, String... masked) {
        String[] texts = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = k0;
                        break;
                    case 1:
                        key = k1;
                        break;
                    case 2:
                        key = k2;
                        break;
                    case 3:
                        key = k3;
                        break;
                    default:
                        key = k4;
                        break;
                }
                // The cast keeps the low 16 bits, and every key here is below 128, so only the low
                // seven bits of a character can change.
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            // Interning lets these texts share instances with equal string constants elsewhere.
            texts[n] = new String(chars).intern();
        }
        return texts;
    }


    // ---------------------------- PUBLIC METHOD(S) -----------------------------
    /**
     * Execute tool operation.
     *
     * @param btsConnection  bts connection
     * @param toolRequest    operation information
     * @param parameterSource input parameters
     * @return OperationResult result data
     */
    @Override
    public OperationResult execute(BtsConnection btsConnection, ToolRequest toolRequest, ParameterSource parameterSource) {
        readParameters(parameterSource);
        btsName = toolRequest.getId();
        String userName = toolRequest.getUserName();
        String password = toolRequest.getPassword();
        Map<String, String> connectionParameters = getConnectionParameters(parameterSource);
        FeedbackResult feedbackResult = new FeedbackResult(btsName);
        boolean doDisconnect = false;

        // first parse the allowed id given as parameter
        try {
            // A missing parameter yields null and so no filter; a non-numeric token throws and
            // ends the run with error code 3 before any connection is opened.
            allowedIds = parseIds(parameterSource.getValue(TEXTS[8]));
        }
        catch (NumberFormatException e) {
            AppLog.error(TEXTS[4]);
            feedbackResult.setSuccess(false);
            feedbackResult.setMessage(TEXTS[3]);
            feedbackResult.setErrorCode(3);
            return feedbackResult;
        }
        // doDisconnect records that the connection was opened by this call and is passed to
        // closeConnection at the end.
        if (btsConnection == null) {
            btsConnection = openConnection(btsName, userName, password, connectionParameters);
            doDisconnect = true;
        }
        if (btsConnection.isConnected()) {
            MasterConnection masterConnection = btsConnection.getMasterConnection();
            BtsConfiguration config = btsConnection.getConfiguration();
            // Falls back to reading the configuration over the master connection when none is
            // cached; if that also yields null, the run fails with code 96.
            if (config == null) {
                config = readConfiguration(masterConnection);
            }
            feedbackResult.setBtsInfo(getBtsInfo(config));
            if (config == null) {
                 AppLog.error(TEXTS[10] + btsName);
                 feedbackResult.setSuccess(false);
                 feedbackResult.setMessage(TEXTS[6]);
                 feedbackResult.setErrorCode(96);
             }
            else {
                // One controller is shared by all calibrations in this run and is read from inside
                // each calibration thread.
                scenarioController = new ScenarioController(masterConnection);
                // execute calibrate tilt for all units of the matching type
                int successCount = 0;
                int totalExecuted = 0;
                for (Iterator<ConfiguredUnit> it = config.getEquipment().getUnits().iterator(); it.hasNext();) {
                    // Units run one after another because calibrateUnit blocks until its thread
                    // ends; null results (wrong type or filtered out) are not counted.
                    Boolean success = calibrateUnit(it.next(), masterConnection);
                    if (success != null) {
                        totalExecuted++;
                        if (success) {
                            successCount++;
                        }
                    }
                }
                // Any failed unit gives code 94, e.g. 3 executed with 2 successes; the zero check
                // below is reached only when the counts are equal, so finding no matching unit
                // gives code 95.
                if (totalExecuted != successCount) {
                    feedbackResult.setSuccess(false);
                    feedbackResult.setMessage(successCount + "" + totalExecuted + TEXTS[7]);
                    feedbackResult.setErrorCode(94);
                }
                else if (totalExecuted == 0) {
                    AppLog.error(TEXTS[5]);
                    feedbackResult.setSuccess(false);
                    feedbackResult.setMessage(TEXTS[9]);
                    feedbackResult.setErrorCode(95);
                } else {
                    feedbackResult.setMessage(successCount + "" + totalExecuted + TEXTS[2]);
                }
            }
            // Called only on the connected path; when the connection failed, the branch below
            // returns without calling closeConnection.
            closeConnection(btsConnection, doDisconnect);
            return feedbackResult;
        }
        else {
            reportConnectionFailure(feedbackResult, btsConnection);
            return feedbackResult;
        }
    }

    /**
     * Returns null for skipped units so execute can tell them apart from real outcomes; otherwise
     * it blocks until the calibration thread finishes and returns that thread's result.
     */
    private Boolean calibrateUnit(ConfiguredUnit unit, MasterConnection masterConnection) {
        if (!unit.getUnitType().equalsIgnoreCase(TEXTS[0])) {
            return null;
        } else if (allowedIds != null && !allowedIds.contains(unit.getUnitId())) {
            return null;
        } else {
            // Both flags are reset before the listener is subscribed, so a completion cleared by
            // the listener cannot be overwritten by this reset.
            awaitingResponse = true;
            calibrationSucceeded = true;
            // The state listener is subscribed before calibration starts, so a completion state
            // sent soon after the start is not missed.
            final TiltStateListener unitStateListener = new TiltStateListener(unit);
            masterConnection.subscribeNotification(unitStateListener);
            final AntennaTiltListener tiltListener = new TiltListener(unit);
            //Calibration runs on a separate thread while the listeners are in place
            Thread threadCalibrateTilt = new Thread() {
                @Override
                public void run() {
                    // Holding the listener's monitor while starting means a callback from another
                    // thread blocks at its synchronized block until wait releases the monitor, so
                    // its notify cannot be lost.
                    synchronized (tiltListener) {
                        try {
                            // trigger calibrate tilt
                            scenarioController.calibrateTilt(tiltListener, unit.getUnitId(), 0).start();
                            // Woken by onTiltDone or onTiltFailed; the latter has already marked
                            // the unit as failed.
                            tiltListener.wait();
                        }
                        catch (Exception e) {
                            AppLog.error(CALIBRATION_THREAD_TEXTS[6] + unit.getUnitId() + CALIBRATION_THREAD_TEXTS[3] + btsName, e);
                            calibrationSucceeded = false;
                        }
                    }
                    // After a failed trigger or a tilt failure, the state wait is skipped
                    // entirely.
                    if (calibrationSucceeded) {
                        synchronized (unit) {
                            try {
                                if (awaitingResponse) {
                                    // Waits up to 240000 ms plus timeoutMargin; the check before
                                    // the wait covers a completion that arrived earlier, since the
                                    // listener clears the flag under this same unit monitor.
                                    unit.wait(240000 + timeoutMargin);
                                }
                                // The flag is still set after waking, so the wait ran out without
                                // the completion state arriving.
                                if (awaitingResponse) {
                                    //No completion notification received in time so calibrate Tilt failed
                                    AppLog.error(CALIBRATION_THREAD_TEXTS[5] + unit.getUnitId() + CALIBRATION_THREAD_TEXTS[4] + btsName);
                                    calibrationSucceeded = false;
                                } else {
                                    AppLog.info(CALIBRATION_THREAD_TEXTS[1] + unit.getUnitId() + CALIBRATION_THREAD_TEXTS[0] + btsName);
                                }
                            }
                            catch (InterruptedException e) {
                                AppLog.error(CALIBRATION_THREAD_TEXTS[2] + unit.getUnitId()
                                        + CALIBRATION_THREAD_TEXTS[7] + btsName, e);
                                calibrationSucceeded = false;
                            }
                        }//synchronised
                    }
                    //Trigger notify on synchronized object
                    synchronized (this) {
                        // Here this refers to the thread object itself, which is the same object
                        // execute synchronizes on and joins.
                        this.notify();
                    }
                }
            };// Thread Execution

            threadCalibrateTilt.start();
            //Wait on the calling thread until the calibration thread completes
            synchronized (threadCalibrateTilt) {
                try {
                    // Blocks the calling thread until calibration finishes; an interrupt here is
                    // swallowed and the current calibrationSucceeded value is returned.
                    threadCalibrateTilt.join();
                }
                catch (InterruptedException e) {
                }
            }
            //Remove the tilt state listener
            masterConnection.unsubscribeNotification(unitStateListener);
            return Boolean.valueOf(calibrationSucceeded);
        } //allowedIDs else logic
    }

    /**
     * Parse separated ids from String to List of Integer.
     *
     * @return List of Integer object representing ids
     * @exception NumberFormatException parsing fails
     */
    private List<Integer> parseIds(String ids) throws NumberFormatException {
        // Null yields null, which execute treats as no filter; each token must parse as an int, or
        // the NumberFormatException propagates to execute.
        if (ids == null) {
            return null;
        }
        List<Integer> list = new ArrayList<Integer>();
        for (StringTokenizer st = new StringTokenizer(ids, ""); st.hasMoreTokens();) {
            list.add(Integer.valueOf(st.nextToken()));
        }
        return list;
    }

    // Calibrate Tilt Listener
    private final class TiltListener extends AntennaListenerBase
    {
        private final ConfiguredUnit unit;

        /**
         * Constructor
         * @param device configured unit
         */
        private TiltListener(ConfiguredUnit device) {
            this.unit = device;
        }

        /**
         * Only wakes the calibration thread; success still depends on the completion state that
         * TiltStateListener sees.
         */
        public void onTiltDone() {
            AppLog.info(TILT_LISTENER_TEXTS[1] + unit.getUnitId() + TILT_LISTENER_TEXTS[0] + btsName);
            synchronized (this) {
                this.notify();
            }
        }

        public void onTiltFailed(int errorCode)
        {
            AppLog.error(TILT_LISTENER_TEXTS[3] + unit.getUnitId() + TILT_LISTENER_TEXTS[2] + btsName);
            synchronized (this) {
                // Clearing awaitingResponse as well makes the thread skip the state wait; both
                // flags are changed before notify, under the same monitor the woken thread
                // reacquires.
                calibrationSucceeded = false;
                awaitingResponse = false;
                this.notify();
            }
        }
    }

    // Tilt State Listener
    private final class TiltStateListener implements BtsNotificationListener
    {
        private final ConfiguredUnit unit;

        /**
         * Constructor
         * @param device configured unit
         */
        private TiltStateListener(ConfiguredUnit device) {
            this.unit = device;
        }

        @Override
        public void btsNotificationReceived(BtsMessage btsMessage) {
            // Messages of other classes or types are ignored and leave the calibration thread
            // waiting.
            if (btsMessage instanceof UnitStateMessage) {
                UnitStateMessage message = (UnitStateMessage) btsMessage;
                if (message.getMessageType() == 10) {
                    handleStatus(message);
                }
            }
        }


        private void handleStatus(UnitStateMessage unitStateMessage)
        {
            NodeList parameters = unitStateMessage.getParameters();
            boolean hasUnitId = false;
            boolean stateMatches = false;
            for (int i = 0; i < parameters.getLength(); ++i)
            {
                Node node = parameters.item(i);
                // Parameters without children have no value to read, so they are skipped rather
                // than reading a null first child.
                if (!node.hasChildNodes()) continue;
                String name = node.getNodeName();
                String value = node.getFirstChild().getNodeValue();
                // The unit id is compared as its decimal text, e.g. unit 5 matches a value of 5
                // but not 05; the id and the state may appear in any order within one message.
                if (((TILT_STATE_TEXTS[2].equalsIgnoreCase(name)) && (value.equalsIgnoreCase(String.valueOf(unit.getUnitId()))))) {
                    hasUnitId = true;
                }
                else if ((TILT_STATE_TEXTS[1].equalsIgnoreCase(name)) && (TILT_STATE_TEXTS[0].equalsIgnoreCase(value))) {
                    stateMatches = true;
                }
            }

            if ((hasUnitId) && (stateMatches))
            {
                // Completion seen: release the calibration thread waiting on the unit
                synchronized (unit) {
                    // Cleared under the unit monitor the calibration thread waits on, so that
                    // thread either sees false before it waits or is woken by this notify.
                    awaitingResponse = false;
                    unit.notify();
                }
            }
        }

     }

    /**
     * Returns name of operation.
     *
     * @return String name of operation
     */
    @Override
    protected String getToolName() {
        return TEXTS[1];
    }

}
