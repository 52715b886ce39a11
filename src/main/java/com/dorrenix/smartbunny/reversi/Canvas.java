package com.dorrenix.smartbunny.reversi;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.RealDevice;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.smartbunny._gamebase.GenericCanvas;
import com.dorrenix.smartbunny._gamebase.MiscUtil;
import com.dorrenix.smartbunny._gamebase.Point;
import com.dorrenix.smartbunny._gamebase.ai.MiniMax;
import com.dorrenix.smartbunny._gamebase.ai.MoveList;
import com.dorrenix.smartbunny._gamebase.pagetransition.PageTransition;

import java.util.Vector;

public class Canvas extends GenericCanvas 
{	
	private Texture[] pieceTextures = new Texture[2];
	private int defaultFrame   = Color.getColor(80,  55,  40);
	private int highlightColor = Color.getColor(180, 140, 110);		
	private int difficulty;	
	private Point cellPoint;
	private AppGameState game;
	private Vector hintSprites;
	private Sprite statusBar;
			
	// Constructor
	public Canvas(App app)
	{
		super(app);
	}
	
	// Returns a sprite from sceneGame based on the coordinate of corresponding cell
	private Sprite pickSprite(int r, int c)
	{
		// Sprite names follow the move pool indexing, "sptCell" + (r*8 + c); for example row 1,
		// column 2 gives "sptCell10".
		String name = "sptCell" + ((r << 3) + c);
		return sceneGame.getSprite(name);
	}
	
	// Collects the status of the specified cell, based on this cell a sprite may be added to the list of sprites that requiring refresh
	private void collectCellSprite(int r, int c, Vector sprites, boolean changeSpriteStatusToActiveWhenCollected)
	{
		int stat = game.board[r][c];
		Sprite sp = pickSprite(r, c);
		// A cell is collected if forced, or if it is occupied but still shows the other colour's
		// texture, meaning its disk has just been flipped.
		if(changeSpriteStatusToActiveWhenCollected || (stat != AppGameState.PLAYER_NONE && sp.texture != pieceTextures[stat]))
		{
			MiscUtil.bringToTop(sp);
			// GUI_NONGUI marks the cell as no longer clickable; handleCanvasMouseEvent passes such
			// sprites to the base class.
			sp.guiType = Sprite.GUI_NONGUI;
			sp.status  = Sprite.STATUS_NORMAL;
			sprites.addElement(sp);
		}
	}
	
	// Sets the frame color of specified sprites to the color
	private static void setFrame(int color, Vector sprites)
	{
		for(int i = 0; i < sprites.size(); ++i)
		{
			Sprite sp = (Sprite)sprites.elementAt(i);
			sp.frame = color;
		}
	}
	
	// Highlights all possible moves
	private void showMoveHints(MoveList moves)
	{
		int color;
		// With null, the colour is reset to -1 on the sprites stored by the previous call, and the
		// hint list is left as it is.
		if(moves == null) // Clear
			color = -1;
		else
		{
			color = highlightColor;
			hintSprites.removeAllElements();
			for(int i = 0; i < moves.size(); ++i)
			{
				GameMove p = (GameMove)moves.getMoveAt(i);
				Sprite sp = pickSprite(p.row, p.col);
				MiscUtil.bringToTop(sp);
				hintSprites.addElement(sp);
			}
		}
		
		for(int i = 0; i < hintSprites.size(); ++i)
		{
			Sprite sp = (Sprite)hintSprites.elementAt(i);
			sp.color       = color;
			sp.colorBright = color;
		}
		startCanvas();
	}
	
	// Sets the scrolling message box
	private void setStatusText(String msg, String header)
	{
		if(msg == null)
		{
			msg = Application.LT_TEXT("TURN_MSG_PART1", "") + (game.isHumanPlayerTurn() ? Application.LT_TEXT("YOUR", "Your") : Application.LT_TEXT("CPU", "CPU's")) + Application.LT_TEXT("TURN_MSG_PART3", " turn.");			
		}

		if(header != null)
			msg = header + msg;
		
		statusBar.setText(msg);
		startCanvas();
	}
	
	// Repoints piece textures based on the underline board status
	private void refreshPieceTextures(Vector refreshSprites)
	{
		for(int i = 0; i < refreshSprites.size(); ++i)
		{
			Sprite sp = ((Sprite)refreshSprites.elementAt(i));
			// userDefined packs (row, col) into 16.16, so cellPoint.x is the row and cellPoint.y
			// is the column.
			MiscUtil.getNumbersFrom1616(sp.userDefined, cellPoint);
			Texture tr = pieceTextures[game.board[cellPoint.x][cellPoint.y]];
			sp.setTextures(tr, tr, null);
		}
	}
	
