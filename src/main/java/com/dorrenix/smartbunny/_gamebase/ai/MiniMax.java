package com.dorrenix.smartbunny._gamebase.ai;

/**
 * Negamax with alpha-beta pruning. Scores are negated at every ply, so evaluate must score the
 * state for the side to move.
 */
public class MiniMax{
	
	/**
	 * This equals Integer.MAX_VALUE, so negating -INFINITY gives INFINITY without overflow.
	 */
	public static final int INFINITY = 2147483647;
	
	
	// root node's best decision
	private static Move bestMove = null;

	
	
	private static int negamax( GameState currentState, int depth, int alpha, int beta, MoveList myMoveList) {
		// first check to make sure the game is ongoing
		if(depth <= 0 || currentState.isTerminal()){
			return currentState.evaluate();
		}

		// might already have a list of moves
		MoveList ml;
		if (myMoveList == null) {
			ml = new MoveList(currentState);
		}
		else {
			ml = myMoveList;
		}
		final int count = ml.size();
		// now check to make sure some moves are available
		if (count == 0) {
			return currentState.evaluate();
		}
        
        int score;
        
		// Continue Search
		for ( int i = 0; i < count; i++ ) {
			// use make move to change the game state
			score = -negamax(currentState.simulateMove(ml.getMoveAt(i)),
					depth - 1,
					-beta,
					-alpha,
					null);

			if (score > alpha) {
				// Only the top call receives a non-null list, and child calls pass null, so only
				// root moves are recorded.
				if (myMoveList != null) bestMove = myMoveList.getMoveAt(i);
				alpha = score;
			}
			
			// AlphaBeta Cut Off
			if( beta <= alpha) { // cut off
				return alpha;
			}

		}

		return alpha;
	}

	
	
	/**
	 * Begins the algorithm to evaluate moves
	 * @param currentState Current state of the game
	 * @param searchDepth Depth to search the Move Tree
	 * @param initialList Initial list of moves
	 * @return Best Move available in current situation
	 */
	public static Move searchBestMove(GameState currentState,
	                                   int searchDepth,
	                                   MoveList initialList){

		// When no root move raises alpha (every move scores -INFINITY, each losing to a wipe-out,
		// or the depth is 0) the first move is taken, so a null result means there is no move.
		bestMove = null;
		negamax(currentState, searchDepth, -INFINITY, INFINITY, initialList);
		if (bestMove == null && initialList != null) {
			bestMove = initialList.getMoveAt(0);
		}

		return bestMove;
	}
}
