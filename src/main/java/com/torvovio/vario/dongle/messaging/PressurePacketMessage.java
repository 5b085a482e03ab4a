/*
 * Decodes pressure packets from the dongle into pressure, altitude and lift, keeps a time-windowed
 * lift average, and hands each reading to updateNewValues, which stores it while a flight is in
 * progress and broadcasts it inside and outside the app. Shared preferences supply the averaging
 * window, unit converters, user offsets and whether GPS data is recorded, and changes arrive
 * through onSharedPreferenceChanged. A GPS listener keeps the shared location field current so
 * each stored row can carry the latest fix. A status receiver starts a one-shot license check when
 * a connection is reported and resets it on disconnect, and the isLicensed flag it maintains
 * decides whether readings are published at all. destroy must be called to unregister the status
 * and location listeners.
 */
package com.torvovio.vario.dongle.messaging;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.licensing.TorvoVioLicenseManager;
import com.torvovio.vario.broadcasts.CellStatusBroadcasts;
import com.torvovio.vario.converters.IUnitFactory;
import com.torvovio.vario.converters.UnitProvider;
import com.torvovio.vario.exceptions.MessageException;
import com.torvovio.vario.flights.FlightManager;
import com.torvovio.vario.fragments.preferences.GpsPreferenceFragment;
import com.torvovio.vario.fragments.preferences.VarioPreferenceFragment;
import com.torvovio.vario.gps.GpsLocation;
import com.torvovio.vario.storage.Measurement;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class PressurePacketMessage extends MessageBase implements IMessage, SharedPreferences.OnSharedPreferenceChangeListener
{
	private FbLogger logger = null;
	
	private final Context context;
	/**
	 * Consulted for every packet to decide whether the reading is written to the measurement
	 * store.
	 */
	private final FlightManager flightManager;
	/**
	 * Convert lift and altitude into the user's units for broadcasts; rebuilt when the unit
	 * preferences change.
	 */
	private IUnitFactory liftUnitFactory = null;
	private IUnitFactory altitudeUnitFactory = null;
	
	// Used to store the lift averager
	private ArrayList<LiftAverage> liftAverage = null;
	/**
	 * Averaging window in milliseconds; 0 turns averaging off so the instantaneous lift is
	 * reported as the average.
	 */
	private long averagePeriod = 0;
    /**
     * Cap on stored samples. 240 entries span 60 seconds only if packets arrive four times a
     * second, so a longer window is in effect limited by this count.
     */
    private static final int MAX_ARRAY_SIZE = 240;
    private static final int SAMPLE_RATE_PER_SECOND = 4;
	
    private CellStatusReceiver connectionStatusReceiver = null;
    private LocationManager locationManager = null;
    private GpsLocationReceiver gpsLocationReceiver = null;
    /**
     * Latest fix, written by the GpsLocationReceiver callbacks and read by updateNewValues when a
     * row is stored.
     */
    private GpsLocation location = null;
    /**
     * Decides whether stored rows carry GPS fields or zeros; updateLocationSetting keeps it in
     * step with the listener registration.
     */
    private boolean recordingLocation = GpsPreferenceFragment.DEFAULT_GPS_ENABLED;

    private Timer licenseCheckTimer = null;
    private TimerTask licenseCheck = null;
    /**
     * Stops the status receiver from scheduling a second check while one is pending; cleared when
     * the check runs or the connection drops.
     */
    private boolean isLicenseTimerRunning = false;
    /**
     * Delay before the single license check runs: 1000 * 60 * 5 = 300000 ms.
     */
    private static final int TRIAL_PERIOD = 1000 * 60 * 5; // 5 minutes
    
    /**
     * Starts true so readings flow until a check fails; while false, processMessage broadcasts an
     * unlicensed status instead of the reading.
     */
    private boolean isLicensed = true;
    
    // 1000ms = 1s
    private static final int ONE_SECOND = 1000;

	/**
	 * Reads the averaging window once here (seconds times ONE_SECOND, so 3 becomes 3000 ms), then
	 * registers for preference changes, status broadcasts and, if enabled, GPS, so the object is
	 * listening as soon as it is built.
	 */
	public PressurePacketMessage(Context context)
	{
		super(context);
		this.context = context;
		logger = FbLogger.getLogger(context, PressurePacketMessage.class.getSimpleName());

		flightManager = new FlightManager(context);
		liftUnitFactory = UnitProvider.getLiftUnitFactory(context);
		altitudeUnitFactory = UnitProvider.getAltitudeUnitFactory(context);
		
		liftAverage = new ArrayList<LiftAverage>();
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        gpsLocationReceiver = new GpsLocationReceiver();
        location = new GpsLocation();
		
		// Set the average
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		averagePeriod = sharedPreferences.getInt("preference_lift_averager", VarioPreferenceFragment.DEFAULT_LIFT_AVERAGER) * ONE_SECOND;

		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
		
		// Connection status
		registerCellStatusReceiver();
		
		// Location
		updateLocationSetting();
	}

	/**
	 * Nothing is requested from the dongle because pressure packets only arrive, so callers get
	 * null.
	 */
	public byte[] getMessage() throws MessageException
	{
		// There is no message for this to send
		return null;
	}

	public void processMessage(byte[] message) throws MessageException
	{
		// A pressure packet message looks like this:
		// Byte	0	Header (16)
		// Byte	1	Status
		// Byte 2-5	Pressure Raw
		// Byte 10-13	Altitude Raw (meters)
		// Byte 14-17	Lift

		// The lift bytes at 14-17 are the last ones read, so a packet needs at least 18 bytes.
		if (message == null || message.length < 18) throw new MessageException("Message must be at least 18 bytes");
		// Header and status are checked before any decoding, so a wrong or failed packet never
		// reaches the averager.
		if (message[0] != CommandType.PRESSURE_PACKET) throw new MessageException("Expecting a Pressure Packet Message");
		if (message[1] != CommandProtocol.SUCCESS) throw new MessageException("Pressure Packet message returned failure");
		
		// Longer packets are still decoded; only the first 18 bytes are read.
		if (message.length > 32) logger.warning("Was only expecting 32 bytes, received more");

		// getBytes reverses the four bytes before conversion. Dividing by 100 keeps two decimals,
		// so a raw value of 101325 gives 1013.25.
		long pressureRaw = ByteConverter.fourBytesToLong(getBytes(2, 4, message), 0);
		double pressure = pressureRaw / 100.0;
		
		// Lift is sent as a float
		byte[] liftBytes = getBytes(14, 4, message);
		// getBytes reversed the bytes, so the default big-endian ByteBuffer reads the field as
		// little-endian: packet bytes 00 00 80 3F become 3F 80 00 00, which is 1.0f.
		ByteBuffer buffer = ByteBuffer.wrap(liftBytes);
		double lift = buffer.getFloat();
		
		// Averaged on every packet, even when unlicensed, so the window stays filled. Samples are
		// stamped with the current time, not a time from the packet.
		double averageLift = addAndAverage(new LiftAverage(System.currentTimeMillis(), lift), liftAverage, averagePeriod);
		
		byte[] altitudeBytes = getBytes(10, 4, message);
		buffer = ByteBuffer.wrap(altitudeBytes);
		double altitude = buffer.getFloat();
		
		// Apply adjustments by user
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Offsets are read on every packet so a changed value applies at once. Both default to 0,
		// and the raw values are still passed on alongside the adjusted ones.
		float pressureAdjustment = sharedPreferences.getFloat("pressure_adjustment_value", 0.0F);
		double adjustedPressure = pressure + pressureAdjustment;
		float altitudeAdjustment = sharedPreferences.getFloat("altitude_adjustment_value", 0.0F);
		double adjustedAltitude = altitude + altitudeAdjustment;
		
		// When unlicensed the reading is dropped, and a status with no serial and SERIAL_ALLOWED
		// set to false is broadcast instead.
		if (isLicensed)
		{
    		// Store value in db
    		// Broadcast event so others can process the values
    		updateNewValues(pressure, adjustedPressure, altitude, adjustedAltitude, lift, averageLift);
		}
		else broadcastLicenseStatus(null, false);
	}
	
	/**
	 * Returns the mean of every sample newer than now minus period, inserting the new sample first
	 * so the list stays newest-first. With period 2000 ms and samples 3.0 at now, 1.0 at now-1500
	 * and 5.0 at now-2500, the cutoff is now-2000 and the result is (3.0 + 1.0) / 2 = 2.0. A
	 * period of 0 returns the new lift and leaves the list untouched.
	 */
	private double addAndAverage(LiftAverage newLift, ArrayList<LiftAverage> averageLift, long period)
	{
		double averageLiftValue = 0;
		
		if (period == 0)
		{
			averageLiftValue = newLift.lift;
		}
		else
		{
			averageLift.add(0, newLift);
			
			// Calculate new average between cutoff and now
			long cutoff = System.currentTimeMillis() - period;
			
			double liftTotal = 0;
			int liftCount = 0;

			// Sum the values newer than the cutoff
			for (LiftAverage eachLift : averageLift)
			{
				// The comparison is strict, so a sample exactly one period old is left out.
				if (eachLift.time > cutoff)
				{
					liftTotal += eachLift.lift;
					liftCount++;
				}
			}
			
			// We want to stop the array size from growing to large
			while (averageLift.size() > MAX_ARRAY_SIZE)
			{
				// Trimming runs after summing, so up to 241 samples can count toward this average.
				// Removing from the end drops the oldest samples because new ones go in at index
				// 0.
				averageLift.remove(averageLift.size() - 1);
			}
			
			// Calculate average
			if (liftTotal != 0 && liftCount > 0) averageLiftValue = liftTotal / liftCount;
		}
		
		return averageLiftValue;
	}

	/**
	 * Copies length bytes from start in reverse order, so the big-endian readers that follow treat
	 * the field as little-endian; bytes A B C D at 10..13 come back as D C B A. start + length
	 * must not exceed the array length.
	 */
	private byte[] getBytes(int start, int length, byte[] array)
	{
		byte[] myBytes = new byte[length];
		int loopEnd = start + length;
		int offset = length - 1;
		for (int i = start; i < loopEnd; i++)
		{
			myBytes[offset] = array[i];
			offset--;
		}
		return myBytes;
	}
	
	/**
	 * Writes a measurement row only while a flight is in progress, but broadcasts every reading
	 * either way. The row stores the adjusted altitude under altitude and the instantaneous lift;
	 * the average is only broadcast.
	 */
	private void updateNewValues(double pressure, double pressureAdjusted, 
								double altitude, double altitudeAdjusted, 
								double lift, double averageLift)
	{
		long now = System.currentTimeMillis();
		
		if (flightManager.isFlightInProgress()) 
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("pressure_raw", pressure);
			contentValues.put("pressure_adjusted", pressureAdjusted);
			contentValues.put("altitude", altitudeAdjusted);
			contentValues.put("lift", lift);
			contentValues.put("recorded_at", now);
			
			// The location fields hold whatever the GPS callbacks last wrote, which may be old if
			// no fix has arrived since. With GPS off, zeros and an empty ID string keep the
			// columns filled.
			if (recordingLocation)
			{
				contentValues.put("latitude", location.latitude);
				contentValues.put("longitude", location.longitude);
				contentValues.put("gps_accuracy", location.accuracy);
				contentValues.put("gps_altitude", location.altitude);
				contentValues.put("satellite_count", location.satelliteCount);
				contentValues.put("satellite_ids", location.satelliteIds);
				contentValues.put("speed", location.speed);
			}
			else
			{
				contentValues.put("latitude", 0);
				contentValues.put("longitude", 0);
				contentValues.put("gps_accuracy", 0);
				contentValues.put("gps_altitude", 0);
				contentValues.put("satellite_count", 0);
				contentValues.put("satellite_ids", "");
				contentValues.put("speed", 0);
			}
			
			ContentResolver contentResolver = context.getContentResolver();
			// A null URI means the provider did not insert the row; the reading is still broadcast
			// below.
			Uri insertUri = contentResolver.insert(Measurement.CONTENT_URI, contentValues);
			
			if (insertUri != null) logger.fine("Value inserted at " + insertUri.toString());
			else logger.warning("Could not insert value");
		}
		
		// Broadcast to local app
		Intent internalIntent = new Intent();
		// The in-app broadcast carries raw and adjusted values plus the average, converted to the
		// current units at send time.
		internalIntent.setAction("com.torvovio.vario.intent.action.MEASUREMENT");
		internalIntent.putExtra("com.torvovio.vario.intent.extra.RECORDED_AT", now);
		internalIntent.putExtra("com.torvovio.vario.intent.extra.RAW_PRESSURE", pressure);
		internalIntent.putExtra("com.torvovio.vario.intent.extra.ADJUSTED_PRESSURE", pressureAdjusted);
		internalIntent.putExtra("com.torvovio.vario.intent.extra.RAW_ALTITUDE", this.altitudeUnitFactory.getAltitude(altitude));
		internalIntent.putExtra("com.torvovio.vario.intent.extra.ADJUSTED_ALTITUDE", this.altitudeUnitFactory.getAltitude(altitudeAdjusted));
		internalIntent.putExtra("com.torvovio.vario.intent.extra.LIFT", this.liftUnitFactory.getLift(lift));
		internalIntent.putExtra("com.torvovio.vario.intent.extra.AVERAGE_LIFT", this.liftUnitFactory.getLift(averageLift));
		
		broadcastIntent(internalIntent);
		
		// Broadcast to external apps
		Intent externalIntent = new Intent();
		// This intent goes through context.sendBroadcast and can reach other apps. It carries only
		// the adjusted altitude, the instantaneous lift and the unit names needed to read them.
		externalIntent.setAction("com.torvovio.vario.intent.action.MEASUREMENT");
		externalIntent.putExtra("com.torvovio.vario.intent.extra.ALTITUDE", this.altitudeUnitFactory.getAltitude(altitudeAdjusted));
		externalIntent.putExtra("com.torvovio.vario.intent.extra.LIFT", this.liftUnitFactory.getLift(lift));
		externalIntent.putExtra("com.torvovio.vario.intent.extra.ALTITUDE_UNITS", this.altitudeUnitFactory.getAltitudeUnits());
		externalIntent.putExtra("com.torvovio.vario.intent.extra.LIFT_UNITS", this.liftUnitFactory.getLiftUnits());

		context.sendBroadcast(externalIntent);
	}
	
	/**
	 * One timestamped lift sample for the averaging window; time is in milliseconds from
	 * System.currentTimeMillis.
	 */
	private class LiftAverage
	{
		public Long time;
		public Double lift;
		
		public LiftAverage(long time, double lift)
		{
			this.time = time;
			this.lift = lift;
		}
	}

	/**
	 * Only these four keys are handled, and any other key is ignored. A missing averager key here
	 * gives 0, which turns averaging off.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("preference_lift_averager"))
		{
			averagePeriod = sharedPreferences.getInt(key, 0) * ONE_SECOND;
			logger.fine("New average period detected of " + averagePeriod);
		}
		else if (key.equals("preference_lift_units"))
		{
			liftUnitFactory = UnitProvider.getLiftUnitFactory(context);
		}
		else if (key.equals("preference_altitude_units"))
		{
			altitudeUnitFactory = UnitProvider.getAltitudeUnitFactory(context);
		}
		else if (key.equals("preference_gps_enable"))
		{
			updateLocationSetting();
		}
	}
	
	/**
	 * Registers or unregisters the GPS listener to match the preference and sets recordingLocation
	 * to agree, so rows carry GPS fields only while updates are requested.
	 */
	private void updateLocationSetting()
	{
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPreferences.getBoolean("preference_gps_enable", GpsPreferenceFragment.DEFAULT_GPS_ENABLED))
    	{
    		registerLocationReceiver();
    		recordingLocation = true;
    	}
    	else
    	{
    		unregisterLocationReceiver();
    		recordingLocation = false;
    	}
	}
	
	/**
	 * Schedules one check on a new Timer thread after TRIAL_PERIOD. The check marks the connection
	 * unlicensed if no dongle serial is stored, if the license key is missing or empty, or if the
	 * serial in the key differs after trimming; otherwise isLicensed keeps its current value. It
	 * then broadcasts the result and a connected or unauthorised connection state, and clears
	 * isLicenseTimerRunning so a later status can start another check.
	 */
	private void startLicenseTimer()
	{
	    logger.fine("Starting license timer");
	    licenseCheckTimer = new Timer();
	    licenseCheck = new TimerTask()
	    {
	        public void run()
	        {
	            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PressurePacketMessage.this.context);
	            String dongleSerialNumber = sharedPreferences.getString("pref_dongle_serial", null);
	           
	            String serialFromKey = null;
	            
	            if (dongleSerialNumber != null)
	            {
	                TorvoVioLicenseManager torvoVioLicenseManager = new TorvoVioLicenseManager(PressurePacketMessage.this.context);
	                String licenseKey = torvoVioLicenseManager.getLicenseKey();

	                if (licenseKey == null || licenseKey.length() == 0)
	                {
	                    isLicensed = false;
	                }
	                else
	                {
	                    serialFromKey = torvoVioLicenseManager.getSerialFromKey(licenseKey);
	                    if (!dongleSerialNumber.trim().equals(serialFromKey.trim()))
	                    {
	                        isLicensed = false;
	                    }
	                }
	                
	                logger.fine("Comparing " + dongleSerialNumber + " to " + serialFromKey + " result is " + isLicensed);
	            }
	            else
	            {
	                isLicensed = false;
	            }
	            
	            broadcastLicenseStatus(dongleSerialNumber, isLicensed);

	            // Broadcast the connection state so the user is informed
	            String connectionState = "connected";
	            
	            if (!isLicensed)
	            {
	                connectionState = "unauthorised";
	            }
	            
	            CellStatusBroadcasts.broadcastConnectionState(PressurePacketMessage.this.context.getApplicationContext(), connectionState, 1);
	            logger.fine("Bluetooth connection state changed to " + connectionState);
	            isLicenseTimerRunning = false;
	        }
	    };
	    
	    // The flag is set after scheduling, which is enough because the task cannot run before
	    // TRIAL_PERIOD has passed.
	    licenseCheckTimer.schedule(licenseCheck, TRIAL_PERIOD);
	    isLicenseTimerRunning = true;
	}
	
	/**
	 * Sends a STATUS intent. The serial extra is added only when it is known, while SERIAL_ALLOWED
	 * is always present.
	 */
	private void broadcastLicenseStatus(String serialNumber, boolean isValid)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.torvovio.vario.intent.action.STATUS");
        if (serialNumber != null)
            statusIntent.putExtra("com.torvovio.vario.intent.extra.SERIAL", serialNumber);
        statusIntent.putExtra("com.torvovio.vario.intent.extra.SERIAL_ALLOWED", isValid);
        broadcastIntent(statusIntent);
    }
	
	/**
	 * Drives the license check from connection status: disconnected cancels any pending check and
	 * resets isLicensed to true, while any other state starts a check unless one is pending. A
	 * SERIAL_ALLOWED extra is applied afterwards, so an intent carrying both extras leaves its
	 * SERIAL_ALLOWED value in isLicensed.
	 */
	private class CellStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.hasExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS"))
            {
                String connectionState = intent.getStringExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS"); 
                
                // Stop the timer when disconnected
                if (connectionState.equals("disconnected"))
                {
                    logger.fine("Stopping license timer");
                    if (licenseCheckTimer != null)
                    {
                        licenseCheckTimer.cancel();
                        licenseCheckTimer.purge();
                    }
                    isLicenseTimerRunning = false;
                    // Set the license status back to licensed
                    // until the next connection is checked
                    isLicensed = true;
                }
                else
                {
                    if (!isLicenseTimerRunning)
                    {
                        // Start the timer
                        startLicenseTimer();
                    }
                }
            }
            
            // Take the license status from the broadcast
            if (intent.hasExtra("com.torvovio.vario.intent.extra.SERIAL_ALLOWED"))
            {
                isLicensed = intent.getBooleanExtra("com.torvovio.vario.intent.extra.SERIAL_ALLOWED", false);
            }
        }
    }
	
	/**
	 * Listens on the local broadcast manager for STATUS intents, the action that carries both the
	 * connection state and SERIAL_ALLOWED.
	 */
	private void registerCellStatusReceiver()
    {
        logger.fine("Registering for cell status messages");
        IntentFilter cellStatusFilter = new IntentFilter("com.torvovio.vario.intent.action.STATUS");
        connectionStatusReceiver = new CellStatusReceiver();
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(connectionStatusReceiver, cellStatusFilter);
    }
	
    private void registerLocationReceiver()
    {
        logger.fine("Registering for location messages");
        // Requests GPS updates with no minimum interval but at least 5 metres of movement, and
        // adds a status listener so satellite data arrives too.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5, gpsLocationReceiver);
        locationManager.addGpsStatusListener(gpsLocationReceiver);
    }
    
    private void unregisterCellStatusReceiver()
    {
        logger.fine("Unregistering for cell status messages");       
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(connectionStatusReceiver);
    }
    
    private void unregisterLocationReceiver()
    {
        logger.fine("Unregistering for location messages");
        locationManager.removeUpdates(gpsLocationReceiver);
        locationManager.removeGpsStatusListener(gpsLocationReceiver);
    }
    
    /**
     * Stops both listeners; it must be called when this object is discarded, since the constructor
     * registered them.
     */
    public void destroy()
    {
        unregisterCellStatusReceiver();
        unregisterLocationReceiver();
    }

	// Used to obtain the location of the user
	private class GpsLocationReceiver implements LocationListener, GpsStatus.Listener
	{
		/**
		 * Copies position, accuracy, altitude and speed into the shared location;
		 * onGpsStatusChanged fills the satellite fields separately.
		 */
		@Override
		public void onLocationChanged(Location newLocation)
		{
			PressurePacketMessage.this.location.latitude = newLocation.getLatitude();
			PressurePacketMessage.this.location.longitude = newLocation.getLongitude();
			PressurePacketMessage.this.location.accuracy = newLocation.getAccuracy();
			PressurePacketMessage.this.location.altitude = newLocation.getAltitude();
			PressurePacketMessage.this.location.speed = newLocation.getSpeed();
			
			logger.fine("Location changed to " + newLocation.toString());
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		/**
		 * Recounts the satellites used in the current fix on every status event. Their PRNs are
		 * written as zero-padded two-digit numbers joined without separators, so PRNs 5 and 12
		 * give 0512. With none in use, the count is 0 and the string is empty.
		 */
		@Override
		public void onGpsStatusChanged(int event)
		{
			GpsStatus status = locationManager.getGpsStatus(null);
			Iterable<GpsSatellite> satellites = status.getSatellites();
			Iterator<GpsSatellite> satellitesIterator = satellites.iterator();
			int count = 0;
			String satelliteIds = "";
			
			while (satellitesIterator.hasNext())
			{
				GpsSatellite satellite = satellitesIterator.next();
				if (satellite.usedInFix())
				{
					count ++;
					satelliteIds += String.format("%02d", satellite.getPrn());
				}
			}
			
			PressurePacketMessage.this.location.satelliteCount = count;
			PressurePacketMessage.this.location.satelliteIds = satelliteIds;
			
			logger.fine("Satellite count changed to " + Integer.toString(count));
			logger.fine("Satellite IDs " + satelliteIds);
		}
	}
}
