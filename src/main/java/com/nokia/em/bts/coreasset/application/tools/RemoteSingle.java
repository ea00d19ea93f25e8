/*
 * Runs a remote command server for one client at a time: execute opens a server socket on a
 * configured port, then reads each request either as a bare line or as a header block followed by
 * a body of the declared length. handleCommand parses each request as JSON and dispatches on the
 * command name to handlers that connect to or disconnect from a BTS, report status, send messages
 * to the BTS or TRS target, list or run tools, change the idle timeout, or end the session. The
 * handlers share the connection field, the running and clientActive loop flags, and a Timer whose
 * TimeoutTask drops the BTS link after timeoutMinutes without activity. Most handlers call
 * resetTimeout when they finish. Each client session and its duration are recorded in the
 * RemoteResults that execute returns once running is cleared.
 */
package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.CoreAssetToolApplication;
import com.nokia.em.bts.coreasset.application.util.BtsConnection;
import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.application.util.TimeFormat;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.Message;
import com.nokia.em.bts.coreasset.application.util.ToolRequest;
import com.nokia.em.bts.coreasset.application.util.ToolStatus;
import com.nokia.em.bts.coreasset.application.util.JsonRequest;
import com.nokia.em.poseidon.util.ParameterSource;
import com.nokia.em.poseidon.util.file.TextFiles;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class RemoteSingle extends ToolBase
{

    /**
     * Converts timeoutMinutes to the millisecond delay passed to Timer.schedule.
     */
    private static final int MILLIS_PER_MINUTE = 60000;
    /**
     * Fixed once in the static block from decode and never reassigned afterwards.
     */
    private static final String KEY_THIRTEEN;
    private static final String KEY_FOURTEEN;
    public static final String KEY_ONE;
    private static final String KEY_TWO;
    private static final String KEY_THREE;
    public static final String KEY_FOUR;
    private static final String KEY_FIVE;
    private static final String KEY_SIX;
    private static final String KEY_SEVEN;
    public static final String KEY_EIGHT;
    public static final String KEY_NINE;
    public static final String KEY_TEN;
    public static final String KEY_ELEVEN;
    public static final String KEY_TWELVE;
    /**
     * Second lookup key for the timeout parameter, tried by applyTimeout when the first key is
     * absent from the request params.
     */
    private static final Object alternateKey;
    /**
     * Keeps the outer accept loop of execute going; cleared by endSession or by an unexpected
     * exception, which stops the server.
     */
    private boolean running = true;
    /**
     * Keeps the per-client read loop going; cleared by finishClient and endSession to end the
     * current client without stopping the server.
     */
    private boolean clientActive = true;
    /**
     * Replaced rather than reused after each cancel, because a cancelled java.util.Timer refuses
     * any further schedule call.
     */
    private Timer timer = new Timer();
    /**
     * Idle limit in minutes, default 60; changed by the optional execute parameter or the timeout
     * command, and always kept above zero.
     */
    private int timeoutMinutes = 60;
    // connection to save the BTS param (if established)
    private BtsConnection connection = new BtsConnection();
    /**
     * Set when a client is accepted; finishClient and the exception handlers subtract it from the
     * current time to get the session duration they record.
     */
    private long requestStartTime;

    /**
     * Fires after the idle period and only disconnects the BTS master link; the client socket and
     * the server loop are left running.
     */
    private class TimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (connection.getMasterConnection() != null)
            {
                connection.getMasterConnection().disconnect();
            }
        }
    }

    /**
     * Restores the flags and the default 60-minute timeout so the tool can run again, and cancels
     * any pending timeout from the previous run.
     */
    @Override
    protected void reset()
    {
        running = true;
        clientActive = true;
        timer.cancel();
        timer = new Timer();
        timeoutMinutes = 60;
    }

    @Override
    public OperationResult execute(BtsConnection btsConnection, ToolRequest request, ParameterSource parameterSource)
    {
        // Setup must succeed before the socket opens; each failure here returns at once with error
        // code 3 and no server is started.
        readParameters(parameterSource);
        RemoteResults results = new RemoteResults();

        if (parameterSource.getValue(strings[30]) != null)
        {
            // A value that is not a number throws NumberFormatException out of execute, because
            // this parse has no catch.
            int optionalTimeout = Integer.valueOf(parameterSource.getValue(strings[16]));
            if (optionalTimeout > 0)
            {
                timeoutMinutes = optionalTimeout;
            }
            else
            {
                AppLog.error(strings[34]);
                results.setErrorCode(3);
                results.setSuccess(false);
                return results;
            }
        }


        int port;
        try
        {
            // A missing or non-numeric port lands in the catch below and gives error code 3.
            port = Integer.valueOf(parameterSource.getValue(strings[28]));
        }
        catch (Exception e)
        {
            AppLog.error(strings[36]);
            results.setSuccess(false);
            results.setErrorCode(3);
            return results;
        }

        ServerSocket serverSocket = null;
        try
        {
            // Fails with code 72 when the port is taken or lies outside 0 to 65535; the
            // constructor throws IllegalArgumentException for out-of-range values, and the catch
            // handles that too.
            serverSocket = new ServerSocket(port);
        }
        catch (Exception e)
        {
            AppLog.error(strings[27]+port, e);
            results.setSuccess(false);
            results.setErrorCode(72);
            return results;
        }

        AppLog.info(strings[21]+port);

        // Outer loop: one pass per accepted client, repeated until a handler or an unexpected
        // error clears running.
        do
        {
            Socket clientSocket = null;
            String clientAddress = null;
            // message logged when closing the client socket fails; depends on how the session ended
            String closeErrorMessage = strings[29];
            try
            {
                // Blocks until a client connects, so a second client waits until the current
                // session has ended.
                clientSocket = serverSocket.accept();
                clientAddress = clientSocket.getInetAddress().getHostAddress();
                AppLog.info(strings[22] + clientAddress);
                requestStartTime = System.currentTimeMillis();
                DataOutputStream outputStream = new DataOutputStream(clientSocket.getOutputStream());
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                clientActive = true;
                int contentLength = 0;
                boolean headerSeen = false;

                // Inner loop: reads the current client line by line until clientActive is cleared
                // or a body has been answered.
                do
                {
                    String line = inputReader.readLine();

                    // End of stream means the client closed its side; finishClient clears
                    // clientActive, so continue falls through to the loop test and ends this
                    // client.
                    if (line == null)
                    {
                        finishClient(results, clientAddress);
                        continue;
                    }
                    if (line.length() > 0)
                    {
                        String lower = line.toLowerCase();
                        // The two prefixes mark the start of a header block; after the first such
                        // line, every nonblank line is treated as a header and never as a command.
                        if (!headerSeen && !lower.startsWith(strings[23]) && !lower.startsWith(strings[24]))
                        {
                            // until a header line is seen, every line is answered as a command of its own
                            String response = handleCommand(line);
                            outputStream.writeBytes(response + "\n");
                        }
                        else
                        {
                            headerSeen = true;
                            if (lower.startsWith(strings[17]))
                            {
                                // The token after the first is parsed as the body length that the
                                // blank line will trigger.
                                StringTokenizer tokenizer = new StringTokenizer(line, "");
                                tokenizer.nextToken();
                                contentLength = Integer.parseInt(tokenizer.nextToken().trim());
                            }
                        }
                        continue;
                    }

                    // A blank line ends the header block; with a declared length the body follows,
                    // and without one the client is finished.
                    if (contentLength > 0)
                    {
                        StringBuilder body = new StringBuilder();
                        // The buffer holds at most 8192 chars, so a large body is read in pieces:
                        // a length of 10000 reads up to 8192 and then the remaining 1808.
                        char[] chunk = new char[Math.min(contentLength, 8192)];
                        int totalRead = 0;
                        do
                        {
                            // Each read asks only for what is still missing, so the reader never
                            // consumes chars past the declared length.
                            int bytesRead = inputReader.read(chunk, 0, Math.min(chunk.length, contentLength - totalRead));

                            if (bytesRead > 0)
                            {
                                body.append(chunk, 0, bytesRead);
                                totalRead += bytesRead;
                            }
                            else
                            {
                                // A read of zero or -1 means the stream ended early; the partial
                                // body gathered so far is used as the request.
                                break;
                            }
                        }
                        while (totalRead < contentLength);

                        String requestBody = body.toString();
                        // Only a nonempty body gets a response, but the client is finished either
                        // way.
                        if ((requestBody != null) && (requestBody.length() > 0))
                        {
                            String response = handleCommand(requestBody);
                            // Fixed header strings come first, then the response length in chars
                            // and a terminator, then the JSON reply; writeBytes sends only the low
                            // eight bits of each char.
                            outputStream.writeBytes(strings[31]);
                            outputStream.writeBytes(strings[19]);
                            outputStream.writeBytes(strings[26]);
                            outputStream.writeBytes(strings[15] + response.length() + strings[25]);
                            outputStream.writeBytes(strings[33]);
                            outputStream.writeBytes(response + "\n");
                            // Closing the socket's output stream also closes the socket, so
                            // nothing more can be read from this client and the loop must be left.
                            outputStream.close();
                        }
                        finishClient(results, clientAddress);
                        break;
                    }
                    else
                    {
                        finishClient(results, clientAddress);
                    }

                }
                while (clientActive);
                // Reached only when the read loop ends normally, so the close-failure message
                // reflects a normal end of session.
                closeErrorMessage = strings[12];
            }
            catch (SocketException ex)
            {
                // A dropped connection ends only this client; its session is still recorded and
                // the server goes back to accept.
                AppLog.info(strings[20]+clientAddress, ex);
                results.addSession(clientAddress, TimeFormat.formatDuration(System.currentTimeMillis() - requestStartTime));
                closeErrorMessage = strings[14];
            }
            catch (JSONException ex)
            {
                // A request that is not valid JSON ends this client without stopping the server.
                AppLog.error(strings[35]+clientAddress, ex);
                results.addSession(clientAddress, TimeFormat.formatDuration(System.currentTimeMillis() - requestStartTime));
                closeErrorMessage = strings[18];
            }
            catch (Exception e)
            {
                // Any other error stops the whole server with code 7 and cancels the idle timer so
                // no timer thread outlives execute.
                AppLog.error(strings[32], e);
                results.setSuccess(false);
                results.setErrorCode(7);
                running = false;
                cancelTimeout();
                // clientAddress is still null if the failure happened before a client was
                // accepted; in that case no session is recorded.
                if (clientAddress != null)
                {
                    results.addSession(clientAddress, TimeFormat.formatDuration(System.currentTimeMillis() - requestStartTime));
                }
                closeErrorMessage = strings[13];
            }
            finally
            {
                try
                {
                    // Runs after every client, however the session ended, and logs a close failure
                    // with the message chosen above.
                    clientSocket.close();
                }
                catch (Exception e)
                {
                    Logger.getLogger(getClass()).error(closeErrorMessage, e);
                }
            }
        }
        while (running);
        try
        {
            // Failures while closing the listening socket are ignored because the results are
            // already complete.
            serverSocket.close();
        }
        catch (Exception e)
        {
            // ignore
        }

        return results;
    }

    /**
     * Ends the current client by clearing clientActive and records its address with the time
     * elapsed since requestStartTime.
     */
    protected void finishClient(RemoteResults results, String clientAddress)
    {
        clientActive = false;
        AppLog.info(strings[37] + clientAddress);
        results.addSession(clientAddress, TimeFormat.formatDuration(System.currentTimeMillis() - requestStartTime));
    }

    /**
     * Gives the reply the same id as the request, so the client can match answers to requests.
     * Throws JSONException when jsonStr is not valid JSON.
     */
    public String handleCommand(String jsonStr) throws JSONException
    {
        JsonRequest reply = new JsonRequest();
        Logger.getLogger(getClass()).debug(strings[49]+jsonStr);
        JsonRequest jsonRequest = new JsonRequest(jsonStr);
        reply.setId(jsonRequest.getId());
        String command = jsonRequest.getCommand();
        
        // Command names are compared without regard to case; two names lead to endSession, and any
        // name not matched here is tried as a tool name by runTool.
        if (strings[45].equalsIgnoreCase(command))
        {
            handleConnect(jsonRequest, reply);
        }
        else if (strings[47].equalsIgnoreCase(command))
        {
            disconnectBts(reply);
        }
        else if (strings[52].equalsIgnoreCase(command))
        {
            reportStatus(reply);
        }
        else if (strings[50].equalsIgnoreCase(command) || strings[43].equalsIgnoreCase(command))
        {
            endSession(reply);
        }
        else if (strings[51].equalsIgnoreCase(command))
        {
            listTools(reply);
        }
        else if (strings[44].equalsIgnoreCase(command))
        {
            runOnBts(jsonRequest, reply);
        }
        else if (strings[46].equalsIgnoreCase(command))
        {
            runOnTrs(jsonRequest, reply);
        }
        else if (strings[48].equalsIgnoreCase(command))
        {
            applyTimeout(jsonRequest, reply);
        }
        else
        {
            runTool(jsonRequest, reply, command);
        }

        Logger.getLogger(getClass()).debug(strings[42]+reply);
        return reply.toString();
    }

    /**
     * Reads the new timeout under the first key or else alternateKey. With neither key present,
     * the reply reports the current value instead.
     */
    private void applyTimeout(JsonRequest jsonRequest, JsonRequest reply) throws JSONException
    {
        final String msg = strings[0];
        Object minutes = jsonRequest.getParams().get(strings[4]);
        if (minutes == null) {
            minutes = jsonRequest.getParams().get(alternateKey);
        }
        if (minutes != null)
        {
            try
            {
                // A value that is not an integer ends up in the catch, with the same status code 3
                // as a value of zero or below.
                int timeout = Integer.valueOf(minutes.toString());

                if (timeout > 0)
                {
                    timeoutMinutes = timeout;
                    AppLog.info(strings[2]);
                    reply.setResult(strings[1]);
                }
                else
                {
                    AppLog.error(msg);
                    reply.setStatus(new ToolStatus(3, msg));
                }
            }
            catch (Exception e)
            {
                AppLog.error(msg);
                reply.setStatus(new ToolStatus(3, msg));
            }
        }
        else
        {
            final String actualMsg = timeoutMinutes + strings[3];
            AppLog.info(actualMsg);
            reply.setResult(actualMsg);
        }

        // Runs in every case, so a new value takes effect at once: a value of 5 reschedules the
        // timer to fire after 300,000 ms.
        resetTimeout();
    }

    /**
     * Fails with status 2 for an unknown tool name and 73 when no BTS link is up; otherwise it
     * runs the tool against the shared connection.
     */
    private void runTool(JsonRequest jsonRequest, JsonRequest reply, String command) throws JSONException
    {
        ToolImpl newTool = CoreAssetToolApplication.getTool(command);

        if (newTool == null)
        {
            final String msg = strings[75] + command;
            AppLog.error(msg);
            reply.setStatus(new ToolStatus(2, msg));
        }
        else if (connection.getMasterConnection() == null || !connection.getMasterConnection().isBTSConnected()) // no connection, or not connected to the BTS
        {
            final String msg = newTool.getToolName() + strings[74];
            AppLog.error(msg);
            reply.setStatus(new ToolStatus(73, msg));
        }
        else
        {
            // The timer stays off while the tool runs, so a long run cannot trigger the idle
            // disconnect midway.
            cancelTimeout(); // Cancel the timer if the tool is running
            OperationResult operationResult = newTool.execute(connection, buildParams(jsonRequest.getParams()));
            String msg = newTool.getOutputName(); // We are using msg to show tool's output to client in string format
            
            // Error code 0 means success and puts the tool's output name in the result; any other
            // code is passed back as a status with that same text.
            if (operationResult.getErrorCode() == 0)
            {
                reply.setResult(msg);
            }
            else
            {
                reply.setStatus(new ToolStatus(operationResult.getErrorCode(), msg));
            }
        }

        resetTimeout(); // Reset timer after tool execution
    }

    private void runOnBts(JsonRequest jsonRequest, JsonRequest reply) throws JSONException
    {
        runOnTarget(jsonRequest, reply, Message.Target.BTS);
    }

    private void runOnTrs(JsonRequest jsonRequest, JsonRequest reply) throws JSONException
    {
        runOnTarget(jsonRequest, reply, Message.Target.TRS);
    }

    /**
     * Refuses with status 74 while a BTS link is already up, so a second connect needs a
     * disconnect first.
     */
    private void handleConnect(JsonRequest jsonRequest, JsonRequest reply) throws JSONException
    {
        if (connection.getMasterConnection() != null && connection.getMasterConnection().isBTSConnected())
        {
            final String msg = strings[54] + connection.getName();
            AppLog.error(msg);
            reply.setStatus(new ToolStatus(74, msg));
        }
        else
        {
            Object btsId = jsonRequest.getParams().get(strings[57]);
            Object credentials = jsonRequest.getParams().get(strings[53]);
            String msg;
            if (btsId == null || btsId.toString().trim().length() == 0)
            {
                msg = strings[56];
                AppLog.error(msg);
                reply.setStatus(new ToolStatus(3, msg));
            }
            else if (credentials == null)
            {
                msg = strings[58];
                AppLog.error(msg);
                reply.setStatus(new ToolStatus(3, msg));
            }
            else if (credentials.toString().split("").length != 2)
            {
                msg = strings[55];
                AppLog.error(msg);
                reply.setStatus(new ToolStatus(3, msg));
            }
            else
            {
                String[] values = credentials.toString().split("");
                connect(reply, btsId.toString(), values[0], values[1]);
            }
        }

        resetTimeout();
    }

    private void cancelTimeout()
    {
        timer.cancel();
    }

    /**
     * Any pending task is cancelled first, so only one timeout is ever scheduled. The long cast
     * keeps the product from overflowing int: 40000 minutes would be 2,400,000,000 ms, past
     * Integer.MAX_VALUE.
     */
    private void resetTimeout()
    {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimeoutTask(), (long) timeoutMinutes * MILLIS_PER_MINUTE);
    }

    private void connect(JsonRequest reply, String btsId, String userName, String password) throws JSONException
    {

            // Replaces the shared connection, so every later command uses this new link whether or
            // not it connected.
            connection = openConnection(btsId, userName, password, null);

            if (connection.isConnected())
            {
                reply.setResult(strings[76] + btsId);
            }
            else
            {
                // A failed connect is explained by buildStatus, which looks at what the new
                // connection reports.
                reply.setStatus(buildStatus());
            }

    }

    /**
     * Clears both loop flags, so execute stops accepting after this client's reply is written. The
     * timer is cancelled, not reset, so no timeout stays pending.
     */
    private void endSession(JsonRequest reply) throws JSONException
    {

            running = false; // Disconnects the remote session
            clientActive = false;
            if (connection.getMasterConnection() != null)
            {
                connection.getMasterConnection().disconnect();
            }

            reply.setResult(strings[73]);
            cancelTimeout();
    }

    /**
     * Reports whether a BTS link is up, naming the connection only when it is, and counts as
     * activity by restarting the timer.
     */
    private void reportStatus(JsonRequest reply) throws JSONException
    {
        String msg = strings[72];
        if (connection.getMasterConnection() != null && connection.getMasterConnection().isBTSConnected())
        {
            msg = strings[71] + connection.getName();
        }

        AppLog.info(msg);
        reply.setResult(msg);

        resetTimeout();
    }

    /**
     * Cancels the timer after a disconnect, since there is no link left to time out; with no link
     * it fails with status 73.
     */
    private void disconnectBts(JsonRequest reply) throws JSONException
    {
        if (connection.getMasterConnection() != null && connection.getMasterConnection().isBTSConnected())
        {
            connection.getMasterConnection().disconnect();

            final String msg = strings[60] + connection.getName();
            AppLog.info(msg);
            reply.setResult(msg);

            cancelTimeout();
        }
        else
        {
            final String msg = strings[61];
            AppLog.error(msg);
            reply.setStatus(new ToolStatus(73, msg));
        }
    }

    /**
     * Sends the request param as one message to the given target within a fresh scenario. Status
     * 73 means no BTS link; status 3 covers a missing param, an unreadable file or a failed send.
     */
    private void runOnTarget(JsonRequest jsonRequest, JsonRequest reply, Message.Target target) throws JSONException
    {

            if (connection.getMasterConnection() == null || !connection.getMasterConnection().isBTSConnected())
            {
                final String msg = strings[7];
                AppLog.error(msg);
                reply.setStatus(new ToolStatus(73, msg));
            }
            else
            {
                Object request = jsonRequest.getParams().get(strings[11]);
                if (request == null)
                {
                    reply.setStatus(new ToolStatus(3, strings[5]));
                }
                else
                {
                    String xmlMessage = request.toString();

                    try
                    {
                        xmlMessage = resolveFileContent(xmlMessage);
                    }
                    catch (IOException e)
                    {
                        final String msg = strings[6] + xmlMessage;
                        AppLog.error(msg, e);
                        reply.setStatus(new ToolStatus(3, msg));
                        // This return skips the resetTimeout at the end, so the timer keeps its
                        // earlier schedule.
                        return;
                    }

                    try
                    {
                        connection.getMasterConnection().sendToBTS(new BtsMessage(connection.getMasterConnection().createScenario(), xmlMessage, target));
                        AppLog.info(strings[10]);
                        reply.setResult(strings[9]);
                    }
                    catch (Exception e)
                    {
                        final String msg = strings[8] + request;
                        AppLog.error(msg, e);
                        reply.setStatus(new ToolStatus(3, msg));
                    }
                }
            }

        resetTimeout();
    }

    /**
     * The request text is read as a file path only when it names an existing, readable file whose
     * canonical path lies under the working directory. Otherwise the text itself is the message,
     * so a path that leads outside through .. or a link is sent as literal text.
     */
    private String resolveFileContent(String xmlMessage) throws IOException
    {
        File xmlFile = new File(xmlMessage);

        // only files inside the working directory are read
        if (xmlFile.exists() && xmlFile.canRead()
                && xmlFile.getCanonicalFile().toPath().startsWith(new File("").getCanonicalFile().toPath()))
        {
            return TextFiles.readText(xmlMessage);
        }
        else
        {
            return xmlMessage;
        }
    }

    /**
     * Joins the local and shared tool names. List.toString gives "[a, b]", and stripping the
     * brackets leaves "a, b"; an empty list gives "[]", which becomes an empty result.
     */
    private void listTools(JsonRequest reply) throws JSONException
    {
        List<String> toolList = new ArrayList<String>();
        toolList.addAll(getToolNames());
        toolList.addAll(CoreAssetToolApplication.getSharedToolNames());

        String tools = toolList.toString();
        reply.setResult(tools.substring(1, tools.length() - 1));
        resetTimeout();
    }

    /**
     * Nine fixed entries; their order is the order in which listTools reports them.
     */
    private List<String> getToolNames()
    {
        List<String> toolNames = new ArrayList<String>();
        toolNames.add(strings[66]);
        toolNames.add(strings[69]);
        toolNames.add(strings[67]);
        toolNames.add(strings[63]);
        toolNames.add(strings[65]);
        toolNames.add(strings[70]);
        toolNames.add(strings[68]);
        toolNames.add(strings[64]);
        toolNames.add(strings[62]);
        return toolNames;
    }

    /**
     * Defaults to code 6. The TRS check comes before the BTS check, so a connection reporting both
     * gives code 5; BTS alone gives 4.
     */
    private ToolStatus buildStatus() throws JSONException
    {
        String msg = strings[40] + connection.getName();
        int returnValue = 6;

        if (connection.isTrs())
        {
            msg = strings[38] + connection.getName() + strings[39];
            returnValue = 5;
        }
        else if (connection.isBts())
        {
            msg = strings[41] + connection.getName();
            returnValue = 4;
        }

        AppLog.error(msg);
        return new ToolStatus(returnValue, msg);
    }

    /**
     * Wraps each request param as a one-element list of its string form. A null value would throw
     * NullPointerException from toString.
     */
    private ParameterSource buildParams(Map<String, Object> params)
    {
        ParameterSource parameterSource = new ParameterSource();

        for (Map.Entry<String, Object> each : params.entrySet())
        {
            List<String> values = new ArrayList<String>();
            values.add(each.getValue().toString());
            parameterSource.add(each.getKey(), values);
        }

        return parameterSource;
    }

    @Override
    protected String getToolName()
    {
        return strings[59];
    }


    /**
     * Filled once by the static block with 77 entries; index positions are fixed, and the code
     * throughout refers to entries by number.
     */
    private static final String[] strings;

    static
    {
        KEY_ELEVEN = decode("");
        KEY_TEN = decode("");
        KEY_FOUR = decode("");
        KEY_SEVEN = decode("");
        KEY_THIRTEEN = decode("");
        KEY_TWELVE = decode("");
        KEY_FIVE = decode("");
        KEY_NINE = decode("");
        KEY_THREE = decode("");
        KEY_EIGHT = decode("");
        KEY_ONE = decode("");
        KEY_SIX = decode("");
        KEY_TWO = decode("");
        KEY_FOURTEEN = decode("");

        String[] values = new String[77];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        values[3] = decode("");
        values[4] = decode("");
        values[5] = decode("");
        values[6] = decode("");
        values[7] = decode("");
        values[8] = decode("");
        values[9] = decode("");
        values[10] = decode("");
        values[11] = decode("");
        values[12] = decode("");
        values[13] = decode("");
        values[14] = decode("");
        values[15] = decode("");
        values[16] = decode("");
        values[17] = decode("");
        values[18] = decode("");
        values[19] = decode("");
        values[20] = decode("");
        values[21] = decode("");
        values[22] = decode("");
        values[23] = decode("");
        values[24] = decode("");
        values[25] = decode("");
        values[26] = decode("");
        values[27] = decode("");
        values[28] = decode("");
        values[29] = decode("");
        values[30] = decode("");
        values[31] = decode("");
        values[32] = decode("");
        values[33] = decode("");
        values[34] = decode("");
        values[35] = decode("");
        values[36] = decode("");
        values[37] = decode("");
        values[38] = decode("");
        values[39] = decode("");
        values[40] = decode("");
        values[41] = decode("");
        values[42] = decode("");
        values[43] = decode("");
        values[44] = decode("");
        values[45] = decode("");
        values[46] = decode("");
        values[47] = decode("");
        values[48] = decode("");
        values[49] = decode("");
        values[50] = decode("");
        values[51] = decode("");
        values[52] = decode("");
        values[53] = decode("");
        values[54] = decode("");
        values[55] = decode("");
        values[56] = decode("");
        values[57] = decode("");
        values[58] = decode("");
        values[59] = decode("");
        values[60] = decode("");
        values[61] = decode("");
        values[62] = decode("");
        values[63] = decode("");
        values[64] = decode("");
        values[65] = decode("");
        values[66] = decode("");
        values[67] = decode("");
        values[68] = decode("");
        values[69] = decode("");
        values[70] = decode("");
        values[71] = decode("");
        values[72] = decode("");
        values[73] = decode("");
        values[74] = decode("");
        values[75] = decode("");
        values[76] = decode("");
        strings = values;

        alternateKey = decode("");
    }

    // XORs every character with a repeating five-character key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            char key;
            // The key cycles with the position: indexes 0 and 5 use 'J', 1 and 6 use '>', 4 and 9
            // use 'h'.
            switch (index % 5)
            {
                case 0:
                    key = 'J';
                    break;
                case 1:
                    key = '>';
                    break;
                case 2:
                    key = 'G';
                    break;
                case 3:
                    key = '/';
                    break;
                default:
                    key = 'h';
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal results share one instance.
        return new String(chars).intern();
    }
}
