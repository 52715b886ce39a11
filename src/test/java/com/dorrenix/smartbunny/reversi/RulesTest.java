package com.dorrenix.smartbunny.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrenix.smartbunny._gamebase.ai.MiniMax;
import com.dorrenix.smartbunny._gamebase.ai.MoveList;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class RulesTest {
	private static final int E = AppGameState.PLAYER_NONE, B = AppGameState.PLAYER_BLACK, W = AppGameState.PLAYER_WHITE;

	// A game with only the given discs (row, column, player) and the given side to move
	private static AppGameState position(int toMove, int... discs) {
		AppGameState game = new AppGameState();
		for (int[] row : game.board) {
			Arrays.fill(row, E);
		}
		for (int i = 0; i < discs.length; i += 3) {
			game.board[discs[i]][discs[i + 1]] = discs[i + 2];
		}
		game.currPlayer = toMove;
		return game;
	}

	@Test
	public void aMoveFlipsEveryOutflankedLineInAllEightDirections() {
		AppGameState game = position(B);
		// Every one of the 8 directions gets a white neighbour with black beyond it. Cells from 1
		// to 5 all stay on the board.
		for (int dr = -1; dr <= 1; dr++) {
			for (int dc = -1; dc <= 1; dc++) {
				if (dr != 0 || dc != 0) {
					game.board[3 + dr][3 + dc] = W;
					game.board[3 + 2 * dr][3 + 2 * dc] = B;
				}
			}
		}
		assertTrue(game._processMove(3, 3, B));
		game.applyMove(AppGameState._getMoveAt(3, 3));
		for (int r = 1; r <= 5; r++) {
			for (int c = 1; c <= 5; c++) {
				boolean ring = Math.abs(r - 3) <= 1 && Math.abs(c - 3) <= 1;
				// The black closers sit at even offsets. A cell such as (1,2), offset (-2,-1),
				// must stay empty.
				boolean outer = (Math.abs(r - 3) == 2 || Math.abs(c - 3) == 2) && (r - 3) % 2 == 0 && (c - 3) % 2 == 0;
				assertEquals(r + "," + c, ring || outer ? B : E, game.board[r][c]);
			}
		}
		// Applying the move passes the turn to white.
		assertEquals(W, game.currPlayer);
	}

	@Test
	public void onlyLinesClosedByTheMoverFlip() {
		// Right: closed by black. Down: open at (2,0). Diagonal: two whites closed by black.
		AppGameState game = position(B, 0, 1, W, 0, 2, B, 1, 0, W, 1, 1, W, 2, 2, W, 3, 3, B);
		Vector flipped = new Vector();
		assertTrue(game._processMove(0, 0, B, flipped));
		// Three discs flip: (0,1), (1,1) and (2,2). (1,0) does not flip because (2,0) is empty.
		assertEquals(3, flipped.size());
		game.applyMove(AppGameState._getMoveAt(0, 0));
		assertEquals(B, game.board[0][1]);
		assertEquals(B, game.board[2][2]);
		assertEquals(W, game.board[1][0]);

		// No outflanked line, or an occupied cell, is no move.
		assertFalse(game._processMove(7, 7, W));
		assertFalse(game._processMove(2, 0, W));
		// (0,1) is occupied, so it is refused even though a line of discs runs from it.
		assertFalse(position(B, 0, 0, B, 0, 1, W)._processMove(0, 1, B));
	}

	@Test
	public void aSideWithoutMovesPassesAndTheGameEndsWhenNeitherCan() {
		AppGameState game = position(B, 5, 7, B, 6, 3, W, 7, 1, B, 7, 2, W);
		game.applyMove(AppGameState._getMoveAt(7, 3));
		assertFalse(game._hasValidMove(W));
		assertTrue(game._hasValidMove(B));
		assertFalse(game.isTerminal());
		// A pass is a null move: the turn goes over.
		game.applyMove(null);
		assertEquals(B, game.currPlayer);
		// White has no move, so the list is empty.
		assertEquals(0, new MoveList(position(W, 5, 7, B, 7, 1, B, 7, 2, B, 7, 3, B, 6, 3, W)).size());

		// One disc each leaves neither side a move, so the game is over.
		assertTrue(position(B, 0, 0, B, 7, 7, W).isTerminal());
		// With only black discs, neither side can move.
		assertTrue(position(W, 3, 3, B, 3, 4, B).isTerminal());
		assertFalse(new AppGameState().isTerminal());
	}

	@Test
	public void evaluateScoresForTheSideToMove() {
		// A loss scores -MAX_VALUE, whose negation is exact. Negating MIN_VALUE would overflow
		// back to itself.
		assertEquals(Integer.MAX_VALUE, position(B, 3, 3, B).evaluate());
		assertEquals(-Integer.MAX_VALUE, position(W, 3, 3, B).evaluate());
		assertEquals(-Integer.MAX_VALUE, position(B, 3, 3, W).evaluate());
		// The symmetric opening position scores 0.
		assertEquals(0, new AppGameState().evaluate());

		// Black holds a corner and an edge next to it: good for black, as bad for white.
		int[] discs = { 0, 0, B, 0, 1, B, 3, 3, W, 3, 4, B, 4, 3, B, 4, 4, W };
		int forBlack = position(B, discs).evaluate();
		assertTrue(forBlack > 0);
		// The score for the side to move is the negation of the other side's score.
		assertEquals(-forBlack, position(W, discs).evaluate());
	}

	@Test
	public void theSearchPicksALegalMoveEvenWhenEveryMoveLoses() {
		AppGameState game = position(W, 6, 3, W, 2, 1, B, 3, 7, B, 6, 4, B, 6, 6, B);
		MoveList moves = new MoveList(game);
		assertTrue(moves.size() > 0);
		// Search depth 3. The result must be legal even when every move loses.
		GameMove move = (GameMove) MiniMax.searchBestMove(game, 3, moves);
		assertNotNull(move);
		assertTrue(game.board[move.row][move.col] == E && game._processMove(move.row, move.col, W));

		// With no move at all the search gives none, and the game applies that as a pass.
		AppGameState stuck = position(W, 0, 0, B, 7, 7, W);
		// A search with no moves returns null, which applyMove treats as a pass.
		assertNull(MiniMax.searchBestMove(stuck, 3, new MoveList(stuck)));
	}
}
