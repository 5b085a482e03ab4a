/*
 * Shows one stored flight as a list of journal entries and lets the user rename, delete or share
 * it. The flight id travels in the fragment arguments. refresh reads details and events through
 * FlightManager on a background thread and sets the adapter on the UI thread. Menu actions call
 * FlightManager again and tell the IFlightListener set by the host to refresh or pop the back
 * stack. Sharing exports the flight's data to a file in the app's external files folder and offers
 * it through a send chooser.
 */
package com.torvovio.vario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.adapters.FlightJournalAdapter;
import com.torvovio.vario.converters.IUnitFactory;
import com.torvovio.vario.converters.UnitProvider;
import com.torvovio.vario.exceptions.FlightException;
import com.torvovio.vario.export.ExportExcel;
import com.torvovio.vario.export.ExportIgc;
import com.torvovio.vario.export.ExportProgress;
import com.torvovio.vario.export.IDataExport;
import com.torvovio.vario.flights.FlightDetails;
import com.torvovio.vario.flights.FlightEvent;
import com.torvovio.vario.flights.FlightManager;
import com.torvovio.vario.listeners.IExportListener;
import com.torvovio.vario.listeners.IFlightListener;

import org.joda.time.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * One flight's journal: a header with its name and date, then its takeoff, maximum lift, maximum
 * altitude, maximum sink and landing in the user's units. Its menu renames, deletes and shares
 * the flight.
 */
public class FlightJournalFragment extends Fragment {
    /**
     * Argument key for the flight id; keeping the id in the arguments lets the fragment get it
     * back after the system recreates it.
     */
    private static final String FLIGHT_ID = "flight_id";

    private FbLogger logger = null;
    /**
     * Must be set before the rename or delete actions run, as their handlers call it directly.
     */
    private IFlightListener listener = null;
    private ListView list = null;
    private View loading = null;

