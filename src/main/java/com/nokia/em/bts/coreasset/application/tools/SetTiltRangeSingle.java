/*
 * Applies a minimum and maximum tilt range to one or more antenna units of one site, one unit at a
 * time. execute reads three parallel parameter lists into TiltRange records, uses the given
 * connection or opens its own, looks each unit up in the site configuration and calls
 * applyTiltRange for units of the expected type. applyTiltRange subscribes a TiltStateListener,
 * then runs a TiltThread that starts a tilt-range scenario, waits for the TiltListener callback
 * and then waits for a matching unit state notification. The flags awaitingTilt and tiltSucceeded
 * are reset for each unit and carry the outcome between these threads. The counts of tried and
 * successful units decide the returned FeedbackResult.
 */
package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.application.util.ToolRequest;
import com.nokia.em.bts.coreasset.application.util.BtsConnection;
import com.nokia.em.bts.coreasset.configuration.BtsConfiguration;
import com.nokia.em.bts.coreasset.configuration.ConfiguredUnit;
import com.nokia.em.bts.coreasset.message.UnitStateMessage;
import com.nokia.em.bts.coreasset.scenario.ScenarioController;
import com.nokia.em.bts.rp.master.connection.BtsNotificationListener;
import com.nokia.em.bts.rp.master.connection.MasterConnection;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.coreasset.scenario.antennamanagement.AntennaListenerBase;
import com.nokia.em.bts.coreasset.scenario.antennamanagement.AntennaTiltListener;
import com.nokia.em.poseidon.util.ParameterSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetTiltRangeSingle extends ToolBase {
    

	/**
	 * Set from the request id in execute and read by both listeners and the worker thread for
	 * their log lines.
	 */
	String siteName;
	/**
	 * Created once per execute on the master connection; TiltThread reaches it through its tool
	 * reference to build each scenario.
	 */
	ScenarioController scenarioController;
	/**
	 * True from the start of applyTiltRange until a matching state notification or a tilt failure
	 * clears it; still true after the worker's timed wait means a timeout.
	 */
	boolean awaitingTilt;
	/**
	 * Starts true for each unit; the failure callback, a scenario exception, a timeout or an
	 * interrupt set it false, and applyTiltRange returns it.
	 */
	boolean tiltSucceeded;
	
	@Override
	protected String getToolName() {
		return messages[0];
	}
	
	@Override
	public OperationResult execute(BtsConnection connection, ToolRequest request, ParameterSource parameters){
		readParameters(parameters);
		
		siteName = request.getId();
		String userName = request.getUserName();
		String password = request.getPassword();
		Map<String, String> connectionParameters = getConnectionParameters(parameters);
			
		FeedbackResult feedback = new FeedbackResult(siteName);
		
		List<TiltRange> tiltRanges;
		// A non-numeric unit id or tilt value throws while parsing and ends the run with error
		// code 3 before any connection is opened.
		try {
			tiltRanges = parseTiltRanges(parameters);
		} catch (Exception e) {
			AppLog.error(messages[9]);
			feedback.setSuccess(false);
			feedback.setMessage(messages[16]);
			feedback.setErrorCode(3);
			return feedback;
		}
			
		// Null means a list was missing or the three lists differ in token count; this also
		// returns code 3.
		if (tiltRanges == null) {
			feedback.setSuccess(false);
			feedback.setMessage(messages[20]);
			feedback.setErrorCode(3);
			return feedback;
		}

		
		// Records whether the connection was opened here rather than passed in; the flag is handed
		// to closeConnection at the end.
		boolean localConnection = false;
		if (connection == null) {
			connection = openConnection(siteName, userName, password,
						 connectionParameters);
			localConnection = true;
		}
		
		if (connection.isConnected()) {

			MasterConnection rpConnection = connection.getMasterConnection();
			BtsConfiguration btsConfiguration = connection.getConfiguration();
			// The configuration is read over the master connection only when the connection holds
			// none; the result goes to getBtsInfo before the null check below.
			if (btsConfiguration == null) {
				btsConfiguration = readConfiguration(rpConnection);
			}
			feedback.setBtsInfo(getBtsInfo(btsConfiguration));
			
			
			if (btsConfiguration == null) {
				AppLog.error(messages[17] + siteName);
				feedback.setSuccess(false);
				feedback.setMessage(messages[18]);
				feedback.setErrorCode(96);
			} else {
			
				scenarioController = new ScenarioController(rpConnection);
				
				// Every instruction counts as tried, including missing units and units of the
				// wrong type, so these fail the run without stopping the remaining units.
				int triedCount = 0; 
				int successCount = 0;
				Iterator<TiltRange> ranges = tiltRanges.iterator();
				
				while (ranges.hasNext()) {
					
					TiltRange instruction = ranges.next();
					triedCount++;
					
					ConfiguredUnit unit = btsConfiguration.findUnit(instruction.getUnitId());
					if (unit == null) {
						AppLog.error(messages[14] + 
								instruction.getUnitId() + messages[8] + siteName);
						continue;
					}
					
					if (!unit.getUnitType().equalsIgnoreCase(messages[15])) {
						AppLog.error(messages[11] + 
								instruction.getUnitId() + messages[10] + siteName);
						continue;
					}

					// Blocks until this unit's worker thread ends, so units are tilted strictly
					// one after another.
					boolean success = applyTiltRange(unit, instruction.getMinimumTilt(), instruction.getMaximumTilt(), rpConnection);

					if (success) successCount++;
				}
				
				// Example: 3 ranges with 2 applied gives code 94. With no ranges both counts are
				// 0, so this test is false and the next one sets code 95; the last branch only
				// sets the message.
				if (triedCount != successCount) {
					feedback.setSuccess(false);
					feedback.setMessage(successCount +	"" + triedCount + messages[19]);
					feedback.setErrorCode(94);
				} else if (triedCount == 0) {
					feedback.setSuccess(false);
					feedback.setMessage(messages[13]);
					feedback.setErrorCode(95);
				} else {
					feedback.setMessage(successCount +	"" + triedCount + messages[12]);
				}
			}
			// Closing happens only on the connected path.
			closeConnection(connection, localConnection);
			return feedback;
		}	
		reportConnectionFailure(feedback, connection);
		
		return feedback;
	}

	
	/**
	 * Pairs the unit ids, minimum tilts and maximum tilts by position into TiltRange records.
	 * Returns null when any list is missing or the token counts differ; a token that is not a
	 * number makes Integer.valueOf or Float.valueOf throw NumberFormatException, which reaches
	 * execute.
	 */
	private List<TiltRange> parseTiltRanges(ParameterSource parameters) {
		String tiltableUnits = parameters.getValue(messages[4]);
		String minimumTilts = parameters.getValue(messages[6]);
		String maximumTilts = parameters.getValue(messages[5]);
		
		if (tiltableUnits == null) {
			AppLog.error(messages[7]);
			return null;
		}
		
		if (minimumTilts == null) {
			AppLog.error(messages[1]);
			return null;
		}
		
		if (maximumTilts == null) {
			AppLog.error(messages[3]);
			return null;
		}
		
			StringTokenizer tiltableUnitList = new StringTokenizer(tiltableUnits,"");
			StringTokenizer minimumTiltList = new StringTokenizer(minimumTilts,"");
			StringTokenizer maximumTiltList = new StringTokenizer(maximumTilts,"");
			
			// Equal counts guarantee the minimum and maximum tokenizers never run out inside the
			// loop below.
			if (tiltableUnitList.countTokens() != minimumTiltList.countTokens()
							|| minimumTiltList.countTokens() != maximumTiltList.countTokens()) 
			{
				AppLog.error(messages[2]);
				return null;
			} 
			
			List<TiltRange> tiltRanges = new ArrayList<TiltRange>();
			
			while (tiltableUnitList.hasMoreTokens()) {
				
				int tiltableUnit = Integer.valueOf(tiltableUnitList.nextToken()).intValue();
				float minimumTilt = Float.valueOf(minimumTiltList.nextToken()).floatValue();
				float maximumTilt = Float.valueOf(maximumTiltList.nextToken()).floatValue();
				
				TiltRange tiltRange = new TiltRange(tiltableUnit, minimumTilt, maximumTilt);
				tiltRanges.add(tiltRange);
			}

			return tiltRanges;

		
	}
	
	private boolean applyTiltRange(ConfiguredUnit unit, float minimumTilt, float maximumTilt,
			MasterConnection rpConnection) {
		
		awaitingTilt = true;
		tiltSucceeded = true;
		
		TiltStateListener stateListener = new TiltStateListener(unit);
		// Subscribing before the worker starts means an early state notification still clears
		// awaitingTilt, which the worker checks before it waits.
		rpConnection.subscribeNotification(stateListener);
		
		final TiltListener tiltListener = new TiltListener(unit);
		
		Thread tiltThread = new TiltThread(this, tiltListener, unit, minimumTilt, maximumTilt);
		tiltThread.start();

		// the worker ends once the tilt has finished or failed
		synchronized(tiltThread){
			// join returns when the worker's run ends; an exception from join is ignored, leaving
			// tiltSucceeded as the worker set it.
			try {
				tiltThread.join();
			} catch (Exception e) {
			}
		}
		// Removing the listener after each unit keeps listeners from piling up on the connection
		// across units.
		rpConnection.unsubscribeNotification(stateListener);
		return tiltSucceeded;
	}
	
	/**
	 * Receives the scenario's callbacks; the worker waits on this object's monitor, so both
	 * callbacks notify under that same lock.
	 */
	private final class TiltListener extends AntennaListenerBase {
		
		private final ConfiguredUnit unit;
		
		private TiltListener(ConfiguredUnit unit) {
			this.unit = unit;
		}
		
		/**
		 * Success leaves awaitingTilt true, so the worker still goes on to wait for the unit state
		 * notification.
		 */
		public void onTiltDone() {
			AppLog.info(listenerMessages[3] + unit.getUnitId() + listenerMessages[2] +
					siteName
					);
			synchronized (this) {
				this.notify();
			}
		}
		
		/**
		 * Clearing awaitingTilt as well as tiltSucceeded makes the worker skip the state wait;
		 * errorCode is not used.
		 */
		public void onTiltFailed(int errorCode) {
			AppLog.error(listenerMessages[0] + unit.getUnitId() + listenerMessages[1] +
					siteName 
					);
			synchronized (this) {
				tiltSucceeded = false;
				awaitingTilt = false;
				this.notify();
			}
		}
		
	}
	
	/**
	 * Watches master connection notifications for the state report that says this unit's tilt has
	 * finished.
	 */
	private final class TiltStateListener implements BtsNotificationListener {
		
		private final ConfiguredUnit unit;
		
		private TiltStateListener(ConfiguredUnit unit) {
			this.unit = unit;
		}
		
		public void btsNotificationReceived(BtsMessage notification) {
			if (notification instanceof UnitStateMessage) {
				UnitStateMessage unitStateMessage = (UnitStateMessage) notification;
				// Only unit state messages of type 10 are examined.
				if (unitStateMessage.getMessageType() == 10) {
					handleTiltState(unitStateMessage);
				}
			}
		}
		
		/**
		 * An element named stateMessages[0] whose text equals this unit's id marks the message as
		 * this unit's, and an element named stateMessages[2] with text stateMessages[1] marks the
		 * tilt done. Both must occur, in any order; elements without children are skipped.
		 */
		private void handleTiltState(UnitStateMessage unitStateMessage) {
			NodeList entries = unitStateMessage.getParameters();
			
			boolean correctUnit = false;
			boolean tiltDone = false;
			
			for (int i=0; i<entries.getLength(); i++) {
				Node entry = entries.item(i);
				
				if (entry.hasChildNodes()) {
					String nodeName = entry.getNodeName();
					String nodeValue = entry.getFirstChild().getNodeValue();
					if (stateMessages[0].equalsIgnoreCase(nodeName)) {
						if (nodeValue.equalsIgnoreCase(String.valueOf(unit.getUnitId()))) {
							correctUnit = true;
							continue;
						}
					}
					if (stateMessages[2].equalsIgnoreCase(nodeName)) {
						if (stateMessages[1].equalsIgnoreCase(nodeValue)) {
							tiltDone = true;
						}
					}
				}
			}
				
			if (correctUnit && tiltDone) {
				// Notifies under the unit's monitor, the same object the worker waits on.
				synchronized (unit) {
					awaitingTilt = false;
					unit.notify();
				}
			}
		}
		
	}

	// Strings are stored XOR-masked with a repeating five-value mask.
	static String decode(String masked, int mask0, int mask1, int mask2, int mask3, int mask4) {
		// Character i is XORed with the mask picked by i % 5, so index 7 uses mask2 and index 10
		// uses mask0; the result is interned.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = mask0; break;
			case 1: mask = mask1; break;
			case 2: mask = mask2; break;
			case 3: mask = mask3; break;
			default: mask = mask4; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Applies the fixed mask set used for every entry of messages.
	 */
	private static String decodeMessage(String masked) {
		return decode(masked, 123, 30, 71, 69, 45);
	}

	/**
	 * Decoded once at class initialisation; execute, parseTiltRanges and getToolName read entries
	 * by fixed index, so reordering changes which text each place uses.
	 */
	private static final String[] messages = {
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage(""),
		decodeMessage("")
	};

	private static final String[] listenerMessages = {
		decode("", 15, 3, 71, 67, 117),
		decode("", 15, 3, 71, 67, 117),
		decode("", 15, 3, 71, 67, 117),
		decode("", 15, 3, 71, 67, 117)
	};

	private static final String[] stateMessages = {
		decode("", 62, 50, 36, 81, 118),
		decode("", 62, 50, 36, 81, 118),
		decode("", 62, 50, 36, 81, 118)
	};

	/**
	 * Runs one unit's tilt in two phases: it starts the scenario and waits for its callback, then
	 * waits with a timeout for the matching state notification.
	 */
	private static final class TiltThread extends Thread 
	{
		final SetTiltRangeSingle tool;

		private final AntennaTiltListener tiltListener;
		private final ConfiguredUnit unit;
		private final float minAngle;
		private final float maxAngle;

		TiltThread(SetTiltRangeSingle tool, AntennaTiltListener tiltListener,
				ConfiguredUnit unit, float minAngle, float maxAngle) {
			this.tool = tool;
			this.tiltListener = tiltListener;
			this.unit = unit;
			this.minAngle = minAngle;
			this.maxAngle = maxAngle;
		}

		@Override
		public void run() {
			// The listener's lock is held from starting the scenario until wait releases it, so a
			// callback on another thread cannot notify before the wait begins.
			synchronized (tiltListener) {
				try {
					this.tool.scenarioController.createTiltRangeScenario(tiltListener, unit.getUnitId(),
							minAngle, maxAngle).start();
					tiltListener.wait();
				} catch (Exception e) {
					AppLog.error(threadMessages[4] + unit.getUnitId() + threadMessages[3] + this.tool.siteName, e);
					this.tool.tiltSucceeded = false;
				}
			}

			if (this.tool.tiltSucceeded) {
				synchronized (unit) {
					try {
						// The flag is checked first because the notification may already have
						// arrived. Example: with timeoutMargin 5000 the wait lasts at most 65000
						// ms.
						if (this.tool.awaitingTilt) {
							unit.wait(60000 + this.tool.timeoutMargin);
						}

						// Still awaiting after the wait means no matching notification came in
						// time, which counts as failure.
						if (this.tool.awaitingTilt) {
							AppLog.error(threadMessages[1] + unit.getUnitId()
									+ threadMessages[5] + this.tool.siteName);
							this.tool.tiltSucceeded = false;
						} else {
							AppLog.info(threadMessages[6] + unit.getUnitId() + threadMessages[0] + this.tool.siteName);
						}
					} catch (InterruptedException e) {
						AppLog.error(threadMessages[7] + unit.getUnitId() + threadMessages[2] + this.tool.siteName, e);
						this.tool.tiltSucceeded = false;
					}
				}

			}

			// applyTiltRange waits through join, which also returns when this run ends.
			synchronized (this) {
				notify();
			}
		}

		/**
		 * Decoded with their own mask set; these are used only by the worker's log lines.
		 */
		private static final String[] threadMessages = {
			SetTiltRangeSingle.decode("", 21, 79, 110, 37, 100),
			SetTiltRangeSingle.decode("", 21, 79, 110, 37, 100),
			SetTiltRangeSingle.decode("", 21, 79, 110, 37, 100),
			SetTiltRangeSingle.decode("", 21, 79, 110, 37, 100),
			SetTiltRangeSingle.decode("", 21, 79, 110, 37, 100),
			SetTiltRangeSingle.decode("", 21, 79, 110, 37, 100),
			SetTiltRangeSingle.decode("", 21, 79, 110, 37, 100),
			SetTiltRangeSingle.decode("", 21, 79, 110, 37, 100)
		};
	}
}
