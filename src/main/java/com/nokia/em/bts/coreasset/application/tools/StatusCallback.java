/*
 * Receives scenario status reports for ChangeRADParamsSingle, logs each one, records a pass or
 * fail for the tool's current address in the shared RADParamResults, and wakes the tool thread
 * that waits on this object.
 */
package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.scenario.techlogfiles.ScenarioListener;

class StatusCallback extends ScenarioListener {

	private static final String[] messages;

	static {
		messages = new String[] { decode(""), decode(""), decode(""), decode("") };
	}

	private final ChangeRADParamsSingle tool;
	
	/**
	 * Request id, used only in log text.
	 */
	private final String address;
	
	private final RADParamResults paramResults;
	
	StatusCallback(ChangeRADParamsSingle tool, String address, RADParamResults paramResults) {
        this.tool = tool;
        this.address = address;
        this.paramResults = paramResults;
	}

	// Texts are stored masked with a repeating five-step XOR pattern.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 31;
				break;
			case 1:
				mask = 21;
				break;
			case 2:
				mask = 71;
				break;
			case 3:
				mask = 36;
				break;
			default:
				mask = 6;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Statuses 28 and 86 record a failure with error code 65, 68 records a failure with code 8,
	 * and any other value records a success; the result is stored under the tool's currentAddress.
	 */
	public void onStatus(int status) {
		switch (status) {
		case 28:
			AppLog.error(tool.getStatus() + messages[2] + address);
			paramResults.setAddressResult(tool.currentAddress, false);
			paramResults.setErrorCode(65);
			break;
		case 86:
			AppLog.error(tool.getStatus() + messages[0] + address);
			paramResults.setAddressResult(tool.currentAddress, false);
			paramResults.setErrorCode(65);
			break;
		case 68:
			AppLog.error(tool.getStatus() + messages[1] + address);
			paramResults.setAddressResult(tool.currentAddress, false);
			paramResults.setErrorCode(8);
			break;
		default:
			AppLog.info(tool.getStatus() + messages[3] + address);
			paramResults.setAddressResult(tool.currentAddress, true);
		}
		// Notifies after every status so that executeScenario's wait can end before
		// responseTimeout; notify requires holding this monitor.
		synchronized (this) {
			notify();
		}
	}
}