    public static FlightJournalFragment newInstance(long flightId) {
        FlightJournalFragment fragment = new FlightJournalFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(FLIGHT_ID, flightId);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setListener(IFlightListener listener) {
        this.listener = listener;
    }

    private long getFlightId() {
        return getArguments().getLong(FLIGHT_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = new FbLogger(getActivity(), FlightJournalFragment.class.getSimpleName());
        // Needed for onCreateOptionsMenu to be called, which adds the rename, delete and share
        // items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flight_journal, container, false);
        list = (ListView) view.findViewById(R.id.list);
        loading = view.findViewById(R.id.loading);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The journal loads as soon as the view exists, since refresh needs list and loading.
        refresh();
    }

    /**
     * Loads the journal off the UI thread; only the loading text shows until it is ready.
     */
    private void refresh() {
        // The application context is taken on the UI thread and passed to the background work,
        // because getActivity may return null once the fragment is detached.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, ArrayList<JournalEntryData>>() {
            @Override
            protected void onPreExecute() {
                // The list stays invisible and the loading view visible until entries arrive.
                list.setVisibility(View.INVISIBLE);
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<JournalEntryData> doInBackground(Void... params) {
                try {
                    return getEntries(context);
                } catch (FlightException e) {
                    // Returning null lets onPostExecute tell a failed read from a successful one.
                    logger.log(Level.SEVERE, "Could not read the flight's journal", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<JournalEntryData> entries) {
                // On a failed read the loading view stays up. If the fragment has lost its
                // activity meanwhile, nothing is touched, since the adapter needs one.
                if (entries != null && getActivity() != null) {
                    list.setAdapter(new FlightJournalAdapter(getActivity(), 0, entries));
                    list.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.INVISIBLE);
                }
            }
        }.execute();
    }

    private ArrayList<JournalEntryData> getEntries(Context context) throws FlightException {
        FlightManager flightManager = new FlightManager(context);
        long id = getFlightId();
        FlightDetails details = flightManager.getFlightDetails(id);

        ArrayList<JournalEntryData> entries = new ArrayList<JournalEntryData>();
        // The header row carries only the flight name and start time. Five event rows follow in a
        // fixed order: takeoff, maximum lift, maximum altitude, maximum sink and landing. An empty
        // entry closes the list.
        entries.add(new JournalEntryData(details.getName(), details.getStartTime(), null, null));
        entries.add(altitudeEntry(context, flightManager.getTakeOffEvent(id), R.string.flight_details_takeoff_event_metric,
                R.string.flight_details_takeoff_event_imperial, JournalEntryData.EntryType.Takeoff));
        entries.add(liftEntry(context, flightManager.getMaximumLiftEvent(id), R.string.flight_details_maximum_lift_event_metric,
                R.string.flight_details_maximum_lift_event_imperial, JournalEntryData.EntryType.MaxLift));
        entries.add(altitudeEntry(context, flightManager.getMaximumAltitudeEvent(id), R.string.flight_details_maximum_altitude_event_metric,
                R.string.flight_details_maximum_altitude_event_imperial, JournalEntryData.EntryType.MaxAltitude));
        entries.add(liftEntry(context, flightManager.getMaximumSinkEvent(id), R.string.flight_details_maximum_sink_event_metric,
                R.string.flight_details_maximum_sink_event_imperial, JournalEntryData.EntryType.MaxSink));
        entries.add(altitudeEntry(context, flightManager.getLandingEvent(id), R.string.flight_details_landing_event_metric,
                R.string.flight_details_landing_event_imperial, JournalEntryData.EntryType.Landing));
        entries.add(new JournalEntryData());
        return entries;
    }

    private JournalEntryData altitudeEntry(Context context, FlightEvent event, int metric, int imperial, JournalEntryData.EntryType type) {
        return entry(context, event, UnitProvider.getAltitudeUnitFactory(context), "preference_altitude_units", metric, imperial, type);
    }

    private JournalEntryData liftEntry(Context context, FlightEvent event, int metric, int imperial, JournalEntryData.EntryType type) {
        return entry(context, event, UnitProvider.getLiftUnitFactory(context), "preference_lift_units", metric, imperial, type);
    }

    private JournalEntryData entry(Context context, FlightEvent event, IUnitFactory unitFactory, String unitsKey, int metric, int imperial,
                                   JournalEntryData.EntryType type) {
        // Reads the same preference key that UnitProvider used to pick the factory, so the
        // converted value and the chosen format string are in the same units.
        boolean isImperial = PreferenceManager.getDefaultSharedPreferences(context).getString(unitsKey, "metric").equals("imperial");
        // The key decides which conversion applies. For a lift of 2.5 m/s with imperial units,
        // getLift gives about 492.13, which goes into the imperial lift string; altitude keys use
        // getAltitude.
        double value = unitsKey.equals("preference_lift_units") ? unitFactory.getLift(event.value) : unitFactory.getAltitude(event.value);
        String text = context.getString(isImperial ? imperial : metric, value);
        // Event rows leave the name empty and carry the event's time as a DateTime.
        return new JournalEntryData(null, new DateTime(event.time), text, type);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.flight_details_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit_flight_name:
                editFlightName();
                return true;
            case R.id.menu_delete_flight:
                deleteFlight();
                return true;
            case R.id.menu_share_flight:
                shareFlight();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void editFlightName() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_flight_name, null);
        final EditText name = (EditText) view.findViewById(R.id.flight_name);
        // The current name is read on the UI thread to pre-fill the dialog.
        name.setText(new FlightManager(getActivity()).getFlightDetails(getFlightId()).getName());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_change_flight_name_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // After a successful rename the host is asked to refresh, and this journal
                    // reloads so its header shows the new name. On failure neither happens and the
                    // error is logged.
                    new FlightManager(getActivity()).setFlightName(getFlightId(), name.getText().toString());
                    listener.refreshNeeded();
                    refresh();
                } catch (FlightException e) {
                    logger.log(Level.SEVERE, "Could not rename the flight", e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void deleteFlight() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_delete_flight_dialog_title);
        builder.setMessage(R.string.menu_delete_flight_dialog_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    new FlightManager(getActivity()).deleteFlight(getFlightId());
                    // The journal is left only after a successful delete; a FlightException keeps
                    // it open and is logged.
                    listener.popBackStack(true);
                } catch (FlightException e) {
                    logger.log(Level.SEVERE, "Could not delete the flight", e);
                }
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    private void shareFlight() {
        String[] formats = new String[]{
                getString(R.string.export_dialog_sharing_igc_format),
                getString(R.string.export_dialog_sharing_excel_format)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.export_dialog_sharing_format_title);
        builder.setItems(formats, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the IGC format and item 1 Excel, matching the order of formats.
                export(which == 0);
            }
        });
        builder.show();
    }

    /**
     * Exports the flight's measurements as IGC or Excel into the app's files folder, then offers
     * the written file to other apps.
     */
    private void export(boolean igc) {
        FlightManager flightManager = new FlightManager(getActivity());
        FlightDetails details = flightManager.getFlightDetails(getFlightId());
        File folder = getActivity().getExternalFilesDir(null);
        // Creates the folder if it is missing; the output file, named after the flight, goes
        // inside it.
        folder.mkdirs();

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.export_dialog_title);
        progressDialog.setMessage(getString(R.string.export_dialog_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Both listener callbacks dismiss this dialog, and the empty-data and error paths below
        // call failure directly.
        progressDialog.show();

        IDataExport exporter;
        if (igc) {
            ExportIgc exportIgc = new ExportIgc();
            // IGC gets the pod and pilot details from the flight record and its output folder; the
            // Excel exporter is built without them.
            exportIgc.setFlightDetails(details.getPodFirmwareVersion(), details.getPodHardwareVersion(), details.getPodSerialNumber(),
                    details.getPilotInCharge(), details.getCrewTwo(), details.getGliderType(), details.getGliderId(),
                    details.getCompetitionId(), details.getCompetitionClass());
            exportIgc.setFilename(folder);
            exporter = exportIgc;
        } else {
            exporter = new ExportExcel();
        }

        IExportListener exportListener = new IExportListener() {
                    public void progress(ExportProgress progress) {
                        // The maximum is reset on every progress report, so the bar follows the
                        // exporter's current total.
                        progressDialog.setMax(progress.total);
                        progressDialog.setProgress(progress.current);
                    }

                    public void success(File output) {
                        progressDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/octet-stream");
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.flight_sharing_email_subject));
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.flight_sharing_email_body));
                        // The written file is attached as a file Uri with a generic binary type,
                        // and the chooser lets the user pick the receiving app.
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(output));
                        startActivity(Intent.createChooser(intent, getString(R.string.flight_sharing_picker_title)));
                    }

                    public void failure() {
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.export_failed_dialog_title);
                        builder.setMessage(R.string.export_failed_dialog_message);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.show();
                    }
                };

        try {
            Cursor data = flightManager.getFlightData(getFlightId());
            // A flight with no data is reported as an export failure. The cursor is closed here
            // because it is never handed to the exporter.
            if (data.getCount() == 0) {
                data.close();
                exportListener.failure();
                return;
            }
            exporter.export(getActivity(), data, new File(folder, details.getName()),
                    exportListener, details.getName(), getString(R.string.export_comments));
        } catch (FlightException e) {
            // A failed read also goes through failure, so the progress dialog closes and the user
            // sees the failure dialog.
            logger.log(Level.SEVERE, "Could not read the flight's data", e);
            exportListener.failure();
        }
    }
}
