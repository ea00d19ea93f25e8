/*
 * Changes parameters for one or more target addresses on a base station by running scenarios
 * through a ScenarioController. execute checks the options first: parseMode picks one mode, and
 * parseEntries groups the entry list by target address. Only after both pass does run open a
 * connection if needed and call executeScenario. executeScenario starts one scenario per address
 * and blocks on a shared StatusCallback until it reports or responseTimeout passes. The mode and
 * the currentAddress field are shared state that the callback reads while it records each
 * address's result.
 */
package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.ToolRequest;
import com.nokia.em.bts.coreasset.application.util.BtsConnection;
import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.configuration.BtsConfiguration;
import com.nokia.em.bts.coreasset.scenario.ScenarioController;
import com.nokia.em.poseidon.util.ParameterSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ChangeRADParamsSingle extends ToolBase {

    /**
     * Passed as the extra argument when the single scenario is created.
     */
    private static final String emptyString = "";

    /**
     * Cell id stored for entries given with only two fields.
     */
    private static final Long zeroLong = 0L;

    private static final String	labelOne;
    private static final String labelTwo;
    private static final String labelThree;
    private static final String labelFour;

    private static final String[] messages;

    static {
        labelFour = decode("");
        labelOne = decode("");
        labelTwo = decode("");
        labelThree = decode("");
        messages = new String[] {
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * 1 selects single mode, 2 is set when no mode option is given, and 3 or 4 come from the other
     * options; parseMode leaves it unchanged when it reports conflicting options.
     */
    private int mode;

    /**
     * Maps each target address to its entries, each mapping a numeric RAD address to a cell id;
     * parseEntries builds a new map on every call.
     */
    private Map<String, Map<Long, Long>> entriesByAddress;

    /**
     * Package-private so StatusCallback can file each status under the address being processed; it
     * is set before each scenario starts.
     */
    String currentAddress;

    // Texts are stored masked with a repeating five-step XOR pattern.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 75;
                break;
            case 1:
                mask = 23;
                break;
            case 2:
                mask = 74;
                break;
            case 3:
                mask = 60;
                break;
            default:
                mask = 97;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public OperationResult execute(BtsConnection connection, ToolRequest request, ParameterSource params) {
        readParameters(params);
        OperationResult result = new RADParamResults();
        parseMode(params, result);
        // Parameter errors return here with their code, before any connection is opened.
        if (result.getErrorCode() != 0)
            return result;
        parseEntries(params.getValue(messages[15]), result);
        if (result.getErrorCode() != 0)
            return result;
        // Without entries there is nothing to change unless single mode is selected, so that case
        // ends with error code 3.
        if ((isSingleMode()) || (entriesByAddress.size() != 0))
            return run(connection, request, params, result);
        AppLog.error(messages[14]);
        result.setErrorCode(3);
        return result;
    }

    protected OperationResult run(BtsConnection connection, ToolRequest request, ParameterSource params, OperationResult result) {
        boolean temporaryConnection = false;
        // A null connection means the tool opens its own, and the flag tells closeConnection that
        // the tool owns it.
        if (connection == null) {
            connection = openConnection(request.getId(), request.getUserName(), request.getPassword(), getConnectionParameters(params));
            temporaryConnection = true;
        }
        if (connection.isConnected()) {
            executeScenario(connection, request, params, result);
            closeConnection(connection, temporaryConnection);
        } else {
            // When not connected, nothing is executed and closeConnection is not called.
            reportConnectionFailure(result, connection);
        }
        return result;
    }

    protected OperationResult executeScenario(final BtsConnection connection, ToolRequest request, ParameterSource params, OperationResult result) {
        // The cast holds on the execute path because execute always creates a RADParamResults; any
        // other result type would throw ClassCastException.
        RADParamResults radResult = (RADParamResults) result;
        BtsConfiguration cfg = connection.getConfiguration();
        // Falls back to reading the configuration through the master connection.
        if (cfg == null) {
            cfg = readConfiguration(connection.getMasterConnection());
        }
        radResult.setBtsInfo(getBtsInfo(cfg));
        radResult.setConnectionDescription(connection.getDescription());
        final String address = request.getId();
        final StatusCallback statusCallback = new StatusCallback(this, address, radResult);
        // Single mode with no entries runs one scenario; single mode with entries still takes the
        // group path below and passes mode 1.
        if ((isSingleMode()) && (entriesByAddress.size() == 0)) {
            currentAddress = messages[13];
            // The scenario starts while this thread holds the callback's monitor, so an onStatus
            // running on another thread blocks until wait releases it, and its notify cannot come
            // before the wait.
            synchronized (statusCallback) {
                new ScenarioController(connection.getMasterConnection()).createSingleScenario(statusCallback, emptyString).start();
                try {
                    // Waits at most responseTimeout; after a timeout or interrupt the method moves
                    // on, and no result is recorded for the address if no status arrived.
                    statusCallback.wait(responseTimeout);
				} catch (InterruptedException e) {}
            }
        } else {
            // Addresses come in HashMap key order, so they are processed one at a time in no fixed
            // order.
            for (Iterator<String> iterator = entriesByAddress.keySet().iterator(); iterator.hasNext();) {
                currentAddress = iterator.next();
                synchronized (statusCallback) {
                    // Each address gets its own controller and scenario, which receive the mode
                    // and that address's entry map.
                    new ScenarioController(connection.getMasterConnection()).createGroupScenario(statusCallback, currentAddress, mode, entriesByAddress.get(currentAddress)).start();
                    try {
                        statusCallback.wait(responseTimeout);
					} catch (InterruptedException e) {}
                }
            }
        }
        return result;
    }

    /**
     * Builds the log prefix that StatusCallback puts before each status; outside single mode it
     * appends the address being processed.
     */
    final String getStatus() {
        if (isSingleMode()) {
            return messages[5];
        }
        return messages[4] + currentAddress;
    }

    @Override
    protected String getToolName() {
        return messages[3];
    }

    private boolean isSingleMode() {
        return mode == 1;
    }

    /**
     * Each mode option present adds one key. None gives mode 2, and exactly one gives that
     * option's mode. With more than one, an error is logged and code 64 is set, so two mode
     * options given together give size 2 and code 64.
     */
    private void parseMode(ParameterSource parameterSource, OperationResult result) {
        Map<String, Integer> modes = new HashMap<String, Integer>();
        if (parameterSource.hasOption(messages[9])) {
            modes.put(messages[11], Integer.valueOf(1));
        }
        if (parameterSource.hasOption(messages[8])) {
            modes.put(messages[6], Integer.valueOf(3));
        }
        if (parameterSource.hasOption(messages[12])) {
            modes.put(messages[7], Integer.valueOf(4));
        }
        if (modes.size() == 0) {
            mode = 2;
        } else if (modes.size() == 1) {
            mode = modes.values().iterator().next().intValue();
        } else {
            AppLog.error(messages[10]);
            result.setErrorCode(64);
        }
    }

    /**
     * Each token must split into two fields (RAD address, target address, cell id 0) or three (RAD
     * address, cell id, target address). Other field counts or non-numeric numbers log an error
     * and set code 64, but later tokens are still parsed; fields 12 and X store X -> {12 -> 0}.
     */
    private void parseEntries(String params, OperationResult result) {
        entriesByAddress = new HashMap<String, Map<Long, Long>>();
        // A null value leaves the map empty, which execute rejects unless single mode is selected.
        if (params != null) {
            for (StringTokenizer tokenizer = new StringTokenizer(params, ""); tokenizer.hasMoreTokens();) {
                String[] tokens = tokenizer.nextToken().split("");
                if (tokens.length == 2) {
                    try {
                        putEntry(Long.valueOf(tokens[0]), zeroLong, tokens[1]);
                    } catch (NumberFormatException e) {
                        AppLog.error(messages[2]);
                        result.setErrorCode(64);
                    }
                } else if (tokens.length == 3) {
                    try {
                        putEntry(
                                Long.valueOf(tokens[0]),
                                Long.valueOf(tokens[1]),
                                tokens[2]);
                    } catch (NumberFormatException e) {
                        AppLog.error(messages[1]);
                        result.setErrorCode(64);
                    }
                    
                } else {
                    AppLog.error(messages[0]);
                    result.setErrorCode(64);
                }
            }
        }
    }

    /**
     * Creates the per-address map on first use. A repeated RAD address under the same target
     * address replaces the earlier cell id, so 5 with cell 0 followed by 5 with cell 7 leaves 5 ->
     * 7.
     */
    private void putEntry(Long radAddress, Long cellId, String address) {
        Map<Long, Long> entries = entriesByAddress.get(address);
        if (entries == null) {
            entries = new HashMap<Long, Long>();
            entriesByAddress.put(address, entries);
        }
        entries.put(radAddress, cellId);
    }
}
