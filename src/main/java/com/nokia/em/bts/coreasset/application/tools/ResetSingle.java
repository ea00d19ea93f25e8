/*
 * Resets a single base station unit, either by a direct two-step reset or by a scenario-driven
 * reset, depending on the command options. execute opens a connection when none is given and reads
 * the configuration. It then either calls sendResetRequest twice, or starts a scenario whose
 * ResetListener callbacks clear the shared pending flag and wake the waiting thread. When the
 * scenario completes and a reconnect was requested, DisconnectListener waits for the link to drop,
 * after which execute pauses and reopens the connection. The pending and reconnectRequested fields
 * carry state between execute and the listener callbacks, which signal through the listener
 * objects' monitors.
 */
package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.application.util.BtsConnection;
import com.nokia.em.bts.coreasset.application.util.ToolRequest;
import com.nokia.em.bts.coreasset.configuration.BtsConfiguration;
import com.nokia.em.bts.coreasset.message.ResetRequest;
import com.nokia.em.bts.coreasset.message.StatusMessage;
import com.nokia.em.bts.coreasset.scenario.ScenarioController;
import com.nokia.em.bts.coreasset.scenario.btstests.TestListener;
import com.nokia.em.bts.rp.master.connection.ConnectionInfoListener;
import com.nokia.em.bts.rp.master.connection.MasterConnection;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.BtsResponse;
import com.nokia.em.poseidon.util.ParameterSource;

import java.util.Map;

/**
 * ResetSingle operation.
 */
public class ResetSingle extends ToolBase {
	// Encoded texts, decoded in this order when the class is loaded
	private static final String FIRST_SPARE_TEXT = decode("");
	private static final String SECOND_SPARE_TEXT = decode("");
	private static final String THIRD_SPARE_TEXT = decode("");
	private static final String FOURTH_SPARE_TEXT = decode("");
	private static final String FIFTH_SPARE_TEXT = decode("");
	private static final String SIXTH_SPARE_TEXT = decode("");
	private static final String SEVENTH_SPARE_TEXT = decode("");
	/**
	 * Log texts and option names are picked from this array by index; getToolName uses the last
	 * entry, index 24.
	 */
	private static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Set false by a ResetListener or DisconnectListener callback once the awaited event occurs;
	 * execute treats a value still true after a wait as a timeout.
	 */
	boolean pending=true;
	String unitId;
	/**
	 * Read from the command options, then cleared by ResetListener when the reset fails, is
	 * rejected or reports status 53, so the reconnect phase runs only after completed().
	 */
	boolean reconnectRequested = false;
	/**
	 * With the do-while loop in execute this allows at most five connection attempts.
	 */
	private static final int maxRetries=4;
	
	@Override
	protected void reset() {
		// Restores the waiting state so the next wait starts out pending.
		pending = true;
	}

	@Override
	protected String getToolName() {
		return STRINGS[24];
	}

