/*
 * Runs once after the link reaches CONNECTED. It sends a fixed sequence of setup commands through
 * the PacketHandler with 40 ms pauses between them, then calls onTick to send REQ_IFRAME. Any
 * exception, including an interrupt during a pause, ends the sequence and is only printed.
 */
package app.drone.command.link;

import app.billing.Logger;
import app.billing.PooledByteBuffer;
import app.billing.Settings2;

public class ConnectionInitializer implements Runnable {
	public final PacketHandler drone;

	public ConnectionInitializer(PacketHandler drone) {
		this.drone = drone;
	}

	@Override
	public void run() {
		try {
			drone.sendSingleByteCommand(Command.SET_CAM_MODE_VIDEO, (byte)1);
			Thread.sleep(40);
			drone.setMaxAlt(30);
			Thread.sleep(40);
			PooledByteBuffer db = drone.sendDataPool.acquire();
			// The float is the only content of the SET_ATT payload; flipping sets position zero
			// and the limit to 4 bytes for the send.
			db.buffer.putFloat(25f);
			db.buffer.flip();
			drone.sendCommand(Command.SET_ATT, db);
			Thread.sleep(40);
			drone.setExposure(drone.drone.exposure);
			Thread.sleep(40);
			drone.sendSingleByteCommand(Command.SET_BITRATE, (byte) 4);
			Thread.sleep(40);
			// Only the low eight bits of the settings value reach the drone, so a threshold of 300
			// would be sent as 44.
			int pct = Settings2.getInstance().getInt(Settings2.SettingKey.LOW_BATT_THRESH);
			drone.sendSingleByteCommand(Command.SET_LOWBATT, (byte) pct);
			Thread.sleep(40);
			drone.sendSingleByteCommand(Command.SET_CAM_MODE_VIDEO, (byte) 1);
			Thread.sleep(40);
			drone.sendSingleByteCommand(Command.SET_EIS, (byte) 0);
			Thread.sleep(40);
			drone.sendCommand(Command.QUERY_ACTIVATION_STATE, null);
			Thread.sleep(40);

			drone.onTick();
			Logger.logDebug("CommandHandler","Connection initialized");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
