/*
 * Shows the details of a pending application or dongle update from the launching intent, and runs
 * the update off the UI thread once the user presses the update button. onCreate fills the views
 * from the serialized UpdateCheckResult and wires up the button. The click handler checks the
 * dongle connection and the battery, picks UpdateApplication or UpdateFirmware, and starts an
 * AsyncTask. The runner's progress and completion are republished onto the UI thread and routed
 * into updatingProgress and updatingComplete. Those two methods drive the managed dialogs that
 * onCreateDialog builds and onPrepareDialog refreshes.
 */
package com.torvovio.vario.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.update.IUpdateRunner;
import com.torvovio.update.UpdateCheckResult;
import com.torvovio.update.UpdateParameters;
import com.torvovio.update.UpdateProgress;
import com.torvovio.update.UpdateResult;
import com.torvovio.update.UpdateStatus;
import com.torvovio.update.app.UpdateApplication;
import com.torvovio.update.firmware.UpdateFirmware;
import com.torvovio.vario.R;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.listeners.IUpdatingListener;
import com.torvovio.vario.services.IDongleService;
import com.torvovio.vario.utils.Dialogs;

import java.io.File;
import java.util.Locale;

/**
 * Activity for applying all updating for the application or dongle, depending
 * upon the intent parameters provided
 */
