/*
 * Holds no data; each GameState implementation decides what a Move instance means.
 */
package com.dorrenix.smartbunny._gamebase.ai;

public class Move {
}
