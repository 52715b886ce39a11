/*
 * Drives the reversi game page end to end. Each test launches the app, taps Start Game, and waits
 * until the game page has loaded and black's moves are highlighted. It then taps cells or buttons
 * through Start and waits on the status bar, the message box or the cell sprites. Private state of
 * the game canvas (the game state, the piece textures, the difficulty) is read by reflection.
 * setPosition writes a chosen position into both the game state and the 64 cell sprites, and
 * screenBoard reads the discs back from the cell textures so they can be compared with the game
 * state's board.
 */
package com.dorrenix.smartbunny.reversi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.smartbunny._gamebase.GenericApp;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidletTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	/**
	 * Short aliases for the player constants, used both as cell values and as indexes into the
	 * piece texture array, as in pieces[B].
	 */
	private static final int E = AppGameState.PLAYER_NONE, B = AppGameState.PLAYER_BLACK, W = AppGameState.PLAYER_WHITE;

	private App app;

	/**
	 * getDeclaredField only looks at the class passed in, not its superclasses, so type must be
	 * the class that declares the field.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private AppGameState game() throws Exception {
		return (AppGameState) field(app.pCanvas, Canvas.class, "game");
	}


	private Sprite cell(int row, int col) {
		// Cells are named in row-major order, so row 2, column 3 is sptCell19.
		return app.pCanvas.getSprite("sptCell" + (row * 8 + col));
	}

	private String status() {
		return app.pCanvas.getSprite("sptStatusBar").getText().toString();
	}

	// The status is set just before your moves are highlighted.
	private boolean yourTurn() {
		// Requiring a hinted cell as well as the status text keeps a waiting test from going on
		// between the status change and the highlighting. The loop returns at the first hinted
		// cell.
		for (int i = 0; i < 64; i++) {
			if (status().equals("Your turn.") && hinted(i / 8, i % 8)) {
				return true;
			}
		}
		return false;
	}

	private void startGame() throws Exception {
		app = Start.launch(null);
		Start.tap(app, app.pPage, app.pPage.getSprite("btnStartGame"));
		// The template name alone is not enough, because it is set when loading starts.
		// isGameInitialized is checked too.
		Start.await("the game page", () -> "GameCanvas.txt".equals(app.pCanvas.getTemplateName()) && app.pCanvas.isGameInitialized);
		Start.await("the first turn", this::yourTurn);
	}

	// The discs on screen: each cell's texture is the piece image of its player, or none.
	private int[][] screenBoard() throws Exception {
		Texture[] pieces = (Texture[]) field(app.pCanvas, Canvas.class, "pieceTextures");
		int[][] board = new int[8][8];
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				Texture texture = cell(r, c).texture;
				// Textures are matched by identity against the two piece textures. Any other
				// texture gives -2, so an unexpected image fails the comparison instead of passing
				// as an empty cell.
				board[r][c] = texture == null ? E : (texture == pieces[B] ? B : (texture == pieces[W] ? W : -2));
			}
		}
		return board;
	}

	private boolean hinted(int row, int col) {
		// Any sprite colour other than -1 counts as a highlight.
		return cell(row, col).color != -1;
	}

	// Puts a position on the board and on screen, black (the human) to move.
	private void setPosition(int... discs) throws Exception {
		Texture[] pieces = (Texture[]) field(app.pCanvas, Canvas.class, "pieceTextures");
		AppGameState game = game();
		int[][] board = new int[8][8];
		for (int[] row : board) {
			Arrays.fill(row, E);
		}
		// The discs come as triples of row, column and player. For example, 0, 1, W puts a white
		// disc at (0,1).
		for (int i = 0; i < discs.length; i += 3) {
			board[discs[i]][discs[i + 1]] = discs[i + 2];
		}
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				game.board[r][c] = board[r][c];
				Sprite sprite = cell(r, c);
				// Empty cells become buttons so they can be tapped. Occupied cells stop taking
				// input, as played cells do.
				sprite.guiType = board[r][c] == E ? Sprite.GUI_BUTTON : Sprite.GUI_NONGUI;
				Texture piece = board[r][c] == E ? null : pieces[board[r][c]];
				sprite.setTextures(piece, piece, null);
			}
		}
		game.currPlayer = B;
	}

	private Sprite messageButton(String name) {
		// The message box buttons belong to the canvas's message box scene, so they are looked up
		// there and not on the canvas.
		return app.pCanvas.sceneMsgBox.getSprite(name);
	}

	private String messageContext() {
		// The context names why the box is open, such as GAME_OVER_WON, TRIAL_OVER or
		// MSG_QUIT_GAME.
		return app.pCanvas.getMessageBoxContext();
	}

	@Test
	public void startGameShowsTheBoardWithYourMoves() throws Exception {
		startGame();
		for (int i = 0; i < 64; i++) {
			assertTrue(app.pCanvas.getSprite("sptCell" + i).visible);
		}
		int[][] start = new int[8][8];
		for (int[] row : start) {
			Arrays.fill(row, E);
		}
		start[3][3] = start[4][4] = W;
		start[3][4] = start[4][3] = B;
		assertArrayEquals(start, screenBoard());
		int hints = 0;
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				// A cell must be hinted exactly when it is empty and the game state accepts it as
				// a black move.
				assertEquals(r + "," + c, game()._processMove(r, c, B) && start[r][c] == E, hinted(r, c));
				hints += hinted(r, c) ? 1 : 0;
			}
		}
		// The standard opening gives black four legal moves.
		assertEquals(4, hints);
		// With no saved choice the settings file's difficulty, Normal, is used.
		assertEquals(1, field(app.pCanvas, Canvas.class, "difficulty"));
	}

	@Test
	public void yourMoveFlipsAndTheCpuAnswers() throws Exception {
		startGame();
		// A black disc at (4,5) outflanks the white disc at (4,4) against black's (4,3).
		Start.tap(app, app.pCanvas, cell(4, 5));
		Start.await("your disc", () -> {
			try {
				return screenBoard()[4][5] == B;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// While the flipped disc blinks, its frame value is 0xFF0000.
		Start.await("the flipped disc blinking", () -> cell(4, 4).frame == 0xFF0000);
		Start.await("the CPU thinking", () -> status().equals("CPU is thinking..."));
		Start.await("your next turn", this::yourTurn);
		AppGameState game = game();
		assertArrayEquals(game.board, screenBoard());
		assertEquals(B, game.board[4][4]);
		int black = 0, white = 0, hints = 0;
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				black += game.board[r][c] == B ? 1 : 0;
				white += game.board[r][c] == W ? 1 : 0;
				assertEquals(game.board[r][c] == E && game._processMove(r, c, B), hinted(r, c));
				hints += hinted(r, c) ? 1 : 0;
			}
		}
		// Each move adds one disc: the 4 opening discs plus black's move plus the CPU's reply make
		// 6.
		assertEquals(6, black + white);
		// The split between the colours depends on the CPU's choice, so only bounds are checked.
		assertTrue(white >= 2 && hints > 0);
		assertTrue(game.isHumanPlayerTurn());
	}

	@Test
	public void anIllegalOrOccupiedCellChangesNothing() throws Exception {
		startGame();
		int[][] before = screenBoard();
		// (0,0) is empty but outflanks nothing.
		Start.tap(app, app.pCanvas, cell(0, 0));
		Start.await("the refusal", () -> status().equals("Invalid move."));
		assertArrayEquals(before, screenBoard());
		assertArrayEquals(before, game().board);
		assertTrue(game().isHumanPlayerTurn());

		Start.tap(app, app.pCanvas, cell(3, 3));
		// (3,3) is occupied, and the status still reads the refusal from the first tap. With no
		// change to wait for, a fixed pause is used instead of an await.
		Start.waitFor(500);
		assertEquals("Invalid move.", status());
		assertArrayEquals(before, game().board);
	}

	@Test
	public void aSideWithoutMovesPasses() throws Exception {
		startGame();
		// After black takes (7,3) white has no move left.
		setPosition(5, 7, B, 6, 3, W, 7, 1, B, 7, 2, W);
		Start.tap(app, app.pCanvas, cell(7, 3));
		Start.await("the CPU's pass", () -> status().equals("CPU has no valid moves."));
		// (5,3) is legal for black after the pass, since it outflanks (6,3) against the black disc
		// at (7,3).
		Start.await("your moves", () -> hinted(5, 3));
		assertTrue(game().isHumanPlayerTurn());

		// After black takes (2,0) white's only move (2,2) leaves black without one.
		setPosition(3, 1, W, 4, 0, W, 4, 2, B, 4, 7, W);
		Start.tap(app, app.pCanvas, cell(2, 0));
		Start.await("your pass", () -> status().equals("You have no valid moves."));
		// After black's pass the CPU may play on or the game may end, so either outcome is
		// accepted.
		Start.await("play going on", () -> yourTurn() || messageContext().startsWith("GAME_OVER_"));
	}

	@Test
	public void gameOverShowsTheResultAndOkReturnsToTheMenu() throws Exception {
		startGame();
		// Taking (0,0) flips (0,1), leaving no white disc. Black then counts (0,0), (0,1), (0,2)
		// and (5,5), which is 4.
		setPosition(0, 1, W, 0, 2, B, 5, 5, B);
		Start.tap(app, app.pCanvas, cell(0, 0));
		Start.await("the result", () -> app.pCanvas.isMessageBoxVisible());
		assertEquals("GAME_OVER_WON", messageContext());
		assertEquals("You: 4, CPU: 0", status());
		assertTrue(messageButton("btnOk").visible);
		Start.tap(app, app.pCanvas, messageButton("btnOk"));
		Start.await("the main menu", () -> "MainEntry.txt".equals(app.pPage.getTemplateName()) && app.pPage.visible);
		assertFalse(app.pCanvas.visible);
	}

	@Test
	public void theTrialEndsAfterTwentyMoves() throws Exception {
		startGame();
		// The trial's counter is private in GenericApp. It is set to 19, so the single move tapped
		// next reaches twenty.
		Field actions = GenericApp.class.getDeclaredField("actionCount");
		actions.setAccessible(true);
		actions.setInt(app, 19);
		// The limit being tested belongs to the trial edition, so the test first checks that this
		// is the trial edition.
		assertTrue(app.isTrialEdition);
		Start.tap(app, app.pCanvas, cell(4, 5));
		Start.await("the trial's end", () -> app.pCanvas.isMessageBoxVisible());
		assertEquals("TRIAL_OVER", messageContext());
		assertEquals("Trial Expired. Thank You.", app.pCanvas.sceneMsgBox.getSprite("sptMessage").getText().toString());
		Start.tap(app, app.pCanvas, messageButton("btnOk"));
		Start.await("the main menu", () -> "MainEntry.txt".equals(app.pPage.getTemplateName()) && app.pPage.visible);
	}

	@Test
	public void helpStopsTheGameUntilClosed() throws Exception {
		startGame();
		Start.tap(app, app.pCanvas, app.pCanvas.getSprite("btnHelp"));
		Start.await("the help panel", () -> app.pCanvas.sceneHelp.visible);
		// Rendering is stopped while help is shown. Closing help must leave the board and the turn
		// as they were.
		assertFalse(app.pCanvas.isRendering());
		int[][] before = screenBoard();
		Start.tap(app, app.pCanvas, app.pCanvas.getSprite("btnHelpClose"));
		Start.await("the board again", () -> !app.pCanvas.sceneHelp.visible);
		assertArrayEquals(before, screenBoard());
		assertTrue(yourTurn());
	}

	@Test
	public void quitAsksFirst() throws Exception {
		startGame();
		int[][] before = screenBoard();
		Start.tap(app, app.pCanvas, app.pCanvas.getSprite("btnExit"));
		Start.await("the question", () -> app.pCanvas.isMessageBoxVisible());
		assertEquals("MSG_QUIT_GAME", messageContext());
		assertEquals("Quit Game Now?", app.pCanvas.sceneMsgBox.getSprite("sptMessage").getText().toString());
		// The quit question hides OK and is answered with Yes or No.
		assertFalse(messageButton("btnOk").visible);
		Start.tap(app, app.pCanvas, messageButton("btnNo"));
		Start.await("the game again", () -> !app.pCanvas.isMessageBoxVisible());
		assertEquals("GameCanvas.txt", app.pCanvas.getTemplateName());
		// No returns to the same game with the board untouched.
		assertArrayEquals(before, screenBoard());

		Start.tap(app, app.pCanvas, app.pCanvas.getSprite("btnExit"));
		Start.await("the question", () -> app.pCanvas.isMessageBoxVisible());
		Start.tap(app, app.pCanvas, messageButton("btnYes"));
		Start.await("the main menu", () -> "MainEntry.txt".equals(app.pPage.getTemplateName()) && app.pPage.visible);
	}
}
