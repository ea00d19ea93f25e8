package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.ToolRequest;
import com.nokia.em.bts.coreasset.application.util.BtsConnection;
import com.nokia.em.bts.coreasset.application.util.AppLog;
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

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This tool configures the antenna tilt of antenna units, either from
 * a tilt data file or from tilt values given in the request.
 *
 * <h3>Error codes</h3>
 *
 * <table>
 *   <tr><th>Code<th>Description</tr>
 *
 *   <tr><td>3</td><td>Failed to read operation parameters</td></tr>
 *   <tr><td>93</td><td>Could not read the tilt data file</td></tr>
 *   <tr><td>94</td><td>Operation failed on some units</td></tr>
 *   <tr><td>95</td><td>No antenna unit was tilted</td></tr>
 *   <tr><td>96</td><td>Could not read the configuration cache</td></tr>
 *
 * </table>
 */
public class ConfigureTiltSingle extends ToolBase {

    private static final String [] texts = decodeTexts(
                        new String [] {"", "", "", "", "",
                                       "", "", "", "", "",
                                       "", "", "", "", "",
                                       "", "", "", "", "",
                                       "", "", "", "", "",
                                       },
                        103, 14, 77, 40, 108);

    /** Texts used by the tilt listener. */
    private static final String [] tiltTexts = decodeTexts(
                        new String [] {"", "", "", ""},
                        104, 51, 98, 27, 75);

    /** Texts used by the tilt state listener. */
    private static final String [] stateTexts = decodeTexts(
                        new String [] {"", "", ""},
                        111, 55, 15, 112, 109);

    /** Texts used by the tilting thread. */
    private static final String [] threadTexts = decodeTexts(
                        new String [] {"", "", "", "", "", "", "", ""},
                        10, 22, 42, 25, 40);
    
    
    String requestName;
    
    /** List of antenna unit identifiers given in the request.
     *  Null value indicates that all antenna units are tilted.
     */
    private List<Integer> unitIds = null;
    
    /** Contents of the antenna tilt file given in the request. */
    Byte[] tiltData = null;
    
    /** List of antenna tilt values given in the request. First value is
     *  the default value used for all units.
     */
    private List<Float> tiltValues = null;

    ScenarioController scenarioController;
    
    /** True while the tilting of the current unit has not finished. */
    boolean awaitingState;
    /** Result of tilting the current unit. */
    boolean tiltSucceeded;
    
    
    @Override
    protected void reset() {
        // initialize object attributes 
        awaitingState = false;
        tiltSucceeded = false;
    }

