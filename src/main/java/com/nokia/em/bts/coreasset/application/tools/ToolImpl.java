/*
 * Runs one tool operation against a list of targets on worker threads, retrying each target up to
 * a limit, and then writes a report of timings and counts. execute reads options through readArgs
 * and builds the target list either from the given connection or from readTargets. It then passes
 * over the list repeatedly, starting a thread for each eligible target while fewer than
 * maxConcurrent are active. Each thread borrows an idle ToolBase from the shared toolPool or makes
 * one with createTool, runs it, and passes final results to the subclass through handleResult. The
 * threads and the scheduler share activeCount, pendingTotal, the outcome counters and errorCode,
 * and execute only returns once its waits on pendingTotal and activeCount have ended.
 */
package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.application.util.BtsConnection;
import com.nokia.em.bts.coreasset.application.util.TextTable;
import com.nokia.em.bts.coreasset.application.util.TimeFormat;
import com.nokia.em.bts.coreasset.application.util.ToolRequest;
import com.nokia.em.poseidon.util.ParameterSource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the tool identity, the report suffix and summary, a factory for ToolBase
 * workers, and the handling of each final OperationResult; the scheduling, retry counting and
 * reporting stay in this class.
 */
public abstract class ToolImpl {

    //
    // Encoded message and option texts
    //

    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Encoded texts used by the worker threads

    private static final String[] threadStrings = {
        decodeThreadString(""), decodeThreadString(""), decodeThreadString("")
    };

	//
	// Option names shared by the tools
	//

    protected static final String argCategory	= decode("");
    protected static final String argBatch      = decode("");
    protected static final String argFileType   = decode("");
    protected static final String argInput		= decode("");
    private   static final String argFlag       = "";
    private   static final String argTag        = "";
    protected static final String argOutput		= decode("");
    protected static final String argHeader		= decode("");
    protected static final String argStatus		= decode("");
    protected static final String argTimer		= decode("");
    protected static final String argLimit 		= decode("");
    protected static final String argLabel		= decode("");
    protected static final String argDetail		= decode("");
    protected static final String argNote		= decode("");
    protected static final String argSource		= decode("");
    protected static final String argTarget		= decode("");
    protected static final String argMode		= decode("");
    protected static final String argEnd		= decode("");

    private static final String keyTimeout		= decode("");
    private static final String keyRetry		= decode("");

    private static final String keyH			= decode("");
    
    protected static final String argI         = decode("");
    protected static final String argJ         = decode("");
    protected static final String argK         = decode("");
    
    /**
     * Used only to turn Runtime.totalMemory() bytes into megabytes for the debug log, so 268435456
     * bytes logs as 256.
     */
    private static final long bytesPerMegabyte = 1048576L;
    
    protected static final String lineSeparator		= System.getProperties().getProperty(decode(""), "");
    protected static final String fileSeparator		= System.getProperties().getProperty(decode(""), "");
    protected static final String tabSeparator		= "\t";

    /**
     * This one formatter instance is shared by every call to writeReport and supplies the
     * timestamp part of each report file name.
     */
    protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(strings[35]);

    /**
     * Worker threads overwrite this as well as the scheduler, so it holds the last code written,
     * not necessarily the first or the largest. execute returns it in its BatchOperationResult.
     */
    int						errorCode	= 0;
    protected boolean		finished	= false;
    
    protected int			timeoutMillis = 60 * 1000;
    protected int			totalItems;
    protected int			maxConcurrent = 10;
    /**
     * These three are bumped by worker threads when a target reaches its final outcome.
     * buildStatsTable treats whatever they leave uncounted out of totalItems as the remaining
     * column.
     */
    protected int			succeededCount = 0;
    protected int			failedCount = 0;
    protected int			skippedCount = 0;
    
    protected Date 			startTime;
    protected Date			endTime;
    
    protected String		outputDir = null;
    protected List<ToolBase>	toolPool = new ArrayList<ToolBase>();

    //
    // The active counter is incremented when an operation starts and decremented when it finishes.
    // The pending counter starts at the number of targets and is decremented once for every target
    // that has used up its attempts (a successful or permanently failed target is marked as such).
    //

    protected int      pendingCount = 0;
    protected int      activeCount  = 0;
    /**
     * Despite the comment above, the scheduler waits on this value. It starts at the target count
     * and each thread lowers it once its target has used up its attempts.
     */
    protected int      pendingTotal = 0;
    
