/*
 * Sets the antenna tilt on one or more units of a base station and reports how many succeeded.
 * execute reads paired unit ids and angles from the parameters and gets or opens a connection and
 * the station configuration. It checks that each unit exists and has the expected type, then calls
 * applyTiltAndWait for it. applyTiltAndWait runs the tilt scenario on a helper thread, which waits
 * first for TiltListener to report the command's outcome and then for TiltStateListener to see a
 * matching state report. The waiting and success fields carry that outcome between the listeners,
 * the helper thread and the caller, and each call joins its thread before the next unit starts.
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
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetTiltSingle extends ToolBase
{
    @Override
    protected String getToolName()
    {
        // The name comes from the decoded message table, like the log and feedback texts.
        return messages[5];
    }
    
    /**
     * Each table is decoded once at class load by unmaskAll with its own five key values; code
     * refers to entries only by index.
     */
    private static final String[] messages = unmaskAll(new String[] {
        // 0
        "",
        
        // 1
        "",
        
        // 2
        "",
        
        // 3
        "",
        
        // 4
        "",
        
        // 5
        "",
        
        // 6
        "",
        
        // 7
        "",
        
        // 8
        "",
        
        // 9
        "",
        
        // 10
        "",
        
        // 11
        "",
        
        // 12
        "",
        
        // 13
        "",
        
        // 14
        "",
        
        // 15
        "",
        
        // 16
        "",
        
        // 17
        "",  

        // 18
        "",

        // 19
        ""
    }, 21, 115, 101, 87, 127);

    /** Texts logged by TiltListener. */
    private static final String[] tiltListenerMessages = unmaskAll(new String[] {
        "", "", "", ""
    }, 106, 69, 73, 16, 90);

    /** Node names and values looked for by TiltStateListener. */
    private static final String[] stateMessages = unmaskAll(new String[] {
        "", "", ""
    }, 106, 121, 62, 82, 97);

    /** Texts logged by the thread that applies a tilt. */
    private static final String[] tiltThreadMessages = unmaskAll(new String[] {
        "", "", "", "", "", "", "", ""
    }, 29, 61, 125, 8, 107);

    
    /**
     * Kept in a field so log lines from the listener classes and the tilt thread can name the
     * station.
     */
    String btsName;
    /**
     * Created once per execute when a configuration is available and shared by every
     * applyTiltAndWait call of that run.
     */
    ScenarioController scenarioController;
    /**
     * True while a tilt waits for the unit's state report; cleared by TiltStateListener on a match
     * or by TiltListener on failure.
     */
    boolean waiting;
    /**
     * Outcome of the current unit's tilt; set true only at the start of applyTiltAndWait.
     */
    boolean success;
    
    
    
    @Override
    protected void reset()
    {
        // Clears the flags shared with the listeners and the tilt thread.
        waiting = false;
        success = false;
    }
    

    
    @Override
    public OperationResult execute(BtsConnection connection, final ToolRequest request, final ParameterSource parameters)
    {
        readParameters(parameters);
        
        btsName = request.getId();
        String userName = request.getUserName();
        String password = request.getPassword();
        Map<String, String> connectionParameters = getConnectionParameters(parameters); 
       
        FeedbackResult feedback = new FeedbackResult(btsName);
        
        List<TiltRange> tiltRanges;
        try
        {
            // Bad number tokens make Integer.valueOf or Float.valueOf throw, which lands here with
            // error code 3, the same code used when parameters are missing or unbalanced.
            tiltRanges = readTiltRanges( parameters );
        }
        catch (Exception e)
        {
            AppLog.error(messages[6], e);
            feedback.setSuccess(false);
            feedback.setMessage(messages[8]);
            feedback.setErrorCode(3);
            return feedback;
        }
        
        if (tiltRanges == null)
        {
            feedback.setSuccess(false);
            feedback.setMessage(messages[18]);
            feedback.setErrorCode(3);
            return feedback;
        }
        
        // Records that the connection was opened here; the flag goes to closeConnection along with
        // the connection.
        boolean localConnection = false;
        if (connection == null)
        {
            connection = openConnection(btsName, userName, password, connectionParameters);
            localConnection = true;
        }
       
        if (connection.isConnected())
        {
            MasterConnection masterConnection = connection.getMasterConnection();
            BtsConfiguration config = connection.getConfiguration();
            // Falls back to reading the configuration over the master connection when the
            // connection holds none.
            if (config == null)
            {
                config = readConfiguration(masterConnection);
            }
        
            feedback.setBtsInfo(getBtsInfo(config));

            if (config == null)
            {
                AppLog.error(messages[9] + btsName);
                feedback.setSuccess(false);
                feedback.setMessage(messages[13]);
                feedback.setErrorCode(96);
            }
            else
            {
                scenarioController = new ScenarioController(masterConnection);
                int count = 0;
                int successCount = 0;
                // count grows for every range, including those skipped below, so an unknown unit
                // or a unit of the wrong type makes the run fail. For example, three ranges where
                // one unit is missing and two tilts succeed give count 3 and successCount 2, hence
                // error code 94.
                for (TiltRange range : tiltRanges)
                {
                    count++;
                    ConfiguredUnit unit = config.findUnit(range.getUnitId());
                                
                    if (unit == null)
                    {
                        AppLog.error(messages[19] + range.getUnitId() + messages[12] + btsName);
                        continue;
                    }
                                
                    if (!unit.getUnitType().equalsIgnoreCase(messages[15]))
                    {
                        AppLog.error( messages[11] + range.getUnitId() + messages[14] + btsName);
                        continue;
                    }
                                
                    // Only the range's minimum tilt is sent as the target angle.
                    if( applyTiltAndWait( unit, range.getMinimumTilt(), masterConnection ) )
                    {
                        successCount++;
                    }
                }
                
                if (count == successCount)
                {
                    // Equal counts of zero mean the parameters held no unit tokens, which is
                    // reported as error code 95 instead of success.
                    if (count == 0)
                    {
                        AppLog.error( messages[10] );
                        feedback.setSuccess(false);
                        feedback.setMessage( messages[17] );
                        feedback.setErrorCode(95);
                    }
                    else
                    {
                        // The message joins the success count and the total count with a text
                        // entry.
                        feedback.setMessage( successCount + "" + count + messages[7]);
                    }
                }
                else
                {
                    feedback.setSuccess(false);
                    feedback.setMessage(successCount + "" + count + messages[16]);
                    feedback.setErrorCode(94);
                }          
            }
            
            // Reached only when the connection reports connected; a failed connection goes to
            // reportConnectionFailure instead.
            closeConnection(connection, localConnection);
        }
        else
        {
            reportConnectionFailure(feedback, connection);
        }
        
        return feedback;
    }
    
    
    private List<TiltRange> readTiltRanges(ParameterSource parameters)
    {
        // Unit ids and angles come as two separate parameters whose i-th tokens form a pair.
        String units = parameters.getValue( messages[4] );
        String angles = parameters.getValue( messages[2] );
        
        if (units == null)
        {
            AppLog.error( messages[1] );
            return null;
        }
        
        if (angles == null)
        {
            AppLog.error( messages[0] );
            return null;
        }
        
        StringTokenizer unitTokens = new StringTokenizer( units, "" );
        StringTokenizer angleTokens = new StringTokenizer( angles, "" );
        
        // Returns null, which execute reports as error code 3, when the lists differ in length,
        // e.g. two unit tokens against three angle tokens.
        if (unitTokens.countTokens() != angleTokens.countTokens())
        {
            AppLog.error( messages[3] );
            return null;
        }
        
        List<TiltRange> result = new ArrayList<TiltRange>();
        while(unitTokens.hasMoreTokens())
        {
            result.add(
                new TiltRange(
                    Integer.valueOf( unitTokens.nextToken() ),
                    Float.valueOf( angleTokens.nextToken() )
                )
            );
        }
        
        return result;
    }

    
    
    /**
     * Applies tilt to one unit and waits if the command was successful 
     * 
     * @param unit unit to tilt
     * @param angle requested tilt angle
     * @param connection connection on which the unit's state notifications are subscribed
     * @return false if the command failed, was not acknowledged or the unit's state report did not arrive in time
     */
    private boolean applyTiltAndWait( final ConfiguredUnit unit, final float angle, MasterConnection connection)
    {  
        // Both flags are reset per unit because the fields are shared by all units of a run.
        waiting = true;
        success = true;
        TiltStateListener stateListener = new TiltStateListener( unit );
        // Subscribed before the tilt starts so a state report sent soon after the command is not
        // missed.
        connection.subscribeNotification( stateListener );
        
        final AntennaTiltListener tiltListener = new TiltListener( unit );
            
        Thread tiltThread = new Thread() {
            
            @Override
            public void run()
            {
                // The thread holds tiltListener's lock while starting the scenario, so a callback
                // from another thread cannot notify before wait releases the lock.
                synchronized (tiltListener) {
                                  
                    try
                    {
                        scenarioController.createTiltScenario( tiltListener, unit.getUnitId(), 0, angle).start();
                        // Released by TiltListener.onTiltDone or onTiltFailed; an exception from
                        // scenario creation or start instead marks the unit failed and skips the
                        // state wait.
                        tiltListener.wait();
                    }
                    catch (Exception e)
                    {
                        AppLog.error( tiltThreadMessages[3] + unit.getUnitId() + tiltThreadMessages[4] + btsName, e );
                        success = false;
                    }
                }
                
                if( success )
                {
                    synchronized (unit)
                    {
                        try
                        {
                            // waiting is tested under the unit lock that TiltStateListener takes
                            // to clear it, so a report that arrived earlier is seen here instead
                            // of being waited for.
                            if (waiting)
                            {
                                // Waits at most 60000 ms plus timeoutMargin for the state report.
                                unit.wait(60000 + timeoutMargin);
                            }
                            
                            // Still true after the wait means the timeout expired with no matching
                            // report, so the unit counts as failed.
                            if (waiting)
                            {
                                AppLog.error( tiltThreadMessages[2] + unit.getUnitId() + tiltThreadMessages[0] + btsName );
                                success = false;
                            }
                            else
                            {
                                AppLog.info( tiltThreadMessages[7] + unit.getUnitId() + tiltThreadMessages[6] + btsName );
                            }
                        }
                        catch (InterruptedException e)
                        {
                            AppLog.error( tiltThreadMessages[5] + unit.getUnitId() + tiltThreadMessages[1] + btsName, e);
                            success = false;
                        }
                    }
                }
                
                // Notifies any thread waiting on this Thread object's monitor before run returns.
                synchronized (this)
                {
                    this.notify();
                }
            }
        }; 

        tiltThread.start();
            
        synchronized (tiltThread)
        {
            try
            {
                // join blocks until the tilt thread finishes; an exception here is ignored and
                // success keeps whatever value the thread left.
                tiltThread.join();
            }
            catch (Exception e)
            {
            }
        }
        // Unsubscribed after the thread finishes so the next unit's listener is the only one that
        // can clear waiting.
        connection.unsubscribeNotification( stateListener );

        return success;
    }


    /**
     * Reverses the XOR masking of the string constants in place; the mask repeats every five characters.
     */
    private static String[] unmaskAll(String[] masked, int k0, int k1, int k2, int k3, int k4)
    {
        for (int i = 0; i < masked.length; i++)
        {
            char[] chars = masked[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                int k;
                // The key cycles with the character index; for example index 7 gives 7 % 5 = 2 and
                // so uses k2.
                switch (j % 5)
                {
                    case 0:
                        k = k0;
                        break;
                    case 1:
                        k = k1;
                        break;
                    case 2:
                        k = k2;
                        break;
                    case 3:
                        k = k3;
                        break;
                    default:
                        k = k4;
                        break;
                }
                chars[j] = (char) (chars[j] ^ k);
            }
            // Each decoded string is interned and stored back, so the returned array is the same
            // one passed in.
            masked[i] = new String(chars).intern();
        }
        return masked;
    }
    

    
    /**
     * Reports the outcome of the tilt command to the tilt thread, which waits on this listener's
     * monitor.
     */
    private final class TiltListener extends AntennaListenerBase
    {
        private final ConfiguredUnit unit;
        
        private TiltListener( ConfiguredUnit u )
        {
            this.unit = u;
        }

        @Override
        public void onTiltDone()
        {
            AppLog.info( tiltListenerMessages[1] + unit.getUnitId() + tiltListenerMessages[0] + btsName );

            synchronized (this)
            {
                // Leaves success and waiting unchanged so the tilt thread goes on to wait for the
                // unit's state report.
                this.notify();
            }
        }

        @Override
        public void onTiltFailed(int errorCode)
        {
            AppLog.error( tiltListenerMessages[2] + unit.getUnitId() + tiltListenerMessages[3] + btsName);
            
            synchronized (this)
            {
                // Marks the unit failed so the tilt thread skips the state-report wait once
                // notified.
                success = false;
                waiting = false;
                this.notify();
            }
        }      
    }
    
    
    
    /**
     * Watches station notifications for the state report that confirms the unit's tilt and wakes
     * the tilt thread waiting on the unit.
     */
    private final class TiltStateListener implements BtsNotificationListener
    {
        private final ConfiguredUnit unit;
        
        private TiltStateListener( ConfiguredUnit u )
        {
            this.unit = u;
        }

        @Override
        public void btsNotificationReceived(BtsMessage msg)
        {
            if (msg instanceof UnitStateMessage)
            {
                UnitStateMessage m = (UnitStateMessage) msg;
                // Only state messages of type 10 are examined; all other notifications are
                // ignored.
                if (m.getMessageType() == 10)
                {
                    handleStateMessage(m);
                }
            }
        }


        private void handleStateMessage(UnitStateMessage m)
        {
            NodeList reports = m.getParameters();
            boolean foundUnit = false;
            boolean foundTilt = false;
            // Scans the top-level parameter nodes that have children, comparing each node's name
            // and its first child's value case-insensitively.
            for (int i = 0; i < reports.getLength(); i++)
            {
                Node unitReport = reports.item(i);

                if (unitReport.hasChildNodes())
                {
                    String nodeName = unitReport.getNodeName();
                    String nodeValue = unitReport.getFirstChild().getNodeValue();

                    // The unit id is matched in its decimal text form, so unit 12 matches a value
                    // of "12".
                    if (stateMessages[1].equalsIgnoreCase(nodeName) && nodeValue.equalsIgnoreCase( String.valueOf(unit.getUnitId()) ) )
                    {
                        foundUnit = true;
                    }
                    else if (stateMessages[2].equalsIgnoreCase(nodeName) && stateMessages[0].equalsIgnoreCase(nodeValue) )
                    {
                        foundTilt = true;
                    }
                }
            }
            // Both the unit id and the tilt value must appear in the same message; matches split
            // across two messages do not wake the thread.
            if (foundUnit && foundTilt)
            {
                // Clears waiting under the unit lock so the tilt thread, which checks waiting
                // under the same lock, cannot miss this notify.
                synchronized (unit)
                {
                    waiting = false;
                    unit.notify();
                }
            }
        }
    }
}