    @Override
    @SuppressWarnings("boxing")
    public OperationResult execute(BtsConnection connection, ToolRequest request, ParameterSource requestParameters) {
    
    
        // get parent tool parameters
        readParameters(requestParameters);
        
        // save request name for later use
        requestName = request.getId();

        // read generic UT parameters
        String userName = request.getUserName();
        String password = request.getPassword();
        Map<String,String> connectionParameters = getConnectionParameters(requestParameters);

        // class which is used return values etc.
        FeedbackResult feedback = new FeedbackResult(requestName);
        
        // Tilt data parameter
        try {
            tiltData = readFile(requestParameters.getValue(texts[9]));
        } catch (Exception e) {
            AppLog.error(texts[14]);
            feedback.setSuccess(false);
            feedback.setMessage(texts[3]);
            feedback.setErrorCode(93);
            return feedback;
        }
        
        // Tilt value parameter
        try {
            tiltValues = parseFloats(requestParameters.getValue(texts[23]));
        } catch (NumberFormatException e) {
            AppLog.error(texts[7]);
            feedback.setSuccess(false);
            feedback.setMessage(texts[21]);
            feedback.setErrorCode(3);
            return feedback;
        }
        
        // either the tilt data or the tilt values must be given
        if (tiltData == null && tiltValues == null) {
            AppLog.error(texts[16]);
            feedback.setSuccess(false);
            feedback.setMessage(texts[4]);
            feedback.setErrorCode(3);
            return feedback;
        }
        // but not both of them
        if (tiltData != null && tiltValues != null) {
            AppLog.error(texts[11]);
            feedback.setSuccess(false);
            feedback.setMessage(texts[15]);
            feedback.setErrorCode(3);
            return feedback;
        }
        
        // antenna unit identifiers
        try {
            unitIds = parseInts(requestParameters.getValue(texts[6]));
        } catch (NumberFormatException e) {
            AppLog.error(texts[22]);
            feedback.setSuccess(false);
            feedback.setMessage(texts[17]);
            feedback.setErrorCode(3);
            return feedback;
        }
        
        // number of tilt values matches number of antennaUnitIds
        if (tiltValues != null && unitIds != null) {
            if (tiltValues.size() != unitIds.size()) {
                AppLog.error(texts[10]);
                feedback.setSuccess(false);
                feedback.setMessage(texts[19]);
                feedback.setErrorCode(3);
                return feedback;
            }
        }
        
        // without unit identifiers only one tilt value is allowed
        if (unitIds == null && tiltValues != null && tiltValues.size() > 1) {
            AppLog.error(texts[18]);
            feedback.setSuccess(false);
            feedback.setMessage(texts[13]);
            feedback.setErrorCode(3);
            return feedback;
        }
        
        
        // check if a connection was given; if yes, this is from the batch
        // tool and at end the connection should not be closed
        boolean closeConnection = false;
        if (connection == null) {
            connection = openConnection(requestName, userName, password, connectionParameters);
            closeConnection = true;
        }
        
        // configuration and connection are now in order
        if (connection.isConnected()) {
        
        
            // the connection to the base station
            MasterConnection masterConnection = connection.getMasterConnection();
            
            // get the connection cache contents
            BtsConfiguration btsConfiguration = connection.getConfiguration();
            if (btsConfiguration == null) {
            	// connection cache is null, so initialize it
            	btsConfiguration = readConfiguration(masterConnection);
            }
            
            // update result based on the connection cache
            feedback.setBtsInfo(getBtsInfo(btsConfiguration));
            
            // make sure that we could generate the cache, otherwise
            // there's no point in trying any other operations 
            if (btsConfiguration == null) {
                AppLog.error(texts[2] + requestName);
                feedback.setSuccess(false);
                feedback.setMessage(texts[20]);
                
                // application level error code 
                feedback.setErrorCode(96);
            } else {
                // loop through all antenna units and tilt them
                scenarioController = new ScenarioController(masterConnection);
                
                int tiltCount = 0;
                int tiltSuccesses = 0;
                
                for ( Iterator<ConfiguredUnit> iterator = btsConfiguration.getEquipment().
                            getUnits().iterator(); iterator.hasNext(); ) {
                    
                    // get next configured unit
                    ConfiguredUnit element = iterator.next();
                    
                    // tilt the element, if it is an antenna unit and it
                    // was found from the list of antenna unit identifiers
                    Boolean tiltResult = tiltUnit(element, masterConnection);
                    if (tiltResult != null) {
                        tiltCount++;
                        
                        // tilt succeeded
                        if (tiltResult.booleanValue()) {
                            tiltSuccesses++;
                        }
                    }
                    
                }
                
                if (tiltCount == tiltSuccesses) {
                    // no antenna unit was tilted
                    if (tiltCount == 0) {
                        AppLog.error(texts[12]);
                        feedback.setSuccess(false);
                        feedback.setMessage(texts[8]);
                        
                        // application level error code
                        feedback.setErrorCode(95);
                    
                    // everything passed allright
                    } else {
                        feedback.setMessage(tiltSuccesses + "" + tiltCount + texts[1]);
                    }
                    
                // operation failed on some units, others ok
                } else {
                    feedback.setSuccess(false);
                    feedback.setMessage(tiltSuccesses + "" + tiltCount + texts[5]);
                    
                    // application level error code
                    feedback.setErrorCode(94);
                }
            }
            
            // disconnect only if the connection was created for this act
            // and not from the BB tool
            closeConnection(connection, closeConnection);
            
            // return the results of the operation
            return feedback;
        }
        
        reportConnectionFailure(feedback, connection);
        return feedback;
    }

