package com.dorrenix.smartbunny.reversi;

import com.dorrenix.smartbunny._gamebase.ai.Move;

// A move to the board cell at (row, col).
public class GameMove extends Move
{
	/**
	 * row and col are both in 0..7.
	 */
	public int row;
	public int col;
	
	// Constructor	
	public GameMove(int nRow, int nCol)
	{
		row = nRow; 
		col = nCol;
	} 
}
