/*
 * Shows the stored connection and behaviour settings for editing, and writes them back when the
 * save menu item is chosen. On creation, each field is filled from a SettingsApplication instance,
 * the radio button matching the stored behaviour is checked, and the last sync time is shown. The
 * reset button clears the stored login badge and sync time, then redraws the date label. Edits are
 * stored only through the save action, which checks the port first and then closes the screen.
 */
package com.telvovik.sfdcmobile;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

public class SettingActivity extends ActionBarActivity {

	private TextView setting_date_last_sync;
	private Button setting_reset_date_sync;
	private SettingsApplication settings;
	private EditText hostText;
	private EditText portText;

	private RadioGroup behaviorGroup;
	private EditText clientNameText;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// Each getter reads preferences when it is called, so the fields show the values stored at
		// the moment the screen opens.
		settings = new SettingsApplication(getBaseContext());
		
		
		hostText = (EditText)findViewById(R.id.setting_host_name_text);
		hostText.setText(settings.getHost());

		clientNameText = (EditText)findViewById(R.id.setting_client_name_text);
		clientNameText.setText(settings.getClientName());
		
		portText = (EditText)findViewById(R.id.setting_port_text);
		// The int is joined to an empty string to make it text. With no port stored, this shows
		// the default 23.
		portText.setText("" + settings.getPort());
		
		behaviorGroup = (RadioGroup)findViewById(R.id.behavior_group);
		setting_date_last_sync = (TextView)findViewById(R.id.setting_date_last_sync);
		setting_reset_date_sync = (Button)findViewById(R.id.setting_reset_date_sync);

		// Each constant maps to one radio id, and save reads the same ids back, so both switches
		// must change together.
		switch (settings.getBehavior()) {
		case ONLINE:
			((RadioButton)findViewById(R.id.program_behavior_online)).setChecked(true);
			break;
		case OFFLINE:
			((RadioButton)findViewById(R.id.setting_behavior_offline)).setChecked(true);
			break;
		case HIBRID:
			((RadioButton)findViewById(R.id.program_behavior_hibrid)).setChecked(true);
			break;
		default:
			break;
		}
		
		// reset() removes the badge and stores time zero. Refreshing at once re-reads the value,
		// so the label shows the epoch straight away.
		setting_reset_date_sync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				settings.reset();
				refreshSystemDateSync();
			}
		});
		
		refreshSystemDateSync();
		
	}
	
	/**
	 * The pattern gives day/month/year with a 24-hour clock, in the device's default time zone, so
	 * time zero shows as the epoch moved by the zone offset.
	 */
	private void refreshSystemDateSync(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		setting_date_last_sync.setText(dateFormat.format(settings.getSystemSync()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_setting, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id) {
		case R.id.setting_save:

			//Save settings

			// The port is read first: one that is not a number saves nothing and keeps the screen open.
			int port;
			try {
				port = Integer.parseInt(portText.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(this, "Porta non valida", Toast.LENGTH_SHORT).show();
				return true;
			}
			
			// With no button checked, the default branch leaves the stored behaviour unchanged.
			switch (behaviorGroup.getCheckedRadioButtonId()) {
			case R.id.program_behavior_online:
				settings.setBehavior(SettingsApplication.BehaviorType.ONLINE);
				break;
			case R.id.setting_behavior_offline:
				settings.setBehavior(SettingsApplication.BehaviorType.OFFLINE);
				break;
			case R.id.program_behavior_hibrid:
				settings.setBehavior(SettingsApplication.BehaviorType.HIBRID);
				break;
			default:
				break;
			}

			// Each setter commits on its own, so these three values are written one after another,
			// not as one batch.
			settings.setHost(hostText.getText().toString());
			settings.setClientName(clientNameText.getText().toString());
			settings.setPort(port);
			
			// Returning true marks the item as handled after the screen is closed.
			finish();
			return true;

		default:
			// Other items, including Home/Up, are passed to the superclass.
			return super.onOptionsItemSelected(item);
		}

	}
}
