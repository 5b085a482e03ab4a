/*
 * Robolectric tests drive the main vario screen. Each test builds ParentActivity through open()
 * and feeds it dongle data, either as raw pressure packets through FlightCellMessage or as
 * connection states through CellStatusBroadcasts. It then idles the main looper so posted work
 * lands, and inspects widgets, themes, dialogs and flights. Preferences committed before open()
 * set the state the screen starts in. Several checks read private fields and methods by
 * reflection, so renaming dongleBattery, dataLoaded, displayMeasurements, tracePath,
 * resampleDisplayData, getColor or the support library's mReceivers breaks them.
 */
package com.torvovio.vario.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.torvovio.vario.R;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.broadcasts.CellStatusBroadcasts;
import com.torvovio.vario.dongle.messaging.FlightCellMessage;
import com.torvovio.vario.flights.FlightDetails;
import com.torvovio.vario.flights.FlightManager;
import com.torvovio.vario.flights.FlightManagerTest;
import com.torvovio.vario.fragments.VarioPhoneFragment;
import com.torvovio.vario.host.FlightPod;
import com.torvovio.vario.host.Host;
import com.torvovio.vario.services.BluetoothService;
import com.torvovio.vario.theme.BlackWhiteConnectedTheme;
import com.torvovio.vario.theme.BlackWhiteDisconnectedTheme;
import com.torvovio.vario.theme.BlueYellowConnectedTheme;
import com.torvovio.vario.theme.BlueYellowDisconnectedTheme;
import com.torvovio.vario.theme.DayGlowConnectedTheme;
import com.torvovio.vario.theme.DayGlowDisconnectedTheme;
import com.torvovio.vario.theme.ITheme;
import com.torvovio.vario.theme.TheBluesConnectedTheme;
import com.torvovio.vario.theme.TheBluesDisconnectedTheme;
import com.torvovio.vario.theme.ThemeManager;
import com.torvovio.vario.widgets.AltitudeHistoryView;
import com.torvovio.vario.widgets.AltitudeView;
import com.torvovio.vario.widgets.BatteryLevelsView;
import com.torvovio.vario.widgets.AverageLiftView;
import com.torvovio.vario.widgets.LiftGraphicalView;
import com.torvovio.vario.widgets.LiftView;
import com.torvovio.vario.widgets.NumberView;
import com.torvovio.vario.widgets.NumericGroupLayout;
import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class ParentActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private BluetoothService service;

	@Before
	public void setUp() {
		// Each test gets its own BluetoothService from Host; theMainScreenOpensInTheStateThatHolds
		// connects this instance to a FlightPod device.
		service = Host.createBluetoothService();
	}

	/**
	 * Runs the activity through create, start, resume and visible with setup(), then drains the
	 * paused main looper so posts and broadcasts queued during start-up are handled before a test
	 * looks at views.
	 */
	private ParentActivity open() {
		ParentActivity activity = Robolectric.buildActivity(ParentActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** A pressure packet as the dongle sends it, fields least significant byte first. */
	public static byte[] pressurePacket(double hectopascals, float altitude, float lift) {
		// Type byte, status byte, two 4-byte ints and two 4-byte floats make 18 bytes, laid out
		// little-endian.
		ByteBuffer packet = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
		// Pressure goes as hundredths of a hectopascal rounded to an int, so 950.5 hPa becomes
		// 95050; the second int is zero, and the status byte is 1 because
		// flightCellDispatchesOnTheFirstByte shows a 0 there is refused.
		packet.put((byte) 16).put((byte) 1).putInt((int) Math.round(hectopascals * 100)).putInt(0).putFloat(altitude).putFloat(lift);
		return packet.array();
	}

	/**
	 * Presses the positive button of the most recent dialog, then idles so the click's effects,
	 * such as starting or ending a flight, run before the next assertion.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithTheWidgetsAndTheOverlayHidden() {
		ParentActivity activity = open();
		assertNotNull(activity.findViewById(R.id.history));
		assertNotNull(activity.findViewById(R.id.currentLiftGraphical));
		assertNotNull(activity.findViewById(R.id.batteryLevels));
		assertNotNull(activity.findViewById(R.id.altitude));
		assertNotNull(activity.findViewById(R.id.current_lift));
		// No connection state has been broadcast yet, so the unauthorised overlay stays INVISIBLE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.unauthorized).getVisibility());
		assertTrue(((VarioApplication) activity.getApplication()).getService() != null);
		// Opening the screen leaves an analytics session open.
		assertTrue(FlurryAgent.isSessionOpen());
	}

	@Test
	public void measurementsMoveTheNumbersAndUnauthorisedShowsTheOverlay() throws Exception {
		// Committed before open() so the activity starts as a screen that has had a dongle
		// connected.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("has_dongle_connected", true).commit();
		ParentActivity activity = open();
		FlightCellMessage cell = new FlightCellMessage(context, false);
		// The idle that follows lets the updates this packet causes reach the widgets.
		cell.processData(pressurePacket(950.5, 1234.6f, 2.5f));
		shadowOf(Looper.getMainLooper()).idle();

		// Altitude shows whole metres with the fraction dropped: 1234.6 reads 1234, not 1235.
		assertEquals("1234", ((AltitudeView) activity.findViewById(R.id.altitude)).getValue());
		assertEquals("2.5", ((LiftView) activity.findViewById(R.id.current_lift)).getValue());

		// An unauthorised connection state raises the overlay that
		// opensWithTheWidgetsAndTheOverlayHidden finds hidden.
		CellStatusBroadcasts.broadcastConnectionState(context, "unauthorised", CellStatusBroadcasts.TYPE_BLUETOOTH);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.unauthorized).getVisibility());
		cell.destroy();
	}

	@Test
	public void doubleTapMaximisesAWidgetAndRestoresTheOthers() {
		ParentActivity activity = open();
		VarioPhoneFragment fragment = (VarioPhoneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
		// The double tap is driven on the fragment directly with a null event; only the tag picks
		// the widget, here the numeric group.
		fragment.onDoubleTap(null, NumericGroupLayout.TAG);
		assertEquals(View.GONE, activity.findViewById(R.id.history).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.currentLiftGraphical).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.numeric).getVisibility());

		// A second double tap on the same tag toggles back, restoring both hidden widgets.
		fragment.onDoubleTap(null, NumericGroupLayout.TAG);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.history).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.currentLiftGraphical).getVisibility());
	}

	/** The widgets' receivers that the local broadcast manager holds. */
	private static int localReceivers(Context context) throws Exception {
		// Reads LocalBroadcastManager's private mReceivers map, whose keys are the registered
		// receivers; if the library renames that field, every test using this helper fails.
		java.lang.reflect.Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		int count = 0;
		for (Object receiver : ((java.util.Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(context))).keySet()) {
			// Only receivers whose class name contains .widgets. are counted, so receivers of
			// activities, services or the tests themselves do not move the count.
			count += receiver.getClass().getName().contains(".widgets.") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void discardedWidgetsAndAClosedScreenReleaseTheirReceivers() throws Exception {
		// Widget receivers already registered in this process form the baseline that closing the
		// screen must return to.
		int before = localReceivers(context);
		// Receivers registered on the application context itself, outside LocalBroadcastManager,
		// are counted separately and checked at the end.
		int batteryReceivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		ActivityController<ParentActivity> main = Robolectric.buildActivity(ParentActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		int open = localReceivers(context);
		VarioPhoneFragment fragment = (VarioPhoneFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content);
		// Maximising then restoring must leave the widget receiver count where it was after
		// opening, so no widget dropped along the way keeps a registration.
		fragment.onDoubleTap(null, NumericGroupLayout.TAG);
		fragment.onDoubleTap(null, NumericGroupLayout.TAG);
		assertEquals(open, localReceivers(context));

		// Tearing the screen down through pause, stop and destroy must bring the widget receiver
		// count back to the baseline.
		main.pause().stop().destroy();
		assertEquals(before, localReceivers(context));
		// The clock's redraws stop too, leaving nothing scheduled.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// ZERO from getNextScheduledTaskTime means the main looper has no pending task left after
		// two seconds of idling.
		assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		// Application-level receivers also return to the count taken before the screen opened.
		assertEquals(batteryReceivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void theBatteryLevelsShowFullInTheHighColourAndSurviveParcelling() throws Exception {
		ParentActivity activity = open();
		BatteryLevelsView battery = (BatteryLevelsView) activity.findViewById(R.id.batteryLevels);
		// getColor(int) is private, so it is called by reflection with a battery percentage.
		java.lang.reflect.Method color = BatteryLevelsView.class.getDeclaredMethod("getColor", int.class);
		color.setAccessible(true);
		ThemeManager theme = new ThemeManager(context);
		// Masking with 0xf0f0f0 drops alpha and the low four bits of each RGB channel, so only
		// high nibbles must match; 0x12345678 and 0xff3a5f7c both mask to 0x305070. Full charge
		// must give the high colour and empty the low one.
		assertEquals(theme.getBatteryHighColor().getColor() & 0xf0f0f0, (int) color.invoke(battery, 100) & 0xf0f0f0);
		assertEquals(theme.getBatteryLowColor().getColor() & 0xf0f0f0, (int) color.invoke(battery, 0) & 0xf0f0f0);

		// sendBroadcastSync delivers on this thread before returning, so the view holds 40 before
		// its state is saved.
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(CellStatusBroadcasts.CELL_STATUS_ACTION).putExtra("com.torvovio.vario.intent.extra.BATTERY_PERCENTAGE", 40));
		android.util.SparseArray<android.os.Parcelable> state = new android.util.SparseArray<>();
		// Round-tripping the saved state through a Parcel checks that dongleBattery is written and
		// read back, not merely kept as the same object.
		battery.saveHierarchyState(state);
		android.os.Parcel parcel = android.os.Parcel.obtain();
		parcel.writeSparseArray((android.util.SparseArray) state);
		parcel.setDataPosition(0);
		BatteryLevelsView restored = new BatteryLevelsView(activity, null);
		// Hierarchy state is keyed by view id, so the fresh view needs the same id to receive the
		// saved entry.
		restored.setId(R.id.batteryLevels);
		restored.restoreHierarchyState(parcel.readSparseArray(BatteryLevelsView.class.getClassLoader()));
		java.lang.reflect.Field dongleBattery = BatteryLevelsView.class.getDeclaredField("dongleBattery");
		dongleBattery.setAccessible(true);
		assertEquals(40, dongleBattery.getInt(restored));
		parcel.recycle();
	}

	@Test
	public void theLiftGraphTakesItsTickCountsAndTheNumbersFillThePortraitWidth() {
		ParentActivity activity = open();
		LiftGraphicalView lift = (LiftGraphicalView) activity.findViewById(R.id.currentLiftGraphical);
		// The test only requires these setters to run without failing on a laid-out view.
		lift.setMajorTickCount(8);
		lift.setMinorTickCount(4);
		// In the default portrait configuration the numeric group spans the full width.
		assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, activity.findViewById(R.id.numeric).getLayoutParams().width);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void queuedResamplesRebuildTheHistoryWhichIsTracedOldestFirst() throws Exception {
		AltitudeHistoryView history = (AltitudeHistoryView) open().findViewById(R.id.history);
		java.lang.reflect.Field loaded = AltitudeHistoryView.class.getDeclaredField("dataLoaded");
		loaded.setAccessible(true);
		// Waits until the view's load of stored history sets dataLoaded, so the resamples below
		// start from loaded data.
		FlightPod.waitFor(() -> loaded.getBoolean(history));
		java.util.List<Runnable> resamples = new java.util.ArrayList<Runnable>();
		// Swapping the AsyncTask executor for a list collects each queued resample instead of
		// running it, so two requests can be outstanding at once.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(resamples::add);
		java.lang.reflect.Method resample = AltitudeHistoryView.class.getDeclaredMethod("resampleDisplayData");
		resample.setAccessible(true);
		// Two resamples are queued back to back before either runs; running both afterwards checks
		// that displayMeasurements still ends up rebuilt.
		resample.invoke(history);
		resample.invoke(history);
		java.lang.reflect.Field display = AltitudeHistoryView.class.getDeclaredField("displayMeasurements");
		display.setAccessible(true);
		// Each task runs here off the looper, then idling delivers its result on the main thread.
		for (Runnable each : resamples) {
			each.run();
			shadowOf(Looper.getMainLooper()).idle();
			}
		java.util.List<?> samples = (java.util.List<?>) display.get(history);
		// More than two samples are needed so the rise check below compares several steps.
		assertTrue(samples.size() > 2);

		// Each trace point is one pixel right of the one before and one sample further on, higher as its sample is.
		history.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(history.getWidth(), history.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		java.lang.reflect.Field trace = AltitudeHistoryView.class.getDeclaredField("tracePath");
		trace.setAccessible(true);
		// Path.approximate returns triples of fraction, x and y along the path, with points no
		// more than half a pixel off the curve.
		float[] points = ((android.graphics.Path) trace.get(history)).approximate(0.5f);
		java.lang.reflect.Field altitude = AltitudeHistoryView.AltitudeMeasurement.class.getDeclaredField("altitude");
		altitude.setAccessible(true);
		float[] heights = new float[samples.size()];
		for (int i = 0; i < points.length; i += 3) {
			// The x offset from the first point gives the sample index, and y is negated because
			// screen y grows downward; a point 3 px right of the start at y 120 stores -120 at
			// index 3. An x beyond the sample count throws, which holds the trace to one pixel per
			// sample.
			heights[Math.round(points[i + 1] - points[1])] = -points[i + 2];
		}
		for (int i = 1; i < samples.size(); i++) {
			double rise = altitude.getDouble(samples.get(i)) - altitude.getDouble(samples.get(i - 1));
			// A rise and its height step must not have opposite signs; a zero on either side
			// passes.
			assertTrue("sample " + i, rise * (heights[i] - heights[i - 1]) >= 0);
		}
	}

	@Test
	public void takesOffAndLandsFromTheMenu() {
		ParentActivity activity = open();
		FlightManager flightManager = new FlightManager(context);

		// With the default confirmation preference the menu item only opens a dialog, so no flight
		// starts until it is confirmed.
		shadowOf(activity).clickMenuItem(R.id.menu_takeoff);
		assertFalse(flightManager.isFlightInProgress());
		confirm();
		assertTrue(flightManager.isFlightInProgress());
		assertTrue(FlurryAgent.getEvents().contains("Start_Flight"));

		// Adds a measurement to the running flight through FlightManagerTest's helper before
		// landing.
		FlightManagerTest.measure(context, 1000L, 1000, 0);
		// With confirmation turned off, the second menu press lands at once without a dialog.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preference_takeoff_confirm_takeoff_and_landing", false).commit();
		shadowOf(activity).clickMenuItem(R.id.menu_takeoff);
		assertFalse(flightManager.isFlightInProgress());
		// The landed flight is first in the list and carries both a start and an end time.
		FlightDetails flight = flightManager.getFlightList().get(0);
		assertNotNull(flight.getStartTime());
		assertNotNull(flight.getEndTime());
	}

	@Test
	public void theUnfinishedFlightDialogEndsTheOpenFlight() throws Exception {
		FlightManager flightManager = new FlightManager(context);
		flightManager.startFlight("Open");
		FlightManagerTest.measure(context, 1000L, 1000, 0);
		// A flight left open before the screen starts makes open() show the unfinished-flight
		// dialog, and confirming it ends that flight.
		open();
		confirm();
		assertFalse(flightManager.isFlightInProgress());
	}

	@Test
	public void theThemeFollowsTheConnection() {
		ThemeManager withoutDongle = new ThemeManager(context);
		// Without the has_dongle_connected flag the theme stays Connected even after a
		// disconnected broadcast.
		CellStatusBroadcasts.broadcastConnectionState(context, "disconnected", CellStatusBroadcasts.TYPE_BLUETOOTH);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ThemeManager.Type.Connected, withoutDongle.getTheme());

		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("has_dongle_connected", true).commit();
		ThemeManager themeManager = new ThemeManager(context);
		// Once a dongle has been connected before, a new ThemeManager starts Disconnected and
		// switches on a connected broadcast.
		assertEquals(ThemeManager.Type.Disconnected, themeManager.getTheme());
		CellStatusBroadcasts.broadcastConnectionState(context, "connected", CellStatusBroadcasts.TYPE_BLUETOOTH);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ThemeManager.Type.Connected, themeManager.getTheme());
	}

	@Test
	public void theLicenceButtonOpensTheDongleSettingsWithTheLicenceDialog() throws Exception {
		ParentActivity activity = open();
		activity.findViewById(R.id.license_key_button).performClick();
		// The intent the click fired is passed to Host.start, and the activity it returns is
		// checked along with its latest dialog.
		android.app.Activity settings = Host.start(shadowOf(activity).getNextStartedActivity());
		assertTrue(settings instanceof SettingsActivity);
		assertEquals(context.getString(R.string.pref_dongle_dialog_enter_license_key_title),
				String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
	}

	private static void assertBackground(ParentActivity activity, ITheme theme) {
		// Gradient colours are compared directly, while the grid and surround drawables are
		// compared by the resource id they were created from, as drawables have no value equality.
		assertArrayEquals(theme.getBackgroundGradient().getColors(),
				((GradientDrawable) activity.findViewById(R.id.background_gradient).getBackground()).getColors());
		assertEquals(shadowOf(theme.getBackgroundGrid()).getCreatedFromResId(),
				shadowOf(activity.findViewById(R.id.background_grid).getBackground()).getCreatedFromResId());
		assertEquals(shadowOf(theme.getBackgroundScreenSurround()).getCreatedFromResId(),
				shadowOf(activity.findViewById(R.id.screen_border).getBackground()).getCreatedFromResId());
	}

	@Test
	public void eachThemeDrawsItsOwnBackgroundAndFollowsTheConnection() {
		ITheme[][] themes = {
				{ new BlueYellowDisconnectedTheme(context), new BlueYellowConnectedTheme(context) },
				{ new BlackWhiteDisconnectedTheme(context), new BlackWhiteConnectedTheme(context) },
				{ new TheBluesDisconnectedTheme(context), new TheBluesConnectedTheme(context) },
				{ new DayGlowDisconnectedTheme(context), new DayGlowConnectedTheme(context) } };
		for (int i = 0; i < themes.length; i++) {
			// Theme preference values "1" to "4" select row i of the table, whose first entry is
			// the disconnected theme and second the connected one.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("has_dongle_connected", true)
					.putString("preference_screen_theme", String.valueOf(i + 1)).commit();
			ParentActivity activity = open();
			// The dongle flag without a live connection opens the screen in the disconnected look.
			assertBackground(activity, themes[i][0]);
			// The connected broadcast must restyle the backgrounds in place, without reopening the
			// screen.
			CellStatusBroadcasts.broadcastConnectionState(context, "connected", CellStatusBroadcasts.TYPE_BLUETOOTH);
			shadowOf(Looper.getMainLooper()).idle();
			assertBackground(activity, themes[i][1]);
		}
	}

	private static void assertNumbersConnected(ParentActivity activity) {
		for (int id : new int[] { R.id.altitude, R.id.current_lift, R.id.average_lift }) {
			assertTrue(((NumberView) activity.findViewById(id)).isConnected());
		}
	}

	@Test
	public void theMainScreenOpensInTheStateThatHolds() throws Exception {
		// With no dongle ever connected, the numbers open as connected.
		assertNumbersConnected(open());

		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("has_dongle_connected", true).commit();
		// The connection to a FlightPod device is complete before the screen opens, so the screen
		// must start connected rather than wait for a later broadcast.
		service.connect(new FlightPod().device);
		FlightPod.waitFor(() -> service.getConnectionState().equals("connected"));
		ParentActivity activity = open();
		assertNumbersConnected(activity);
		assertBackground(activity, new BlueYellowConnectedTheme(context));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imperialSinkAndAltitudeFitTheirWidgets() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("has_dongle_connected", true)
				.putString("preference_lift_units", "imperial").putString("preference_altitude_units", "imperial").commit();
		ParentActivity activity = open();
		FlightCellMessage cell = new FlightCellMessage(context, false);
		cell.processData(pressurePacket(950.5, 4500.2f, -3.156f));
		shadowOf(Looper.getMainLooper()).idle();
		LiftView lift = (LiftView) activity.findViewById(R.id.current_lift);
		// -3.156 m/s at 196.85 ft/min per m/s is -621.26, shown to one decimal as -621.3.
		assertEquals("-621.3", lift.getValue());
		// 4500.2 m at 3.28084 ft/m is 14764.4, shown as 14764.
		assertEquals("14764", ((AltitudeView) activity.findViewById(R.id.altitude)).getValue());
		for (NumberView each : new NumberView[] { lift, (AverageLiftView) activity.findViewById(R.id.average_lift),
				(AltitudeView) activity.findViewById(R.id.altitude) }) {
			int width = each.getWidth();
			// Measuring with no limit gives the width the text asks for, and it must fit inside
			// the width layout gave, so long imperial values are not clipped.
			each.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			assertTrue(each.getMeasuredWidth() <= width);
		}
		// A connected NumberView that has no value yet must draw without failing.
		NumberView empty = new NumberView(activity);
		empty.setConnected(true);
		empty.layout(0, 0, 200, 100);
		empty.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)));
		cell.destroy();
	}

	@Test
	public void aTrialCheckThatEndsWhileTheSettingsAreOpenShowsTheOverlayOnReturn() {
		ActivityController<ParentActivity> main = Robolectric.buildActivity(ParentActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing and stopping models leaving for the settings screen, and the unauthorised state
		// is broadcast while the activity is stopped.
		main.pause().stop();
		CellStatusBroadcasts.broadcastConnectionState(context, "unauthorised", CellStatusBroadcasts.TYPE_BLUETOOTH);
		shadowOf(Looper.getMainLooper()).idle();
		// On return the overlay must show the state that arrived while the screen was stopped.
		main.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.unauthorized).getVisibility());
	}
}
