/*
 * Runs the main vario screen. It inflates the layout, wires the two license buttons, makes itself
 * the tap listener of the altitude history, lift graph and numeric widgets, and gathers every
 * tagged widget into one list. A double tap switches between one maximised widget with the rest
 * hidden and all widgets at normal size. The tag, the size and whether the open-flight prompt was
 * shown survive in the saved-state bundle and are applied again in onResume. setConnected either
 * shows the unauthorised overlay or passes the connection state to every widget. If FlightManager
 * reports a flight in progress, a dialog offers to end it.
 */
package com.torvovio.vario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.exceptions.FlightException;
import com.torvovio.vario.flights.FlightManager;
import com.torvovio.vario.listeners.ITapListener;
import com.torvovio.vario.listeners.IVarioPhoneListener;
import com.torvovio.vario.widgets.AltitudeHistoryView;
import com.torvovio.vario.widgets.IWidgetParams;
import com.torvovio.vario.widgets.LiftGraphicalView;
import com.torvovio.vario.widgets.NumericGroupLayout;

import java.util.ArrayList;

public class VarioPhoneFragment extends Fragment implements ITapListener {

    private FbLogger logger = null;
    private View unauthorizedView = null;
    private Button useLicense = null;
    private Button buyLicense = null;
    private AltitudeHistoryView altitudeHistory = null;
    private LiftGraphicalView liftGraphicalView = null;
    private NumericGroupLayout numericView = null;
    /**
     * Filled by findAllWidgets in onViewCreated; setFullScreenWidget and setConnected both loop
     * over it, so they rely on onViewCreated having run.
     */
    private ArrayList<IWidgetParams> widgets = null;
    /**
     * Set to true once the open-flight dialog has been shown; it is saved, so a recreated fragment
     * does not ask again.
     */
    private boolean closeFlightCheck = false;
    /**
     * Tag of the widget that was double-tapped last; it stays null until the first double tap.
     */
    private String widgetTag = null;
    /**
     * One size value shared by the whole screen, not one per widget; it holds either SIZE_NORMAL
     * or SIZE_MAXIMIZED.
     */
    private int widgetSize = 0;
    private IVarioPhoneListener listener = null;

    private final static String SIZE_TAG = "size_tag";
    private final static String SIZE_SIZE = "size_size";
    private final static String CLOSE_FLIGHT_CHECK = "close_flight_check";

    private final static int SIZE_NORMAL = 0;
    private final static int SIZE_MAXIMIZED = 1;

