/*
 * Runs tools through their batch and remote entry points against the in-process base station, and
 * checks error codes, counters and what the stations recorded. Station records live in a static
 * map for the whole JVM, so a record such as a count is exact only while no other test in the JVM
 * reaches the same address.
 */
package com.nokia.em.bts.coreasset.application.tools;

import static com.nokia.em.bts.coreasset.application.tools.TiltToolsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import basestation.BaseStation;

import com.nokia.em.bts.coreasset.application.CoreAssetToolApplication;
import com.nokia.em.poseidon.util.ParameterSource;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** The batch runner over targets, and the remote session. */
public class BatchAndRemoteTest {

    /**
     * Station 2 counting "2" refusals shows two connection attempts for the one target. The one
     * item outside the succeeded, failed and skipped counts is the target that was not reached.
     */
    @Test
    public void anUnreachableTargetIsRetriedAndCountedAsNotReached() {
        ToolImpl tool = CoreAssetToolApplication.getTool("SetTilt");
        ParameterSource parameters = new ParameterSource();
        // the value is the target and the retry count: station 2 refuses connections
        parameters.add("", Arrays.asList("2"));
        assertEquals(4, tool.execute(null, parameters).getErrorCode());
        assertEquals("2", BaseStation.get("2").getRecord("refused"));
        assertEquals(1, tool.totalItems - tool.succeededCount - tool.failedCount - tool.skippedCount);
    }

    /**
     * JUnit fails this test if it runs longer than 60 seconds.
     */
    @Test(timeout = 60000)
    public void aToolThatCannotBeMadeFailsItsTargetAndEndsTheRun() {
        ToolImpl tool = new SharedTool("Broken", ToolBase.class);
        ParameterSource parameters = new ParameterSource();
        parameters.add("", Arrays.asList("1"));
        assertEquals(7, tool.execute(null, parameters).getErrorCode());
    }

    @Test
    public void withoutTargetTheRunFailsAndWritesItsReport() {
        // The report file named after the tool is deleted first, so that exists() proves this run
        // wrote it.
        File report = new File("SetTilt");
        report.delete();
        ToolImpl tool = CoreAssetToolApplication.getTool("SetTilt");
        assertEquals(3, tool.execute(null, new ParameterSource()).getErrorCode());
        assertEquals(0, tool.totalItems);
        assertTrue(report.exists());
    }

    @Test
    public void theRemoteSessionServesClientsOnItsPort() throws Exception {
        // Binds port 0 to get a free port, then closes it so the session can bind it; send retries
        // while the session is not yet listening.
        ServerSocket free = new ServerSocket(0);
        final int port = free.getLocalPort();
        free.close();
        final OperationResult[] result = new OperationResult[1];
        Thread session = new Thread() {
            public void run() {
                result[0] = TiltToolsTest.run("Remote", String.valueOf(port));
            }
        };
        session.start();

        // an empty line ends a client's session; any other line is taken as a header, and the
        // header's missing value ends the remote session
        send(port, "\n");
        send(port, "x\n");
        session.join(30000);
        assertEquals(7, result[0].getErrorCode());
        assertEquals(2, result[0].getStatus().split("127.0.0.1").length - 1);
    }

    private static void send(int port, String text) throws Exception {
        Socket client = null;
        // Tries 52 times, 100 ms apart, about 5.1 seconds in all, before rethrowing the last
        // ConnectException.
        for (int attempt = 0; client == null; attempt++) {
            try {
                client = new Socket("localhost", port);
            }
            catch (java.net.ConnectException e) {
                if (attempt > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        OutputStream out = client.getOutputStream();
        out.write(text.getBytes("UTF-8"));
        out.flush();
        // Blocks until the server writes a byte or closes, so the next client connects only after
        // this one was served.
        client.getInputStream().read();
        client.close();
    }

    @Test
    public void remoteCommandsConnectAndRunTools() throws Exception {
        RemoteSingle remote = new RemoteSingle();
        // Before any connection, SetTilt gets status 73. The blank command then connects, and the
        // later SetTilt runs against station 37.
        assertEquals(73, status(remote.handleCommand("{\"id\":1,\"command\":\"SetTilt\",\"params\":{\"\":\"3\"}}")));

        // the blank command connects: "37" is the base station and, split, its channel 3 and module 7
        JSONObject connected = new JSONObject(remote.handleCommand("{\"id\":2,\"command\":\"\",\"params\":{\"\":\"37\"}}"));
        assertEquals(2, connected.getInt("id"));
        assertEquals("37", connected.getString("result"));

        assertEquals(2, status(remote.handleCommand("{\"command\":\"NoSuchTool\"}")));

        JSONObject tilted = new JSONObject(remote.handleCommand("{\"command\":\"SetTilt\",\"params\":{\"\":\"3\"}}"));
        assertTrue(tilted.has("result"));
        assertEquals("3.0", BaseStation.get("37").getRecord("tilt.3"));
    }

    /**
     * Reads status.code of a JSON reply; it throws if the reply has no status object.
     */
    private static int status(String reply) {
        return new JSONObject(reply).getJSONObject("status").getInt("code");
    }
}
