package com.nokia.em.bts.coreasset.scenario;

import com.nokia.em.bts.coreasset.application.util.CommandUtil;
import com.nokia.em.bts.coreasset.scenario.antennamanagement.AntennaTiltListener;
import com.nokia.em.bts.coreasset.scenario.btstests.TestListener;
import com.nokia.em.bts.coreasset.scenario.techlogfiles.ScenarioListener;
import com.nokia.em.bts.rp.master.connection.MasterConnection;

import java.util.Base64;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes the scenarios the tools run on a base station connection. Each scenario is returned
 * not yet started; start() runs it on its own thread.
 */
public class ScenarioController {

    private static final int SINGLE_MODE = 1;

    private final MasterConnection connection;

    public ScenarioController(MasterConnection connection) {
        this.connection = connection;
    }

    /**
     * RAD parameters in single mode.
     */
    public Scenario createSingleScenario(ScenarioListener listener, String address) {
        Document document = CommandUtil.newDocument();
        Element request = addRoot(document, "radParameters");
        request.setAttribute("address", address);
        request.setAttribute("mode", String.valueOf(SINGLE_MODE));
        return new ParameterScenario(connection, CommandUtil.toText(document), listener);
    }

    /**
     * RAD parameters for a group of RAD addresses and cells.
     * @param entries cell per RAD address
     */
    public Scenario createGroupScenario(ScenarioListener listener, String address, int mode, Map<Long, Long> entries) {
        Document document = CommandUtil.newDocument();
        Element request = addRoot(document, "radParameters");
        request.setAttribute("address", address);
        request.setAttribute("mode", String.valueOf(mode));
        for (Map.Entry<Long, Long> entry : entries.entrySet()) {
            Element element = document.createElement("entry");
            element.setAttribute("rad", String.valueOf(entry.getKey()));
            element.setAttribute("cell", String.valueOf(entry.getValue()));
            request.appendChild(element);
        }
        return new ParameterScenario(connection, CommandUtil.toText(document), listener);
    }

    /**
     * Tilts a unit to an angle.
     */
    public Scenario createTiltScenario(AntennaTiltListener listener, int unitId, int mode, float angle) {
        Document document = CommandUtil.newDocument();
        Element request = addRoot(document, "tilt");
        request.setAttribute("unit", String.valueOf(unitId));
        request.setAttribute("mode", String.valueOf(mode));
        request.setAttribute("angle", String.valueOf(angle));
        return new TiltScenario(connection, CommandUtil.toText(document), listener);
    }

    /**
     * Tilts a unit to an angle, or with tilt data.
     * @param angle the angle, or null
     * @param tiltData the tilt data, or null
     */
    public Scenario createTiltScenario(AntennaTiltListener listener, int unitId, Float angle, Byte[] tiltData) {
        Document document = CommandUtil.newDocument();
        Element request = addRoot(document, "tilt");
        request.setAttribute("unit", String.valueOf(unitId));
        if (angle != null) {
            request.setAttribute("angle", String.valueOf(angle.floatValue()));
        }
        if (tiltData != null) {
            byte[] bytes = new byte[tiltData.length];
            for (int i = 0; i < tiltData.length; i++) {
                bytes[i] = tiltData[i].byteValue();
            }
            request.appendChild(document.createTextNode(Base64.getEncoder().encodeToString(bytes)));
        }
        return new TiltScenario(connection, CommandUtil.toText(document), listener);
    }

    /**
     * Sets the tilt range of a unit.
     */
    public Scenario createTiltRangeScenario(AntennaTiltListener listener, int unitId, float min, float max) {
        Document document = CommandUtil.newDocument();
        Element request = addRoot(document, "tiltRange");
        request.setAttribute("unit", String.valueOf(unitId));
        request.setAttribute("min", String.valueOf(min));
        request.setAttribute("max", String.valueOf(max));
        return new TiltScenario(connection, CommandUtil.toText(document), listener);
    }

    /**
     * Calibrates the tilt of a unit.
     */
    public Scenario calibrateTilt(AntennaTiltListener listener, int unitId, int mode) {
        Document document = CommandUtil.newDocument();
        Element request = addRoot(document, "calibrate");
        request.setAttribute("unit", String.valueOf(unitId));
        request.setAttribute("mode", String.valueOf(mode));
        return new TiltScenario(connection, CommandUtil.toText(document), listener);
    }

    /**
     * Resets the base station.
     * @param oneConnection true to keep the connection over the reset
     */
    public Scenario createReset(TestListener listener, boolean oneConnection) {
        return new ResetScenario(connection, resetRequest("normal", oneConnection), listener,
                ResetScenario.NORMAL_RESET);
    }

    /**
     * Resets the base station the old way.
     * @param oneConnection true to keep the connection over the reset
     */
    public Scenario createOldReset(TestListener listener, boolean oneConnection) {
        return new ResetScenario(connection, resetRequest("old", oneConnection), listener,
                ResetScenario.OLD_RESET);
    }

    private static String resetRequest(String type, boolean oneConnection) {
        Document document = CommandUtil.newDocument();
        Element request = addRoot(document, "reset");
        request.setAttribute("type", type);
        request.setAttribute("oneConnection", String.valueOf(oneConnection));
        return CommandUtil.toText(document);
    }

    private static Element addRoot(Document document, String name) {
        Element root = document.createElement(name);
        document.appendChild(root);
        return root;
    }
}
