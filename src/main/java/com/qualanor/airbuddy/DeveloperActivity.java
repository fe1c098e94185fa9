/*
 * Shows a developer screen whose restart and stop buttons are wired to listener classes, and
 * starts AirPlayService every time the screen becomes visible.
 */
package com.qualanor.airbuddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Button;

import com.qualanor.airbuddy.airplay.AirPlayService;

public class DeveloperActivity extends Activity
{
	final String tag = "DeveloperActivity";

	Context context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The context field holds this activity for onStart's service start.
		context = this;

		setContentView(R.layout.activity_developer);

		Button restartButton = (Button) findViewById(R.id.restart_service);
		Button stopButton = (Button) findViewById(R.id.stop_service);

		// Both buttons must exist in activity_developer, since the listeners are set without null
		// checks.
		restartButton.setOnClickListener(new RestartServiceClickListener(this));
		stopButton.setOnClickListener(new StopServiceClickListener(this));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Intent intent = new Intent(context, AirPlayService.class);
		// startService runs on every onStart. If the service is already running, Android delivers
		// the intent again to the same instance instead of creating a second one.
		context.startService(intent);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

}
