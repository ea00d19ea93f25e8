/*
 * Runs one IP test scenario against a BTS over its master connection and reports the outcome as a
 * FeedbackResult. execute validates the timeout and host parameters, opens a connection only when
 * the caller passed none, and reads the configuration only if the connection has none cached. It
 * then sends a request built by buildScenarioRequest under a fresh transaction id and classifies
 * the single reply it gets back. isBusyError, isRejectedError and extractErrorDetail inspect the
 * text of an error reply. All literal text comes from the static table strings, which the static
 * initializer fills once at class load, before any method can run.
 */
package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.ToolRequest;
import com.nokia.em.bts.coreasset.application.util.BtsConnection;
import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.application.util.CommandUtil;
import com.nokia.em.bts.coreasset.configuration.BtsConfiguration;
import com.nokia.em.bts.coreasset.message.StatusMessage;
import com.nokia.em.bts.rp.master.connection.MasterConnection;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.ScenarioRequestMessage;
import com.nokia.em.bts.rp.master.message.ErrorMessage;
import com.nokia.em.bts.rp.master.tool.MessageFormatter;
import com.nokia.em.poseidon.frameworks.raml.RamlRequest;
import com.nokia.em.poseidon.frameworks.raml.RamlParam;
import com.nokia.em.poseidon.util.ParameterSource;

import java.util.Map;

/**
 * Runs a single IP test on a BTS.
 */
public class IPTestSingle extends ToolBase {
    /**
     * Holds 39 text entries used as parameter keys, log lines, result messages and request fields.
     * Every method reads it by fixed index, so moving an entry changes behaviour at every place
     * that uses that index.
     */
    private static final String[] strings;

