/*
 * Checks SwfInfo.parse on temp files: a CWS file whose body is compressed, a file with an unknown
 * signature and a truncated header. A readable frame gives its size in pixels; the other two give
 * zero.
 */
package com.renvalin.flash.swf;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class SwfInfoTest {

	@Test
	public void compressedFrameWithNegativeOriginGivesPixels() throws Exception {
		File swf = File.createTempFile("cws", ".swf");
		FileOutputStream out = new FileOutputStream(swf);
		out.write(new byte[] {'C', 'W', 'S', 10, 21, 0, 0, 0});
		// Only the bytes after the eight-byte header pass through the deflater, so the header
		// stays plain and the rest is a zlib stream.
		DeflaterOutputStream body = new DeflaterOutputStream(out);
		// 16-bit fields -200, 12600, 0, 9600 twips
		body.write(new byte[] {(byte) 0x87, (byte) 0xf9, (byte) 0xc1, (byte) 0x89, (byte) 0xc0, 0, 0x01, 0x2c, 0});
		body.close();
		// Size comes from the span of the frame, at 20 twips per pixel: (12600 − (−200)) / 20 =
		// 640 and 9600 / 20 = 480.
		SwfInfo info = SwfInfo.parse(swf.getPath());
		assertEquals(640, info.swfWidth);
		assertEquals(480, info.swfHeight);
	}

	@Test
	public void otherOrShortFilesGiveZero() throws Exception {
		File other = File.createTempFile("zws", ".swf");
		FileOutputStream out = new FileOutputStream(other);
		out.write(new byte[] {'Z', 'W', 'S', 13, 21, 0, 0, 0, 0x78, 0, 0x03, (byte) 0xe8, 0, 0, 0x0b, (byte) 0xb8, 0});
		out.close();
		// An unread signature gives a zero width rather than an exception.
		assertEquals(0, SwfInfo.parse(other.getPath()).swfWidth);
		File shortFile = File.createTempFile("short", ".swf");
		out = new FileOutputStream(shortFile);
		// Nine bytes end right after the first frame byte, so no frame can be read and the height
		// is 0.
		out.write(new byte[] {'F', 'W', 'S', 10, 21, 0, 0, 0, 0x78});
		out.close();
		assertEquals(0, SwfInfo.parse(shortFile.getPath()).swfHeight);
	}
}
