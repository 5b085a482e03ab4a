/*
 * Builds the acoustic settings command from the current preferences each time getMessage is
 * called, so the dongle gets the latest values. processMessage checks the dongle's two-byte reply.
 * A failed result is only logged, while a reply of the wrong length or command raises
 * MessageException.
 */
package com.torvovio.vario.dongle.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.exceptions.MessageException;
import com.torvovio.vario.fragments.preferences.AcousticPreferenceFragment;
import com.torvovio.vario.services.AcousticVarioService;

/**
 * Sends the dongle's acoustic settings, read from the preferences when the message is built:
 * [27, enabled (0/1), volume (1..3), theme (0..2), up threshold lo, hi, down threshold lo, hi].
 * The thresholds go out in cm/s as signed 16-bit values, least significant byte first. The reply
 * is command and result.
 */
public class AcousticSettingsMessage extends MessageBase implements IMessage
{
    private FbLogger logger = null;

    private Context context = null;

    public AcousticSettingsMessage(Context context)
    {
        super(context);

        logger = FbLogger.getLogger(context, AcousticSettingsMessage.class.getSimpleName());

        this.context = context;
    }

    @Override
    public byte[] getMessage() throws MessageException
    {
        logger.fine("Getting Acoustic Settings message");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = preferences.getBoolean(AcousticPreferenceFragment.PREF_DONGLE_ACOUSTIC_ENABLE, AcousticPreferenceFragment.DONGLE_ACOUSTIC_ENABLE_DEFAULT);
        // Volume and theme are stored as strings. A value that is not an integer makes parseInt
        // throw NumberFormatException, which is unchecked and is not turned into a
        // MessageException.
        int volume = Integer.parseInt(preferences.getString(AcousticPreferenceFragment.PREF_DONGLE_ACOUSTIC_VOLUME, AcousticPreferenceFragment.DONGLE_ACOUSTIC_VOLUME_DEFAULT));
        int theme = Integer.parseInt(preferences.getString(AcousticPreferenceFragment.PREF_ACOUSTIC_THEME_DONGLE, "3"));
        // Thresholds are read in m/s and rounded to cm/s: 0.25 gives 25 and -1.5 gives -150.
        int up = Math.round(preferences.getFloat(AcousticPreferenceFragment.PREF_ACOUSTIC_UP_THRESHOLD, AcousticVarioService.DEFAULT_ACOUSTIC_UP_THRESHOLD) * 100);
        int down = Math.round(preferences.getFloat(AcousticPreferenceFragment.PREF_ACOUSTIC_DOWN_THRESHOLD, AcousticVarioService.DEFAULT_ACOUSTIC_DOWN_THESHOLD) * 100);

        // Each int is cut to its low byte by the cast. For a threshold of -150 (0xFF6A) the two
        // bytes are 0x6A then 0xFF, since the arithmetic shift keeps the sign.
        return new byte[]{
                CommandType.ACOUSTIC_SETTINGS,
                (byte) (enabled ? 1 : 0),
                (byte) volume,
                (byte) theme,
                (byte) up,
                (byte) (up >> 8),
                (byte) down,
                (byte) (down >> 8)};
    }

    @Override
    public void processMessage(byte[] message) throws MessageException
    {
        if (message == null || message.length != 2) throw new MessageException("Acoustic Settings message must be 2 bytes");
        if (message[0] != CommandType.ACOUSTIC_SETTINGS) throw new MessageException("Expecting an Acoustic Settings");
        // A result other than SUCCESS is logged as a warning without throwing, so the call returns
        // normally.
        if (message[1] == CommandProtocol.SUCCESS)
        {
            logger.fine("Acoustic Settings returned success");
        }
        else
        {
            logger.warning("Acoustic Settings returned a fail");
        }
    }
}