public class UpdateActivity extends Activity 
                            implements IUpdatingListener
{
	/* Constants	*/
	public static final String EXTRA_CURRENT_VERSION = "current_version";
	/**
	 * Intent extra keys read in onCreate and the click handler; EXTRA_TYPE_APP and
	 * EXTRA_TYPE_DONGLE are the values compared against the EXTRA_UPDATE_TYPE string.
	 */
	public static final String EXTRA_UPDATE_TYPE = "update_type";
	public static final String EXTRA_TYPE_APP = "application";
	public static final String EXTRA_TYPE_DONGLE = "dongle";
	public static final String EXTRA_UPDATE_DETAILS = "update_details";
	/**
	 * Boolean extra, false when absent, that switches the button text and the success dialog
	 * wording, and is passed to UpdateFirmware.
	 */
	public static final String EXTRA_RECOVERING = "recovering";
	/**
	 * Bundle key under which updatingProgress hands an UpdateProgress to onPrepareDialog through
	 * showDialog's args.
	 */
	public static final String UPDATE_PROGRESS = "update_progress";
	/**
	 * Percentage substituted into the battery-too-low dialog message by onCreateDialog.
	 */
	private static final int MINIMUM_DONGLE_BATTERY_UPDATE_LEVEL = 25;
	
	/* Member fields	*/
	private FbLogger logger = new FbLogger( this, UpdateActivity.class.getSimpleName() );
	/**
	 * Assigned by the click handler just before the background task starts, and read from that
	 * task's worker thread; null until a click gets past the connection and battery checks.
	 */
	private IUpdateRunner updateRunner = null;
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate( Bundle savedInstanceState )
	{
		/* Call the superclass to set up the activity	*/
		super.onCreate( savedInstanceState );
		
		/* Set our content view	*/
		this.setContentView( R.layout.update );
		this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		
		// The action bar calls need API 11 or later, matching the TargetApi annotation; older
		// devices get no title or home button from this block.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			/* Set up the action bar	*/
			final ActionBar actionBar = this.getActionBar();
			if ( actionBar != null )
			{
				/* Set the title	*/
				actionBar.setTitle( R.string.update_available );
				
				/* Set up so that we can control the main Home button	*/
				actionBar.setDisplayHomeAsUpEnabled( true );
				// Enables the home button that onOptionsItemSelected turns into finish().
				actionBar.setDisplayShowHomeEnabled( true );
			}
			else
			{
				/* Problems!	*/
				logger.severe( "Could not get Actionbar for configuration" );
			}
		}
		
		/* Get the intent	*/
		Intent incoming = this.getIntent();
		
		/* Make sure we have everything we need	*/
		if ( !incoming.hasExtra( EXTRA_UPDATE_DETAILS ) )
		{
			/* Major problems	*/
			logger.severe( "Update was not passed update details" );
			// finish() does not end onCreate, but the if/else chain means no views are touched
			// when either required extra is missing.
			this.finish();
		}
		else if ( !incoming.hasExtra( EXTRA_UPDATE_TYPE ) )
		{
			/* Major problems	*/
			logger.severe( "Update was not passed update type" );
			this.finish();
		}
		else
		{
			/* Retrieve the update   details	*/
			final UpdateCheckResult details =
					(UpdateCheckResult) incoming.getSerializableExtra( EXTRA_UPDATE_DETAILS );
			
			/* Get all the views	*/
			final TextView type = (TextView) this.findViewById( R.id.type );
			final TextView current_version = (TextView) this.findViewById( R.id.current_version );
			final TextView new_version = (TextView) this.findViewById( R.id.new_version );
			final WebView description = (WebView) this.findViewById( R.id.description );
			
			/* Set up the update type	*/
			if ( incoming.getStringExtra( EXTRA_UPDATE_TYPE ).equals( EXTRA_TYPE_APP ) )
			{
				logger.fine( "Processing app update details" );
				type.setText( this.getString( R.string.update_application ).toUpperCase( Locale.getDefault() ) );
			}
			else
			{
				// Any type value other than EXTRA_TYPE_APP reaches this branch, so an unrecognised
				// type is labelled as a dongle update.
				logger.fine( "Processing dongle update details" );
				type.setText( this.getString( R.string.update_dongle ).toUpperCase( Locale.getDefault() ) );
			}
			
			/* Set details in the View	*/
			current_version.setText( details.getCurrentVersionName() );
			new_version.setText( details.getNewVersion() );
			// The description string is rendered as HTML markup in the WebView.
			description.loadData( details.getDescription(), "text/html", null );
			
			/* Set up the update button	*/
			Button updateNow = (Button) this.findViewById( R.id.update_now );
			
			/* Alter the button if we are recovering	*/
			if ( this.getIntent().getBooleanExtra( EXTRA_RECOVERING, false ) )
				updateNow.setText( R.string.recovery_button_text );
			
			/* Handle user clicking the update now button	*/
			updateNow.setOnClickListener( new View.OnClickListener()
			{	@Override
				public void onClick( View v )
				{
					/* Is this a dongle update and if so, is it connected?	*/
					if ( getIntent().getStringExtra( EXTRA_UPDATE_TYPE ).equals( EXTRA_TYPE_DONGLE )
							&& !isDongleConnected() )
					{
						/* Not connected	*/
						showDialog( DialogId.DialogDongleNotConnected );
					}
					else if ( !isBatteryLevelHighEnough() )
					{
						/* Not enough battery	*/
						showDialog( DialogId.DialogDongleBatteryTooLow );
					}
					else
					{
						/* Show the progress dialog	*/
						showDialog( DialogId.DialogUpdateProgress );
						
						/* Create the correct update class	*/
						if ( getIntent().getStringExtra( EXTRA_UPDATE_TYPE ).equals( EXTRA_TYPE_APP ) )
							updateRunner = new UpdateApplication( UpdateActivity.this );
						else
							updateRunner = new UpdateFirmware( UpdateActivity.this,
									   					       getIntent().getBooleanExtra( EXTRA_RECOVERING, false ) );
						
						/* Set up parameters	*/
						InitParams initParams = new InitParams(
								new UpdateParameters(
										details.getDownloadURL(),
										new File( Environment.getExternalStorageDirectory().getAbsolutePath() ) ),
										UpdateActivity.this );
						
						// runUpdate runs on the AsyncTask worker thread while onProgressUpdate
						// runs on the UI thread, so every dialog change goes through
						// publishProgress rather than touching views from the runner's callbacks.
						new AsyncTask< InitParams, UpdateProgress, Void >()
						{	protected Void doInBackground( InitParams... initParams )
							{
								// Both runner callbacks publish an UpdateProgress, so completion
								// reaches the UI thread through the same channel as progress; the
								// completion item is tagged UpdateStatus.Complete and carries the
								// UpdateResult.
								updateRunner.runUpdate( initParams[ 0 ].params, new IUpdatingListener()
								{	@Override
									public void updatingProgress( UpdateProgress progress )
									{
										publishProgress( progress );
									}

									@Override
									public void updatingComplete( UpdateResult result )
									{
										/* Push out the final update complete arguments as progress	*/
										publishProgress( new UpdateProgress( UpdateStatus.Complete, null, null, result ) );
									}
								} );
								
								// The task produces no result value; it finishes when runUpdate
								// returns.
								return null;
							}
							
							protected void onProgressUpdate( UpdateProgress... progress )
							{	super.onProgressUpdate( progress );
							
								// Splits the stream back into the two listener calls: Complete
								// items go to updatingComplete with their result, and every other
								// item goes to updatingProgress.
								if ( progress[ 0 ].status != UpdateStatus.Complete )
								{
									/* Pass to the updating progress	*/
									UpdateActivity.this.updatingProgress(
											progress[ 0 ] );
								}
								else
								{
									/* Pass to the updating complete	*/
									UpdateActivity.this.updatingComplete(
											progress[ 0 ].result );
								}
							}
						} . execute( initParams );
					}
				}
			} );
		}
	}
	
	/**
	 * True when the application's dongle service exists and reports any connection state other
	 * than "disconnected"; a missing service counts as not connected.
	 */
	private boolean isDongleConnected()
	{
		/* Get the dongle service	*/
		final IDongleService service =
				((VarioApplication) this.getApplication()).getService();
		
		/* Have we got a connection state	*/
		return ( ( service != null )
				 ? !service.getConnectionState().equals( "disconnected" )
				 : false );
	}
	
	/**
	 * Returns true on every call, so the click handler never shows the battery-too-low dialog.
	 */
	private boolean isBatteryLevelHighEnough()
	{
		/* Allow for now	*/
		return true;
	}
	
	/**
	 * Activity caches the dialog built here for each ID, so content that changes per show belongs
	 * in onPrepareDialog, and removeDialog is needed to force a rebuild.
	 */
	@Override
	protected Dialog onCreateDialog( int id, Bundle args )
	{
		Dialog retVal = null;
		
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		
		switch ( id )
		{
			case DialogId.DialogUpdateProgress:
				LayoutInflater inflater = this.getLayoutInflater();
				// The inflated layout supplies the message text and the updatingProgress bar that
				// onPrepareDialog later looks up on the dialog.
				View layout = inflater.inflate( R.layout.dialog_updating, null );
				
				TextView message = (TextView) layout.findViewById( R.id.message );
				message.setText( R.string.pref_update_updating_downloading_dialog_message );
				
				builder.setView( layout );
				builder.setTitle( R.string.pref_update_updating_dialog_title );
				retVal = builder.create();
				break;
				
			case DialogId.DialogUpdateSuccess:
				// When EXTRA_RECOVERING is set, both the title and the message use the recovery
				// wording.
				if ( this.getIntent().getBooleanExtra( EXTRA_RECOVERING, false ) )
					builder.setTitle( R.string.dialog_recovery_success_title );
				else
					builder.setTitle( R.string.dialog_update_success_title );
				
				if ( this.getIntent().getBooleanExtra( EXTRA_RECOVERING, false ) )
					builder.setMessage( R.string.dialog_recovery_success_message );
				else
					builder.setMessage( R.string.dialog_update_success_message );
				
				builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						// Confirming success also closes the activity, whereas the error and
						// warning dialogs pass a null listener and so only dismiss themselves.
						finish();
					}
				} );
				builder.setIcon( android.R.drawable.ic_dialog_info );
				retVal = builder.create();
				break;
				
			case DialogId.DialogUpdateError:
				builder.setTitle( R.string.dialog_update_error_title );
				builder.setMessage( R.string.dialog_update_error_message );
				builder.setPositiveButton( R.string.ok, null );
				builder.setIcon( android.R.drawable.ic_dialog_alert );
				retVal = builder.create();
				break;
				
			case DialogId.DialogDongleNotConnected:
				builder.setTitle( R.string.dialog_update_not_connected_title );
				builder.setMessage( R.string.dialog_update_not_connected_message );
				builder.setPositiveButton( R.string.ok, null );
				builder.setIcon( android.R.drawable.ic_dialog_alert );
				retVal = builder.create();
				break;
				
			case DialogId.DialogDongleBatteryTooLow:
				builder.setTitle( R.string.dialog_update_battery_too_low_title );
				// The message resource is a format string; its placeholder receives
				// MINIMUM_DONGLE_BATTERY_UPDATE_LEVEL, i.e. 25.
				builder.setMessage( String.format( this.getResources().getString( R.string.dialog_update_battery_too_low_message ), MINIMUM_DONGLE_BATTERY_UPDATE_LEVEL ) );
				builder.setPositiveButton( R.string.ok, null );
				builder.setIcon( android.R.drawable.ic_dialog_alert );
				retVal = builder.create();
				break;
				
			default:
				// IDs not handled here fall back to Activity's own handling.
				retVal = super.onCreateDialog( id, args );
				break;
		}
		
		return retVal;
	}
	
	/**
	 * Runs before every display of a managed dialog, including the first. args is null when the
	 * click handler shows the progress dialog, giving the pending text, and holds an
	 * UpdateProgress when updatingProgress re-shows it.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog, Bundle args )
	{
		switch ( id )
		{
			case DialogId.DialogUpdateProgress:
				TextView message = (TextView) dialog.findViewById( R.id.message );
				
				if ( args == null )
				{
					/* Pending	*/
					message.setText( R.string.pref_update_updating_pending_dialog_message );
				}
				else
				{
					UpdateProgress progress = (UpdateProgress) args.getSerializable( UPDATE_PROGRESS );
					
					ProgressBar progressBar = (ProgressBar) dialog.findViewById( R.id.updatingProgress );
					
					if ( progress.status == UpdateStatus.Downloading )
					{
						message.setText( R.string.pref_update_updating_downloading_dialog_message );
						
						/* Set the progress range	*/
						if ( progressBar != null )
						{
							if ( progress != null )
							{
								// Converts the counts to a percentage: with current 512 and total
								// 2048, 100 * 512 / 2048 gives 25.
								progressBar.setProgress( (int) ( ( 100 * progress.current ) / progress.total ) );
							}
						}
					}
					else if ( progress.status == UpdateStatus.Installing )
					{
						message.setText( R.string.pref_update_updating_installing_dialog_message );
						
						/* Set the progress range; an app install reports no counts	*/
						if ( progressBar != null )
						{
							if ( progress.current != null )
							{
								progressBar.setProgress( (int) ( ( 100 * progress.current ) / progress.total ) );
							}
						}
					}
					else
					{
						/* Problem!	*/
						logger.severe( "Unknown update state to display in progress dialog" );
					}
				}
				break;
		}
		
		// The superclass is called after the custom text and bar changes are applied.
		super.onPrepareDialog( id, dialog, args );
	}
	
	/**
	 * Called on the UI thread from onProgressUpdate. Re-showing the already visible dialog with
	 * fresh args makes onPrepareDialog update its text and bar. The isFinishing check keeps
	 * dialogs from being shown while the activity is closing.
	 */
	@Override
	public void updatingProgress( UpdateProgress progress )
	{
		logger.fine( "Updating: " + progress.status + " is at " + progress.current + "/" + progress.total );
		
		Bundle args = new Bundle();
		args.putSerializable( UPDATE_PROGRESS, progress );
		
		if ( !isFinishing() )
			this.showDialog( DialogId.DialogUpdateProgress, args );
	}

	@Override
	public void updatingComplete( UpdateResult result ) 
	{
		if ( result == UpdateResult.Success )
		{
			logger.fine( "Update success" );
			
			// removeDialog drops the cached progress dialog instead of only dismissing it, so a
			// later update gets a freshly built one.
			this.removeDialog( DialogId.DialogUpdateProgress );
			if ( !isFinishing() )
			{
				this.showDialog( DialogId.DialogUpdateSuccess );
			}
		}
		else
		{
			// Every result other than Success takes this branch and shows the generic error
			// dialog.
			logger.fine( "Update failure due to " + result.toString() );
			
			this.removeDialog( DialogId.DialogUpdateProgress );
			if ( !isFinishing() )
				this.showDialog( DialogId.DialogUpdateError );
		}
	}
	
	/* Handle options menu selections	*/
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean retVal = false;
		
		switch ( item.getItemId() )
		{
			// The home button enabled in onCreate closes the activity; any other item is left to
			// the superclass.
			case android.R.id.home:
				this.finish();
				retVal = true;
				break;
				
			default:
				retVal = super.onOptionsItemSelected( item );
				break;
		}
		
		return retVal;
	}
	
	/* Our immutable classes	*/
	private class DialogId
	{
		/**
		 * Case labels in onCreateDialog and onPrepareDialog require compile-time constants, so
		 * these Dialogs values must be constant and distinct.
		 */
		public static final int DialogUpdateProgress		= Dialogs.DIALOG_UPDATING;
		public static final int DialogUpdateSuccess			= Dialogs.DIALOG_UPDATING_SUCCESS;
		public static final int DialogUpdateError			= Dialogs.DIALOG_UPDATING_ERROR;
		public static final int DialogDongleBatteryTooLow	= Dialogs.DIALOG_UPDATING_BATTERY_TOO_LOW;
		public static final int DialogDongleNotConnected	= Dialogs.DIALOG_UPDATING_DONGLE_NOT_CONNECTED;
	}
	
	/**
	 * Bundles the update parameters with a listener into the single argument type of the
	 * AsyncTask.
	 */
	private class InitParams
	{
		UpdateParameters params = null;
		IUpdatingListener listener = null;
		
		public InitParams( UpdateParameters params, IUpdatingListener listener )
		{
			this.params = params;
			this.listener = listener;
		}
	}
}
