package com.dorrenix.smartbunny._gamebase.ai;

import java.util.Vector;

public class MoveList {
	//~ Instance fields ========================================================
	// holds the list of moves
	private Vector moves;
	
	
	
	//~ Constructors ===========================================================
		public MoveList( GameState gs )
		{
			moves = new Vector();
			// Moves are generated once, from the state passed in. Later changes to gs do not reach
			// this list.
			gs.generateMoves(moves);
		}
		
		
		
	//~ Methods ================================================================
		/** Returns the Move Object at the given Index
	     * @param index the position in the list to return
	     * @return a Move held at the given index
	     */
		public Move getMoveAt( int index )
		{
			// An index out of range returns null instead of throwing.
			if ( index < moves.size() && index >= 0 ) {
				return((Move)moves.elementAt(index));
			} else {
				return null;
			}
		}
		
		
		/** Returns the size of the internal move list
	     * @return size of the internal move list
	     */
	    public int size()
	    {
	    	return (moves.size());
	    }
}
