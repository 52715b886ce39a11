package com.dorrenix.smartbunny._gamebase.ai;

import java.util.Vector;

/**
 * 包含搜索需要用到的游戏状态数据的接口。
 */
public interface GameState {

	/**
	 * 获得所有可能走的Move。
	 */
	boolean generateMoves(Vector Moves);


	/**
	 * 执行给定的Move，返回Move之后的游戏状态
	 */
	GameState simulateMove(Move move);


	/**
	 * 游戏结束时，返回True
	 */
	boolean isTerminal();


	/**
	 * 评价当前的游戏状态
	 */
	int evaluate();

}
