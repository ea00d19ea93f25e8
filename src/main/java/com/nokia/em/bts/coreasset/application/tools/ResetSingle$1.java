package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.scenario.btstests.TestListener;

class ResetSingle$1 implements TestListener {

	private final OperationResult result;
    final ResetSingle owner;
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };

	ResetSingle$1(ResetSingle outer, OperationResult _result) {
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
		owner.reconnectRequested = false;
		synchronized(this) {
			owner.pending = false;
			notify();
		}
	}

	@Override
	public void statusChanged(int reason) {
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
