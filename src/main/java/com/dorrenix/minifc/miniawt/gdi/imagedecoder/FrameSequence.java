package com.dorrenix.minifc.miniawt.gdi.imagedecoder;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * What the decoders of animated images share: reading the frames of a stream, then closing it.
 */
public final class FrameSequence {

	public interface Reader {
		/**
		 * Decodes the first frame into target when it is given, else adds every frame to frames.
		 */
		void readFrames(DataInputStream in, Bitmap target, Vector frames) throws IOException;
	}

	/**
	 * Returns the frames read, at least one (an empty bitmap when there is none), or null when
	 * the first frame went into the given bitmap. A missing stream or broken data leaves what was
	 * decoded so far.
	 */
	public static Bitmap[] decode(InputStream inputStream, Bitmap bitmap, Reader reader) {
		// Filled by the reader only when no target bitmap is given.
		Vector frames = new Vector();
		if (inputStream != null) {
			try {
				reader.readFrames(new DataInputStream(inputStream), bitmap, frames);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The stream is closed even after a decode error, because the first catch swallows it.
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// With a target the frames are in the bitmap, so there is no array to return.
		if (bitmap != null) {
			return null;
		}
		// An empty bitmap stands in, so callers can always take frame 0.
		if (frames.isEmpty()) {
			frames.addElement(new Bitmap());
		}
		Bitmap[] allFrames = new Bitmap[frames.size()];
		frames.copyInto(allFrames);
		return allFrames;
	}
}
