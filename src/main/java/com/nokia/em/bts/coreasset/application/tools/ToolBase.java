package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.application.util.BtsConnection;
import com.nokia.em.bts.coreasset.application.util.CommandUtil;
import com.nokia.em.bts.coreasset.application.util.ToolRequest;
import com.nokia.em.bts.coreasset.configuration.BtsConfiguration;
import com.nokia.em.bts.coreasset.configuration.ConfiguredUnit;
import com.nokia.em.bts.coreasset.configuration.Equipment;
import com.nokia.em.bts.rp.master.connection.MasterConnection;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.Message;
import com.nokia.em.poseidon.util.ParameterSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the tools that act on one base station. A tool object is kept by ToolImpl and used for one
 * target after another: it is busy while in use, and release() readies it for the next target.
 */
public abstract class ToolBase {

    /** Milliseconds to wait for an answer of the base station. */
    protected int responseTimeout = 30 * 1000;

    /** Milliseconds added to the waits for the state reports of the units. */
    protected int timeoutMargin = 0;

    /** A new tool is handed out at once, so it starts busy. */
    private volatile boolean busy = true;

    /** The connection this tool opened itself and has not closed yet. */
    private BtsConnection ownConnection;

    public abstract OperationResult execute(BtsConnection connection, ToolRequest request, ParameterSource parameters);

    protected abstract String getToolName();

    /** Clears the state of one use; tools with such state override it. */
    protected void reset() {
        // the base keeps no state of one use
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** Readies the tool for the next target. */
    public void release() {
        reset();
    }

    /** After a failure: closes the connection the tool opened itself, unless it is the given one. */
    public void reset(BtsConnection connection, boolean closeOwnConnection) {
        BtsConnection own = ownConnection;
        if (closeOwnConnection && own != null && own != connection) {
            closeConnection(own, true);
        }
        reset();
    }

    protected void readParameters(ParameterSource parameters) {
        Logger.getLogger(getClass()).debug(getToolName() + " parameters: " + parameters.getOptions());
    }

    /** The options given to the tool, each with its first value, as the options of a new connection. */
    protected Map<String, String> getConnectionParameters(ParameterSource parameters) {
        Map<String, String> options = new LinkedHashMap<String, String>();
        for (String name : parameters.getOptions().keySet()) {
            options.put(name, parameters.getValue(name));
        }
        return options;
    }

    protected BtsConnection openConnection(String id, String userName, String password, Map<String, String> options) {
        BtsConnection connection = new BtsConnection(id, userName, password);
        if (connection.connect(options)) {
            ownConnection = connection;
            AppLog.info(getToolName() + ": connected to " + id);
        }
        else {
            AppLog.error(getToolName() + ": could not connect to " + id);
        }
        return connection;
    }

    /** Closes the connection if this tool opened it for the operation. */
    protected void closeConnection(BtsConnection connection, boolean openedHere) {
        if (openedHere && connection.getMasterConnection() != null) {
            connection.getMasterConnection().disconnect();
            if (connection == ownConnection) {
                ownConnection = null;
            }
        }
    }

    /** Marks the result as not answered, with the code of the side that refused the connection. */
    protected void reportConnectionFailure(OperationResult result, BtsConnection connection) {
        int code = 6;
        if (connection.isTrs()) {
            code = 5;
        }
        else if (connection.isBts()) {
            code = 4;
        }
        AppLog.error(getToolName() + ": no connection to " + connection.getName());
        result.setAnswered(false);
        result.setErrorCode(code);
        result.setMessage("no connection to " + connection.getName());
        result.setConnectionDescription(connection.getDescription());
    }

    /** Asks the base station for its configuration; null when it gives none. */
    protected BtsConfiguration readConfiguration(MasterConnection connection) {
        int scenario = connection.createScenario();
        try {
            connection.sendToBTS(new BtsMessage(scenario, "<configurationQuery/>", Message.Target.BTS));
            BtsMessage answer = connection.receiveFromBTS(scenario, responseTimeout);
            if (answer == null) {
                AppLog.error(getToolName() + ": the base station sent no configuration");
                return null;
            }
            Element root = CommandUtil.parse(answer.getContent()).getDocumentElement();
            List<ConfiguredUnit> units = new ArrayList<ConfiguredUnit>();
            NodeList unitNodes = root.getElementsByTagName("unit");
            for (int i = 0; i < unitNodes.getLength(); i++) {
                Element unit = (Element) unitNodes.item(i);
                units.add(new ConfiguredUnit(Integer.parseInt(unit.getAttribute("id")), unit.getAttribute("type")));
            }
            return new BtsConfiguration(Integer.parseInt(root.getAttribute("deviceType")), new Equipment(units));
        }
        catch (Exception e) {
            AppLog.error(getToolName() + ": could not read the configuration", e);
            return null;
        }
        finally {
            connection.deleteScenario(scenario);
        }
    }

    protected String getBtsInfo(BtsConfiguration configuration) {
        if (configuration == null) {
            return "";
        }
        return "device type " + configuration.getDeviceType() + ", "
                + configuration.getEquipment().getUnits().size() + " units";
    }
}
