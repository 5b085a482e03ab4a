/*
 * Runs the dongle's start-up handshake and then its battery polling, one step for each alarm
 * broadcast. Each broadcast sends at most one message, in a fixed order: version name, serial,
 * version code, hardware version, then the acoustic settings, the filter settings, and after those
 * only battery level requests. Progress is kept in the default SharedPreferences. The four info
 * keys are only cleared here, so each request repeats on every tick until something stores a value
 * under that key. The two sent flags are set here after a send that does not throw.
 * enableMonitoring starts the ticks, and disableMonitoring stops them and by default clears
 * progress so the sequence restarts.
 */
package com.torvovio.vario.dongle.messaging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.services.IDongleService;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class DongleStatusMonitor extends BroadcastReceiver
{
    /**
     * Fast alarm interval in milliseconds used while the handshake runs. Once every step is done,
     * the first battery tick at this interval reschedules the alarm at DEFAULT.
     */
    public static final long START_UP = 250;

    /**
     * Steady battery polling interval in milliseconds.
     */
    public static final long DEFAULT = 3000;

    public static final int LOW_BATTERY_LEVEL = 15;

    /**
     * Intent extra holding the alarm interval in milliseconds. Its presence marks a broadcast that
     * came from enableMonitoring.
     */
    private static final String EXTRA_MONITORING_PERIOD = "monitoring_period";

    /**
     * Preference key for the boolean flag recording that the acoustic settings were sent.
     */
    private static final String ACOUSTIC_MESSAGE_SENT = "acoustic_message_sent";

    /**
     * Preference key for the boolean flag recording that the filter settings were sent.
     */
    private static final String FILTER_MESSAGE_SENT = "filter_message_sent";

    /**
     * Stays null after the no-argument constructor, so onReceive builds its own logger before
     * anything logs.
     */
    private FbLogger logger = null;

    /**
     * Used when the platform creates the receiver to deliver an alarm broadcast. It neither clears
     * status nor creates a logger.
     */
    public DongleStatusMonitor()
    {
    }

    /**
     * The logger must exist before clearDongleStatus runs, because that method logs.
     */
    public DongleStatusMonitor(Context context)
    {
        logger = new FbLogger(context, DongleStatusMonitor.class.getSimpleName());
        clearDongleStatus(context);
    }

    /**
     * The else-if chain means a tick does only the first unfinished step. For example, if the
     * version name and serial are stored but the version code is still -1, this tick sends only
     * the version code request. Once every step is done, a broadcast without the interval extra
     * does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        logger = new FbLogger(context, DongleStatusMonitor.class.getSimpleName());

        // May be null before the service is bound. Each send method then only logs, and the same
        // step is tried again on the next tick.
        IDongleService service = ((VarioApplication) context.getApplicationContext()).getService();

        if (!isVersionNameKnown(context))
        {
            logger.fine("Monitor requesting version name");
            sendVersionNameRequest(context, service);
        }
        else if (!isDongleSerialKnown(context))
        {
            logger.fine("Monitor requesting serial");
            sendDongleSerialRequest(context, service);
        }
        else if (!isVersionCodeKnown(context))
        {
            logger.fine("Monitor requesting version code");
            sendVersionCodeRequest(context, service);
        }
        else if (!isHardwareVersionKnown(context))
        {
            logger.fine("Monitor requesting hardware version");
            sendHardwareVersionRequest(context, service);
        }
        else if (!hasMessageBeenSent(context, ACOUSTIC_MESSAGE_SENT))
        {
            logger.fine("Monitor sending acoustic message");
            sendAcousticSetting(context, service);
        }
        else if (!hasMessageBeenSent(context, FILTER_MESSAGE_SENT))
        {
            logger.fine("Monitor sending filter message");
            sendFilterSetting(context, service);
        }
        else if (intent.hasExtra(EXTRA_MONITORING_PERIOD))
        {
            logger.fine("Monitor requesting battery level");
            sendBatteryLevelRequest(context, service);

            // if the period is set to start up, then update to the real schedule time; the same
            // PendingIntent is reused, so the new alarm replaces the start-up one
            if (intent.getLongExtra(EXTRA_MONITORING_PERIOD, -1) == START_UP)
            {
                enableMonitoring(context, DEFAULT);
            }
        }
    }

    /**
     * Only a missing or null value counts as unknown, so an empty string counts as known.
     */
    private boolean isVersionNameKnown(Context context)
    {
        boolean exists = true;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // unless we have a value, send a request to get the information.
        if (preferences.getString("pref_dongle_version_name", null) == null)
        {
            logger.fine("Version name is not known");

            exists = false;
        }

        return exists;
    }

    /**
     * Any negative code counts as unknown. clearDongleStatus writes -1, and 0 counts as known.
     */
    private boolean isVersionCodeKnown(Context context)
    {
        boolean exists = true;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // unless we have a value, send a request to get the information.
        if (preferences.getInt("pref_dongle_version_code", -1) < 0)
        {
            logger.fine("Version code is not known");

            exists = false;
        }

        return exists;
    }

    /**
     * Same null test as the version name, applied to the serial key.
     */
    private boolean isDongleSerialKnown(Context context)
    {
        boolean exists = true;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // unless we have a serial, send a new request to get it
        if (preferences.getString("pref_dongle_serial", null) == null)
        {
            logger.fine("Serial is not known");

            exists = false;
        }

        return exists;
    }

    /**
     * Same null test, applied to the hardware version key.
     */
    private boolean isHardwareVersionKnown(Context context)
    {
        boolean exists = true;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // unless we have a value, send a request to get the hardware version
        if (preferences.getString("pref_hardware_version_name", null) == null)
        {
            logger.fine("Hardware version is not known");

            exists = false;
        }

        return exists;
    }

    /**
     * Resets every step so the next ticks start again from the version name request. It also
     * clears the bootloader version name, which onReceive does not check. commit writes
     * synchronously, so a tick that follows sees the reset values; putString with null removes the
     * key.
     */
    private void clearDongleStatus(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("pref_dongle_version_name", null);
        editor.putInt("pref_dongle_version_code", -1);
        editor.putString("pref_dongle_serial", null);
        logger.fine("Clearing hardware version");
        editor.putString("pref_hardware_version_name", null);
        editor.putString("pref_bootloader_version_name", null);

        editor.commit();

        setMessageSent(context, ACOUSTIC_MESSAGE_SENT, false);
        setMessageSent(context, FILTER_MESSAGE_SENT, false);
    }


    /**
     * Request code 0, the same explicit component and FLAG_UPDATE_CURRENT yield the same
     * PendingIntent each call, with its extra replaced. setRepeating therefore replaces any
     * earlier alarm for it instead of adding a second one. The first broadcast is due at once, and
     * RTC alarms do not wake the device. Keep the returned PendingIntent: disableMonitoring needs
     * it to cancel.
     */
    public PendingIntent enableMonitoring(Context context, long interval)
    {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, DongleStatusMonitor.class);
        intent.putExtra(EXTRA_MONITORING_PERIOD, interval);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // set the alarm based on the received time
        alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, alarmIntent);

        // Each field subtracts the larger units already shown. For example, 5400000 ms gives "1
        // hour(s), 30 min, 0 sec" and 3000 gives "0 hour(s), 0 min, 3 sec". The conversions
        // truncate, so START_UP (250) shows as 0 sec.
        String humanReadableInterval = String.format("%d hour(s), %d min, %d sec",
                TimeUnit.MILLISECONDS.toHours(interval),
                TimeUnit.MILLISECONDS.toMinutes(interval) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(interval)),
                TimeUnit.MILLISECONDS.toSeconds(interval) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(interval))
        );

        logger.fine("Battery monitoring schedule set to occur every " + humanReadableInterval);
        return alarmIntent;
    }

    /**
     * Always clears status, so the next enableMonitoring restarts the handshake.
     */
    public void disableMonitoring(Context context, PendingIntent alarmIntent)
    {
        disableMonitoring(context, alarmIntent, true);
    }

    /**
     * With clearStatus false the stored info and sent flags survive, so re-enabling goes straight
     * back to battery polling.
     */
    public void disableMonitoring(Context context, PendingIntent alarmIntent, boolean clearStatus)
    {
        logger.fine("Disabling battery monitoring");

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);

        if (clearStatus)
        {
            clearDongleStatus(context);
        }

        logger.fine("Battery monitoring disabled");
    }

    /**
     * Every send method follows this pattern. A null service or a send that throws is only logged,
     * never rethrown, so the alarm tick itself never fails on it.
     */
    public void sendBatteryLevelRequest(Context context, IDongleService service)
    {
        if (service != null)
        {
            IMessage message = new BatteryPercentageMessage(context);
            try
            {
                service.sendMessage(message);
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Failed to send battery level request", ex);
            }
        }
        else
        {
            logger.fine("Could not send battery level request as service is still null");
        }
    }

    public void sendVersionNameRequest(Context context, IDongleService service)
    {
        if (service != null)
        {
            IMessage message = new VersionNameMessage(context);
            try
            {
                service.sendMessage(message);
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Failed to send version name request", ex);
            }
        }
        else
        {
            logger.fine("Could not send version name request as service is still null");
        }
    }

    public void sendVersionCodeRequest(Context context, IDongleService service)
    {
        if (service != null)
        {
            IMessage message = new VersionCodeMessage(context);
            try
            {
                service.sendMessage(message);
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Failed to send version code request", ex);
            }
        }
        else
        {
            logger.fine("Could not send version code request as service is still null");
        }
    }

    public void sendDongleSerialRequest(Context context, IDongleService service)
    {
        if (service != null)
        {
            // now get the serial
            IMessage message = new DongleSerialMessage(context);
            try
            {
                service.sendMessage(message);
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Failed to send dongle serial request", ex);
            }
        }
        else
        {
            logger.fine("Could not dongle serial request as service is still null");
        }
    }

    public void sendHardwareVersionRequest(Context context, IDongleService service)
    {
        if (service != null)
        {
            IMessage message = new DongleHardwareVersionMessage(context);
            try
            {
                service.sendMessage(message);
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Failed to send hardware version request", ex);
            }
        }
        else
        {
            logger.fine("Could not send hardware version request as service is still null");
        }
    }

    /**
     * The flag is set only after sendMessage returns normally. A throw leaves it false, so the
     * next tick resends the settings.
     */
    public void sendAcousticSetting(Context context, IDongleService service)
    {
        if (service != null)
        {
            IMessage message = new AcousticSettingsMessage(context);
            try
            {
                service.sendMessage(message);
                setMessageSent(context, ACOUSTIC_MESSAGE_SENT, true);
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Failed to send acoustic settings", ex);
            }
        }
        else
        {
            logger.fine("Could not send acoustic settings as service is still null");
        }
    }

    /**
     * Same rule as the acoustic settings: the flag is set only after a send that does not throw.
     */
    public void sendFilterSetting(Context context, IDongleService service)
    {
        if (service != null)
        {
            IMessage message = new FilterAveragerMessage(context);
            try
            {
                service.sendMessage(message);
                setMessageSent(context, FILTER_MESSAGE_SENT, true);
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Failed to send filter averager settings", ex);
            }
        }
        else
        {
            logger.fine("Could not send filter averager setting as service is still null");
        }
    }

    /**
     * commit writes synchronously, so the next tick's hasMessageBeenSent sees the new flag.
     */
    private void setMessageSent(Context context, String messageType, boolean sent)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(messageType, sent);
        editor.commit();
    }

    /**
     * A missing key reads as false, meaning not yet sent.
     */
    private boolean hasMessageBeenSent(Context context, String messageType)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(messageType, false);
    }
}
