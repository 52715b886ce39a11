/*
 * Drives a sprite that rises or sinks from a start point, with speed growing every frame, and
 * hides itself after FLYABLE_LIFE_CYCLE seconds. start only arms it while hidden, flying must be
 * called once per frame, and expire hides the sprite and clears its text.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.ministl.MathUtil;

/**
 * 飞行物体，可以在屏幕上升起后销毁
 */
public class Flyable
{
	/** 飞行物生存周期 */
	public static final float FLYABLE_LIFE_CYCLE = 3;
	/** 飞行物飞行速度 */
	public static final float FLYABLE_SPEED = 100;

	/** 飞行物图形组 */
	public Sprite pGrp;

	/** 已飞动时间 */
	private float elapsed;
	private float speed;

	public Flyable()
	{
	}

	public Flyable(Sprite p)
	{
		pGrp = p;
	}

	/**
	 * 销毁飞行物
	 */
	public void expire()
	{
		elapsed = 0;
		pGrp.visible = false;
		pGrp.setText("");
	}

	/**
	 * 飞行动画，按帧更新
	 * @param dt 帧间隔时间
	 */
	public void flying(float dt)
	{
		if (pGrp.visible)
		{
			elapsed += dt;
			if (elapsed > FLYABLE_LIFE_CYCLE)
			{
				expire();
				return;
			}

			// Truncation can give 0 on short frames: speed 100 and dt 0.005 give 0.5, then 0, so
			// the sign step still moves one unit.
			int offset = (int)(speed * dt);
			if (offset == 0)					// 偏移量为0时至少按速度方向移动一个单位
				offset = MathUtil.sign((int)speed);
			pGrp.y -= Desktop.virtualToDesktop(offset);
			speed += speed * dt;				// 速度逐渐加快
		}
	}

	/**
	 * 开始飞行，向上升起
	 * @param x 逻辑坐标
	 * @param y
	 * @param text
	 */
	public void start(int x, int y, String text)
	{
		start(x, y, text, true);
	}

	public void start(int x, int y, String text, boolean up)
	{
		if (!pGrp.visible)
		{
			pGrp.visible = true;
			pGrp.setLocation(x, y);
			pGrp.setText(text);
			elapsed = 0;
			speed = up ? FLYABLE_SPEED : -FLYABLE_SPEED;
		}
	}
}
