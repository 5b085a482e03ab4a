/*
 * Shows the list of logged flights, loaded off the UI thread. onViewCreated and forceRefresh both
 * start an AsyncTask that hides the list and shows the loading text, reads the flights through
 * FlightManager on a worker thread and pads them with an empty entry at each end. It then shows
 * either the list or the no-flights layout. The views found in onCreateView are shared with the
 * task's callbacks. Tapping a row hands that flight's id to the IFlightListener given through
 * setListener.
 */
package com.torvovio.vario.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torvovio.vario.R;
import com.torvovio.vario.adapters.FlightLogAdapter;
import com.torvovio.vario.flights.FlightDetails;
import com.torvovio.vario.flights.FlightManager;
import com.torvovio.vario.listeners.IFlightListener;
import com.torvovio.vario.widgets.CustomTextView;

import java.util.ArrayList;

public class FlightLogFragment extends Fragment {

    /**
     * Receives the id of a tapped flight; it is null until setListener is called, so it must be
     * set before any row can be tapped.
     */
    private IFlightListener listener = null;
    private ListView list = null;
    private CustomTextView loading = null;
    private RelativeLayout noFlightLogs = null;

    public static FlightLogFragment newInstance() {
        return new FlightLogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this fragment with the host for options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flight_log, container, false);

        list = (ListView)view.findViewById(R.id.flight_log);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.showFlight(((FlightDetails) parent.getItemAtPosition(position)).getId());
            }
        });

        loading = (CustomTextView)view.findViewById(R.id.loading);
        noFlightLogs = (RelativeLayout)view.findViewById(R.id.no_flight_logs);

        // The activity title is set again each time the view is recreated.
        getActivity().setTitle(R.string.menu_flight_log);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs only after onCreateView has assigned list, loading and noFlightLogs, because the
        // task's onPreExecute changes all three at once.
        refreshListAdapter();
    }

    public void setListener(IFlightListener listener) {
        this.listener = listener;
    }

    private void refreshListAdapter() {
        // Taken now, as the activity may be gone before the flights are loaded.
        final Context context = getActivity().getApplicationContext();
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread, so only the background step may do the slow flight lookup.
        new AsyncTask<Void, Void, ArrayList<FlightDetails>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                list.setVisibility(View.INVISIBLE);
                loading.setVisibility(View.VISIBLE);
                noFlightLogs.setVisibility(View.INVISIBLE);
            }

            @Override
            protected ArrayList<FlightDetails> doInBackground(Void... params) {
                FlightManager flightManager = new FlightManager(context);
                // Entries are inserted into the returned list below, so getFlightList has to
                // return a list that can be changed.
                ArrayList<FlightDetails> flights = flightManager.getFlightList();

                // Add a dummy item to the start and end of the list
                flights.add(0, new FlightDetails(null, null, null));
                // For example, three logged flights come back as five entries, with an empty one
                // first and last.
                flights.add(new FlightDetails(null, null, null));

                return flights;
            }

            @Override
            protected void onPostExecute(ArrayList<FlightDetails> flights) {
                super.onPostExecute(flights);
                // Nothing to show once the screen has been left.
                if (getActivity() == null) {
                    return;
                }

                // The 2 entries are the dummy entries
                if (flights.size() > 2) {
                    // The adapter gets the live activity, not the application context captured for
                    // the background work.
                    list.setAdapter(new FlightLogAdapter(getActivity(), 0, flights));
                    loading.setVisibility(View.INVISIBLE);
                    list.setVisibility(View.VISIBLE);
                    noFlightLogs.setVisibility(View.INVISIBLE);
                }
                else {
                    // For example, an empty log gives a size of 2 and lands here, while a single
                    // flight gives 3 and fills the list.
                    loading.setVisibility(View.INVISIBLE);
                    list.setVisibility(View.INVISIBLE);
                    noFlightLogs.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Each call starts a new load task, which resets the screen to the loading state.
     */
    public void forceRefresh() {
        refreshListAdapter();
    }
}
