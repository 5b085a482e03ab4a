/*
 * Decides which startup screen follows a given one, in the fixed order loading, EULA, tutorial,
 * then the main ParentActivity. A step whose license is already recorded is skipped by calling the
 * method again with that step as the current screen, so one call can move past several steps.
 */
package com.torvovio.vario;

import android.content.Context;
import android.content.pm.PackageManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.licensing.EulaLicenseManager;
import com.torvovio.licensing.TutorialLicenseManager;
import com.torvovio.vario.activities.EulaDisplayLicenseActivity;
import com.torvovio.vario.activities.LoadingActivity;
import com.torvovio.vario.activities.ParentActivity;
import com.torvovio.vario.activities.TutorialActivity;

public class StartupManager {
	private FbLogger logger = null;
	private Context context = null;

	public StartupManager(Context context) {
		this.context = context;
		logger = new FbLogger(context, StartupManager.class.getSimpleName());
	}

	/**
	 * Example: from LoadingActivity, with the EULA accepted but the tutorial not yet shown, the
	 * method recurses once and returns TutorialActivity. With both recorded, it recurses twice and
	 * returns ParentActivity.
	 */
	public Class<?> getNextActivity(Class<?> currentActivity) {
		Class<?> newActivity = null;
		
		if (currentActivity == LoadingActivity.class) {
			try {
				String versionName = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException ex) {
				// A failure to read the version name is only logged, and startup goes on.
				logger.fine("Could not get current version name");
			}
			
			EulaLicenseManager eulaLicenseManager = new EulaLicenseManager(
					context);
			if (eulaLicenseManager.isLicensed()) {
				logger.info("Eula accepted");
				newActivity = getNextActivity(EulaDisplayLicenseActivity.class);
			} else {
				logger.info("Eula not accepted");
				newActivity = EulaDisplayLicenseActivity.class;
			}
		} else if (currentActivity == EulaDisplayLicenseActivity.class) {
			TutorialLicenseManager tutorialLicenseManager = new TutorialLicenseManager(
					context);
			if (tutorialLicenseManager.isLicensed()) {
				logger.info("Tutorial shown");
				newActivity = getNextActivity(TutorialActivity.class);
			} else {
				logger.info("Tutorial not shown");
				newActivity = TutorialActivity.class;
			}
		} else if (currentActivity == TutorialActivity.class) {
			logger.info("Start vario");
			newActivity = ParentActivity.class;
		} else {
			// Any other screen, ParentActivity included, has no next step. A null currentActivity
			// fails here with a NullPointerException from getSimpleName.
			throw new IllegalArgumentException("There are no more startup steps after "
					+ currentActivity.getSimpleName());
		}

		return newActivity;
	}
}