    private List<Float> parseFloats (String input) 
            throws NumberFormatException {

        // parse the input parameter to get the tilt values
        if (input == null) {
            return null;
        }
        
        List<Float> list = new ArrayList<Float>();
        StringTokenizer tokenizer = new StringTokenizer(input, "");
        
        while (tokenizer.hasMoreTokens()) {
            Float value = Float.valueOf(tokenizer.nextToken());
            list.add(value);
        }
        
        return list;
    }
    
    private List<Integer> parseInts (String input) 
            throws NumberFormatException {

        // parse the input parameter to get the antenna unit identifiers
        if (input == null) {
            return null;
        }
        
        List<Integer> list = new ArrayList<Integer>();
        StringTokenizer tokenizer = new StringTokenizer(input, "");
        
        while (tokenizer.hasMoreTokens()) {
            Integer value = Integer.valueOf(tokenizer.nextToken());
            list.add(value);
        }
        
        return list;
    }
    
    private Float valueFor (ConfiguredUnit aUnit) {
        
        // no tilt values given
        if (tiltValues == null) {
            return null;
        }
        
        if (unitIds != null) {
            for (int i = 0; i < unitIds.size(); i++) {
                if (aUnit.getUnitId() ==
                    unitIds.get(i).intValue()) {
                    return tiltValues.get(i);
                }
            }
        }
        
        // return the first value, which is the default value which is used
        // when unit ids are not given or if a unit id is not found from
        // the list of ids
        return tiltValues.get(0);
    }

    /**
     * This class listens to "antenna tilt done" notifications and passes
     * the result to the monitor of the tilt listener.
     */
    private final class TiltListener extends AntennaListenerBase {

        private final ConfiguredUnit unit;
        
        private TiltListener (ConfiguredUnit unit) {
            super();
            this.unit = unit;
        }
        
        /**
         * For some reason the tilting could not be done
         * @param event notification event code
         */
        public void onTiltFailed (int event) {
            AppLog.error(tiltTexts[2] + unit.getUnitId() + tiltTexts[3] + requestName);
            synchronized (this) {
                tiltSucceeded = false;
                awaitingState = false;
                notify();
            }
        }

