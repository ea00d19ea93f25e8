package com.nokia.em.bts.coreasset.application.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import basestation.BaseStation;

import com.nokia.em.bts.coreasset.application.CoreAssetToolApplication;
import com.nokia.em.bts.coreasset.application.util.BtsConnection;
import com.nokia.em.bts.coreasset.application.util.ToolRequest;
import com.nokia.em.poseidon.util.ParameterSource;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;

/** The antenna tilt tools, run as the program runs them, against the base station stand-in. */
public class TiltToolsTest {

    /** Runs a tool with the one (blank-named) option set to the value, as "Tool - value" does. */
    static OperationResult run(String tool, String value) {
        ParameterSource parameters = new ParameterSource();
        parameters.add("", Arrays.asList(value));
        return CoreAssetToolApplication.getTool(tool).execute(null, parameters);
    }

    /** Runs a tool without options on a connection of its own, as the remote session does. */
    static OperationResult runConnected(String tool, String address) {
        BtsConnection connection = new BtsConnection(address, "", "");
        assertTrue(connection.connect(null));
        return CoreAssetToolApplication.getTool(tool).execute(connection, new ParameterSource());
    }

    /** Unit 3 reports its move with the answer, before the tool has read it; unit 4 reports it later. */
    @Test
    public void setTiltTiltsTheUnitWithoutWaitingOutTheTimeout() {
        long start = System.currentTimeMillis();
        OperationResult result = run("SetTilt", "3");
        assertEquals(0, result.getErrorCode());
        assertEquals("3.0", BaseStation.get("3").getRecord("tilt.3"));
        assertTrue(System.currentTimeMillis() - start < 30000);
    }

    @Test
    public void setTiltRangeSetsTheRange() {
        assertEquals(0, run("SetTiltRange", "4").getErrorCode());
        assertEquals("4.0..4.0", BaseStation.get("4").getRecord("tiltRange.4"));
        assertEquals(0, run("SetTiltRange", "3").getErrorCode());
    }

    @Test
    public void calibrateTiltCalibratesTheMatchingUnit() {
        assertEquals(0, run("CalibrateTilt", "3").getErrorCode());
        assertEquals("yes", BaseStation.get("3").getRecord("calibrated.3"));
    }

    @Test
    public void unitsThatCannotBeTiltedAreReported() {
        // unit 1 is not an antenna unit, unit 8 does not exist
        assertEquals(94, run("SetTilt", "1").getErrorCode());
        assertNull(BaseStation.get("1").getRecord("tilt.1"));
        assertEquals(94, run("SetTiltRange", "8").getErrorCode());
        assertEquals(95, run("CalibrateTilt", "8").getErrorCode());
    }

    @Test
    public void missingTiltValuesAreRefused() {
        assertEquals(3, runConnected("SetTilt", "30").getErrorCode());
        assertEquals(3, runConnected("SetTiltRange", "30").getErrorCode());
        assertEquals(3, runConnected("ConfigureTilt", "30").getErrorCode());
        assertNull(BaseStation.get("30").getRecord("tilt.3"));
    }

    @Test
    public void configureTiltNeedsAReadableFileOrValuesButNotBoth() throws Exception {
        assertEquals(93, run("ConfigureTilt", "31").getErrorCode());

        File tiltData = new File("32");
        FileWriter writer = new FileWriter(tiltData);
        writer.write("tilt");
        writer.close();
        try {
            assertEquals(3, run("ConfigureTilt", "32").getErrorCode());
        }
        finally {
            tiltData.delete();
        }
    }

    @Test
    public void calibrateTiltRefusesUnitIdsThatAreNoNumbers() {
        BtsConnection connection = new BtsConnection("33", "", "");
        connection.connect(null);
        ParameterSource parameters = new ParameterSource();
        parameters.add("", Arrays.asList("x"));
        OperationResult result = new CalibrateTiltSingle().execute(connection, new ToolRequest("33", "", ""), parameters);
        assertEquals(3, result.getErrorCode());
    }
}
