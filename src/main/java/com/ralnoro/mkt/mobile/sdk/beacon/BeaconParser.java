package com.ralnoro.mkt.mobile.sdk.beacon;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Parser for iBeacon frames.
 *
 */
public class BeaconParser {

	//Log tag.
	private final String logTag = BeaconParser.class.getSimpleName();

	// For Bluetooth Low Energy, all iBeacon data starts with this prefix.
	public static final short BEACON_INDICATOR = 533;
	
	// Apple company ID in LE advertise responses.
	public static final short COMPANY_ID_APPLE = 76;

	/**
	 * Format the byte data from an LE devices advertisement into a beacon with UUID, major, minor and signal
	 * strength.
	 * 
	 * @param data The LE advertisement.
	 * @return Null if can't parse or not an iBeacon frame; populated Beacon object otherwise.
	 */
	public Beacon parse(byte[] data) {

		// At least two bytes are needed for the indicator read below.
		if (data == null || data.length < 2) {
			return null;
		}

		ByteBuffer frame = ByteBuffer.wrap(data);

		// Beacon prefix check.
		int indicator = (int) frame.getShort(0);
		// 533 is 0x0215, and ByteBuffer reads big-endian, so the data must start with the bytes
		// 0x02 0x15.
		if (BEACON_INDICATOR != indicator) {
			SLog.w(logTag, "BTLE data is non-beacon");
			return null;
		}

		// The remaining 21 bytes form an iBeacon frame.
		if (data.length == 23) {

			// Pull out the UUID parts.
			long uuidMsw = frame.getLong(2);
			// Layout: bytes 2-17 UUID, 18-19 major, 20-21 minor, 22 calibrated power.
			long uuidLsw = frame.getLong(10);
			UUID uuid = new UUID(uuidMsw, uuidLsw);

			short major = frame.getShort(18);
			// Read as signed shorts, so values above 32767 come out negative.
			short minor = frame.getShort(20);

			// Calibrated RSSI for 1m distance.
			int rssi = (int) frame.get(22);

			// The UUID is upper-cased to match the upper-cased UUIDs in BeaconScan. The power byte
			// is signed, so 0xC5 gives -59.
			return new Beacon(uuid.toString().toUpperCase(), major, minor,
							  (float) rssi);
		} else {
			// Not an iBeacon frame, should be 21 bytes in length (23 w/indicator)
			SLog.d(logTag, "Unexpected beacon data length: " + data.length);
			return null;
		}
	}

}