    /**
     * Guards for the increments and decrements of activeCount and pendingTotal; the scheduler
     * reads both counters without taking these locks.
     */
    Object activeLock  = new Object();
    Object pendingLock = new Object();
    
    // Maximum number of attempts per target.
    
    int maxRetries = 3;

	/**
	 * outputDir may be null, which getOutputDirectory turns into the current directory; readArgs
	 * can still replace it from the options.
	 */
	public ToolImpl(String outputDir) {
		this.outputDir = outputDir;
	}
	
    public abstract String getToolName();
    public abstract String getToolVersion();
    public abstract String getFileSuffix();
    public abstract String getSummary();
    public abstract String getOutputName();
    
	protected abstract ToolBase createTool();     
	protected abstract void handleResult(OperationResult result);    

    /**
     * A single target option wins over a target file. If the file can't be read, or neither option
     * is given, errorCode becomes 3 and an empty list is returned, so execute schedules nothing
     * and goes straight to the report.
     */
    protected List<ToolRequest> readTargets(ParameterSource parameters) {
    	String		querySingle	= parameters.getValue(strings[14]);
    	String		queryFile	= parameters.getValue(strings[17]);
    	List<ToolRequest>	runList;
    	
    	if (querySingle != null) {
    		runList = new ArrayList<ToolRequest>();
    		runList.add(new ToolRequest(querySingle, "", ""));
    	}
    	else if (queryFile != null) {
    		try             { 
    			runList = readTargetFile(queryFile); 
    		}
    		catch (Exception e) {
    			AppLog.error(strings[16] + queryFile + strings[15] + e.getMessage(), e);
    			errorCode = 3;
    			runList = new ArrayList<ToolRequest>();
    		}
    	}
    	else {
    		AppLog.error(strings[13]);
    		errorCode = 3;
    		runList = new ArrayList<ToolRequest>();
    	}
    	return runList;
    }

    /**
     * Each option only overrides the field's default when present. A non-numeric concurrency or
     * retry value makes Integer.parseInt throw NumberFormatException out of execute.
     */
    protected void readArgs(ParameterSource parameters) {
        String output = parameters.getValue(strings[20]);
        if (output != null) {
        	outputDir = output;
        }

        String limit = parameters.getValue(strings[19]);
        if (limit != null) {
        	maxConcurrent = Integer.parseInt(limit);
        }

        String retry = parameters.getValue(strings[18]);
        if (retry != null) {
        	maxRetries = Integer.parseInt(retry);
        }
    }

