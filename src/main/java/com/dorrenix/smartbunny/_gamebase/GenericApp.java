/*
 * Base game application that switches between a page window and a game canvas window, both loaded
 * from template files under guiBase. onCreate registers itself as the input pad listener, creates
 * both windows, sets trial mode from the Watermark property, then starts the game or opens a page
 * chosen by the command-line Action attribute. In trial mode, player actions are counted against
 * maxTrialAction. pPage and pCanvas must be assigned before onCreate, because it calls create on
 * them.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.gui.InputPad;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.ministl.Attributes;
import com.dorrenix.minifc.ministl.OsUtil;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.minifc.ministl.StrBuf;

/**
 * 游戏应用基类
 */
public abstract class GenericApp extends Application implements InputPad.InputPadListener
{
	
	public static final String WINDOW_NAME_PAGE = "PAGE";		///< 页面窗口名
	public static final String WINDOW_NAME_CANVAS = "CANVAS";	///< 游戏画布窗口名

	public GenericPage pPage;
	public GenericCanvas pCanvas;

	public int score;
	public int level;
	public float playTime;
	
	// 转换效果
	public int transitionMode = -1;

	/** 为true时quitToPage()跳转到指定页面 */
	public boolean reenterByGotoPage = false;

	/** 3. 试用版动作次数限制 */
	public boolean isTrialEdition;			//true=试用版, false=正式版
	public int maxTrialAction = 30;			//在试用版中能执行的动作个数限制
	private int actionCount;				//试用版动作统计
	
	// 记录应用程序启动携带的参数
	private Attributes commandLineAttributes = null;
	
	public String guiBase = "GUI/";			//GUI文件存放路径

	public static final int QUIT_BYPLAYER = 0;
	public static final int QUIT_WON = 1;
	public static final int QUIT_LOST = 2;
	public static final int QUIT_TIE = 3;
	public static final int QUIT_TRIAL_OVER = 4;
	
	public void exitGame(int reason)
	{
		// The reason code does not change the target, and quitToPage only navigates when
		// reenterByGotoPage is true.
		quitToPage("MainEntry.txt");
	}
	
	public void gotoPage(String newPage)
	{
		// The canvas stops rendering and is hidden before the page loads, so only one window is
		// shown.
		unloadWindow(pCanvas);

		loadWindow(pPage, newPage);
		pPage.startRender();
	}
	
	public void loadCanvas()
	{
		loadWindow(pCanvas, "GameCanvas.txt");
	}

	public void loadWindow(GameCanvas w, String tplFile)
	{
		w.visible = true;
		w.loadTemplate(guiBase, tplFile);
		w.setFocus();
	}

	// loadWindow(GameCanvas w, String tplFile) 的逆过程
	public void unloadWindow(GameCanvas w)
	{
		w.stopRender();		//停止动画渲染
		w.visible = false;
		w.unloadTemplate();
	}
	

	public void startGame()
	{
		// level and playTime are left unchanged here.
		score = 0;

		resetActionCounter();

		unloadWindow(pPage);

		loadCanvas();
	}

	/**
	 * 试用版动作计数清零
	 */
	public void resetActionCounter()
	{
		actionCount = 0;
	}
	
	/**
	 * 试用版动作计数器更新
	 * @return 动作计数器达到限定值
	 */
	public boolean updateActionCounter()
	{
		boolean ret = false;
		// Only the trial edition counts, so the full edition always gets false.
		if (isTrialEdition)
		{
			actionCount++;
			ret = reachedMaxActionCount();
		}
		return ret;
	}
	
	/**
	 * 读取动作计数结果
	 * @return true=达到限制
	 */
	public boolean reachedMaxActionCount()
	{
		// Uses >=, so with maxTrialAction 30 the 30th counted action returns true.
		return actionCount >= maxTrialAction ? true : false;
	}


	
	/**
	 * reenterByGotoPage为true时跳转到指定页面
	 */
	public void quitToPage(String pageName)
	{
		if (reenterByGotoPage)
		{
			gotoPage(pageName);	
		}
	}

	@Override
	public void onClose(Sprite pCmp, String id, boolean success, String postContent)
	{
	}

	@Override
	public void onCreate()
	{
		InputPad.pInputPadListener = this;

		Application.setLanguageTable("GUI/", "LanguageTable.txt");
		// When a language table loads, bitmap fonts are turned off.
		if (Application.languageTable != null)
			GameCanvas.disableBitmapFont = true;
		
		pPage.create(WINDOW_NAME_PAGE);
		pCanvas.create(WINDOW_NAME_CANVAS);

		// 3. 试用版动作次数限制
		isTrialEdition = true;
		Properties pProp = new Properties();
		pProp.load(guiBase, "MainEntry.txt");
		StrBuf str = pProp.getProperty("Watermark");
		if (str != null)
		{
			str.trim();
			if (str.length() != 0)
			{
				isTrialEdition = !OsUtil.verifyAppWatermark(str.toString());
			}
		}

		// 根据命令行参数，进入指定页面
		String postURL = Application.getCommandLineArguments();
		if (postURL == null)
		{
			commandLineAttributes = null;
		}
		else
		{
			// The argument string is parsed with ',' and ':' as separators, and the temporary
			// buffer is released once parsing is done.
			StrBuf temp = StrBuf.newInstance(postURL);
			commandLineAttributes = new Attributes(temp, ',', ':');
			temp.destruct();
		}

		String targetPage = "MainEntry.txt";
		StrBuf tarPage = commandLineAttributes != null ? commandLineAttributes.getAttribute("Action") : null;
		String tarPageStr = tarPage != null ? tarPage.toString() : null;
		if (tarPageStr != null)
		{
			// startGame is checked first and returns early, skipping gotoPage.
			if (tarPageStr.indexOf("startGame") != -1)
			{
				startGame();
				return;
			}
			else if (tarPageStr.indexOf("gotoPage(") != -1)
			{
				// For the value gotoPage(Help.txt), the text between the parentheses, Help.txt,
				// becomes targetPage.
				int s = tarPageStr.indexOf('(');
				int e = tarPageStr.indexOf(')');
				targetPage = tarPageStr.substring(s+1, e);
			}
		}
		gotoPage(targetPage);
	}

	public boolean useCJK()
	{
		// Returns true only when the LANGUAGE entry contains CHINESE.
		return (languageTable != null && languageTable.getProperty("LANGUAGE").indexOf("CHINESE") != -1);
			
	}
}