    static {
        // The table is built by a state machine. Each pass of the outer loop turns pending into a
        // string, and the state decides where that string is stored and which state runs next.
        // Starting at state 38, states 38 to 43 fill the six config fields. State 43 sets state
        // -1, which reaches the default branch and writes slot 0. States 0 to 37 then write slots
        // 1 to 38 in order, and state 37 publishes the table and leaves the loop.
        String[] table = new String[39];
        String[] target = table;
        int index = 0;
        String pending = "";
        int state = 38;
        block1: while (true) {
            int currentState = state;
            char[] chars = pending.toCharArray();
            int len = chars.length;
            int pos = 0;
            int end = len;
            char[] work = chars;
            int needsXor;
            // A one-character input starts with the transform pass. Longer or empty input starts
            // with the bound check instead, so an empty input is stored without any transform.
            if (len == 1) {
                needsXor = 0;
            } else {
                needsXor = 1;
            }
            // Alternates between transforming one character and checking whether pos has reached
            // end, so each character is transformed exactly once before the string is stored.
            while (true) {
                if (needsXor == 0) {
                    char[] work2 = work;
                    int k = pos;
                    while (true) {
                        char c1 = work2[k];
                        int mask;
                        // The mask cycles through five fixed values by position. Positions 0 and 5
                        // use the first value, positions 1 and 6 the second, and so on.
                        switch (pos % 5) {
                            case 0:
                                mask = 13;
                                break;
                            case 1:
                                mask = 76;
                                break;
                            case 2:
                                mask = 93;
                                break;
                            case 3:
                                mask = 17;
                                break;
                            default:
                                mask = 1;
                                break;
                        }
                        // Each character is replaced in place by its XOR with the position mask;
                        // work is the array that is later turned into the stored string.
                        work2[k] = (char) (c1 ^ mask);
                        pos++;
                        // Leaves the inner loop after one character whenever end is non-zero,
                        // which hands control back to the bound check.
                        if ((end = end) != 0) {
                            break;
                        }
                        work2 = work;
                        k = end;
                    }
                    needsXor = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    // Interning makes equal table entries share one instance.
                    String s2 = new String(work).intern();
                    int k = end;
                    switch (currentState) {
                        case 0:
                            target[index] = s2;
                            target = table;
                            index = 2;
                            pending = "";
                            state = 1;
                            continue block1;
                        case 1:
                            target[index] = s2;
                            target = table;
                            index = 3;
                            pending = "";
                            state = 2;
                            continue block1;
                        case 2:
                            target[index] = s2;
                            target = table;
                            index = 4;
                            pending = "";
                            state = 3;
                            continue block1;
                        case 3:
                            target[index] = s2;
                            target = table;
                            index = 5;
                            pending = "";
                            state = 4;
                            continue block1;
                        case 4:
                            target[index] = s2;
                            target = table;
                            index = 6;
                            pending = "";
                            state = 5;
                            continue block1;
                        case 5:
                            target[index] = s2;
                            target = table;
                            index = 7;
                            pending = "";
                            state = 6;
                            continue block1;
                        case 6:
                            target[index] = s2;
                            target = table;
                            index = 8;
                            pending = "";
                            state = 7;
                            continue block1;
                        case 7:
                            target[index] = s2;
                            target = table;
                            index = 9;
                            pending = "";
                            state = 8;
                            continue block1;
                        case 8:
                            target[index] = s2;
                            target = table;
                            index = 10;
                            pending = "";
                            state = 9;
                            continue block1;
                        case 9:
                            target[index] = s2;
                            target = table;
                            index = 11;
                            pending = "";
                            state = 10;
                            continue block1;
                        case 10:
                            target[index] = s2;
                            target = table;
                            index = 12;
                            pending = "";
                            state = 11;
                            continue block1;
                        case 11:
                            target[index] = s2;
                            target = table;
                            index = 13;
                            pending = "";
                            state = 12;
                            continue block1;
                        case 12:
                            target[index] = s2;
                            target = table;
                            index = 14;
                            pending = "";
                            state = 13;
                            continue block1;
                        case 13:
                            target[index] = s2;
                            target = table;
                            index = 15;
                            pending = "";
                            state = 14;
                            continue block1;
                        case 14:
                            target[index] = s2;
                            target = table;
                            index = 16;
                            pending = "";
                            state = 15;
                            continue block1;
                        case 15:
                            target[index] = s2;
                            target = table;
                            index = 17;
                            pending = "";
                            state = 16;
                            continue block1;
                        case 16:
                            target[index] = s2;
                            target = table;
                            index = 18;
                            pending = "";
                            state = 17;
                            continue block1;
                        case 17:
                            target[index] = s2;
                            target = table;
                            index = 19;
                            pending = "";
                            state = 18;
                            continue block1;
                        case 18:
                            target[index] = s2;
                            target = table;
                            index = 20;
                            pending = "";
                            state = 19;
                            continue block1;
                        case 19:
                            target[index] = s2;
                            target = table;
                            index = 21;
                            pending = "";
                            state = 20;
                            continue block1;
                        case 20:
                            target[index] = s2;
                            target = table;
                            index = 22;
                            pending = "";
                            state = 21;
                            continue block1;
                        case 21:
                            target[index] = s2;
                            target = table;
                            index = 23;
                            pending = "";
                            state = 22;
                            continue block1;
                        case 22:
                            target[index] = s2;
                            target = table;
                            index = 24;
                            pending = "";
                            state = 23;
                            continue block1;
                        case 23:
                            target[index] = s2;
                            target = table;
                            index = 25;
                            pending = "";
                            state = 24;
                            continue block1;
                        case 24:
                            target[index] = s2;
                            target = table;
                            index = 26;
                            pending = "";
                            state = 25;
                            continue block1;
                        case 25:
                            target[index] = s2;
                            target = table;
                            index = 27;
                            pending = "";
                            state = 26;
                            continue block1;
                        case 26:
                            target[index] = s2;
                            target = table;
                            index = 28;
                            pending = "";
                            state = 27;
                            continue block1;
                        case 27:
                            target[index] = s2;
                            target = table;
                            index = 29;
                            pending = "";
                            state = 28;
                            continue block1;
                        case 28:
                            target[index] = s2;
                            target = table;
                            index = 30;
                            pending = "";
                            state = 29;
                            continue block1;
                        case 29:
                            target[index] = s2;
                            target = table;
                            index = 31;
                            pending = "";
                            state = 30;
                            continue block1;
                        case 30:
                            target[index] = s2;
                            target = table;
                            index = 32;
                            pending = "";
                            state = 31;
                            continue block1;
                        case 31:
                            target[index] = s2;
                            target = table;
                            index = 33;
                            pending = "";
                            state = 32;
                            continue block1;
                        case 32:
                            target[index] = s2;
                            target = table;
                            index = 34;
                            pending = "";
                            state = 33;
                            continue block1;
                        case 33:
                            target[index] = s2;
                            target = table;
                            index = 35;
                            pending = "";
                            state = 34;
                            continue block1;
                        case 34:
                            target[index] = s2;
                            target = table;
                            index = 36;
                            pending = "";
                            state = 35;
                            continue block1;
                        case 35:
                            target[index] = s2;
                            target = table;
                            index = 37;
                            pending = "";
                            state = 36;
                            continue block1;
                        case 36:
                            target[index] = s2;
                            target = table;
                            index = 38;
                            pending = "";
                            state = 37;
                            continue block1;
                        case 37:
                            target[index] = s2;
                            // This is the only assignment of the final field, and the static
                            // initializer completes here.
                            strings = table;
                            break block1;
                        case 38:
                            // These six states run before any table slot is written, in the order
                            // Z, W, X, 0, 1, Y.
                            configTextZ = s2;
                            pending = "";
                            state = 39;
                            continue block1;
                        case 39:
                            configTextW = s2;
                            pending = "";
                            state = 40;
                            continue block1;
                        case 40:
                            configTextX = s2;
                            pending = "";
                            state = 41;
                            continue block1;
                        case 41:
                            configText0 = s2;
                            pending = "";
                            state = 42;
                            continue block1;
                        case 42:
                            configText1 = s2;
                            pending = "";
                            state = 43;
                            continue block1;
                        case 43:
                            configTextY = s2;
                            pending = "";
                            // The value -1 matches no case, so the next pass goes to the default
                            // branch.
                            state = -1;
                            continue block1;
                        default:
                            // This branch is reached once, while index still holds its initial 0.
                            // It fills slot 0 and starts the run of states 0 to 37 at slot 1.
                            target[index] = s2;
                            target = table;
                            index = 1;
                            pending = "";
                            state = 0;
                            continue block1;
                    }
                }
                needsXor = 0;
            }
        }
    }