    public static VarioPhoneFragment newInstance() {
        return new VarioPhoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The logger is created here because onViewCreated logs through it and runs after this
        // method.
        logger = new FbLogger(getActivity(), VarioPhoneFragment.class.getSimpleName());

        View view = inflater.inflate(R.layout.vario_phone, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView screenIdentifier = (TextView)view.findViewById(R.id.screenIdentifier);
        if (screenIdentifier != null) {
            String versionName = null;
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException nnfe) {
                logger.fine("Could not get current version name");
            }

            // The identifier is hidden only when a version name was found and it is not
            // "Development"; if the lookup fails, versionName stays null and the identifier stays
            // visible.
            if (versionName != null && !versionName.equals("Development")) {
                screenIdentifier.setVisibility(View.GONE);
            }
        }

        unauthorizedView = view.findViewById(R.id.unauthorized);

        Typeface squareBlockTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/square_block.ttf");
        TextView trialExpiredWarning = (TextView)view.findViewById(R.id.trial_expired_title);
        trialExpiredWarning.setTypeface(squareBlockTypeface);

        useLicense = (Button)view.findViewById(R.id.license_key_button);
        useLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener must have been set through setListener before the user can press this
                // button.
                listener.enterLicenseKey();
            }
        });

        buyLicense = (Button)view.findViewById(R.id.trial_expired_message_buy_key_button);
        buyLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The store link comes from string resources and opens in whatever app handles
                // ACTION_VIEW for that URL.
                String url = getString(R.string.buy_vario_app_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });


        altitudeHistory = (AltitudeHistoryView) view.findViewById(R.id.history);
        altitudeHistory.setTapListener(this);

        liftGraphicalView = (LiftGraphicalView) view.findViewById(R.id.currentLiftGraphical);
        liftGraphicalView.setTapListener(this);

        numericView = (NumericGroupLayout) view.findViewById(R.id.numeric);
        numericView.setTapListener(this);


        widgets = new ArrayList<IWidgetParams>();
        // The search starts at the fragment's root view, so every tagged widget on the screen ends
        // up in the list.
        findAllWidgets(getView());

        // Restores the maximised widget and the prompt flag; keys that are absent keep their field
        // defaults.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SIZE_TAG))
                widgetTag = savedInstanceState.getString(SIZE_TAG);
            if (savedInstanceState.containsKey(SIZE_SIZE))
                widgetSize = savedInstanceState.getInt(SIZE_SIZE);
            if (savedInstanceState.containsKey(CLOSE_FLIGHT_CHECK))
                closeFlightCheck = savedInstanceState.getBoolean(CLOSE_FLIGHT_CHECK);
        }

        // If there is a flight in progress on startup, ask the user to close it or ignore
        FlightManager flightManager = new FlightManager(getActivity());
        // For example, after a rotation closeFlightCheck comes back true, so no second dialog
        // appears for the same flight.
        if (!closeFlightCheck && flightManager.isFlightInProgress()) {
            logger.fine("Flight in progress");
            // Ask the user what they want to do with the flight that is in progress
            VarioPhoneFragment.ShowEndFlightDialog.newInstance().show(getActivity().getSupportFragmentManager(), getTag());
            closeFlightCheck = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the direct children of the root's first child are visited here, and only those that
        // implement IWidgetParams get onPause.
        for (int i = 0; i < ((ViewGroup)((ViewGroup)getView()).getChildAt(0)).getChildCount(); i++) {
            View view = ((ViewGroup)((ViewGroup)getView()).getChildAt(0)).getChildAt(i);
            if (view instanceof IWidgetParams) {
                ((IWidgetParams)view).onPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restore the maximised widget, if any, and the normal sizes of the rest
        setFullScreenWidget(widgetTag, widgetSize);

        for (int i = 0; i < ((ViewGroup)((ViewGroup)getView()).getChildAt(0)).getChildCount(); i++) {
            View view = ((ViewGroup)((ViewGroup)getView()).getChildAt(0)).getChildAt(i);
            if (view instanceof IWidgetParams) {
                ((IWidgetParams)view).onResume();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(SIZE_TAG, widgetTag);
        savedInstanceState.putInt(SIZE_SIZE, widgetSize);
        savedInstanceState.putBoolean(CLOSE_FLIGHT_CHECK, closeFlightCheck);
    }

    @Override
    public void onDoubleTap(MotionEvent event, String tag) {
        // The size flips whichever widget was tapped. For example, maximising A sets the size to
        // 1, and a double tap on B then sets it to 0, so all widgets go back to normal.
        widgetTag = tag;

        if (widgetSize == SIZE_NORMAL) {
            widgetSize = SIZE_MAXIMIZED;
        } else {
            widgetSize = SIZE_NORMAL;
        }

        logger.fine("Double tap from " + tag + " size " + widgetSize);

        setFullScreenWidget(tag, widgetSize);
    }

	/*
	 * Find all the widgets by recursing through the tree and finding any
	 * views with tags
	 */
    private void findAllWidgets(View rootView) {
        // getTouchables returns the touchable views of the tree; each tagged one is cast to
        // IWidgetParams, so every tagged touchable view must implement it.
        ArrayList<View> views = rootView.getTouchables();
        for (View childView : views) {
            if (childView.getTag() != null) {
                IWidgetParams widget = (IWidgetParams) childView;
                // Called once for each widget as it is found, before it joins the list.
                widget.refreshNormalParams();
                widgets.add(widget);
            } else {
                findAllWidgets(childView);
            }
        }
    }

	/*
	 * Sets the widget with the specified tag to the given size; when maximised,
	 * the other widgets are hidden
	 */
    private void setFullScreenWidget(String tag, int size) {
        for (IWidgetParams widget : widgets) {
            // getTag is called on every widget, so each one in the list must carry a tag; with a
            // null target tag nothing matches.
            if (widget.getTag().equals(tag)) {
                if (size == SIZE_MAXIMIZED) {
                    widget.showMaximumSize();
                } else {
                    widget.showNormalSize();
                }
            } else {
                if (size == SIZE_MAXIMIZED)
                    widget.hide();
                else
                    widget.showNormalSize();
            }
        }
        // The layout is requested from the window's root view so that hidden and resized widgets
        // are measured and placed again.
        getView().getRootView().requestLayout();
    }

    public void setConnected(String connected) {
        // Any string other than "unauthorised" hides the overlay; only "connected" counts as
        // connected, so for example "disconnected" passes false to every widget.
        if (connected.equals("unauthorised")) {
            unauthorizedView.setVisibility(View.VISIBLE);
        } else {
            unauthorizedView.setVisibility(View.INVISIBLE);

            boolean isConnected = connected.equals("connected");

            for (IWidgetParams widget : widgets) {
                widget.setConnected(isConnected);
            }
        }
    }

    public void setListener(IVarioPhoneListener listener) {
        this.listener = listener;
    }


    /**
     * Static nested class, so the framework can recreate the dialog on its own; the positive
     * button ends the flight and the negative one only closes the dialog.
     */
    public static class ShowEndFlightDialog extends DialogFragment {
        static ShowEndFlightDialog newInstance() {
            ShowEndFlightDialog f = new ShowEndFlightDialog();

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.flight_check_title);
            builder.setMessage(R.string.flight_check_message);
            builder.setPositiveButton(R.string.flight_check_finish, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    FlightManager flightManager = new FlightManager(getActivity());
                    try {
                        flightManager.endFlight();
                    } catch (FlightException fe) {
                        // A failed endFlight is only printed, and the dialog closes either way.
                        fe.printStackTrace();
                    }
                }
            });
            // A null listener just dismisses the dialog and leaves the flight in progress.
            builder.setNegativeButton(R.string.flight_check_continue, null);

            return builder.create();
        }
    }
}
