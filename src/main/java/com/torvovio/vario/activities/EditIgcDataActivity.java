/*
 * Screen for editing the six pilot, glider and competition fields stored under the igc_ keys in
 * the default shared preferences. It loads the stored values into the text fields when it is
 * created. OK writes all six fields back and closes the screen. Cancel closes it and discards any
 * edits.
 */
package com.torvovio.vario.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torvovio.vario.R;

public class EditIgcDataActivity extends Activity {
	private EditText pilotInCharge = null;
	private EditText crewTwo = null;
	private EditText gliderType = null;
	private EditText gliderId = null;
	private EditText competitionId = null;
	private EditText competitionClass = null;
	
	public EditIgcDataActivity() {
	}
	
	public static EditIgcDataActivity newInstance() {
		return new EditIgcDataActivity();
	}
	
	/**
	 * The views must be looked up before getData runs, because getData writes into them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_igc_data);
		setTitle(R.string.export_igc_edit_data_title);
		
		pilotInCharge = (EditText) findViewById(R.id.pilot_in_charge);
		crewTwo = (EditText) findViewById(R.id.crew_two);
		gliderType = (EditText) findViewById(R.id.glider_type);
		gliderId = (EditText) findViewById(R.id.glider_id);
		competitionId = (EditText) findViewById(R.id.competition_id);
		competitionClass = (EditText) findViewById(R.id.competition_class);
		
		// Cancel only finishes the screen, so nothing typed is saved.
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			// The data is saved before finish so it is committed while the views still hold the
			// edited text.
			public void onClick(View v) {
				setData();
				finish();
			}
		});
		
		getData();
	}
	
	private void getData() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing, empty or whitespace-only stored value leaves the field as the layout set it,
		// rather than setting blank text. A value with surrounding spaces is restored untrimmed.
		if (!pref.getString("igc_pilot_in_charge", "").trim().equals("")) {
			pilotInCharge.setText(pref.getString("igc_pilot_in_charge", ""));
		}
		if (!pref.getString("igc_crew_two", "").trim().equals("")) {
			crewTwo.setText(pref.getString("igc_crew_two", ""));
		}
		if (!pref.getString("igc_glider_type", "").trim().equals("")) {
			gliderType.setText(pref.getString("igc_glider_type", ""));
		}
		if (!pref.getString("igc_glider_id", "").trim().equals("")) {
			gliderId.setText(pref.getString("igc_glider_id", ""));
		}
		if (!pref.getString("igc_competition_id", "").trim().equals("")) {
			competitionId.setText(pref.getString("igc_competition_id", ""));
		}
		if (!pref.getString("igc_competition_class", "").trim().equals("")) {
			competitionClass.setText(pref.getString("igc_competition_class", ""));
		}
	}
	
	private void setData() {
		// Every field is written, including empty ones, so clearing a field and pressing OK stores
		// an empty string.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("igc_pilot_in_charge", pilotInCharge.getText().toString());
		editor.putString("igc_crew_two", crewTwo.getText().toString());
		editor.putString("igc_glider_type", gliderType.getText().toString());
		editor.putString("igc_glider_id", gliderId.getText().toString());
		editor.putString("igc_competition_id", competitionId.getText().toString());
		editor.putString("igc_competition_class", competitionClass.getText().toString());
		// commit writes synchronously, so the values are on disk before the screen closes.
		editor.commit();
	}
}