	// Fades the given sprites
	private void fadeSprites(Vector refreshSprites, boolean fade)
	{
		int speed     = fade ? 60 : -60;
		// On NOKIA_JAVAME the fade step is five times larger, giving fewer frames: 300 per
		// step, so two steps instead of five.
		int step      = (RealDevice.osSubtype == RealDevice.NOKIA_JAVAME) ? (speed * 5) : speed;

		// The loop runs until trans leaves 0..255, and crop keeps the final frame at exactly 0 or
		// 255.
		for(int trans = fade ? 0 : 255; MathUtil.inrange(trans, 0, 255); )
		{
			trans += step;
			int transp = MathUtil.crop(trans, 0, 255);
			for(int i = 0; i < refreshSprites.size(); ++i)			
				((Sprite)refreshSprites.elementAt(i)).textureTransparency = transp;
			startCanvas();			
		}
	}
	
	// Initializes scene and sprite settings once the game template is loaded.
	@Override
	public void templateOnLoad()
	{
		super.templateOnLoad();
		
		if(getTemplateName().indexOf("GameCanvas.txt") == -1)
			return;
		
		// The state is reset before the sprites are set up, because the textures are read from
		// game.board.
		game.initState();
		sceneGame    = (SceneSprite)getScene("sceneGame");
		sceneHelp    = (SceneSprite)getScene("sceneHelp");
		sceneMsgBox  = (SceneSprite)getScene("sceneMessageBox");
		sceneGame.pFocusItemActiveListener   = this;
		sceneMsgBox.pFocusItemActiveListener = this;
		useCustomFocusBox();		
		
		// According to screen resolution (and thus, display density), load hi-res images
		for(int i = 0; i < pieceTextures.length; ++i)
		{
			// Desktop.scaling is fixed point, where 65536 means 1.0; above that scale the hi-res
			// piece images are loaded.
			String res = Desktop.scaling > MathUtil.ONE ? "pieceHiRes" : "piece";
			String name = res + i + ".png";
			Texture t = imageWarehouse.getTexture(pApp.guiBase, name, false);
			pieceTextures[i] = t;
		}

		// Populating the board 
		int offsetX = pickSprite(0, 0).width + 1;
		int offsetY = offsetX;
		for(int i = 0; i < AppGameState.PIECES_PER_SIDE; ++i)
		{
			for(int j = 0; j < AppGameState.PIECES_PER_SIDE; ++j)
			{
				Sprite sp = pickSprite(i, j);
				sp.x += offsetX * j;
				sp.y += offsetY * i;
				sp.userDefined = new Integer(MiscUtil.putNumbersTo1616(i, j));
				int stat = game.board[i][j];
				if(stat != AppGameState.PLAYER_NONE)
				{
					Texture tr = pieceTextures[stat];
					sp.setTextures(tr, tr, null);
					sp.guiType = Sprite.GUI_NONGUI;
				}
			}
		}
		
		// Load difficulty settings
		Properties prop = new Properties();
		prop.load(pApp.guiBase, "Setting.txt");
		difficulty = prop.getPropertyAttributeInt("difficultyLevel", "selected", 1);
				
		// Properly hide the scene as page transition may caused sceneGame to be shown, then hint sprites to flickers from default dim color to full transparent
		sceneGame.visible = false;
		// The hints are computed while the scene is hidden, to avoid the flicker described above.
		showMoveHints(new MoveList(game));		
		statusBar = sceneGame.getSprite("sptStatusBar");
		if(pApp.useCJK())
			statusBar.textOffsetY = 0;
		setStatusText(null, null);
		
		// Show main game scene and perform page transition from MainEntry page to this page
		sceneGame.visible = true;
		PageTransition.performTransition(this, pApp.transitionMode);
		pApp.playTime = 0;
		pApp.score = 0;
		
		isGameInitialized = true;	
	}	
	
	@Override
	public void preRender(float time)
	{
		if(!isGameInitialized)
			return;

		/**
		 * Repeatedly processing key input events happened in the last frame
		 */	
		_handleKeyboard(time);		
	}
	
	@Override
    public void doIdleTask(float time)
	{
		if(!isGameInitialized)
            return;
		
		// Update clock
		printTime(pApp.playTime);
	}
	
	@Override
	public void postRender(float time)
	{
		if(!isGameInitialized)
			return;

		pApp.playTime += time;
		printFPS();
	}
	
	// Creates the game state and helper objects
	@Override
	public void onCreate()
	{
		super.onCreate();		
		cellPoint = new Point();
		AppGameState.initMovePool();
		game = new AppGameState();
		hintSprites = new Vector();
	}
		
