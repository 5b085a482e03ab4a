/*
 * Robolectric tests walk the start-up chain from LoadingActivity through the EULA screen and the
 * tutorial to ParentActivity. EulaLicenseManager and TutorialLicenseManager record each accepted
 * step, so a later launch skips steps already done. Each test launches through Host and checks
 * which activity comes up.
 */
package com.torvovio.vario.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.torvovio.licensing.EulaLicenseManager;
import com.torvovio.licensing.TutorialLicenseManager;
import com.torvovio.vario.R;
import com.torvovio.vario.StartupManager;
import com.torvovio.vario.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Before
	public void bindService() {
		// Each test has a BluetoothService available before any screen opens.
		Host.createBluetoothService();
	}

	private Activity launch() throws Exception {
		// Starts LoadingActivity and returns the screen Host.follow gives for it, which depends on
		// the stored licence state.
		return Host.follow(Host.start(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)));
	}

	@Test
	public void firstStartGoesThroughEulaAndTutorialToTheMainScreen() throws Exception {
		Activity eula = launch();
		assertTrue(eula instanceof EulaDisplayLicenseActivity);

		eula.findViewById(R.id.accept).performClick();
		// Accepting finishes the EULA screen, and acceptance is stored before the tutorial
		// appears.
		assertTrue(eula.isFinishing());
		Activity tutorial = Host.follow(eula);
		assertTrue(tutorial instanceof TutorialActivity);
		assertTrue(new EulaLicenseManager(tutorial).isLicensed());

		ViewPager pages = (ViewPager) tutorial.findViewById(R.id.pages);
		assertEquals(7, pages.getAdapter().getCount());
		// Pages 1 to 6 are shown without animation, each idle letting the page change settle,
		// before Done is pressed.
		for (int i = 1; i < 7; i++) {
			pages.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
		}
		tutorial.findViewById(R.id.done).performClick();
		assertTrue(new TutorialLicenseManager(tutorial).isLicensed());
		assertTrue(Host.follow(tutorial) instanceof ParentActivity);

		// With both steps recorded, a fresh launch goes straight to the main screen.
		assertTrue(launch() instanceof ParentActivity);
	}

	@Test
	public void rejectingTheEulaRecordsNothing() throws Exception {
		Activity eula = launch();
		eula.findViewById(R.id.reject).performClick();
		assertTrue(eula.isFinishing());
		// Rejecting finishes the screen without starting a next one.
		assertEquals(null, shadowOf(eula).getNextStartedActivity());
		assertFalse(new EulaLicenseManager(eula).isLicensed());
	}

	@Test
	public void aStartAfterTheEulaAloneGoesToTheTutorial() throws Exception {
		new EulaLicenseManager(RuntimeEnvironment.getApplication()).setLicenseAccepted();
		assertTrue(launch() instanceof TutorialActivity);

		try {
			// ParentActivity is the last step, so asking for its successor throws
			// IllegalArgumentException.
			new StartupManager(RuntimeEnvironment.getApplication()).getNextActivity(ParentActivity.class);
			fail("ParentActivity has no next step");
		} catch (IllegalArgumentException expected) {
		}
	}
}
