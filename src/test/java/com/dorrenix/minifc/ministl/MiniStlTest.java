package com.dorrenix.minifc.ministl;

import static org.junit.Assert.assertEquals;

import com.dorrenix.smartbunny.reversi.App;
import com.dorrenix.smartbunny.reversi.MidletTestRunner;
import com.dorrenix.smartbunny.reversi.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletTestRunner.class)
public class MiniStlTest {
	private App app;

	@Before
	public void launch() {
		// The buffers of texts, lists and maps are handed out by the running application.
		app = Start.launch(null);
	}

	@Test
	public void textsShowTheirParts() {
		// Indices 2 to 5 take characters 2, 3 and 4. The start is included and the end excluded.
		assertEquals("cde", StrBuf.newInstance("abcdefgh").toString(2, 5));
		HashMap map = new HashMap(4);
		map.put(7, "seven");
		assertEquals("{(this Map)=seven}", map.toString());
	}

	@Test
	public void blocksMovedOutOfTheHeapForALargeOneKeepTheirData() {
		// Three blocks of 16 fill 48 of 64 slots. Freeing the middle one leaves 16 free between
		// blocks and 16 at the end.
		XBufHeap heap = new XBufHeap(null, XBufHeap.TYPE_OBJ, 64, 32);
		XBufBlock small = new XBufBlock(XBufHeap.TYPE_OBJ), freed = new XBufBlock(XBufHeap.TYPE_OBJ);
		XBufBlock other = new XBufBlock(XBufHeap.TYPE_OBJ), large = new XBufBlock(XBufHeap.TYPE_OBJ);
		heap.alloc(small, 16, false);
		heap.alloc(freed, 16, false);
		heap.alloc(other, 16, false);
		((Object[]) small.buffer)[small.offset] = "kept";
		heap.free(freed);
		// 32 slots are free in two pieces: the two small blocks leave the heap.
		heap.alloc(large, 48, false);
		// The move updates small's buffer and offset, so reading through them still finds the
		// value.
		assertEquals("kept", ((Object[]) small.buffer)[small.offset]);
		// The large block starts at 0, which shows the small blocks were moved out of the way.
		assertEquals(0, large.offset);
	}

	@Test
	public void settingsKeepEachSavedKeyAndCountNoComments() {
		Properties settings = new Properties();
		settings.load(app.guiBase, "Setting.txt");
		settings.setPropertyAttribute("difficultyLevel", "selected", "2");
		settings.save();
		// A key that begins the name of one already saved
		settings.setProperty("difficulty", "hard");
		settings.save();
		Properties again = new Properties();
		again.load(app.guiBase, "Setting.txt");
		// The longer key saved first must survive a later key that is its prefix.
		assertEquals(2, again.getPropertyAttributeInt("difficultyLevel", "selected", 1));
		assertEquals("hard", again.getProperty("difficulty").toString());

		// The game page has comment lines, which are not properties.
		Properties game = new Properties();
		game.load(app.guiBase, "GameCanvas.txt");
		// Comment lines must not add to either count.
		assertEquals(game.size(), game.propertyNumber());
	}
}
