/*
 * Hosts the app as a MIDlet on Android and keeps its shared runtime state in static fields:
 * desktop, console, event queue, speaker, accelerometer and per-type buffer heaps. The first
 * startApp call, made while the desktop is uninitialized, measures the screen, fills RealDevice,
 * creates the console, event queue and speaker, and picks the virtual screen size. Later calls,
 * once the desktop is initialized, start or resume the EventLoopThread. pumpEvents does one pass
 * that refreshes the desktop, queues an accelerometer reading and sleeps, while callSerially and
 * runScheduledTask share a single pending-task slot. _allocBlock and _freeBlock place buffer
 * blocks either in an XBufHeap or in plain Java arrays, and restart stops the loop before posting
 * a RestartScheduler to the UI thread.
 */
package com.dorrenix.minifc.miniawt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.mobilesensor.Accelerometer;
import com.dorrenix.minifc.miniawt.sound.Speaker;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.OsUtil;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.minifc.ministl.StringUtil;
import com.dorrenix.minifc.ministl.XBufHeap;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Application extends MIDlet {

	public static Desktop desktop;
	public static Console console;
	static EventQueue eventQueue;
	public static Accelerometer accelerometer;

	/**
	 * One slot per buffer type, indexed by getBufferType(); a null slot makes that type use plain
	 * Java arrays. The loops in this class visit only indices 0 to 4.
	 */
	static XBufHeap[] heaps;

	public static boolean userInputEnabled = true;

	public static String _executionContext;
	/**
	 * Set by pauseApp and cleared by resumeApp or by a fresh loop start; while it is true,
	 * pumpEvents skips rendering and only sleeps 50 ms.
	 */
	public static boolean _pausedInBackground;

	static Class mainClass;

	public static Application instance;
	public static boolean initialized;
	public static Activity currentActivity;
	public static AssetManager assetManager;
	/**
	 * Set by restart before the RestartScheduler is posted, recording that this exit belongs to a
	 * restart.
	 */
	public boolean _isExitingForRestart;
	
	public static Speaker speaker;

	public static int realWidth;
	public static int realHeight;

	public Application() {
		// -1 selects the default reference width of 400.
		this(-1);
	}

	public Application(int defaultDeviceSketchWidth) {
		instance = this;
		heaps = new XBufHeap[6];
		// referenceWidth feeds the bitmap heap size in startApp, and a value of 0 keeps bitmaps
		// out of the heap in _allocBlock.
		referenceWidth = defaultDeviceSketchWidth;
		
		if (defaultDeviceSketchWidth < 0) {
			referenceWidth = 400;
		}
		
		// The desktop exists from construction, so createApp can make it the current display.
		desktop = new Desktop();
	}

	public static String LT_TEXT(String ltKey, String defaultText) {
		return getTextFromLT(ltKey, defaultText);
	}

	public static char _TEXT(char text) {
		return text;
	}

	public static String _TEXT(String text) {
		return text;
	}

	/**
	 * Gives owner a new block of blockSize elements of its buffer type. A heap is used when one
	 * exists for the type, except for lists whose name contains "XBufHeap." and for bitmaps while
	 * referenceWidth is 0; every other case gets a fresh Java array from XBufHeap.getJavaArray.
	 */
	public static void _allocBlock(XBufHeap.Compactable owner, int blockSize,
			boolean dataCopy) {
		int t = owner.getBufferType();
		boolean useXBufHeap = heaps[t] != null;
		
		if (owner instanceof ArrayList) {
			ArrayList list = (ArrayList) owner;

			if (list.name != null && list.name.indexOf("XBufHeap.") != -1) {
				useXBufHeap = false;
			}
		}
		
		if (owner instanceof Bitmap) {
			if (referenceWidth == 0) {
				useXBufHeap = false;
			}
		}
			
		if (useXBufHeap) {
			heaps[t].alloc(owner, blockSize, dataCopy);
		} else {
			Object buffer = XBufHeap.getJavaArray(t, blockSize);
			
			// With dataCopy the old contents move over, up to the smaller of the two sizes:
			// growing from 10 to 16 copies 10 elements, shrinking from 10 to 4 copies 4. This
			// reads the old buffer, so it has to come before setBuffer replaces it.
			if (dataCopy) {
				System.arraycopy(owner.getBuffer(), owner.getBufferOffset(),
						buffer, 0, Math.min(blockSize, owner.getBufferSize()));
			}

			// The new array starts at index 0 and holds exactly blockSize elements.
			owner.setBufferOffset(0);
			owner.setBufferSize(blockSize);
			owner.setBuffer(buffer);
		}
	}

	/**
	 * Compacts each existing heap with _gc and dumps its info while the console is open. Needs the
	 * console that startApp creates.
	 */
	public static void _clearXBuffer() {
		for (int i = 0; i < 5; i++) {
			if (heaps[i] != null) {
				heaps[i]._gc();

				if (console.isOpen()) {
					heaps[i].dumpInfo();
				}
			}
		}
	}

	/**
	 * Only blocks that live in the heap's shared buffer go back to it; blocks in standalone Java
	 * arrays are left to the garbage collector.
	 */
	public static void _freeBlock(XBufHeap.Compactable owner) {
		int t = owner.getBufferType();

		if (heaps[t] != null
				&& owner.getBuffer() == heaps[t].buffer) {
			heaps[t].free(owner);
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * same message, so callers need no try block.
	 */
	static Class loadClass(String className) {
		Class classClass = null;

		try {
			classClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

		return classClass;
	}

	/**
	 * In the foreground, with a window rendering, this refreshes the desktop, queues an
	 * accelerometer reading and sleeps for a time set by the power level. Otherwise it only sleeps
	 * 50 ms.
	 */
	static void pumpEvents() {
		if (!_pausedInBackground && desktop.isAnyWindowRendering()) {
			desktop.refresh(false);

			//push accelerometer event
			if (accelerometer != null) {
				if (accelerometer.initialized && accelerometer.isActive) {
					accelerometer.getData(accelerometerData);
					int x = accelerometerData[0];
					int y = accelerometerData[1];

					//sign bits of x and y go into the event data, their magnitudes into the payload
					int data = ((x < 0 ? 1 : 0) << 1) | (y < 0 ? 1 : 0);
					// Example: x = -3 and y = 5 give data 2 (binary 10) and payload 3 << 16 | 5 =
					// 196613. Each magnitude has to fit in 16 bits for y to stay apart from x.
					eventQueue.enqueue(EventQueue.encodeEvent(5, data,
							Math.abs(x) << 16 | Math.abs(y)));
				}
			}
			
			// The level is clamped to 0..10 and mapped to 1..101 ms: level 0 sleeps 1 ms, level 3
			// sleeps 31 ms, and level 25 is cropped to 10 and sleeps 101 ms.
			sleep(MathUtil.crop(powerSavingLevel, 0, 10) * 10 + 1);
		} else {
			sleep(50);
		}
	}

	/**
	 * Every fatal error goes to the crash screen, which finishes the activity.
	 */
	static void handleFatalError(Throwable th) {
		showCrashScreen(th);
	}

	static void runScheduledTask() {
		if (scheduledTask != null) {
			// The task is read into a local first, so clearing the field or having the task
			// schedule a successor does not change which task runs now.
			Runnable task = scheduledTask;
			// A repeating task stays scheduled until cancelScheduledTask or another callSerially
			// replaces it; a one-shot task is cleared before it runs, so it may schedule the next.
			if (scheduledTaskOneShot) {
				scheduledTask = null;
			}
			task.run();
		}
	}

	/**
	 * Drops the desktop's graphic buffer and marks the desktop uninitialized before refreshing. It
	 * then prints the trace, holds the calling thread for 4 seconds and finishes the activity.
	 */
	private static void showCrashScreen(final Throwable th) {
		desktop.initialized = false;
		desktop.graphicBuffer.destruct();
		desktop.graphicBuffer = null;
		desktop.refresh(true);

		th.printStackTrace();

		long tt = System.currentTimeMillis();
		// Spins for 4000 ms on the calling thread; nothing else runs on that thread until finish.
		while (System.currentTimeMillis() - tt < 4000) {
		}

		instance.finish();
	}

	public static void exit() {
		instance.finish();
	}

	public static void gc() {
	}

	public static final String getApplicationName() {
		return OsUtil.applicationName;
	}
	
	private static String restartArgument;
	
	public static boolean restartable = true;
	
	/**
	 * Returns the argument stored by the last restart call, or null if there was none.
	 */
	static String getRestartArgument() {
		return restartArgument;
	}
	
	/**
	 * The argument is stored and the loop stopped before the scheduler is posted to the UI thread.
	 */
	public static void restart(String argument) {
		restartArgument = argument;
		updateThread.stopLoop();
		instance._isExitingForRestart = true;
		
		instance.runOnUiThread(new RestartScheduler());
	}

	public static final String getCommandLine() {
		return getCommandLineArguments();
	}

	/**
	 * An ACTIVITY_ARGUMENT extra on the launching intent takes precedence; without it, the same
	 * key is read from this activity's manifest meta-data. Returns null when neither has the key
	 * or when the activity lookup fails.
	 */
	public static final String getCommandLineArguments() {
		String arguments = instance.getIntent().getStringExtra("ACTIVITY_ARGUMENT");

		if (arguments == null) {
			try {
				Bundle metaData = instance.getPackageManager().getActivityInfo(
						new ComponentName(instance, instance.getClass()), PackageManager.GET_META_DATA).metaData;

				if (metaData != null) {
					arguments = metaData.getString("ACTIVITY_ARGUMENT");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return arguments;
	}

	public static int getFreeMemory() {
		// Kilobytes: the byte count is cast to int and then shifted right by 10, so 3,145,728
		// bytes gives 3072.
		return (int) Runtime.getRuntime().freeMemory() >> 10;
	}

	public static Properties languageTable;
	
	/**
	 * Resources come from the app's assets. resourceName must not be empty, since its first
	 * character is tested. Returns null before createApp has set assetManager and when the asset
	 * cannot be opened.
	 */
	public static InputStream getResourceAsStream(String resourceName) {
		InputStream is = null;

		try {
			// Asset paths have no leading slash, so "/img/a.png" is opened as "img/a.png".
			if (resourceName.charAt(0) == '/') {
				resourceName = resourceName.substring(1);
			}

			is = assetManager != null ? assetManager.open(resourceName) : null;
		} catch (IOException e) {
			is = null;
		}

		return is;
	}

	/**
	 * The root matches the single leading slash that getResourceAsStream strips.
	 */
	public static final String getResourcePath() {
		return "/";
	}

	private static String scheduledTaskContext;

	public static String getScheduledTaskContext() {
		return scheduledTaskContext;
	}

	/**
	 * Falls back to defaultText when no table is loaded, or when the key is missing or maps to an
	 * empty text.
	 */
	public static StrBuf getTextFromLT(StrBuf key, StrBuf defaultText) {
		StrBuf text = defaultText;

		if (languageTable != null) {
			text = (StrBuf) languageTable.get(key);

			if (text == null || text.length() == 0) {
				text = defaultText;
			}
		}

		return text;
	}

	public static String getTextFromLT(String ltKey, String defaultText) {
		String text = defaultText;

		if (languageTable != null) {
			StrBuf keyStr = StrBuf.newInstance(ltKey);
			StrBuf ltDefaultText = StrBuf.newInstance(defaultText);
			// toString runs before the temporary buffers are destructed, because the fallback
			// returns ltDefaultText itself.
			text = getTextFromLT(keyStr, ltDefaultText).toString();

			keyStr.destruct();
			ltDefaultText.destruct();
		}

		return text;
	}

	public static int getTotalMemory() {
		return (int) Runtime.getRuntime().totalMemory() >> 10;
	}

	/**
	 * Total minus free, each cast to int, then converted to kilobytes.
	 */
	public static int getUsedMemory() {
		Runtime runtime = Runtime.getRuntime();
		return ((int) runtime.totalMemory() - (int) runtime.freeMemory()) >> 10;
	}

	public static void openAccelerometer() {
		// pumpEvents reads the sensor only when both initialized and isActive are true.
		accelerometer = new Accelerometer();
		accelerometer.initialize();
	}

	public static void closeAccelerometer() {
		if (accelerometer != null) {
			accelerometer.uninitialize();
			accelerometer = null;
		}
	}

	public static final void print(String str) {
		System.out.print(str);
	}

	/**
	 * Throws and catches a fresh exception only to print the current call stack.
	 */
	public static void printStackTrace() {
		try {
			throw new Exception();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void println(String str) {
		System.out.println(str);
	}

	public static final void resourceNotFoundException(String resourceName) {
		throwException("Error: Can not find resource: '" + resourceName + "'");
	}

	/**
	 * Nothing happens when the file is missing, so any table already loaded stays in use.
	 * Otherwise an existing table is cleared and refilled rather than replaced.
	 */
	public static void setLanguageTable(String folderName, String fileName) {
		if (checkResourceExistence(folderName, fileName)) {
			if (languageTable != null) {
				languageTable.clear();
			} else {
				languageTable = new Properties();
			}

			languageTable.load(folderName, fileName, null);
		}
	}

	public static void shellExecute(String curDir, String command) {
	}

	public static void shellExecute(String operation, String curDir, String command) {
	}

	/**
	 * An interrupt prints its trace and ends the sleep early.
	 */
	public static void sleep(long waitTimeInMs) {
		try {
			Thread.sleep(waitTimeInMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static boolean isConsoleAvailable() {
		return console.isOpen();
	}

	public static void throwException(String exceptionMessage) {
		OsUtil.throwException(exceptionMessage);
	}

	/**
	 * The stream is opened and closed only to test existence; exist is set before close, so a
	 * failing close still reports true.
	 */
	public static boolean checkResourceExistence(String resourceName) {
		boolean exist = false;
		InputStream is = getResourceAsStream(resourceName);

		if (is != null) {
			try {
				exist = true;
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return exist;
	}

	public static boolean checkResourceExistence(String parentPath, String childName) {
		return checkResourceExistence(StringUtil.makeFullResourceName(parentPath, childName));
	}

	public static void clearAllEvents() {
		eventQueue.clear();
	}

	/**
	 * Schedules the task as one-shot.
	 */
	public static void callSerially(Runnable executable, String taskContext) {
		callSerially(executable, taskContext, true);
	}
	
	private static Runnable scheduledTask = null;
	private static boolean scheduledTaskOneShot = true;
	
	/**
	 * A single slot: a new call replaces any pending task and its context, and runScheduledTask
	 * runs whatever is stored.
	 */
	public static void callSerially(Runnable executable, String taskContext, boolean oneShot) {
		scheduledTask = executable;
		scheduledTaskOneShot = oneShot;		
		scheduledTaskContext = taskContext;
	}
	
	/**
	 * Also stops a repeating task.
	 */
	public static void cancelScheduledTask() {
		scheduledTask = null;
	}
	
	/**
	 * Created or replaced in startApp, paused and resumed with the app, and stopped by restart.
	 */
	private static EventLoopThread updateThread;
	
	/**
	 * Screen size read from the desktop in the first startApp pass.
	 */
	public static int width, height;
	private static int referenceWidth;
	
	/**
	 * Filled by accelerometer.getData; pumpEvents uses the first two entries as x and y.
	 */
	private static int[] accelerometerData = new int[3];
	public static int powerSavingLevel;
	
	/**
	 * currentActivity and assetManager are set before preCreate, so an override can already load
	 * resources. The desktop then becomes the current display in full-screen mode.
	 */
	@Override
	public final void createApp() {
		currentActivity = this;
		assetManager = getAssets();
		preCreate();
		Display.getDisplay(this).setCurrent(desktop);
    desktop.setFullScreenMode(true);
	}

	public void preCreate() {
	}

	/**
	 * pauseApp runs first, then all sounds stop, and onTerminate runs before notifyDestroyed.
	 */
	@Override
	public final void destroyApp(boolean unconditional) {
		pauseApp();
		speaker.stopAllSounds();
	  this.onTerminate();
	  instance.notifyDestroyed();
	  
	}
	
	public void onTerminate() {
	}
	
	/**
	 * Does nothing until the desktop is initialized. The loop is paused before sounds and before
	 * deactivation, and resumeApp undoes these steps in reverse order.
	 */
	@Override
	public final void pauseApp() {
		if (desktop.initialized) {
			_pausedInBackground = true;
			updateThread.pauseLoop();
			speaker.pauseAllSounds();
			desktop.dispatchActivation(false);
		}
	}

	@Override
	public final void resumeApp() {
		if (desktop.initialized) {
			_pausedInBackground = false;
			desktop.dispatchActivation(true);
			speaker.resumeAllSounds();
			updateThread.resumeLoop();
		}
	}

	@Override
	public final void startApp() {
		// Once the desktop is initialized, a start only manages the loop thread; before that, this
		// call does the one-time setup and starts no thread.
		if (desktop.initialized) {
			// The loop thread is created on the first start, and again when a restart has ended it
			// in this process; other starts resume it.
			if (updateThread == null || !updateThread.isAlive()) {
				// A fresh loop always starts in the foreground state.
				_pausedInBackground = false;
				updateThread = new EventLoopThread();
				updateThread.setPriority(Thread.MAX_PRIORITY);
				updateThread.start();
			} else {
				resumeApp();
			}
		} else {
			
	    
	    OsUtil.applicationName = getTitle().toString();
	    
			width = desktop.getWidth();
			height = desktop.getHeight();
			
			// A zero size returns before any setup and leaves initialized false, so setup can run
			// on a later startApp.
			if (width == 0 || height == 0) {
				return;
			}
			
			RealDevice.screenWidth = width;
			RealDevice.screenHeight = height;
			RealDevice.hasKeyboard = true;
			RealDevice.hasTouchScreen = true;
			RealDevice.javaPlatformName = System.getProperty("java.vendor");
			
			if (RealDevice.javaPlatformName != null) {
				RealDevice.javaPlatformName = RealDevice.javaPlatformName.toLowerCase();
			}
			
			RealDevice.osType = RealDevice.ANDROID;
			RealDevice.osSubtype = RealDevice.ANDROID_JVM;
			
			// An unspecified orientation is resolved from the measured size: 800x480 becomes
			// landscape, 480x800 portrait, and a square screen landscape.
			RealDevice.screenOrientation = currentActivity.getRequestedOrientation();
			
			if (RealDevice.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				RealDevice.screenOrientation = width >= height ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			
			console = new Console();
			eventQueue = new EventQueue();
			speaker = new Speaker();
			
			// osType is always ANDROID here, so the heap setup below never runs in this startup path.
			if (RealDevice.osType != RealDevice.ANDROID && RealDevice.osSubtype != RealDevice.BLACKBERRY_JAVAME) {
				if (RealDevice.osSubtype != RealDevice.NOKIA_JAVAME
						&& RealDevice.osSubtype != RealDevice.LG_JAVAME
						&& RealDevice.osSubtype != RealDevice.SUN_JAVAME
						&& RealDevice.osSubtype != RealDevice.GENERIC_JAVAME) {
					int[] heapSizes = new int[] { 16, 0, 64, 0, 32, 0 };
					boolean isTouchScreen = RealDevice.osSubtype == RealDevice.SEMC_JAVAME;
					
					if (isTouchScreen) {
						referenceWidth = 0;
					}
					
					//scale the bitmap heap by the screen width relative to 176
					heapSizes[2] += referenceWidth * desktop.getWidth() / 176;
					
					for (int i = 0; i < 5; i++) {
						// Zero-size entries get no heap, so their types keep using Java arrays in
						// _allocBlock.
						if(heapSizes[i] <= 0){
							continue;
						}
						// Each size is multiplied by 1024 and shifted right by XBufHeap.bitMove
						// for its type to give the heap capacity.
						int capacity = ((heapSizes[i]<<10)>>XBufHeap.bitMove[i]);
						int type = i;
						heaps[i] = new XBufHeap(this, type, capacity);
					}
				}
			}
			
			try {				
				int w = desktop.getWidth();
				int h = desktop.getHeight();
				// The desktop is measured again; setRealResolution runs when a stored dimension is
				// zero or the new measurement exceeds it.
				boolean isFullCanvas = (Application.width == 0 || Application.height == 0 || w > Application.width || h > Application.height);
				
				if (isFullCanvas) {
					Desktop.setRealResolution(w, h);
				}
				
				// Orientation comes from the stored size: wider is landscape, taller is portrait,
				// and equal is square.
				if (Application.width > Application.height) {
					VirtualDevice.screenOrientation = VirtualDevice.SCREEN_ORIENTATION_LANDSCAPE;
				} else if (Application.width < Application.height) {
					VirtualDevice.screenOrientation = VirtualDevice.SCREEN_ORIENTATION_PORTRAIT;
				} else {
					VirtualDevice.screenOrientation = VirtualDevice.SCREEN_ORIENTATION_SQUARE;
				}
				
				if (VirtualDevice.screenOrientation == VirtualDevice.SCREEN_ORIENTATION_SQUARE) {
					VirtualDevice.screenAspectratio = VirtualDevice.SCREEN_ASPECTRATIO_SQUARE;
				} else {
					// Ratios are compared as long * 10000 / short: 800x480 gives 16666 (WIDE),
					// 320x240 gives 13333 (STANDARD), and 480x320 gives 15000, which would be WIDE
					// without the override below.
					int longSide = Math.max(RealDevice.screenWidth, RealDevice.screenHeight);
					int shortSide = Math.min(RealDevice.screenWidth, RealDevice.screenHeight);
					// WIDE marks a screen of about 3:2 or wider
					VirtualDevice.screenAspectratio = longSide * 10000 / shortSide >= 14999 ? VirtualDevice.SCREEN_ASPECTRATIO_WIDE : VirtualDevice.SCREEN_ASPECTRATIO_STANDARD;
					
					// 480x320 is forced back to STANDARD, so it gets the 320x240 layout.
					if (longSide == 480 && shortSide == 320) {
						VirtualDevice.screenAspectratio = VirtualDevice.SCREEN_ASPECTRATIO_STANDARD;
					}
				}
				
				// Non-wide screens get 320x320 when square and the real width exceeds 280,
				// otherwise 240x240; they get 240x320 in portrait and 320x240 in landscape. Wide
				// screens get 240x400 or 400x240, so an 800x480 device gets 400x240.
				if (!VirtualDevice.useLegacy176x220Display) {
					if (VirtualDevice.screenAspectratio != VirtualDevice.SCREEN_ASPECTRATIO_WIDE) {
						if (VirtualDevice.screenOrientation == VirtualDevice.SCREEN_ORIENTATION_SQUARE) {
							if (RealDevice.screenWidth > 280) {
								VirtualDevice.screenWidth = 320;
								VirtualDevice.screenHeight = 320;
							} else {
								VirtualDevice.screenWidth = 240;
								VirtualDevice.screenHeight = 240;
							}
						} else if (VirtualDevice.screenOrientation == VirtualDevice.SCREEN_ORIENTATION_PORTRAIT) {
							VirtualDevice.screenWidth = 240;
							VirtualDevice.screenHeight = 320;
						} else {
							VirtualDevice.screenWidth = 320;
							VirtualDevice.screenHeight = 240;
						}
					} else if (VirtualDevice.screenOrientation == VirtualDevice.SCREEN_ORIENTATION_PORTRAIT) {
						VirtualDevice.screenWidth = 240;
						VirtualDevice.screenHeight = 400;
					} else {
						VirtualDevice.screenWidth = 400;
						VirtualDevice.screenHeight = 240;
					}
				} else {
					// Both tables are indexed by screenOrientation, so its value must be 0, 1 or
					// 2; the three entries give 176x220, 176x176 and 220x176.
					int[] contentWidthTable = new int[] { 176, 176, 220 };
					VirtualDevice.screenWidth = contentWidthTable[VirtualDevice.screenOrientation];
					
					int[] contentHeightTable = new int[] { 220, 176, 176 };
					VirtualDevice.screenHeight = contentHeightTable[VirtualDevice.screenOrientation];
				}
				
				// A throw while sizing or setting up the console goes to showCrashScreen instead
				// of leaving startApp.
				desktop.updateScaling();
				console.initialize();
			} catch (Throwable e) {
				showCrashScreen(e);
			}
			
			initialized = true;
		}
	}
	
	//~ menu
	
	public void onCreate() {
	}

	/**
	 * The ids 1001 and 1002 must match the literals in onOptionsItemSelected, and the add order
	 * fixes the indices 0 and 1 that onPrepareOptionsMenu uses.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		int M_EXIT = 1001;
		int M_CLEARDATA = 1002;
		
		menu.add(Menu.NONE, M_EXIT, Menu.NONE, "Exit Immediately");
		menu.add(Menu.NONE, M_CLEARDATA, Menu.NONE,
				"Clear App. Data");

		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int configOrientation = newConfig.orientation;
		int orientation = RealDevice.screenOrientation;
		
		// The requested orientation is applied again whenever the system reports a different one,
		// which keeps the screen locked to the orientation picked at startup. The configuration
		// numbers its orientations differently from the requested ones.
		if (orientation != (configOrientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
			// For a startup lock of landscape, a portrait report compares LANDSCAPE with PORTRAIT,
			// finds them different and requests landscape again.
			this.setRequestedOrientation(orientation);
		}
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == 1001) {
			finish();
		} else if (itemId == 1002) {
			RecordStore.deleteAllRecordStores();
		} else {
			// Unknown ids return false so normal menu handling continues.
			return false;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Titles are relabeled only when a language table is loaded, and LT_TEXT still falls back
		// to the same defaults for missing entries.
		if (languageTable != null) {
			MenuItem miExit = menu.getItem(0);
			MenuItem miClearData = menu.getItem(1);

			miExit.setTitle(LT_TEXT("_OG_SYS_MENU_EXIT", "Exit Immediately"));
			miClearData.setTitle(LT_TEXT("_OG_SYS_MENU_CLEARDATA",
					"Clear App. Data"));
		}

		return true;
	}

}