    public OperationResult execute(final BtsConnection connectionInfo, final ParameterSource parameters) {

    	//
    	// General initialization
    	//
    	
    	readArgs(parameters);

        AppLog.info(getToolName() + strings[5] + getToolVersion());

        //
        // Prepare and initialize list of target objects
        //
        
        List<ToolRequest> runList = new ArrayList<ToolRequest>();
        
        // With a connection, exactly one request is built from its name and credentials and the
        // target options are ignored; without one, the list comes from readTargets.
        boolean connected = (connectionInfo != null);
        
        if (connected) {
        	runList.add(new ToolRequest(connectionInfo.getName(), connectionInfo.getUserName(), connectionInfo.getPassword()));
        }
        
        else {
        	runList = readTargets(parameters);
        }
        
        //
        // Compute statistics
        //
        
        pendingTotal = runList.size();
        // totalItems keeps the original count for the report and runErrorCode, while pendingTotal
        // is counted down by the threads.
        totalItems   = pendingTotal;
        startTime = new Date();
        
        //
        // Schedule operations. The list is passed over again and again until every target
        // has used up its attempts.
        //
        
        while (pendingTotal > 0) {

        	// Iterate through list making sure that at most 'maxConcurrent' items are in progress at a time.

        	Iterator<ToolRequest> itRequest = runList.iterator();

        	// A pass starts no thread for a target that is finished or still running; the outer
        	// loop keeps making passes until every target's attempts are used up.
        	while (itRequest.hasNext()) {

        		final ToolRequest request = itRequest.next();
        		boolean inPool = false;

        		// The same request stays here until it is started or passed over, so the scheduler
        		// blocks on a full pool instead of moving on to the next target.
        		while (!inPool) {

        			// If the maximum has been reached, or every pending target is already active,
        			// wait for a thread to complete.

        			if (pendingTotal > 0 && (activeCount > (maxConcurrent - 1) || activeCount == pendingTotal)) {

        				// Prevent hard loop

        				try {
        					Thread.sleep(1000);
        				}
        				catch (Exception e) {}
        			}

        			else {
        				Logger.getLogger(this.getClass()).debug(strings[0] + pendingTotal + strings[1] + activeCount + strings[4] + request.getId());
        				Logger.getLogger(this.getClass()).debug(strings[3] + (Runtime.getRuntime().totalMemory() / bytesPerMegabyte) + strings[6]);

        				if (request == null) {
        					inPool = true;
        				}

        				//
        				// If the request has exhausted its retry count then continue.
        				//

        				else if (request.getAttempts() >= maxRetries) {
        					// Set both for targets that really used their attempts and for those a
        					// thread finished early by setting attempts to maxRetries.
        					inPool = true;
        				}

        				//
        				// If the request is already in progress then continue.
        				//

        				else if (request.isActive()) {
        					inPool = true;
        				}

        				else {
        					synchronized (activeLock) {
        						// activeCount and the attempt number change here on the scheduler
        						// thread, before the worker starts, so the next check already sees
        						// the slot as taken and the target as active.
        						activeCount++;
        						activeLock.notifyAll();
        					}
        					request.setActive(true);
        					request.setAttempts(request.getAttempts() + 1);

        					new Thread() {
        						public void run() {
        							ToolBase tool = null;

        							try {

        								// Find an idle tool object or create a new one

        								synchronized (toolPool) {

        									// Scans the whole pool and keeps the last idle tool
        									// found. Marking it busy inside the same lock stops
        									// another thread from taking it.
        									for (Iterator<ToolBase> it = toolPool.iterator(); it.hasNext();) {
        										ToolBase candidate = it.next();
        										if (!candidate.isBusy()) {
        											tool = candidate;
        										}
        									}

        									if (tool == null) {
        										tool = createTool();
        										toolPool.add(tool);
        									}
        									else {
        										tool.setBusy(true);
        									}
        								}

        								Logger.getLogger(this.getClass()).debug(threadStrings[0] + request.getId());
        								OperationResult opRes = tool.execute(connectionInfo, request, parameters);
        								Logger.getLogger(this.getClass()).debug(threadStrings[2] + request.getId());
        								// The tool is released and marked idle before its result
        								// is judged, so other threads can reuse it at once.
        								tool.release();
        								tool.setBusy(false);

        								// This target was successfully answered.

        								if (opRes.isAnswered() && opRes.isValid()) {
        									// Forcing attempts to the maximum makes the pending
        									// decrement below happen and keeps the scheduler from
        									// starting this target again.
        									request.setAttempts(maxRetries);
        									succeededCount++;
        									applyResult(opRes);
        								}

        								// Out of retries: record the final outcome.

        								else if (request.getAttempts() >= maxRetries) {
        									// On the last attempt a skipped result counts as
        									// skipped and an invalid one as failed. A valid result
        									// that was neither answered nor skipped is passed on
        									// but counted in neither.
        									if (opRes.isSkipped()) {
        										skippedCount++;
        									}
        									else if (!opRes.isValid()) {
        										failedCount++;
        									}
        									applyResult(opRes);
        								}

        								// Retrying is pointless: give up on this target.

        								else if (!opRes.isValid()) {
        									// An invalid result is final even with attempts left.
        									// A valid but unanswered result with attempts left
        									// matches no branch and is simply retried on a later
        									// pass.
        									request.setAttempts(maxRetries);
        									failedCount++;
        									applyResult(opRes);
        								}
        							}

        							catch (Exception e) {
        								// After a failure the tool is reset and returned to the
        								// pool, so the next thread can reuse it. The error code is
        								// only raised if this was the last allowed attempt.
        								if (tool != null) {
        									tool.reset(connectionInfo, true);
        									tool.release();
        									tool.setBusy(false);
        								}

        								AppLog.error(threadStrings[1] + request.getId(), e);
        								if (request.getAttempts() >= maxRetries) {
        									errorCode = runErrorCode(7);
        								}
        							}

        							// Allow another target to execute

        							synchronized (activeLock) {
        								// Freeing the slot before clearing the active flag means
        								// the scheduler may see free capacity while this request
        								// is still marked active; it then skips the request for
        								// that pass.
        								activeCount--;
        								activeLock.notifyAll();
        							}

        							// If no more retries, then decrement pending count
        							// (in turn this may let the scheduling loop finish).

        							if (request.getAttempts() >= maxRetries) {
        								synchronized (pendingLock) {
        									pendingTotal--;
        									pendingLock.notifyAll();
        								}
        							}

        							// Mark the target as no longer in progress; only now may it be retried.

        							request.setActive(false);
        						}

        						// Forwards a final result to the subclass and carries its non-zero
        						// error code into errorCode through runErrorCode.
        						private void applyResult(OperationResult opRes) {
        							handleResult(opRes);
        							if (opRes.getErrorCode() != 0) {
        								errorCode = runErrorCode(opRes.getErrorCode());
        							}
        						}

        					}.start();

        					inPool = true;
        				}
        			}
        		}
        	}
        }
        
        // Wait until all active operations have finished.
        
       	while (activeCount > 0) {
	        // Polls once a second, since the threads only count activeCount down and nobody waits
	        // on activeLock.
	        try {
	        	Thread.sleep(1 * 1000);
	        } 
	        catch (Exception e) {}
       	}
       	
        // Short pause before generating the report

        try {
        	Thread.sleep(2 * 1000);
        }
        catch (Exception e) {}
    
        //
    	// Generate status/overview table.
    	//
        
        endTime  = new Date();

        StringBuilder report = new StringBuilder();

        // Report sections are the target description, the start/end/duration table, the outcome
        // counts table and the subclass summary, each separated by two line separators.
        report.append(describeTarget(connected, parameters.getValue(strings[7]), runList)).append(lineSeparator).append(lineSeparator);
        report.append(buildTimeTable()).append(lineSeparator).append(lineSeparator);
        report.append(buildStatsTable()).append(lineSeparator).append(lineSeparator);
        report.append(getSummary());
        
        // Only a single connected target names the report file; otherwise the name starts directly
        // with the tool's file suffix.
        String identifier = connected ? runList.get(0).getId() + "" : "";
        
        // The report file is written unless that option is present; the result label is logged
        // either way.
        if ( !parameters.hasOption(strings[2]) ) {
            writeReport(identifier, report.toString());
        }

        AppLog.info(getResultLabel());

        return new BatchOperationResult(getOutputName(), errorCode);
    }

