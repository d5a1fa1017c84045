package com.ralnoro.mkt.mobile.sdk.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstraction for performing the BTLE scan for Bluetooth LE devices, specifically iBeacons.
 * 
 */
public class BeaconScan implements Runnable {

	//Log tag.
	private final String logTag = BeaconScan.class.getSimpleName();

	// How long the scan should run for.
	private final int scanTimeMs;
	/**
	 * minutes * 60 is an int before being multiplied by 1000L; the default of 2 minutes gives
	 * 120000 ms.
	 */
	private final long timeoutMs;

	// Parsing LE device advertisements for iBeacon data.
	private BeaconParser parser;

	// Specifications for scanning.
	private List<ScanFilter> scanFilters;
	private ScanSettings scanSettings;

	// The UUIDs that are being searched for.
	private Set<String> beaconUuids;

	// Beacons presently in-range, with their last-seen timestamp.
	private Map<Beacon, AtomicLong> inRangeBeacons;

	// For receiving events about beacons entering a region.
	private BeaconScanListener listener;

	// System level scanner.
	private BluetoothLeScanner scanner;

	// The fence activity that is being looked for.
	protected String fenceId;

	// Accumulated state from scan.
	protected Set<Beacon> beacons;

	/**
	 * Callback for receiving notifications about beacon activity.
	 */
	private ScanCallback scanCallback = new ScanCallback() {
		// The exception is caught and logged here, so a bad result never propagates into the
		// Bluetooth callback.
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			try {
				BeaconScan.this.processResult(result);
			} catch (Exception ex) {
				SLog.e(logTag, "Error processing scan result: " + ex.getMessage());
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			try {
				// One failing result stops the rest of the batch.
				for (ScanResult r : results) {
					BeaconScan.this.processResult(r);
				}
			} catch (Exception ex) {
				SLog.e(logTag, "Error processing scan result: " + ex.getMessage());
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			SLog.e(logTag, "BTLE Scan failed: " + errorCode);
		}
	};

	public BeaconScan(List<SimpleBeacon> beacons, String fenceId, BeaconScanListener listener) {

		SLog.d(logTag, "BeaconScan created for " + beacons.size() + " beacons.");

		// Scan runtime in milliseconds.
		this.scanTimeMs = InternalSingleton.get()
				.getIntegerConfigurationOption("beacon.scan.time.ms", 10000);

		// Timeout for a beacon no longer being seen, from minutes to milliseconds.
		int minutes = InternalSingleton.get()
				.getIntegerConfigurationOption("beacon.timeout.minutes", 2);
		this.timeoutMs = minutes * 60 * 1000L;

		this.parser = new BeaconParser();

		this.fenceId = fenceId;

		this.listener = listener;

		this.beaconUuids = new HashSet<>();
		for (SimpleBeacon b : beacons) {
			// Upper-cased because BeaconParser returns upper-case UUIDs, and lookups are exact
			// string matches.
			beaconUuids.add(b.getBeaconUUID().toUpperCase());
		}

		// Filter data: starts with the beacon indicator.
		ByteBuffer frameMask = ByteBuffer.allocate(23);
		// frameMask holds the filter data, and its 23-byte length matches the full frame.
		frameMask.putShort((short) BeaconParser.BEACON_INDICATOR);
		// Filter mask over the first two bytes.
		ByteBuffer frameBit = ByteBuffer.allocate(23);
		// These mask bytes are 0x01, so the filter compares only the lowest bit of bytes 0 and 1.
		// parse() still checks the whole indicator.
		frameBit.put(0, (byte)0x01);
		frameBit.put(1, (byte)0x01);

		ScanFilter beaconFilter = new ScanFilter.Builder()
				.setManufacturerData(BeaconParser.COMPANY_ID_APPLE, frameMask.array(), frameBit.array())
				.build();
		scanFilters = new ArrayList<>();
		scanFilters.add(beaconFilter);

		// Scan options for setting mode and such, use all default values.
		this.scanSettings = new ScanSettings.Builder().build();

		// Keyed by Beacon equality (uuid, major, minor), so a changed range hits the same entry.
		// The AtomicLong lets the timestamp be updated without another put.
		this.inRangeBeacons = new HashMap<>();

		this.beacons = new HashSet<Beacon>();
	}

	/**
	 * Blocks the calling thread for scanTimeMs. Stale beacons are dropped only once the scan has
	 * stopped, and no exit event is sent.
	 */
	@Override
	public void run() {

		try {

			// Start scanning for the device.
			if (!startScan()) {
				SLog.e(logTag, "Failed to start LE scan.");
			} else {
				SLog.d(logTag, "Scanning for LE bluetooth devices...");
			}

			// Scan for the configured number of milliseconds.
			SystemClock.sleep(scanTimeMs);

			// Remove any timed-out devices from the tracking.
			stopScan();
			// With the default timeout, a beacon last seen 130 s ago is removed; if seen again
			// later, it is reported as new.
			long timestamp = System.currentTimeMillis();
			Iterator<Map.Entry<Beacon, AtomicLong>> beacon = inRangeBeacons.entrySet().iterator();
			while (beacon.hasNext()) {
				Map.Entry<Beacon, AtomicLong> next = beacon.next();
				if (timestamp - next.getValue().get() > timeoutMs) {
					SLog.d(logTag, "Timing out beacon "+next.getKey());
					beacon.remove();
				}
			}

		} catch (Exception ex) {
			SLog.e(ex, logTag, "Unexpected error is BTLE scan: " + ex.getMessage());
		}
	}

	/**
	 * Lazily obtains the system LE scanner.
	 */
	private BluetoothLeScanner getScanner() {
		// Stays null if the Bluetooth service or adapter is absent. startScan() and stopScan() use
		// it directly, so run() then ends in its catch block.
		if (scanner == null) {
			BluetoothManager manager = (BluetoothManager) InternalSingleton.get().getApplication()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager != null) {
				BluetoothAdapter adapter = manager.getAdapter();
				if (adapter != null) {
					scanner = adapter.getBluetoothLeScanner();
				}
			}
		}
		return scanner;
	}