    /**
     * The six config fields are assigned only by the static initializer.
     */
    private static String configTextW;
    private static String configTextX;
    private static String configTextY;
    private static String configTextZ;
    private static String configText0;
    private static String configText1;
    /**
     * Set from the request id at the start of each execute call and used in the log lines that
     * follow.
     */
    private String btsName;

    /**
     Test an IPaddress
     * @param connection
     *  Connected BTS, or null to connect here.
     * @param toolRequest
     *  Tool properties.
     * @param data
     *  Parameters required by the tool.
     * @return
     * The tool result data.
     */
    @Override
    public OperationResult execute(BtsConnection connection, ToolRequest toolRequest, ParameterSource data) {


        // readParameters receives the full parameter source before any tool-specific value is
        // read.
        readParameters(data);

        // Disconnect handling depends on whether we need to connect when starting the tool
        boolean shouldDisconnect = (connection == null);

        btsName = toolRequest.getId();
        String userName = toolRequest.getUserName();
        String password = toolRequest.getPassword();
        // Connection parameters are collected up front but are only used if this call has to open
        // the connection itself.
        Map<String, String> connectionParameters = getConnectionParameters(data);
        // The result is created here so that every early return below carries the BTS name.
        FeedbackResult feedbackResult = new FeedbackResult(btsName);

        // Read the IP-test params
        String timeoutString = data.getValue(strings[17]);
        // The timeout is optional: a missing value becomes an empty string, while a present value
        // must parse as an int. The parsed number is discarded, so the original text is what
        // reaches the request. For example, "30" passes and is sent as written, while "30s" fails
        // with error code 3.
        try {
            if ( timeoutString == null )
                timeoutString = "";
            else
                Integer.valueOf(timeoutString);
        } catch (Exception e) {
            AppLog.error(strings[6]);
            feedbackResult.setSuccess(false);
            feedbackResult.setMessage(strings[18]);
            feedbackResult.setErrorCode(3);      //Invalid or missing parameter
            return feedbackResult;
        }


        // Missing or invalid parameters cause this result to be set:
        String trace = data.getValue(strings[3]);
        // Host is required and, unlike the timeout, has no default. Both checks run before any
        // connection is opened, so these early returns have nothing to close.
        String hostString = data.getValue(strings[12]);
        if ( hostString == null ) {
            AppLog.error(strings[10]);
            feedbackResult.setSuccess(false);
            feedbackResult.setMessage(strings[19]);
            feedbackResult.setErrorCode(3);      //Invalid or missing parameter
            return feedbackResult;

        }

        // Connect to BTS
        if (connection == null) connection = openConnection(btsName, userName, password, connectionParameters);

        // When the BTS cannot be reached, the method returns here, before closeConnection is ever
        // called.
        if (!connection.isConnected()) {
            reportConnectionFailure(feedbackResult, connection);
            return feedbackResult;
        }

        // The master connection carries the scenario creation, the request and the reply.
        MasterConnection masterConnection = connection.getMasterConnection();

        // Use the configuration already known by the connection, if any
        BtsConfiguration btsConfiguration = connection.getConfiguration();
        // The configuration is fetched from the BTS only when the connection has none cached, so a
        // reused connection avoids a second fetch.
        if (btsConfiguration==null) {
            // Fetch configuration from BTS
            btsConfiguration=readConfiguration(masterConnection);
        }

        // Store info about the BTS to the result
        feedbackResult.setBtsInfo(getBtsInfo(btsConfiguration));

        AppLog.info(strings[21] + btsName);

        // Send request to BTS
        int transactionId = masterConnection.createScenario();

        BtsMessage btsResponse;

        // The helper returns null if building the request throws.
        RamlRequest ramlRequest = buildScenarioRequest(trace, hostString, timeoutString);
        // Serialises the request through CommandUtil.toXml, passing table entry 11 as the second
        // argument.
        String request = CommandUtil.toXml(ramlRequest, strings[11]);

        // The same transaction id is used to send and to wait, so the receive is tied to this
        // scenario. The inherited responseTimeout bounds the wait, and a null reply is handled
        // further down.
        masterConnection.sendToBTS(new ScenarioRequestMessage(transactionId, request));
        btsResponse = masterConnection.receiveFromBTS(transactionId, responseTimeout);

        // Now check the response
        if (btsResponse instanceof ErrorMessage) {

            ErrorMessage errorMessage = (ErrorMessage) btsResponse;




            // Busy is checked before rejected, so a reply matching both tests is reported as busy.
            // Busy maps to error code 89, with the message taken from the detail parsed out of the
            // reply.
            if (isBusyError(errorMessage)) {
                AppLog.error(strings[16] + btsName);

                feedbackResult.setSuccess(false);
                feedbackResult.setMessage(extractErrorDetail(errorMessage));
                feedbackResult.setErrorCode(89);

            } else if (isRejectedError(errorMessage)) {
                // A rejected reply is logged at info level and only sets a message. It leaves the
                // success flag and error code as FeedbackResult already holds them.
                AppLog.info(strings[20] + btsName);
                feedbackResult.setMessage(strings[9]);

            }else {
                // No idea what this is
                AppLog.error(strings[22] + btsName);

                // Any other error reply gets code 90, which keeps it apart from busy.
                feedbackResult.setSuccess(false);
                feedbackResult.setMessage(strings[8]);
                feedbackResult.setErrorCode(90);

            }

        } else if (btsResponse instanceof StatusMessage) {

            // A StatusMessage reply is reported as a failure with code 8.
            AppLog.error(strings[15] + btsName);
            feedbackResult.setSuccess(false);
            feedbackResult.setMessage(strings[7]);
            feedbackResult.setErrorCode(8);

        } else if (btsResponse == null) {
            // When receiveFromBTS returns no reply object, the result gets code 89, the same code
            // used for busy and for unknown reply types.
            AppLog.error(strings[5] + btsName);
            feedbackResult.setSuccess(false);
            feedbackResult.setMessage(strings[4]);
            feedbackResult.setErrorCode(89);

        } else {
            // Any other response type
            AppLog.error(strings[13] + btsName);
            // Any reply type not matched above is also reported as code 89.
            feedbackResult.setSuccess(false);
            feedbackResult.setMessage(strings[14]);
            feedbackResult.setErrorCode(89);

        }

        // Auto-disconnect the BTS if it was not connected before the operation!
        closeConnection(connection,shouldDisconnect);

        // This line is reached after closeConnection, which receives shouldDisconnect. A
        // connection passed in by the caller is therefore handed back as it was, while one opened
        // by this call is flagged for closing.
        return feedbackResult;

    }

