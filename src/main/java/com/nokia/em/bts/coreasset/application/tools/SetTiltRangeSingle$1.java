package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.coreasset.application.util.AppLog;
import com.nokia.em.bts.coreasset.configuration.ConfiguredUnit;
import com.nokia.em.bts.coreasset.scenario.antennamanagement.AntennaTiltListener;

class SetTiltRangeSingle$1 extends Thread 
{
	final SetTiltRangeSingle tool;

	private final AntennaTiltListener tiltListener;
	private final ConfiguredUnit unit;
	private final float minAngle;
	private final float maxAngle;

	SetTiltRangeSingle$1(SetTiltRangeSingle tool, AntennaTiltListener tiltListener,
			ConfiguredUnit unit, float minAngle, float maxAngle) {
		this.tool = tool;
		this.tiltListener = tiltListener;
		this.unit = unit;
		this.minAngle = minAngle;
		this.maxAngle = maxAngle;
	}

	@Override
	public void run() {
		synchronized (tiltListener) {
			try {
				this.tool.scenario.createTiltRangeScenario(tiltListener, unit.getUnitId(),
						minAngle, maxAngle).start();
				tiltListener.wait();
			} catch (Exception e) {
				AppLog.error(messages[4] + unit.getUnitId() + messages[3] + this.tool.siteName, e);
				this.tool.tiltSucceeded = false;
			}
		}

		if (this.tool.tiltSucceeded) {
			synchronized (unit) {
				try {
					if (this.tool.awaitingTilt) {
						unit.wait(60000 + this.tool.timeoutMargin);
					}

					if (this.tool.awaitingTilt) {
						AppLog.error(messages[1] + unit.getUnitId()
								+ messages[5] + this.tool.siteName);
						this.tool.tiltSucceeded = false;
					} else {
						AppLog.info(messages[6] + unit.getUnitId() + messages[0] + this.tool.siteName);
					}
				} catch (InterruptedException e) {
					AppLog.error(messages[7] + unit.getUnitId() + messages[2] + this.tool.siteName, e);
					this.tool.tiltSucceeded = false;
				}
			}

		}

		synchronized (this) {
			notify();
		}
	}

	private static final String[] messages = {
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