    // With more than one target the error code is reduced to 1.

    private int runErrorCode(int code) {
    	// For a batch the specific code is folded into 1, so with 5 targets a code of 7 becomes 1,
    	// while a single target keeps 7.
    	int newCode = code;
    	
    	if (totalItems > 1) {
    		newCode = 1;
    	}
    	
		return newCode;
    }
    
    private String describeTarget(boolean connected, String scope, List<ToolRequest> runList) {
    	String result = "";
    	
        // Without a connection, a given scope option is described first; otherwise the first
        // target's id is shown, or a fixed text when the list is empty.
        if (!connected && scope != null) {
            result = strings[9] + scope;
        }
        else if (runList.size() > 0) {
        	result = strings[10] + runList.get(0).getId();
        }
        else {
        	result = strings[8];
        }
	
		return result;
	}

    private String getResultLabel() {
    	String errorSuffix = (errorCode == 0) ? "" : (strings[11] + errorCode);
    	return getToolName() + strings[12] + errorSuffix;
	}

	private String buildStatsTable() {
		TextTable table = new TextTable(false);
        table.addRow("",strings[27],strings[25],strings[24],strings[26],strings[28]);
        // The last column is what the three counters leave out of the total, for example 10
        // targets with 6 succeeded, 1 skipped and 2 failed give 1. It includes targets whose
        // attempts ended in exceptions.
        table.addRow("",String.valueOf(totalItems),String.valueOf(succeededCount),String.valueOf(skippedCount),String.valueOf(failedCount),String.valueOf(totalItems - succeededCount -failedCount - skippedCount));
        return table.toString();
    }

	private String buildTimeTable() {
		TextTable table = new TextTable(false);
        table.addRow("",strings[22],strings[21],strings[23]);
        // Duration is endTime minus startTime in milliseconds, covering scheduling, the final
        // waits and the two-second pause.
        table.addRow("",TimeFormat.formatDate(startTime),TimeFormat.formatDate(endTime),TimeFormat.formatDuration(endTime.getTime() - startTime.getTime()));
        return table.toString();
    }