    /**
     * Detects a busy reply by locating a marker in the reply text and comparing a slice after it,
     * ignoring case.
     */
    private boolean isBusyError(ErrorMessage errorMessage) {

        String errorData = MessageFormatter.toText(errorMessage.getData());
        // The test is greater than zero, so a marker found at position 0 is treated like a missing
        // one and false is returned.
        int indexOfReasonStart = errorData.indexOf(strings[1]);
        if (indexOfReasonStart > 0) {
            // The slice starts at the marker position plus the length of entry 0 and ends at the
            // marker position plus the length of entry 2 plus one. For example, a marker at 10
            // with entry lengths 6 and 14 gives substring(16, 25).
            int indexAfterReason = indexOfReasonStart + strings[0].length();

            // Find the error string
            String errorStr = errorData.substring(indexAfterReason,
                    indexOfReasonStart + strings[2].length() + 1);
            return errorStr.equalsIgnoreCase("");
        }
        return false;
    }
    /**
     * Uses the same slice-and-compare scheme as isBusyError, with entry 26 as the marker, entry 25
     * for the start offset and entry 24 for the end.
     */
    private boolean isRejectedError(ErrorMessage errorMessage) {

        String errorData = MessageFormatter.toText(errorMessage.getData());
        int indexOfReasonStart = errorData.indexOf(strings[26]);
        if (indexOfReasonStart > 0) {
            int indexAfterReason = indexOfReasonStart + strings[25].length();

            // Find the error string
            String errorStr = errorData.substring(indexAfterReason,
                    indexOfReasonStart + strings[24].length() + 1);
            return errorStr.equalsIgnoreCase("");
        }
        return false;
    }