        /**
         * The tilting has successfully finished.
         */
        public void onTiltDone () {
            AppLog.info(tiltTexts[0] + unit.getUnitId() + tiltTexts[1] + requestName);
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * This class listens to state notification messages which arrive 
     * when an antenna unit has been finished tilting. 
     */
    private final class TiltStateListener implements
                        BtsNotificationListener {

        private final ConfiguredUnit unit;
        
        private TiltStateListener (ConfiguredUnit unit) {
            super();
            this.unit = unit;
        }

        /**
         * Checks the contents of unit state messages of type 10.
         * @param message the notification
         */
        public void btsNotificationReceived (BtsMessage message) {
            
            if (message instanceof UnitStateMessage) {
                UnitStateMessage unitMessage = (UnitStateMessage)message;
                if (unitMessage.getMessageType() == 10) {
                    checkState(unitMessage);
                }
            }
        }
        
        /**
         * Wakes up the tilting thread when the message refers to the
         * tilted unit and contains the expected state.
         * @param message the state message
         */
        @SuppressWarnings("boxing")
        private void checkState (UnitStateMessage message) {
            
            // check the contents of the state message
            NodeList children = message.getParameters();
            boolean unitMatches = false;
            boolean stateMatches = false;
            
            for ( int i = 0; i < children.getLength(); i += 1 ) {
                
                Node node = children.item(i);
                if (node.hasChildNodes()) {
                    
                    String name = node.getNodeName();
                    String value = node.getFirstChild().getNodeValue();          
                    if (stateTexts[2].equalsIgnoreCase(name)
                            && value.equalsIgnoreCase(String.valueOf(unit.getUnitId()))) {
                        unitMatches = true;
                    } else if (stateTexts[0].equalsIgnoreCase(name)
                            && stateTexts[1].equalsIgnoreCase(value)) {
                        stateMatches = true;
                    }
                }
            }
            
            // both the unit and the state matched
            if (unitMatches && stateMatches) {
                synchronized (unit) {
                    awaitingState = false;
                    unit.notify();
                }
            }
        }
    }


    /**
     *  Tilt a specified antenna unit if it is an antenna unit and 
     *  we are interested in it. If unitIds is null, all antenna units
     *  are tilted.
     * @param unit the unit that should be tilted
     * @param masterConnection POSEIDON connection
     * @return Boolean value, which is true if tilting succeeded,
     *         false if not. The value is null if the unit is not an
     *         antenna unit or if it is not given as eligible.
     */
    private Boolean tiltUnit (final ConfiguredUnit unit,
                            MasterConnection masterConnection) {
        
        // the unit is not an antenna unit
        if (!unit.getUnitType().equalsIgnoreCase(texts[0])) {
            return null;
        }
        
        // check if should be tilted
        if (unitIds != null && ! unitIds.contains(unit.getUnitId())) {
            return null;
        }
        
        
        // create antenna unit configuration listener and start configuring
        awaitingState = true;
        tiltSucceeded = true;
        
        // listen to state notifications while the unit is tilted
        TiltStateListener stateListener = new TiltStateListener(unit);
        masterConnection.subscribeNotification(stateListener);
        final AntennaTiltListener tiltListener = new TiltListener(unit);
        Thread tiltingThread = new Thread() {
            public void run() {
                synchronized (tiltListener) {
                    try {
                        scenarioController.createTiltScenario(tiltListener, 
                                unit.getUnitId(),
                                valueFor(unit), 
                                tiltData)
                                .start();
                        tiltListener.wait();
                        
                    } catch (Exception e) {
                        AppLog.error(threadTexts[6] + unit.getUnitId() + threadTexts[2] + requestName, e);
                        tiltSucceeded = false;
                    }
                }
                if (tiltSucceeded) {
                    synchronized (unit) {
                        try {
                            if (awaitingState) {
                                unit.wait(60000 + timeoutMargin);
                            }
                            if (awaitingState) {
                                AppLog.error(threadTexts[1] + unit.getUnitId() + threadTexts[7] + requestName);
                                tiltSucceeded = false;
                            } else {
                                AppLog.info(threadTexts[0] + unit.getUnitId() + threadTexts[5] + requestName);
                            }
                        } catch (InterruptedException e) {
                            AppLog.error(threadTexts[4] + unit.getUnitId() + threadTexts[3] + requestName, e);
                            tiltSucceeded = false;
                        }
                    }
                }
                synchronized (this) {
                    notify();
                }
            }             
        };
        tiltingThread.start();
        
        synchronized (tiltingThread) {
            try {
                tiltingThread.join();
            } catch (Exception e) {
            }
        }
        masterConnection.unsubscribeNotification(stateListener);
        
        return Boolean.valueOf(tiltSucceeded);
    }


    /**
     * This method reads the contents of the given file.
     * @param fileName name of the file, may be null
     * @return the file contents, or null if no file name is given
     * @throws Exception if the file could not be read
     */
    private Byte[] readFile (String fileName) throws Exception {
        
        // open a file with given name
        Byte[] bytes = null;
        
        if (fileName != null) {
            File file = new File(fileName);
            int length = (int)file.length();
            byte[] content = new byte[length];

            // read contents
            FileInputStream stream = new FileInputStream(file);
            try {
                stream.read(content);
            } finally {
                stream.close();
            }
            
            bytes = new Byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = Byte.valueOf(content[i]);
            }
        }
        
        return bytes;
    }

    ////////////////////////////////////////////////////////////////////////
    
    @Override
    protected String getToolName() {
        return texts[24];
    }

    private static String[] decodeTexts(String[] encoded, int key0, int key1,
                                        int key2, int key3, int key4) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i], key0, key1, key2, key3, key4);
        }
        return decoded;
    }

    /** Decodes a text by XOR with a key that repeats every five characters. */
    private static String decode(String encoded, int key0, int key1,
                                 int key2, int key3, int key4) {
        char[] cs = encoded.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = key0;
                break;
            case 1:
                key = key1;
                break;
            case 2:
                key = key2;
                break;
            case 3:
                key = key3;
                break;
            default:
                key = key4;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
