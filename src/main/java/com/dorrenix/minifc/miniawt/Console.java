/*
 * Draws an on-screen debug console: text lines that scroll up as println adds more, a monitor and
 * size label for each Application heap, a memory graph that sweeps left to right, and the total
 * heap size. All state is static, so every instance shares it. initialize must run before the
 * first open, which sizes the line buffer from the screen height, and println does nothing until
 * open has run.
 */
package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.minifc.ministl.StringUtil;
import com.dorrenix.minifc.ministl.XBufHeap;

import javax.microedition.lcdui.Graphics;

public class Console {
	
	private static int screenWidth;
	private static int screenHeight;
	private static long lastFrameTime;
	private static int graphX;
	private static int lastGraphY;
	private static StrBuf labelBuffer;
	private static int lineCount;
	private static int lineIndex;

	private static StrBuf[] lines;
	private static boolean opened;

	private static void resetFrameTimer() {
		lastFrameTime = System.currentTimeMillis();
		graphX = 0;
	}

	public static void println(String text) {
		if (opened) {
			// Multi-line text is split on '\n' and each piece is printed through this method; null
			// pieces are skipped.
			if (text.indexOf('\n') != -1) {
				StrBuf textBuffer = StrBuf.newInstance(text);
				StrBuf[] lines = StringUtil.split(textBuffer, '\n');

				for (int i = 0; i < lines.length; i++) {
					if (lines[i] != null) {
						println(lines[i].toString());
					}
				}

				return;
			}

			// When full, each line moves up one slot and the oldest is dropped: with 20 lines, a
			// 21st line shifts slots 1..19 to 0..18 and lands in slot 19.
			if (lineIndex == lineCount) {
				lines[0].clear();

				for (int i = 1; i < lineCount; i++) {
					lines[i - 1].set(lines[i]);
				}

				lineIndex--;
			}

			lines[lineIndex].set(text);
			lineIndex++;
			Application.desktop.refresh(true);
		}
	}

	public void close() {
		opened = false;
	}

	public void initialize() {
		screenWidth = Desktop.width;
		screenHeight = Desktop.height;
	}

	public boolean isOpen() {
		return opened;
	}

	public void open() {
		opened = true;

		if (lines == null) {
			// Allocated once: a 320-pixel screen with a 16-pixel font gives 20 lines. Later opens
			// keep these lines and their text.
			lineCount = screenHeight / Desktop.font.getHeight();
			lines = new StrBuf[lineCount];

			for (int i = 0; i < lineCount; i++) {
				lines[i] = StrBuf.newInstance();
			}
		}

		resetFrameTimer();
	}

	public void render() {
		if (opened) {
			Graphics graphics = Application.desktop.graphicBuffer.graphics;
			int height = Desktop.font.getHeight();
			graphics.setFont(Desktop.font);

			if (labelBuffer == null) {
				labelBuffer = StrBuf.newInstance(33);
			}

			graphics.setColor(0xff00);

			int x = 0;
			int y = 0;

			for (int i = 0; i < lineCount; i++) {
				StrBuf line = lines[i];
				int lineWidth = line.length();

				if (lineWidth != 0) {
					graphics.drawChars((char[]) line.getBuffer(), line.getBufferOffset(), lineWidth, x, y, 20);
				}

				y += height;
			}

			//draw memory status of Application.heaps[]
			for (int i = 0; i < 5; i++) {
				XBufHeap heap = Application.heaps[i];

				if (heap != null) {
					// Addition binds before the shift, so type 0 sits at y 16 and type 2 at y 48,
					// with each label 14 pixels above.
					y = heap.type + 1 << 4;
					heap.renderMonitor(graphics, 0, y);

					// Undoes the startApp sizing: the capacity shifted back by bitMove and divided
					// by 1024 gives kilobytes.
					labelBuffer.valueOf(heap.capacity << XBufHeap.bitMove[i] >> 10);
					labelBuffer.append("k ");
					labelBuffer.append(XBufHeap.strType[i]);
					graphics.drawChars((char[]) labelBuffer.getBuffer(), labelBuffer.getBufferOffset(),
							labelBuffer.length(), 2, y - 14, 20);
				}
			}

			Runtime runtime = Runtime.getRuntime();

			graphics.setColor(0xff00);
			int totalMem = (int) (runtime.totalMemory() >> 10);
			int usedMem = totalMem - (int) (runtime.freeMemory() >> 10);

			long tt = System.currentTimeMillis();
			int dt = (int) (tt - lastFrameTime);
			lastFrameTime = tt;

			//draw memory graph at right bottom of screen
			dt = dt >> 4; // dt/16

			// The graph advances at least one pixel per frame: a 50 ms frame moves it 3 pixels.
			if (dt <= 0) {
				dt = 1;
			}

			// The graph spans 15/16 of the screen height, measured up from the bottom: on a
			// 320-pixel screen with 6000k of 12000k used, graphRange is 300 and graphY is 150.
			int graphRange = (screenHeight * 15 >> 4);
			int graphY = graphRange * usedMem / totalMem;

			// After a reset the first segment starts at the current value instead of an old
			// height.
			if (graphX == 0) {
				lastGraphY = graphY;
			}

			graphX += dt;
			graphics.drawLine(graphX + 0 - dt, screenHeight + 0 - lastGraphY, graphX + 0, screenHeight + 0 - graphY);

			labelBuffer.valueOf(usedMem);
			labelBuffer.append("k");
			graphics.drawChars((char[]) labelBuffer.getBuffer(), labelBuffer.getBufferOffset(), labelBuffer.length(), graphX + 0,
					screenHeight + 0 - graphY - 2, Graphics.BOTTOM | Graphics.LEFT);

			lastGraphY = graphY;

			if (graphX > screenWidth) {
				resetFrameTimer();
			}

			//draw memory label at right edge
			labelBuffer.valueOf(totalMem);
			labelBuffer.append("k Heap");
			int w = Desktop.font.charsWidth((char[]) labelBuffer.getBuffer(), labelBuffer.getBufferOffset(), labelBuffer.length());

			// The label is right-aligned 5 pixels from the edge over a black box.
			int labelX = screenWidth + 0 - 5;
			graphics.setColor(0x000000);
			graphics.fillRect(labelX - w, 1, w, height);

			graphics.setColor(0xff00);
			graphics.drawChars((char[]) labelBuffer.getBuffer(), labelBuffer.getBufferOffset(), labelBuffer.length(), labelX - w, 1,
					Graphics.TOP | Graphics.LEFT);
		}
		
	}
}
