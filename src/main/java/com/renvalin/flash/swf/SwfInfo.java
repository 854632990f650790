/*
 * parse checks the three-byte signature and wraps the rest of the stream in an inflater for
 * compressed files. It then decodes the frame RECT bit by bit into a width and height in pixels.
 */
package com.renvalin.flash.swf;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * The frame size of a SWF file, read from its header: "FWS" files are plain, "CWS" files are
 * zlib-compressed after the first eight bytes. Both sizes stay 0 when the file cannot be read.
 */
public final class SwfInfo {

	public int swfWidth;
	public int swfHeight;

	public static SwfInfo parse(String path) {
		SwfInfo info = new SwfInfo();
		try {
			InputStream in = new FileInputStream(path);
			try {
				byte[] head = new byte[8];
				new DataInputStream(in).readFully(head);
				// Bytes 3 to 7 of the header are read but never used.
				if (head[0] == 'C' && head[1] == 'W' && head[2] == 'S') {
					in = new InflaterInputStream(in);
				} else if (head[0] != 'F' || head[1] != 'W' || head[2] != 'S') {
					return info;
				}
				// The frame is a RECT: 5 bits giving n, then xMin, xMax, yMin, yMax of n signed
				// bits each, in twips (1/20 pixel).
				DataInputStream data = new DataInputStream(in);
				// 17 bytes fit the largest RECT: 5 + 4 × 31 = 129 bits, rounded up to 17 bytes.
				byte[] rect = new byte[17];
				data.readFully(rect, 0, 1);
				int bits = (rect[0] & 0xff) >> 3;
				// Reads the rest of the RECT. With bits 15 that is (5 + 60 + 7) / 8 − 1 = 8 more
				// bytes.
				data.readFully(rect, 1, (5 + bits * 4 + 7) / 8 - 1);
				int[] v = new int[4];
				for (int i = 0; i < 4; i++) {
					for (int b = 0; b < bits; b++) {
						int pos = 5 + i * bits + b;
						// Bits are taken most significant first and run across byte boundaries,
						// with pos counted from the top bit of the first byte.
						v[i] = (v[i] << 1) | ((rect[pos / 8] >> (7 - pos % 8)) & 1);
					}
					if (bits > 0) {
						// Sign-extends the n-bit value by shifting it to the top and back
						// arithmetically. With bits 4, 0b1111 becomes −1.
						v[i] = v[i] << (32 - bits) >> (32 - bits);
					}
				}
				// Twips are divided by 20 with truncation, so xMin 0 and xMax 11000 give a width
				// of 550.
				info.swfWidth = (v[1] - v[0]) / 20;
				info.swfHeight = (v[3] - v[2]) / 20;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// missing or short file: the sizes stay 0
		}
		return info;
	}
}
