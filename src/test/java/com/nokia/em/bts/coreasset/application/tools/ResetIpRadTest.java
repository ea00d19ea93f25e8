package com.nokia.em.bts.coreasset.application.tools;

import static com.nokia.em.bts.coreasset.application.tools.TiltToolsTest.run;
import static com.nokia.em.bts.coreasset.application.tools.TiltToolsTest.runConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import basestation.BaseStation;

import org.junit.Test;

/** Reset, IP test and RAD parameters, run as the program runs them, against the base station stand-in. */
public class ResetIpRadTest {

    @Test
    public void resetSendsAResetRequestThenTheOldResetOverOneConnection() {
        assertEquals(0, run("Reset", "40").getErrorCode());
        BaseStation station = BaseStation.get("40");
        assertEquals("12", station.getRecord("resetRequest.last"));
        assertEquals("old", station.getRecord("reset.last"));
        assertEquals("2", station.getRecord("resets"));
    }

    @Test
    public void resetWithoutOptionsIsTheNormalReset() {
        assertEquals(0, runConnected("Reset", "41").getErrorCode());
        assertEquals("normal", BaseStation.get("41").getRecord("reset.last"));
        assertNull(BaseStation.get("41").getRecord("resetRequest.last"));
    }

    @Test
    public void aRejectedResetFails() {
        assertEquals(69, run("Reset", "6").getErrorCode());
        assertNull(BaseStation.get("6").getRecord("resets"));
    }

    @Test
    public void ipTestReportsEachKindOfAnswer() {
        // the outcome comes as an error message, whose reason texts are hidden in this build: not busy,
        // not rejected, so unknown
        assertEquals(90, run("IPTest", "5").getErrorCode());
        assertEquals("5", BaseStation.get("5").getRecord("ipTest.last"));
        // a host the station does not reach is answered with a status
        assertEquals(8, run("IPTest", "8").getErrorCode());
        assertEquals("8", BaseStation.get("8").getRecord("ipTest.last"));
    }

    @Test
    public void ipTestNeedsAHost() {
        assertEquals(3, runConnected("IPTest", "42").getErrorCode());
        assertNull(BaseStation.get("42").getRecord("ipTest.last"));
    }

    @Test
    public void changeRadParamsSetsTheEntriesOfAnAddress() {
        // "12": RAD address 1 on address 2, cell 0
        assertEquals(0, run("ChangeRADParams", "12").getErrorCode());
        assertEquals("{1=0}", BaseStation.get("12").getRecord("rad.2"));
    }

    @Test
    public void changeRadParamsFailures() {
        // address 3 is not known to the station
        assertEquals(65, run("ChangeRADParams", "13").getErrorCode());
        assertNull(BaseStation.get("13").getRecord("rad.3"));
        // one character is no entry
        assertEquals(64, run("ChangeRADParams", "5").getErrorCode());
        // without entries there is nothing to change
        assertEquals(3, runConnected("ChangeRADParams", "43").getErrorCode());
    }
}
