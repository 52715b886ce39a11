/*
 * Sets up the reversi application on the shared base app and installs its own page and canvas as
 * the app is created.
 */
package com.dorrenix.smartbunny.reversi;

import com.dorrenix.smartbunny._gamebase.GenericApp;

public class App extends GenericApp 
{
	// Constructor
	public App()
	{
		reenterByGotoPage  = true;
		maxTrialAction     = 20;
	}
	
	@Override
	public void onCreate()
	{
		// Both are assigned before super.onCreate() runs, so they are already set during base
		// startup.
		pPage   = new Page(this);
		pCanvas = new Canvas(this);
		super.onCreate();
	}	
}
