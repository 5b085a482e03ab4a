/*
 * Shows the dongle's status and license key as a preference screen, and hosts the dialogs for
 * entering a license key and choosing a Bluetooth device. onCreate fills each row from the
 * application's service, cached shared preferences and the license manager. Live updates then
 * arrive through a local STATUS broadcast receiver registered from onResume to onPause, and
 * through a bond-state receiver registered on the application context until onDestroy. The static
 * logger and managers are set in onCreate and read by the nested static dialogs, so this fragment
 * must be created before any dialog is shown. The license dialogs pass their message to each other
 * through static fields, and the device dialog keeps its list, adapter and discovery receiver in
 * static fields shared with refreshList.
 */
package com.torvovio.vario.fragments.preferences;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.licensing.TorvoVioLicenseManager;
import com.torvovio.vario.R;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.bluetooth.BluetoothListComparator;
import com.torvovio.vario.bluetooth.BluetoothListItem;
import com.torvovio.vario.bluetooth.BluetoothManager;
import com.torvovio.vario.services.IDongleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@TargetApi(11)
public class DonglePreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keys of rows declared in R.xml.dongle_preferences; each findPreference call below assumes
     * the key exists in that XML, since the returned Preference is used without a null check.
     */
    private static final String DONGLE_BATTERY_LEVEL = "preference_dongle_battery_level";
    private static final String DONGLE_SOFTWARE_VERSION_NAME = "preference_dongle_software_version_name";
    private static final String DONGLE_SERIAL_NUMBER = "preference_dongle_serial_number";
    private static final String DONGLE_HARDWARE_VERSION_NAME = "preference_dongle_hardware_version_name";
    private static final String DONGLE_BOOTLOADER_VERSION_NAME = "preference_dongle_bootloader_version_name";
    private static final String DONGLE_LICENSE_KEY = "preference_dongle_license_key";

    /**
     * Static so the nested static DialogFragments can reach them; they are replaced each time
     * onCreate runs, and stay null until it has run once.
     */
    private static FbLogger logger = null;
    private static BluetoothManager bluetoothManager = null;
    private static TorvoVioLicenseManager licenseManager = null;

    /**
     * Registered on the application context in onCreate and unregistered in onDestroy, so it spans
     * the whole retained lifetime rather than one resume cycle.
     */
    private BluetoothDeviceConnectedReceiver bluetoothDeviceConnectedReceiver = null;

    /**
     * Recreated on every onResume and unregistered on every onPause, so this field always holds
     * the instance registered most recently.
     */
    private CellStatusReceiver connectionStatusReceiver = null;

    /**
     * Name of the extra looked for on the hosting activity's launch intent; its presence alone
     * opens the license entry dialog, and its value is never read.
     */
    public static final String SHOW_LICENSE_ENTRY_DIALOG = "show_license_entry_dialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is kept across configuration changes, so onCreate and onDestroy run once
        // per fragment rather than once per activity.
        setRetainInstance(true);

        logger = new FbLogger(getActivity(), DonglePreferenceFragment.class.getSimpleName());
        bluetoothManager = new BluetoothManager(getActivity());
        licenseManager = new TorvoVioLicenseManager(getActivity());

        addPreferencesFromResource(R.xml.dongle_preferences);

        IDongleService service = ((VarioApplication) getActivity().getApplication()).getService();
        Integer batteryLevel = ((VarioApplication) getActivity().getApplication()).getDongleBatteryLevel();
        // Only the exact state "connected" shows a percentage; a null service or a null cached
        // level both give the not-connected summary.
        updateBatteryLevelDisplay(service != null && service.getConnectionState().equals("connected"), batteryLevel);

        bluetoothDeviceConnectedReceiver = new BluetoothDeviceConnectedReceiver();
        // Bond state changes are system broadcasts, so this receiver goes through the application
        // rather than LocalBroadcastManager; this retained fragment outlives each activity.
        IntentFilter bluetoothDeviceConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        getActivity().getApplicationContext().registerReceiver(bluetoothDeviceConnectedReceiver, bluetoothDeviceConnectedFilter);

        refreshLicenseKey();

        // These cached values fill the rows until the dongle sends fresh ones through the STATUS
        // broadcast; a missing key leaves the XML's default summary in place.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String versionName = sharedPrefs.getString("pref_dongle_version_name", null);
        if (versionName != null) {
            Preference preference = getPreferenceScreen().findPreference(DONGLE_SOFTWARE_VERSION_NAME);
            preference.setSummary(versionName);
        }

        String hardwareVersionName = sharedPrefs.getString("pref_hardware_version_name", null);
        if (hardwareVersionName != null) {
            Preference preference = getPreferenceScreen().findPreference(DONGLE_HARDWARE_VERSION_NAME);
            preference.setSummary(hardwareVersionName);
        }

        String bootloaderVersionName = sharedPrefs.getString("pref_bootloader_version_name", null);
        if (bootloaderVersionName != null) {
            Preference preference = getPreferenceScreen().findPreference(DONGLE_BOOTLOADER_VERSION_NAME);
            preference.setSummary(bootloaderVersionName);
        }

        String serial = sharedPrefs.getString("pref_dongle_serial", null);
        if (serial != null) {
            Preference preference = getPreferenceScreen().findPreference(DONGLE_SERIAL_NUMBER);
            preference.setSummary(serial);
        }

        if (service != null) {
            // Unlike the battery check above, any state other than "disconnected" enables the
            // rows, so a state such as "connecting" enables them while the battery row still reads
            // as not connected.
            updateConnectedStatus(!service.getConnectionState().equals("disconnected"));
        } else {
            updateConnectedStatus(false);
        }

        // Each onCreate checks the activity's launch intent, so the dialog opens only when the
        // fragment is first created, not on each resume.
        if (getActivity().getIntent().hasExtra(DonglePreferenceFragment.SHOW_LICENSE_ENTRY_DIALOG)) {
            ShowLicenseEntryDialog dialog = ShowLicenseEntryDialog.newInstance();
            dialog.setMessage(getString(R.string.pref_dongle_dialog_enter_new_license_key_summary));
            // setMessage stores the text in a static field, so it must be called before show for
            // onCreateDialog to pick it up.
            dialog.show(getActivity().getFragmentManager(), getTag());
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = false;

        // Returning true for the two keys handled here keeps the framework from handling these
        // clicks as well; all other keys go to the default handling.
        if (preference.getKey().equals("preference_dongle_find_dongle")) {
            ShowDevicesDialog.newInstance().show(getActivity().getFragmentManager(), getTag());
            handled = true;
        } else if (preference.getKey().equals(DONGLE_LICENSE_KEY)) {
            ShowLicenseEntryDialog dialog = ShowLicenseEntryDialog.newInstance();
            dialog.setMessage(getString(R.string.pref_dongle_dialog_update_license_key_summary));
            dialog.show(getActivity().getFragmentManager(), getTag());
            handled = true;
        } else {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return handled;
    }

    /**
     * Called from onCreate and again whenever the "license_key" shared preference changes, so the
     * row follows keys saved through the entry dialog.
     */
    private void refreshLicenseKey() {
        Preference preference = getPreferenceScreen().findPreference(DONGLE_LICENSE_KEY);

        if (licenseManager.getLicenseKey() != null) {
            preference.setSummary(licenseManager.getLicenseKey());
        } else {
            preference.setSummary(R.string.pref_dongle_license_key_none_entered_summary);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only delivered between onResume and onPause, because the listener is registered and
        // unregistered there.
        if (key.equals("license_key")) {
            refreshLicenseKey();
        }
    }

    /**
     * The percentage is the single argument to the connected summary's format string; for example,
     * a level of 75 is passed as the integer 75. When disconnected or when the level is null, a
     * fixed string resource is shown instead.
     */
    private void updateBatteryLevelDisplay(boolean dongleConnected, Integer batteryPercentage) {
        Preference preference = getPreferenceScreen().findPreference(DONGLE_BATTERY_LEVEL);
        if (dongleConnected && batteryPercentage != null) {
            preference.setSummary(String.format(getString(R.string.pref_dongle_battery_level_summary_connected), batteryPercentage));
        } else {
            preference.setSummary(R.string.pref_dongle_battery_level_summary_not_connected);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bluetoothDeviceConnectedReceiver != null) {
            try {
                // The receiver was registered on the application context, so it must be
                // unregistered on the same context; an IllegalArgumentException here, raised when
                // the receiver is not registered, is logged and ignored.
                getActivity().getApplicationContext().unregisterReceiver(bluetoothDeviceConnectedReceiver);
            } catch (IllegalArgumentException e) {
                logger.fine("Failed to unregister bluetoothDeviceConnectedReceiver, did a screen rotation occur?");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so preference changes are handled only while
        // the screen is visible.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        unregisterCellStatusReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the listener on the same SharedPreferences object the screen uses, which is
        // the one onPause unregisters from.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        registerCellStatusReceiver();
    }

    /**
     * Only enables or disables the detail rows; their summaries are left as they are, so the last
     * known values stay visible, greyed out, after a disconnect.
     */
    private void updateConnectedStatus(boolean connected) {
        Preference preference = getPreferenceScreen().findPreference(DONGLE_BATTERY_LEVEL);
        preference.setEnabled(connected);

        preference = getPreferenceScreen().findPreference(DONGLE_SOFTWARE_VERSION_NAME);
        preference.setEnabled(connected);

        preference = getPreferenceScreen().findPreference(DONGLE_SERIAL_NUMBER);
        preference.setEnabled(connected);

        preference = getPreferenceScreen().findPreference(DONGLE_HARDWARE_VERSION_NAME);
        preference.setEnabled(connected);

        preference = getPreferenceScreen().findPreference(DONGLE_BOOTLOADER_VERSION_NAME);
        preference.setEnabled(connected);
    }

    /**
     * Each extra is checked independently, so one STATUS intent can update several rows at once,
     * and extras absent from the intent leave their rows untouched.
     */
    private class CellStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS")) {
                // Any status string except "disconnected" counts as connected, the same rule
                // onCreate uses for enabling the rows.
                boolean connected = !intent.getStringExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS").equals("disconnected");
                updateConnectedStatus(connected);
            }

            if (intent.hasExtra("com.torvovio.vario.intent.extra.BATTERY_PERCENTAGE")) {
                // Because hasExtra was checked first, the default of -1 appears only if the extra
                // is stored as a non-int type. The connected flag is passed as true, so any
                // battery value received is always displayed.
                int batteryPercentage = intent.getIntExtra("com.torvovio.vario.intent.extra.BATTERY_PERCENTAGE", -1);
                updateBatteryLevelDisplay(true, batteryPercentage);
            }

            if (intent.hasExtra("com.torvovio.vario.intent.extra.VERSION_NAME")) {
                String versionName = intent.getStringExtra("com.torvovio.vario.intent.extra.VERSION_NAME");
                Preference preference = getPreferenceScreen().findPreference(DONGLE_SOFTWARE_VERSION_NAME);
                preference.setSummary(versionName);
            }

            if (intent.hasExtra("com.torvovio.vario.intent.extra.SERIAL")) {
                String serial = intent.getStringExtra("com.torvovio.vario.intent.extra.SERIAL");
                Preference preference = getPreferenceScreen().findPreference(DONGLE_SERIAL_NUMBER);
                preference.setSummary(serial);
            }

            if (intent.hasExtra("com.torvovio.vario.intent.extra.HARDWARE_VERSION_NAME")) {
                String versionName = intent.getStringExtra("com.torvovio.vario.intent.extra.HARDWARE_VERSION_NAME");
                Preference preference = getPreferenceScreen().findPreference(DONGLE_HARDWARE_VERSION_NAME);
                preference.setSummary(versionName);
            }

            if (intent.hasExtra("com.torvovio.vario.intent.extra.BOOTLOADER_VERSION_NAME")) {
                String versionName = intent.getStringExtra("com.torvovio.vario.intent.extra.BOOTLOADER_VERSION_NAME");
                Preference preference = getPreferenceScreen().findPreference(DONGLE_BOOTLOADER_VERSION_NAME);
                preference.setSummary(versionName);
            }
        }
    }

    private void registerCellStatusReceiver() {
        // Listens only on the app-local LocalBroadcastManager bus, and the license dialog also
        // sends to this action, which is why a license broadcast can arrive here.
        IntentFilter filter = new IntentFilter("com.torvovio.vario.intent.action.STATUS");
        connectionStatusReceiver = new CellStatusReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionStatusReceiver, filter);
    }

    private void unregisterCellStatusReceiver() {
        // Unregisters whichever receiver registerCellStatusReceiver created most recently.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionStatusReceiver);
    }

    private class BluetoothDeviceConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // The stored address of the last device the app connected to. A null value fails
                // the equals below, so no dialog is shown.
                String deviceAddress = BluetoothManager.getLastConnectedBluetoothAddress(context);

                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond changes fire for every device and every transition; only a change that ends
                // bonded, for the device this app last connected, shows the pairing-success
                // dialog.
                if (bluetoothDevice != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (bluetoothDevice.getAddress().equals(deviceAddress)) {
                        // getActivity refers to whichever activity the retained fragment is
                        // currently attached to.
                        ShowConnectedDialog.newInstance().show(getActivity().getFragmentManager(), getTag());
                    }
                }
            }
        }
    }

    /**
     * Opened from onCreate, from the license row click, and again from ShowBadLicenseDialog after
     * a rejected key, always carrying the same message text forward.
     */
    public static class ShowLicenseEntryDialog extends DialogFragment {
        static ShowLicenseEntryDialog newInstance() {
            ShowLicenseEntryDialog dialog = new ShowLicenseEntryDialog();
            return dialog;
        }

        /**
         * Static, so every instance of the dialog shares one message; the last setMessage call
         * before the dialog is created decides the text shown.
         */
        static String message = null;
        public void setMessage(String message) {
            ShowLicenseEntryDialog.message = message;
        }

        /**
         * When true, a key accepted through this dialog opens the device picker next; the flag is
         * static, so it also affects later instances.
         */
        static boolean showDevicesDialog = false;
        public void showDevicesDialog(boolean showDevicesDialog) {
            ShowLicenseEntryDialog.showDevicesDialog = showDevicesDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_license_key, null);
            final TextView licenseDescription = (TextView) view.findViewById(R.id.license_description);
            final EditText licenseEntry = (EditText) view.findViewById(R.id.license_key);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);

            licenseDescription.setText(message);

            // Prefills the field with the stored key and puts the cursor at its end, so editing
            // starts after the existing text.
            String license = licenseManager.getLicenseKey();
            if (license != null) {
                licenseEntry.setText(license);
                licenseEntry.setSelection(license.length());
            }

            builder.setTitle(R.string.pref_dongle_dialog_enter_license_key_title);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String licenseEntered = licenseEntry.getText().toString();
                    // An empty entry goes straight to the bad-key dialog without calling the
                    // license manager.
                    if (licenseEntered == null || licenseEntered.equals("")) {
                        logger.fine("License key not entered");
                        showBadDialog();
                    } else {
                        // isKeyValid returns an int, and only a result of exactly 1 counts as
                        // valid; any other value is treated as a bad key.
                        boolean valid = (licenseManager.isKeyValid(licenseEntry.getText().toString()) == 1);
                        if (valid) {
                            // The key is stored before the broadcast, so receivers of
                            // SERIAL_ALLOWED can read it from the license manager.
                            licenseManager.storeKey(licenseEntered);

                            Intent intent = new Intent();
                            intent.setAction("com.torvovio.vario.intent.action.STATUS");
                            intent.putExtra("com.torvovio.vario.intent.extra.SERIAL_ALLOWED", true);
                            // Goes out on the local bus under the same STATUS action that
                            // CellStatusReceiver listens to; that receiver ignores the
                            // SERIAL_ALLOWED extra.
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            if (showDevicesDialog) {
                                ShowDevicesDialog.newInstance().show(getActivity().getFragmentManager(), getTag());
                            }
                        } else {
                            logger.fine("License key bad");
                            showBadDialog();
                        }
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);

            return builder.show();
        }

        /**
         * Copies this dialog's message into the bad-key dialog, so that retrying from it reopens
         * entry with the same text.
         */
        private void showBadDialog() {
            ShowBadLicenseDialog dialog = ShowBadLicenseDialog.newInstance();
            dialog.setMessage(message);
            dialog.show(getActivity().getFragmentManager(), getTag());
        }
    }

    /**
     * Closing with OK reopens the entry dialog, so a user can cycle between the two dialogs until
     * a valid key is entered or entry is cancelled.
     */
    public static class ShowBadLicenseDialog extends DialogFragment {
        static ShowBadLicenseDialog newInstance() {
            ShowBadLicenseDialog dialog = new ShowBadLicenseDialog();
            return dialog;
        }

        /**
         * A separate static field from ShowLicenseEntryDialog.message; it is not shown here and
         * only exists to be handed back when entry reopens.
         */
        static String message = null;
        public void setMessage(String message) {
            ShowBadLicenseDialog.message = message;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.pref_dongle_license_dialog_key_entered_incorrectly_title);
            builder.setMessage(R.string.pref_dongle_license_dialog_key_entered_incorrectly_message);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShowLicenseEntryDialog dialog2 = ShowLicenseEntryDialog.newInstance();
                    dialog2.setMessage(message);
                    dialog2.show(getActivity().getFragmentManager(), getTag());
                }
            });

            return builder.show();
        }
    }

    /**
     * Shown by BluetoothDeviceConnectedReceiver when the last-connected device finishes bonding;
     * it only informs and closes on OK.
     */
    public static class ShowConnectedDialog extends DialogFragment {
        static ShowConnectedDialog newInstance() {
            ShowConnectedDialog dialog = new ShowConnectedDialog();
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_bluetooth_dialog_title_pairing_success);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage(R.string.pref_bluetooth_dialog_message_pairing_success);
            builder.setPositiveButton(getString(R.string.ok), null);

            return builder.show();
        }
    }

    public static class ShowDevicesDialog extends DialogFragment {
        static ShowDevicesDialog newInstance() {
            ShowDevicesDialog dialog = new ShowDevicesDialog();
            return dialog;
        }

        /**
         * Caches a row's views in the row's tag. Header rows fill only title, and device rows fill
         * only name and address.
         */
        static class ViewHolder {
            TextView name;
            TextView address;
            TextView title;
        }

        /**
         * Shared by onCreateDialog, BluetoothChangeReceiver and refreshList; each onCreateDialog
         * replaces all three with new objects.
         */
        static BluetoothChangeReceiver bluetoothChangeReceiver = null;
        static ArrayAdapter<BluetoothListItem> adapter = null;
        static ArrayList<BluetoothListItem> items = null;

        private class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothListItem> {
            private final Context context;

            public BluetoothDeviceAdapter(Context context, int resourceId, List<BluetoothListItem> items) {
                super(context, resourceId, items);
                this.context = context;
            }

            @Override
            public int getViewTypeCount() {
                // Two row layouts exist, headers and devices, and getItemViewType must return
                // values below this count.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Header maps to 0 and Item to 1, which lets ListView hand getView only a recycled
                // view of the same layout.
                int viewType = -1;

                switch (getItem(position).getType()) {
                    case Header:
                        viewType = 0;
                        break;
                    case Item:
                        viewType = 1;
                        break;
                }

                return viewType;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = null;
                ViewHolder holder;
                LayoutInflater inflater = LayoutInflater.from(context);

                // A recycled convertView is reused only for rows of its own type, which the view
                // types above ensure, so the cast holder already has the fields this row needs.
                if (convertView == null) {
                    holder = new ViewHolder();
                    switch (getItem(position).getType()) {
                        case Header:
                            view = inflater.inflate(R.layout.bluetooth_device_header, null);
                            holder.title = (TextView) view.findViewById(R.id.title);
                            break;
                        case Item:
                            view = inflater.inflate(R.layout.bluetooth_device, null);
                            holder.name = (TextView) view.findViewById(R.id.name);
                            holder.address = (TextView) view.findViewById(R.id.address);
                            break;
                    }

                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) convertView.getTag();
                }

                // Runs for both new and recycled rows, because a recycled row still shows the text
                // of the item it last displayed.
                switch (getItem(position).getType()) {
                    case Header:
                        holder.title.setText(getItem(position).getTitle());
                        break;
                    case Item:
                        holder.name.setText(getItem(position).getBluetoothDevice().getName());
                        holder.address.setText(getItem(position).getBluetoothDevice().getAddress());
                        break;
                }

                return view;
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_bluetooth_devices, null);
            ListView deviceList = (ListView) view.findViewById(R.id.device_list);

            // Starts the list with bonded devices only; unbonded ones are added later by
            // BluetoothChangeReceiver during discovery.
            ArrayList<BluetoothDevice> devices = bluetoothManager.getPairedDevices();

            items = new ArrayList<BluetoothListItem>();

            // The adapter is built over this same list object, so devices added to items
            // afterwards appear once notifyDataSetChanged is called.
            adapter = new BluetoothDeviceAdapter(getActivity(), 0, items);

            for (BluetoothDevice device : devices) {
                items.add(new BluetoothListItem(device, BluetoothListItem.Type.Item, null));
            }

            deviceList.setAdapter(adapter);

            // Adds the needed headers and sorts; this must come after the adapter exists because
            // refreshList calls notifyDataSetChanged on it.
            refreshList();

            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Header rows have no device to connect to.
                    if (((BluetoothListItem) adapterView.getItemAtPosition(position)).getType() == BluetoothListItem.Type.Header) {
                        return;
                    }
                    // Connects by the chosen row's Bluetooth address and then closes the picker;
                    // any pairing outcome is reported later through the bond-state receiver.
                    logger.info("Selected " + ((BluetoothListItem) adapterView.getItemAtPosition(position)).getBluetoothDevice().getName());

                    bluetoothManager.connectBluetoothDevice(((BluetoothListItem) adapterView.getItemAtPosition(position)).getBluetoothDevice().getAddress());

                    dismiss();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_bluetooth_dialog_select_your_device);
            builder.setNegativeButton(getString(R.string.pref_bluetooth_dialog_search_for_devices), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(getString(R.string.close), null);
            builder.setView(view);

            final AlertDialog dialog = builder.create();

            // The search button's listener is replaced once shown so the dialog stays open while searching
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    Button search = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    search.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The searching indicator stays visible until BluetoothChangeReceiver
                            // sees discovery finish and hides it again.
                            RelativeLayout searching = (RelativeLayout) dialog.findViewById(R.id.searching);
                            searching.setVisibility(View.VISIBLE);

                            bluetoothManager.discoverBluetoothDevices();
                        }
                    });
                }
            });

            // Registered on the activity rather than the application context, and unregistered in
            // this dialog's onDestroy.
            bluetoothChangeReceiver = new BluetoothChangeReceiver(dialog);
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Discovery results are system broadcasts, so this uses the activity's
            // registerReceiver rather than LocalBroadcastManager.
            getActivity().registerReceiver(bluetoothChangeReceiver, filter);

            return dialog;
        }

        /**
         * Holds the dialog so the discovery-finished branch can find the searching view inside it.
         */
        private class BluetoothChangeReceiver extends BroadcastReceiver {
            private Dialog dialog = null;

            public BluetoothChangeReceiver(Dialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Bonded devices are skipped because the initial paired list already holds
                    // them. Others are matched against existing rows by address, so repeated
                    // ACTION_FOUND broadcasts for one device add it only once.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        boolean addedAlready = false;
                        for (BluetoothListItem item : items) {
                            if (item.getType() == BluetoothListItem.Type.Item) {
                                if (item.getBluetoothDevice().getAddress().equals(device.getAddress())) {
                                    addedAlready = true;
                                    break;
                                }
                            }
                        }

                        if (!addedAlready) {
                            items.add(new BluetoothListItem(device, BluetoothListItem.Type.Item, null));
                            refreshList();
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    RelativeLayout searching = (RelativeLayout) dialog.findViewById(R.id.searching);
                    searching.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Keeps exactly one header for each group that currently has devices. For example, three
         * bonded devices and no header give needsPairedHeader true and hasPairedHeader false, so a
         * "paired" header is added. If discovery then adds an unbonded device, the next call adds
         * the "unpaired" header.
         */
        private void refreshList() {
            boolean needsPairedHeader = false;
            boolean needsUnpairedHeader = false;
            boolean hasPairedHeader = false;
            boolean hasUnpairedHeader = false;
            for (BluetoothListItem item : items) {
                if (item.getType() == BluetoothListItem.Type.Header) {
                    // Headers are recognised by comparing their title text with the string
                    // resources, so a header titled otherwise is neither counted as paired nor as
                    // unpaired.
                    if (item.getTitle().equals(getString(R.string.pref_bluetooth_dialog_paired))) {
                        hasPairedHeader = true;
                    } else if (item.getTitle().equals(getString(R.string.pref_bluetooth_dialog_unpaired))) {
                        hasUnpairedHeader = true;
                    }
                } else {
                    // Bond state is read live from each device, so a device that bonds after being
                    // listed moves to the paired group on the next refresh.
                    if (item.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                        needsPairedHeader = true;
                    } else {
                        needsUnpairedHeader = true;
                    }
                }
            }

            if (needsPairedHeader && !hasPairedHeader) {
                items.add(new BluetoothListItem(null, BluetoothListItem.Type.Header, getString(R.string.pref_bluetooth_dialog_paired)));
            }
            if (needsUnpairedHeader && !hasUnpairedHeader) {
                items.add(new BluetoothListItem(null, BluetoothListItem.Type.Header, getString(R.string.pref_bluetooth_dialog_unpaired)));
            }

            // Removes a header whose group no longer has devices; the iterator's remove is used
            // because removing from items directly while looping would throw
            // ConcurrentModificationException.
            for (Iterator<BluetoothListItem> iterator = items.iterator(); iterator.hasNext(); ) {
                BluetoothListItem item = iterator.next();
                if (item.getType() == BluetoothListItem.Type.Header) {
                    if (item.getTitle().equals(getString(R.string.pref_bluetooth_dialog_paired))) {
                        if (!needsPairedHeader && hasPairedHeader) {
                            iterator.remove();
                        }
                    } else {
                        if (!needsUnpairedHeader && hasUnpairedHeader) {
                            iterator.remove();
                        }
                    }
                }
            }

            // Row order, including where headers sit relative to their devices, comes entirely
            // from BluetoothListComparator; the order items were added in does not matter.
            Collections.sort(items, new BluetoothListComparator(getActivity()));

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Matches the registration in onCreateDialog; it uses getActivity, so the dialog must
            // still be attached to an activity here.
            getActivity().unregisterReceiver(bluetoothChangeReceiver);
        }
    }
}