    /**
     * Executes command to reset BTS unit.
     * @param connection Connection to the unit to be updated.
     * @param request The unit to reset.
     * @param params Parameters of the reset operation.
     */
	@Override
	public OperationResult execute(BtsConnection connection, ToolRequest request, ParameterSource params) {
		// Kept so that, after a reconnect, the caller's connection object can be given the new
		// master connection.
		BtsConnection givenConnection = connection;
        readParameters(params);
		unitId=request.getId();
		String userName=request.getUserName();
		String password=request.getPassword();
        Map<String, String> connectionParameters = getConnectionParameters(params);

        boolean force = params.hasOption(STRINGS[23]);
        boolean oldReset=params.hasOption(STRINGS[18]);
        boolean waitForReply=params.hasOption(STRINGS[10]);
        reconnectRequested=params.hasOption(STRINGS[16]);
        boolean oneConnection = params.hasOption(STRINGS[20]);
        // Single-connection mode is on when its option is present or when the parameter named by
        // STRINGS[4] equals STRINGS[6], ignoring case.
        if (!oneConnection) {
            oneConnection = STRINGS[6].equalsIgnoreCase(params.getValue(STRINGS[4]));
        }
		boolean createdConnection = false;
		// Only a connection opened here is flagged as created, and closeConnection is told which
		// case applies.
		if (connection == null) {
			connection = openConnection(unitId, userName, password, connectionParameters);
			createdConnection = true;
		}
		OperationResult result = new OperationResult();
        BtsConfiguration configuration = null;
		if (connection.isConnected()) {
			final MasterConnection conn = connection.getMasterConnection();
			configuration = connection.getConfiguration();
            // A configuration cached on the connection is preferred; otherwise it is read over the
            // master connection, which may still yield null.
            if (configuration == null) {
               configuration = readConfiguration(conn);
            }

			result.setBtsInfo(getBtsInfo(configuration));
			result.setConnectionDescription(connection.getDescription());

			// Without a configuration there is no device type for the reset request, so the call
			// stops with error code 70.
			if (configuration == null) {
				AppLog.error(STRINGS[11]+unitId);
				result.setSuccess(false);
				result.setErrorCode(70);
                closeConnection(connection,createdConnection);
				return result;				
			}

            // The forced path uses no scenario or listener; a failure in either step or any
            // exception sets error code 69, and no reconnect follows.
            if (force && !oldReset) {
                // Reset request is sent twice: first with code 12, then with code 13
                try {
                    int deviceType = configuration.getDeviceType();
                    if (sendResetRequest(true, conn, deviceType)) {
                        AppLog.info(STRINGS[12]+unitId);
                        if (sendResetRequest(false, conn, deviceType)) {
                            AppLog.info(STRINGS[15]+unitId);
                        }
                        else {
                            AppLog.error(STRINGS[14]+unitId);
                            result.setSuccess(false);
                            result.setErrorCode(69);
                        }
                    }
                    else {
                        AppLog.error(STRINGS[2]+unitId);
                        result.setSuccess(false);
                        result.setErrorCode(69);
                    }
                } catch (Exception e) {
                    AppLog.error(STRINGS[1]+unitId);
                    result.setSuccess(false);
                    result.setErrorCode(69);
                }
            }
            else {
				ResetListener callback=new ResetListener(this, result);

				// The monitor is taken before the scenario starts, so a listener callback, which
				// needs the same monitor to notify, cannot signal before wait has released it.
				synchronized (callback) {
					try {
						if (oldReset) {
							// With the old reset and waitForReply, a direct request with the
							// software flag goes first: an exception closes the connection and
							// returns at once, while a refused reply only marks failure and the
							// scenario still starts.
							if (waitForReply) {
								try {
									if (sendResetRequest(true, conn, configuration.getDeviceType())) {
										AppLog.info(STRINGS[0]+unitId);
									}
									else {
										AppLog.error(STRINGS[5]+unitId);
										result.setSuccess(false);
										result.setErrorCode(69);
									}
								} catch (Exception e) {
									AppLog.error(STRINGS[22]+unitId);
									result.setSuccess(false);
									result.setErrorCode(69);
									closeConnection(connection,createdConnection);
									return result;
								}
							}
							ScenarioController controller=new ScenarioController(conn);
							controller.createOldReset(callback,oneConnection).start();
						}
						else { // not oldReset
							ScenarioController controller=new ScenarioController(conn);
							controller.createReset(callback,oneConnection).start();
						}
						// Waits up to responseTimeout; if no callback has cleared pending by then,
						// error code 8 is set.
						callback.wait(responseTimeout);
						if (pending) {
							AppLog.error(STRINGS[3]+unitId);
							result.setSuccess(false);
							result.setErrorCode(8);
						}
					} catch (Exception e) {
						AppLog.error(STRINGS[1]+unitId, e);
						result.setSuccess(false);
						result.setErrorCode(69);
					}
				}

				// The reconnect runs only when a callback cleared pending without also clearing
				// reconnectRequested, which among the listener callbacks only completed() does.
				if (!pending && reconnectRequested) {
					DisconnectListener listener=new DisconnectListener(this);
					connection.getMasterConnection().addConnectionInfoListener(listener);
					// pending is reused as the disconnect flag, so it must be set back to true
					// before waiting.
					pending = true;
					AppLog.info(STRINGS[19]+unitId);
					synchronized(listener) {
						try {
							// Waits up to 300000 ms, which is five minutes, for DisconnectListener
							// to report the dropped link.
							listener.wait(300000);
						} catch (Exception e) {	}
					}
					// The listener is removed whether or not the disconnect arrived, so it does
					// not stay registered after this call.
					connection.getMasterConnection().removeConnectionInfoListener(listener);
					if (!pending) {
						AppLog.info(STRINGS[9]+unitId);
						AppLog.info(STRINGS[21]+unitId+STRINGS[8]);
						try {
							// Gives the unit 180000 ms, three minutes, to restart before any
							// reconnect attempt.
							Thread.sleep(180000);
						} catch (Exception ignored) { 					}
	                    int retries = 0;
						// Each pass opens a fresh connection; if every pass fails, retries passes
						// the check at 0, 1, 2 and 3 and stops at 4, giving five attempts.
						do {
							connection = openConnection(unitId, userName, password, connectionParameters);
	                    } while (!connection.isConnected() && retries++ < maxRetries);
						if (connection.isConnected()) {
							AppLog.info(STRINGS[13]+unitId);
						}
						else {
							AppLog.info(STRINGS[7]+unitId);
						}

						if (givenConnection != null) {
							givenConnection.setMasterConnection(connection.getMasterConnection());
						}
					}
					else {
						// No disconnect within the wait is reported as error code 8.
						AppLog.error(STRINGS[17]+unitId);
						result.setSuccess(false);
						result.setErrorCode(8);
					}
				}
            }
            // On the reconnect path, connection now refers to the last connection opened, and that
            // is the one closed here.
            closeConnection(connection,createdConnection);
		}
        else
        	reportConnectionFailure(result,connection);    
		return result;		
	}

