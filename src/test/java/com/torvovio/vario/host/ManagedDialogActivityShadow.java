/*
 * Replaces Activity's managed-dialog calls. The first showDialog for an id builds the dialog
 * through the two-argument onCreateDialog, creates it and caches it. Every showDialog then runs
 * onPrepareDialog and shows the dialog. removeDialog drops the cached dialog and dismisses it, so
 * the next showDialog for that id builds a fresh one.
 */
package com.torvovio.vario.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: Android builds an activity's managed dialogs through onCreateDialog(int, Bundle)
 * and onPrepareDialog(int, Dialog, Bundle), while Robolectric's activity calls only the one-argument
 * onCreateDialog.
 */
@Implements(Activity.class)
public class ManagedDialogActivityShadow extends ShadowActivity {
	/**
	 * The reflective calls are invoked on this activity, so its subclass overrides run.
	 */
	@RealObject
	private Activity activity;
	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		try {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
				create.setAccessible(true);
				dialog = (Dialog) create.invoke(activity, id, args);
				// A null from onCreateDialog caches nothing and returns false.
				if (dialog == null) {
					return false;
				}
				dialog.create();
				dialogs.put(id, dialog);
			}
			Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
			prepare.setAccessible(true);
			prepare.invoke(activity, id, dialog, args);
			dialog.show();
			return true;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void removeDialog(int id) {
		Dialog dialog = dialogs.remove(id);
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
