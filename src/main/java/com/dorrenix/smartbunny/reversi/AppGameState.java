package com.dorrenix.smartbunny.reversi;

import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.smartbunny._gamebase.MiscUtil;
import com.dorrenix.smartbunny._gamebase.Point;
import com.dorrenix.smartbunny._gamebase.ai.GameState;
import com.dorrenix.smartbunny._gamebase.ai.Move;

import java.util.Vector;

public class AppGameState implements GameState 
{
	public static final int NUM_PLAYERS    = 2;
	public static final int PIECES_PER_SIDE = 8;
	public static final int NUM_EDGES = 4;
	public static final int CORNER_SCORE = 5;	
	public static final int PLAYER_NONE  = -1;
	public static final int PLAYER_WHITE = 1;
	public static final int PLAYER_BLACK = 0;
	public static final int HUMAN_PLAYER = PLAYER_BLACK;
	
	public int[][] board;    // -1 for empty cell, 0 for black, 1 for white
	public int currPlayer;   // 0 for black, 1 for white	
	
	// Constructor
	public AppGameState()
	{
		board = new int[PIECES_PER_SIDE][PIECES_PER_SIDE];
		initState();
		initMovePool();
	}
	
	// Constructor, copy from existent AppGameState
	public AppGameState(AppGameState src)
	{
		board = new int[PIECES_PER_SIDE][PIECES_PER_SIDE];
		for(int i = 0; i < PIECES_PER_SIDE; ++i)
			for(int j = 0; j < PIECES_PER_SIDE; ++j)
				board[i][j] = src.board[i][j];
		currPlayer = src.currPlayer;
		initMovePool();
	}
			
	// Table of move objects that can be reused later, to avoid consuming memory
	private static Vector movePool = null;
	
	// Returns a GameMove object from movePool at the specified column and row.
	public static GameMove _getMoveAt(int r, int c)
	{
		// Cells are stored row-major, so index = r*8 + c (r << 3); for example row 2, column 5 is
		// index 21. Off-board coordinates give null, which ends direction scans at the edge.
		return (MathUtil.inrange(r, 0, PIECES_PER_SIDE - 1) && MathUtil.inrange(c, 0, PIECES_PER_SIDE - 1)) ? ((GameMove)movePool.elementAt((r << 3) + c)) : null;
	}
			
	// Returns the opponent of the current player.
	private int getOpponentPlayer()
	{
		return (currPlayer == PLAYER_BLACK) ? PLAYER_WHITE : PLAYER_BLACK;
	}
		
	// Determines how many disks are owned by 'player' on the edge at 'side' (a corner counts 5, any other disk 1)
	private int evaluateEdge(int side, int player)
	{
		int dr = 0;
		int dc = 0;
		int r1 = 0;
		int c1 = 0;
		switch(side)
		{
			case 0:
				dc = 1;
				r1 = 0;
				c1 = 0;
				break;
			case 2:
				dc = 1;
				r1 = 7;
				c1 = 0;
				break;
			case 1:
				dr = 1;
				r1 = 0;
				c1 = 0;
				break;
			case 3:
				dr = -1;
				r1 = 7;
				c1 = 7;
				break;
		}
		
		// Count line starting from left-hand or top conner 
		int sc = countLineScore(r1, c1, dr, dc, player);
		// A full line of 8 disks already includes both corners and is not counted a second time. A
		// full edge scores 5 + 6 + 5 = 16, which is not 8, so it is still counted again from the
		// far corner.
		if(sc != PIECES_PER_SIDE)
		{
			// Count line starting from right-hand or bottom conner
			sc += countLineScore((r1 + (dr * (PIECES_PER_SIDE - 1))), (c1 + (dc * (PIECES_PER_SIDE - 1))), -dr , -dc, player);
		}
		
		return sc;
	}
	
	// Counts and return the number of disks owned by 'player' found along the row/column specified by movements of (dr, dc) starting from (r1, c1).
	private int countLineScore(int r1, int c1, int dr, int dc, int player)
	{
		// (r2, c2) is the far end of the line; both ends are corners and each scores CORNER_SCORE.
		int r2 = (dr * (PIECES_PER_SIDE - 1)) + r1;
		int c2 = (dc * (PIECES_PER_SIDE - 1)) + c1;
		int num = 0;
		// Counting stops at the first cell not owned by 'player', so only a contiguous run
		// starting at the corner scores.
		for(int r = r1, c = c1; MathUtil.inrange(r, 0, PIECES_PER_SIDE - 1) && MathUtil.inrange(c, 0, PIECES_PER_SIDE - 1) && board[r][c] == player; r += dr, c += dc)
		{
			if((r == r1 && c == c1) || (r == r2 && c == c2)) // corner
				num += CORNER_SCORE;
			else
				++num;
		}
		return num;
	}	
	