	/**
	 * Start the scan.
	 */
	protected boolean startScan() {
		// Always returns true; scan failures arrive through onScanFailed or as an exception.
		getScanner().startScan(scanFilters, scanSettings, scanCallback);
		return true;
	}

	/**
	 * Stop the scan.
	 */
	protected boolean stopScan() {
		getScanner().stopScan(scanCallback);
		return true;
	}

	private void processResult(ScanResult result) {
		// Process the BTLE scan result.

		ScanRecord record = result.getScanRecord();
		if (record != null) {

			SLog.d(logTag, "Detected "+record.getDeviceName()+" "+record.getAdvertiseFlags());

			byte[] mfrData = record.getManufacturerSpecificData(BeaconParser.COMPANY_ID_APPLE);
			if (mfrData != null) {

				Beacon beacon = parser.parse(mfrData);
				if (beacon != null) {

					SLog.d(logTag, "Found beacon: "+beacon.getUUID()+" "+beacon.getMajor()+" "+beacon.getMinor()+" "+beacon.getRange());
					long timestamp = System.currentTimeMillis();

					if (beaconUuids.contains(beacon.getUUID())) {

						// This is a beacon being monitored. If already in range, just update the
						// last-seen timestamp. If not, then it is a new beacon, alert the listener and record.
						AtomicLong lastSeen = inRangeBeacons.get(beacon);
						// The listener is told only once per beacon until the beacon times out.
						if (lastSeen == null) {
							SLog.d(logTag, "Notifying new beacon in range.");
							inRangeBeacons.put(beacon, new AtomicLong(timestamp));
							listener.newBeaconInRange(fenceId, beacon);
						} else {
							SLog.d(logTag, "Disregarding beacon already in range.");
							lastSeen.set(timestamp);
							// There is no "stay" notification.
						}
					}
					
					// Collects every parsed beacon, monitored or not. HashSet.add keeps the first
					// instance, so its range is the first reading.
					beacons.add(beacon);
				}
			}
		}
	}
	
}