    /**
     * Parse the error detail from the error message which BTS responded.
     *
     * @param errorMessage
     *  Scenario from BTS
     * @return
     *  The error detail, or an empty string if none was found
     */
    private String extractErrorDetail(ErrorMessage errorMessage) {
        // Converts the reply data to text with MessageFormatter so that the marker can be
        // searched.
        String errorData =
                MessageFormatter.toText(errorMessage.getData());


        // Returns an empty string when the marker is absent or found at position 0.
        int indexOfReasonStart = errorData.indexOf(strings[38]);
        if (indexOfReasonStart > 0) {
            int indexAfterReason = indexOfReasonStart + strings[37].length();

            // Find the error string
            String errorStr = errorData.substring(indexAfterReason);
            // The detail is the text starting at the marker position plus the length of entry 37,
            // cut at the first match of the delimiter literal.
            return errorStr.substring(0, errorStr.indexOf(""));
        }
        return "";
    }

    /**
     * Builds the scenario request which is sent to the BTS.
     *
     * @param trace
     * trace, optional
     * @param host
     * host parameter
     * @param timeout
     * timeout parameter
     * @return
     * RamlRequest, or null if it could not be built
     *
     */
    private RamlRequest buildScenarioRequest(String trace, String host, String timeout) {
        
        // Any exception thrown while building is swallowed, and null is returned instead.
        try {
            // Form a request
            RamlRequest request =
                    new RamlRequest(strings[30], strings[32], strings[33], null);
            request.setAttribute(strings[34], strings[29]);
            request.setOperation(strings[28]);

            // The trace parameter is added only when present. Host and timeout are always added,
            // after trace when trace exists.
            if(trace != null)
                request.addParam(new RamlParam(strings[35], trace));
              request.addParam(new RamlParam(strings[27], host));
            // The timeout value is appended to a fixed prefix from entry 36, so when no timeout
            // was given the prefix is sent alone.
            request.addParam(new RamlParam(strings[31], strings[36] + timeout));
            return request;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * The tool name is table entry 23, read from the same static table as every other literal.
     */
    @Override
    protected String getToolName() {

        return strings[23];
    }


}