	// Releases the game state and helper objects
	@Override
	public void onDestroy()
	{
		cellPoint = null;
		AppGameState.destroyMovePool();
		game = null;
		hintSprites = null;
	}
	
	@Override
	public void handleCanvasMouseEvent(Window c, int x, int y, int event)
	{
		Sprite sp = this.getCurrentPickedSprite();
		// Cells that are not board cells, or that are already occupied (GUI_NONGUI), are handled by
		// the base class.
		if(sp.name.toString().indexOf("sptCell") == -1 || sp.guiType == Sprite.GUI_NONGUI)
		{
			super.handleCanvasMouseEvent(c, x, y, event);
			return;
		}		
		MiscUtil.getNumbersFrom1616(sp.userDefined, cellPoint);
		// Nothing is placed on an illegal move; the status bar shows the message and the turn
		// stays with the player.
		if(!game._processMove(cellPoint.x, cellPoint.y, game.currPlayer))
		{
			setStatusText(Application.LT_TEXT("INVALID_MOVE", "Invalid move."), null);
			return;
		}		
		statusBar.setText("");
		pApp.updateActionCounter();
		GameMove move = AppGameState._getMoveAt(cellPoint.x, cellPoint.y);
		// Each pass of the loop animates one move. The loop keeps running CPU moves, including
		// passes, until it is the human's turn or the game ends.
		while(true)
		{
			// Player's move
			showMoveHints(null);
			game.applyMove(move);			
			int fromX = move.row;
			int fromY = move.col;
			Vector refreshSprites = new Vector();

			// Refresh player's piece
			collectCellSprite(fromX, fromY, refreshSprites, true); 
			refreshPieceTextures(refreshSprites);
			refreshSprites.removeAllElements();

			// Show the placed piece
			startCanvas(); 
			Application.sleep(500);
			
			// 2nd step: Blinks flipped pieces' background color
			for(int i = 0; i < 8; ++i)
				for(int j = 0; j < 8; ++j)		   
					collectCellSprite(i, j, refreshSprites, false);
			setFrame(0xff0000, refreshSprites);
			startCanvas();
			Application.sleep(200);
			
			// 3rd step: Fades flipped pieces
			fadeSprites(refreshSprites, true); 
			refreshPieceTextures(refreshSprites);
			
			// 4th step: Final state
			fadeSprites(refreshSprites, false); 
			Application.sleep(200);			
			setFrame(defaultFrame, refreshSprites);
			startCanvas();			
											
			if(pApp.reachedMaxActionCount())
			{
				showTrialOverMsgBox();
				break;
			}

			// Check if the game is over, and reveal the game result
			if(game.isTerminal()) 
			{
				Point points = new Point();
				game._countPieces(points);
				// The human plays black, which is x in _countPieces.
				int yourScore = points.x;
				int cpuScore  = points.y;
				setStatusText(Application.LT_TEXT("RESULT_YOU", "You: ") + yourScore + Application.LT_TEXT("RESULT_CPU", ", CPU: ") + cpuScore, null);
				if(yourScore > cpuScore)
					showMessageBox(Application.LT_TEXT("GAME_OVER_WON",  "Congrats! You won!"), "GAME_OVER_WON",  MSG_OK);
				else if(yourScore < cpuScore)
					showMessageBox(Application.LT_TEXT("GAME_OVER_LOST", "Oh no, you lost..."), "GAME_OVER_LOST", MSG_OK);
				else
					showMessageBox(Application.LT_TEXT("GAME_OVER_TIE",  "The game tied!"), "GAME_OVER_TIE",  MSG_OK);
				break;
			}
			
			String msg = null;
			if(!game._hasValidMove(game.currPlayer))
			{
				msg = game.isHumanPlayerTurn() ? Application.LT_TEXT("PLAYER_NO_MOVES", "You have no valid moves.") : Application.LT_TEXT("CPU_NO_MOVES", "CPU has no valid moves.");
				// The side with no moves passes; the loop then continues with the other side.
				game.switchPlayer();
			}
			else
			{
				if(!game.isHumanPlayerTurn())
					msg = Application.LT_TEXT("THINKING", "CPU is thinking...");
			}
			setStatusText(msg, "");
		
			// CPU's move
			MoveList moves = new MoveList(game);
			if(game.isHumanPlayerTurn())
			{
				showMoveHints(moves);
				break;
			}
			Application.sleep(800);	// For human to see what CPU did
			// Search depth is difficulty + 2, so the default difficulty of 1 searches 3 plies. A
			// null result, when no moves exist, is applied as a pass on the next pass of the loop.
			move = (GameMove)MiniMax.searchBestMove(game, (difficulty + 2), moves);
			statusBar.setText("");
		}
	}
}
