package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.Log;
import com.nokia.em.bts.coreasset.application.util.UnitConnection;
import com.nokia.em.bts.coreasset.application.util.UnitInfo;
import com.nokia.em.bts.coreasset.configuration.UnitConfiguration;
import com.nokia.em.bts.coreasset.message.ResetRequest;
import com.nokia.em.bts.coreasset.message.StatusMessage;
import com.nokia.em.bts.coreasset.scenario.ScenarioCreator;
import com.nokia.em.bts.rp.master.connection.BtsConnection;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.BtsResponse;
import com.nokia.em.poseidon.util.Parameters;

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
	private static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("")
	};

	boolean pending=true;
	String unitId;
	boolean reconnectRequested = false;
	private static final int maxRetries=4;
	
	@Override
	protected void prepare() {
		pending = true;
	}

	@Override
	protected String getName() {
		return STRINGS[24];
	}

    /**
     * Executes command to reset BTS unit.
     * @param connection Connection to the unit to be updated.
     * @param start Data about starting point.
     * @param params Parameters of the reset operation.
     */
	@Override
	public OperationResult execute(UnitConnection connection, UnitInfo start, Parameters params) {
		UnitConnection givenConnection = connection;
        dumpParameters(params);
		unitId=start.getId();
		String name=start.getName();
		String type=start.getType();
        Map paramsMap = toParameterMap(params);

        boolean force = params.getBoolean(STRINGS[23]);
        boolean oldReset=params.getBoolean(STRINGS[18]);
        boolean waitforReply=params.getBoolean(STRINGS[10]);
        reconnectRequested=params.getBoolean(STRINGS[16]);
        boolean oneConnection = params.getBoolean(STRINGS[20]);
        if (!oneConnection) {
            oneConnection = STRINGS[6].equalsIgnoreCase(params.getString(STRINGS[4]));
        }
		boolean createdConnection = false;
		if (connection == null) {
			connection = openConnection(unitId, name, type, paramsMap);
			createdConnection = true;
		}
		OperationResult result = new OperationResult();
        UnitConfiguration io = null;
		if (connection.isConnected()) {
			final BtsConnection conn = connection.getConnection();
			io = connection.getConfiguration();
            if (io == null) {
               io = readConfiguration(conn);
            }

			result.setDescription(describe(io));
			result.setDetails(connection.getDetails());

			if (io == null) {
				Log.error(STRINGS[11]+unitId);
				result.setSuccess(false);
				result.setCode(70);
                releaseConnection(connection,createdConnection);
				return result;				
			}

            if (force && !oldReset) {
                // Reset request is sent twice: first with code 12, then with code 13
                try {
                    int deviceType = io.getDeviceType();
                    if (sendResetRequest(true, conn, deviceType)) {
                        Log.info(STRINGS[12]+unitId);
                        if (sendResetRequest(false, conn, deviceType)) {
                            Log.info(STRINGS[15]+unitId);
                        }
                        else {
                            Log.error(STRINGS[14]+unitId);
                            result.setSuccess(false);
                            result.setCode(69);
                        }
                    }
                    else {
                        Log.error(STRINGS[2]+unitId);
                        result.setSuccess(false);
                        result.setCode(69);
                    }
                } catch (Exception e) {
                    Log.error(STRINGS[1]+unitId);
                    result.setSuccess(false);
                    result.setCode(69);
                }
            }
            else {
				ResetSingle$1 callback=new ResetSingle$1(this, result);

				synchronized (callback) {
					try {
						if (oldReset) {
							if (waitforReply) {
								try {
									if (sendResetRequest(true, conn, io.getDeviceType())) {
										Log.info(STRINGS[0]+unitId);
									}
									else {
										Log.error(STRINGS[5]+unitId);
										result.setSuccess(false);
										result.setCode(69);
									}
								} catch (Exception e) {
									Log.error(STRINGS[22]+unitId);
									result.setSuccess(false);
									result.setCode(69);
									return result;
								}
							}
							ScenarioCreator creator=new ScenarioCreator(conn);
							creator.createOldReset(callback,oneConnection).start();
						}
						else { // not oldReset
							ScenarioCreator creator=new ScenarioCreator(conn);
							creator.createReset(callback,oneConnection).start();
						}
						callback.wait(responseTimeout);
						if (pending) {
							Log.error(STRINGS[3]+unitId);
							result.setSuccess(false);
							result.setCode(8);
						}
					} catch (Exception e) {
					}
				}

				if (!pending && reconnectRequested) {
					ResetSingle$2 listener=new ResetSingle$2(this);
					connection.getConnection().addConnectionInfoListener(listener);
					pending = true;
					Log.info(STRINGS[19]+unitId);
					synchronized(listener) {
						try {
							listener.wait(300000);
						} catch (Exception e) {	}
					}
					connection.getConnection().removeConnectionInfoListener(listener);
					if (!pending) {
						Log.info(STRINGS[9]+unitId);
						Log.info(STRINGS[21]+unitId+STRINGS[8]);
						try {
							Thread.sleep(180000);
						} catch (Exception ignored) { 					}
	                    int retries = 0;
						do {
							connection = openConnection(unitId, name, type, paramsMap);
	                    } while (!connection.isConnected() && retries++ < maxRetries);
						if (connection.isConnected()) {
							Log.info(STRINGS[13]+unitId);
						}
						else {
							Log.info(STRINGS[7]+unitId);
						}

						if (givenConnection != null) {
							givenConnection.setConnection(connection.getConnection());
						}
					}
					else {
						Log.error(STRINGS[17]+unitId);
						result.setSuccess(false);
						result.setCode(8);
					}
				}
            }
            releaseConnection(connection,createdConnection);
		}
        else
        	reportConnectionFailure(result,connection);    
		return result;		
	}

	private boolean sendResetRequest(boolean resetFromSoftware,final BtsConnection conn,int deviceType) {
		int scenario=conn.createScenario();
		conn.sendToBTS(new ResetRequest(scenario, deviceType,7,resetFromSoftware?12:13));
		BtsMessage msg=conn.receiveFromBTS(scenario, responseTimeout);
		if (msg instanceof BtsResponse) {
			BtsResponse rspns=(BtsResponse)msg;
			if (rspns.isAccepted()) {
				msg=conn.receiveFromBTS(scenario, responseTimeout);
				conn.deleteScenario(scenario);
				if (msg instanceof StatusMessage) {
					StatusMessage msgLock=(StatusMessage)msg;
					if (msgLock.getStatus()==36)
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
		do {
			int key;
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
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