	/**
	 * Sends one ResetRequest in a new scenario, with resetFromSoftware choosing code 12 over 13.
	 * Returns true when the unit accepts and the second receive yields either a status message
	 * with status 36 or null. A refusal, another status, any other message, or a first reply that
	 * is not a BtsResponse returns false.
	 */
	private boolean sendResetRequest(boolean resetFromSoftware,final MasterConnection conn,int deviceType) {
		int scenario=conn.createScenario();
		conn.sendToBTS(new ResetRequest(scenario, deviceType,7,resetFromSoftware?12:13));
		BtsMessage msg=conn.receiveFromBTS(scenario, responseTimeout);
		if (msg instanceof BtsResponse) {
			BtsResponse response=(BtsResponse)msg;
			if (response.isAccepted()) {
				msg=conn.receiveFromBTS(scenario, responseTimeout);
				// The scenario is deleted on each return path of this method.
				conn.deleteScenario(scenario);
				if (msg instanceof StatusMessage) {
					StatusMessage statusMessage=(StatusMessage)msg;
					if (statusMessage.getStatus()==36)
						return true;
					else
						return false;
				}
				else {
					if (msg==null) {
						return true;
					}
				}
			}
			else {
				conn.deleteScenario(scenario);
				return false;		
			}
		}
		conn.deleteScenario(scenario);
		return false;
	}

	// Reverses the position-dependent XOR encoding of the texts above
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			// Keys repeat every five characters, so index 7 uses the same key as index 2.
			switch (index % 5) {
				case 0:
					key = 108;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 126;
					break;
				default:
					key = 124;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}

	/**
	 * Receives the reset scenario's outcome; each terminal callback records any failure in the
	 * shared result, then clears owner.pending and notifies under this object's monitor, which is
	 * the object execute waits on.
	 */
	private static final class ResetListener implements TestListener {

		private final OperationResult result;
	    final ResetSingle owner;
		private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };

		ResetListener(ResetSingle outer, OperationResult _result) {
	        owner=outer;
			result=_result;
		}

		@Override
		public void completed() {
			AppLog.info(STRINGS[1]+owner.unitId);
			synchronized(this) {
				owner.pending = false;
				notify();
			}
		}

		@Override
		public void failed(int msgType) {
			AppLog.error(STRINGS[2]+owner.unitId);
			result.setSuccess(false);
			result.setErrorCode(69);
			// Clearing reconnectRequested keeps execute from waiting for a disconnect after a
			// failed reset.
			owner.reconnectRequested = false;
			synchronized(this) {
				owner.pending = false;
				notify();
			}
		}

		@Override
		public void statusChanged(int reason) {
			// Only reason 53 ends the wait; other status changes leave pending untouched.
			if (reason == 53) {
				AppLog.info(STRINGS[0]+owner.unitId);
				owner.reconnectRequested = false;
				synchronized(this) {
					owner.pending = false;
					notify();
				}
			}
		}

		@Override
		public void rejected(int msgType) {
			AppLog.error(STRINGS[3]+owner.unitId);
			result.setSuccess(false);
			result.setErrorCode(69);
			owner.reconnectRequested = false;
			synchronized(this) {
				owner.pending = false;
				notify();
			}
		}

		// Reverses the position-dependent XOR encoding of the texts above
		private static String decode(String encoded) {
			char[] chars = encoded.toCharArray();
			int index = 0;
			while (index < chars.length) {
				int key;
				// Uses its own key set, separate from the outer class's decode.
				switch (index % 5) {
					case 0:
						key = 72;
						break;
					case 1:
						key = 117;
						break;
					case 2:
						key = 82;
						break;
					case 3:
						key = 2;
						break;
					default:
						key = 75;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			return new String(chars).intern();
		}
	}

	/**
	 * Wakes execute when the master connection reports it is no longer connected; events reporting
	 * a connection are ignored.
	 */
	private static final class DisconnectListener implements ConnectionInfoListener {

	    final ResetSingle owner;

	    DisconnectListener(ResetSingle outer) {
	        owner = outer;
	    }

	    // The base station drops the connection when it restarts after the reset.
	    @Override
	    public void connectionInfoChanged(boolean connected) {
	        if (!connected) {
	            synchronized (this) {
	                owner.pending = false;
	                notify();
	            }
	        }
	    }
	}
}