    /**
     * If the output directory can't be created the report is silently dropped; other I/O errors
     * are logged, and the writer is closed in every case.
     */
    private void writeReport(String identifier, String text) {
        
        BufferedWriter writer = null;
        
        try {

        	// Compute path name and create directory if needed
        	
        	String path = getOutputDirectory();
            if (path.length() != 0 && !(new File(path)).exists()) {
                if (!(new File(path)).mkdirs()) {
                    return;
                }
            }

            // The file name joins the output directory, the identifier, the tool's file suffix and
            // the current timestamp, so repeated runs make new files unless two runs fall within
            // the same timestamp.
            writer = new BufferedWriter(new FileWriter(new File(path + identifier + getFileSuffix() + strings[29] + timestampFormat.format(new Date()) + strings[31]), false));
            writer.write(text);
        }
        
        catch (Exception e) {
        	AppLog.error(strings[30], e);
        }
        
        finally {
        	try {
        		if (writer != null) {
        			writer.close();
        		}
        	}
        	catch (IOException f) {}
        }

    }

    protected String getOutputDirectory() {
    	// A non-null directory gets the separator appended so that callers can concatenate a bare
    	// file name onto it.
    	return (outputDir != null) ? (outputDir + fileSeparator) : "";
    }
    
    //
    // Render result status string
    //
    
    protected String getResultStatus(OperationResult opRes) {
    	// An answered result shows its own status even if it is invalid or skipped; otherwise
    	// invalid is checked before skipped, and a fixed default text is used if none apply.
    	String status = strings[34];
    	
        if (opRes.isAnswered()) {
            status = opRes.getStatus();
        }
        
        else if (!opRes.isValid()) {
        	status = strings[32];
        }
        
        else if (opRes.isSkipped()) {
        	status = strings[33];
        }

        return status;
    }
    

    /**
     *	Read target list from file. Each accepted line gives a target id, optionally followed by
     *	two more space-separated values.
     */

    private List<ToolRequest> readTargetFile(String path) throws IOException {

    	List<ToolRequest> runList = new ArrayList<ToolRequest>();
    	BufferedReader reader = new BufferedReader(new FileReader(path));
        boolean done = false;
        String line;
        
        // Read line, split it up and add to list
        
        while (!done) {
        	line = reader.readLine();
            if (line == null) {
                done = true;
            }
            else {
            	line = line.trim();
            	if (line.length() > 0 && !line.startsWith("")) {
                	String id = "", userName = "", password = "";
            		// Only spaces split the line: the first token is the id, and missing second
            		// and third tokens leave the user name and password at their defaults. Tokens
            		// after the third are ignored.
            		StringTokenizer st = new StringTokenizer(line, " ");
                	id = st.nextToken();
                	if (st.hasMoreElements()) {
                		userName = st.nextToken();
                	}
                	if (st.hasMoreElements()) {
                		password = st.nextToken();
                	}
                	runList.add(new ToolRequest(id, userName, password));
            	}
            }
        }

        // Close file and return list

        reader.close();
    	return runList;
    }

    /**
     *	Read trimmed, non-empty lines from a text file, skipping those with the ignore prefix.
     */

    public static List<String> readLines(String path) throws IOException {

        List<String> list = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(path));
    	
        boolean done = false;
        String line;
        
        // Read line and add to list
        
        while (!done) {
        	line = reader.readLine();
            if (line == null) {
                done = true;
            } 
            else {
            	line = line.trim();
            	// Each kept line is stored already trimmed.
            	if (line.length() > 0 && ! line.startsWith("")) {
            		list.add(line);
            	}
            }
        }
        
        reader.close();
        return list;
    }
    
    //
    // Write a string to a file of the given name in the output directory.
    //

    protected void writeFile(String name, String text) throws IOException {

    	// Same directory handling as writeReport, but here errors go to the caller and an existing
    	// file of that name is overwritten.
    	String path = getOutputDirectory();
    	if (path.length() != 0 && !(new File(path)).exists()) {
            if (!(new File(path)).mkdirs()) {
                return;
            }
        }
        
        BufferedWriter writer = new BufferedWriter(new FileWriter(new File(path + name), false));
        writer.write(text);
        writer.close();
    }

    //
    // Decode an XOR-obscured text of this class.
    //

    private static String decode(String text) {
        // Each character is XORed with one of five masks picked by its position modulo 5, so the
        // masks repeat every five characters. Applying the same function twice gives back the
        // input.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // The result is interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    //
    // Decode an XOR-obscured text of the worker threads.
    //

    private static String decodeThreadString(String text) {
        // Same scheme as decode, but with a different set of five masks, so texts of the two
        // arrays can't be decoded with each other's function.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 43;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 89;
                    break;
                case 3:
                    mask = 88;
                    break;
                default:
                    mask = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