	// Checks whether a row/column starting at 'move' can be flipped (or filled) in the direction (dr, dc) for 'player' 
	private boolean canFlipInDirection(GameMove move, int dr, int dc, int player, Vector res)
	{
		boolean canFlip = true;
		// Make sure there's at least one cell away from (r, c)
		GameMove p = _getMoveAt(move.row + dr, move.col + dc);
		while(true)
		{
			// Cell is blank, flip fails (and stop while loop)
			if(p == null || board[p.row][p.col] == PLAYER_NONE)
			{
				canFlip = false;
				break;
			}
			// All opponent pieces are encountered till players'
			else if(board[p.row][p.col] == player)
			{						
				// Step back one cell: if that lands on 'move', no opponent disk lies in between
				// and the direction does not flip anything.
				p = _getMoveAt(p.row - dr, p.col - dc);
				canFlip = (p != move);
				break;
			}
			else
			{
				// Opponent disks are added as they are passed, so 'res' only receives them from a
				// call whose direction was checked as valid beforehand.
				if(res != null)
					res.addElement(_getMoveAt(p.row, p.col));
			}
			
			p = _getMoveAt(p.row + dr, p.col + dc);
		}
		
		return canFlip;
	}
	
	// Releases the pool of reusable move objects
	public static void destroyMovePool()
	{
		if(movePool != null)
		{
			for(int r = 0; r < PIECES_PER_SIDE; ++r)
				for(int c = 0; c < PIECES_PER_SIDE; ++c)
					movePool.setElementAt(null, (r << 3) + c);
			movePool = null;
		}
	}
	
	// Creates one reusable move object for each of the 64 cells
	public static void initMovePool()
	{
		// The pool is static and built only once; every AppGameState shares the same GameMove
		// objects, so callers compare moves by reference.
		if(movePool == null)
		{
			movePool = new Vector(64);
			for(int r = 0; r < PIECES_PER_SIDE; ++r)
				for(int c = 0; c < PIECES_PER_SIDE; ++c)
					movePool.addElement(new GameMove(r, c));
		}
	}
			
	// Counts the pieces of both players into 'res' (x: black, y: white)
	public void _countPieces(Point res)
	{
		res.reset();
		for(int r = 0; r < PIECES_PER_SIDE; ++r)
			for(int c = 0; c < PIECES_PER_SIDE; ++c)
			{
				if(board[r][c] == PLAYER_BLACK)
					++res.x;
				else if(board[r][c] == PLAYER_WHITE)
					++res.y;
			}
	}

	// Returns whether 'player' has any legal moves.
	public boolean _hasValidMove(int player)
	{		
		for(int r = 0; r < PIECES_PER_SIDE; ++r)
			for(int c = 0; c < PIECES_PER_SIDE; ++c)
				if(board[r][c] == PLAYER_NONE && _processMove(r, c, player))
					return true;
		return false;
	}
		
	// Returns whether 'player''s move at row r and column c is legal.
	public boolean _processMove(int r, int c, int player)
	{
		return _processMove(r, c, player, null);
	}

	// Returns whether 'player''s move at row 'r' and column 'c' is legal; collects the pieces it would flip into 'res' if given.
	public boolean _processMove(int r, int c, int player, Vector res)
	{
		boolean foundMove = false;
		GameMove move = _getMoveAt(r, c);
		for(int dr = -1; dr <= 1; ++dr)
		{
			for(int dc = -1; dc <= 1; ++dc)
			{
				if(dr == 0 && dc == 0)
					continue;
				// Each direction is tested first without 'res', so disks from a failed direction
				// never end up in 'res'.
				if(canFlipInDirection(move, dr, dc, player, null))
				{
					if(res != null)
						canFlipInDirection(move, dr, dc, player, res);
					foundMove = true;
				}
			}
		}
		return foundMove;
	}

	// Places the piece, flips the opponent's pieces and switches the turn
	public void applyMove(Move m)
	{
		// Place the piece and flip the opponents'		
		if(m != null) // m is null when the current player has no move
		{
			GameMove move = (GameMove)m;
			
			// Flip opponent's pieces to current player's pieces
			Vector res = new Vector();
			// Flips are collected before the piece is placed, while the board still shows the
			// pre-move state.
			_processMove(move.row, move.col, currPlayer, res);
			
			// Set the board status of current pieces
			board[move.row][move.col] = currPlayer;
			
			// Reset the color of opponent's disks turned
			for(int i = 0; i < res.size(); ++i)
			{
				GameMove p = (GameMove)res.elementAt(i);
				board[p.row][p.col] = currPlayer;				
			}
		}	
		// The turn switches even when m is null, which is how a pass is applied.
		switchPlayer();
	}

	@Override
	public int evaluate()
	{
		int score = 0;
		Point numPieces = new Point();
		_countPieces(numPieces);
		// If black (x) has no disks the score is an extreme value, signed from currPlayer's side.
		// -Integer.MAX_VALUE is used so negating it cannot overflow.
		if(numPieces.x == 0)
			score = (currPlayer == HUMAN_PLAYER) ? -Integer.MAX_VALUE : Integer.MAX_VALUE;
		else if(numPieces.y == 0)
			score = (currPlayer == HUMAN_PLAYER) ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
		else			
		{
			// Add score for moves
			int opPlayer = getOpponentPlayer();
			for(int r = 0; r < PIECES_PER_SIDE; ++r)
			{
				for(int c = 0; c < PIECES_PER_SIDE; ++c)
				{
					if(board[r][c] != PLAYER_NONE)
						continue;
					// Mobility: +1 for each empty cell that is a legal move for the side to move,
					// and -1 for each one that is legal for the opponent.
					if(_processMove(r, c, currPlayer))
						++score;
					if(_processMove(r, c, opPlayer))
						--score;
				}
			}
			
			// Adds scores for the disks each player owns on the edges
			for(int side = 0; side < NUM_EDGES; ++side)
			{
				int sc1 = evaluateEdge(side, currPlayer);
				int sc2 = evaluateEdge(side, opPlayer);
				
				score += (sc1 - sc2);
			}
		}
		return score;
	}
	
	@Override
	public boolean generateMoves(Vector res)
	{
		for(int r = 0; r < PIECES_PER_SIDE; ++r)
			for(int c = 0; c < PIECES_PER_SIDE; ++c)
				if(board[r][c] == PLAYER_NONE && _processMove(r, c, currPlayer))
					res.addElement(_getMoveAt(r, c));
		// Random shuffle to get a unique solution from pieces of equivalent values
		MiscUtil.scrambleList(res);			
		return true;
	}

	// Sets up the starting position
	public void initState()
	{
		for(int i = 0; i < PIECES_PER_SIDE; ++i)
		{
			for(int j = 0; j < PIECES_PER_SIDE; ++j)
			{
				board[i][j] = PLAYER_NONE;
				// Only the two middle rows (3 and 4) get starting disks: white on the diagonal at
				// (3,3) and (4,4), black on the anti-diagonal at (3,4) and (4,3).
				if(i == (PIECES_PER_SIDE >> 1) || (i + 1) == (PIECES_PER_SIDE >> 1))
				{
					if(i == j)
						board[i][j] = PLAYER_WHITE;  // 1
					else if((i + j + 1) == PIECES_PER_SIDE)
						board[i][j] = PLAYER_BLACK;  // 0
				}				
			}
		}
	
		currPlayer = PLAYER_BLACK;
	}
	
	// Returns if it's human player's turn
	public boolean isHumanPlayerTurn() 
	{		
		return (currPlayer == HUMAN_PLAYER);
	}

	@Override
	public boolean isTerminal() 
	{	
		int score = evaluate();
		// The game ends when one colour is wiped out (extreme score) or when neither side has a
		// legal move.
		return score == Integer.MAX_VALUE || score == -Integer.MAX_VALUE || !(_hasValidMove(PLAYER_BLACK) || _hasValidMove(PLAYER_WHITE));
	}

	@Override
	public GameState simulateMove(Move m) 
	{	
		// The search works on a copy, so applying a move never changes this state.
		AppGameState g = new AppGameState(this);
		g.applyMove(m);	
		return g;
	}
	
	// Toggle turn
	public void switchPlayer() 
	{	
		currPlayer = getOpponentPlayer();
	}	
}
