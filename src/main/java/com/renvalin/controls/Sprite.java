/*
 * Draws a bitmap as a textured quad using GL ES 1.x client arrays. The texture is created lazily
 * on the GL thread that calls draw, and release frees it so that a later draw creates it again.
 */
package com.renvalin.controls;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A control image as a GL texture, uploaded on its first draw. Draws nothing without a bitmap.
 */
public final class Sprite {
	private final Bitmap bitmap;
	/**
	 * 0 marks "not uploaded", since glGenTextures never hands out name 0.
	 */
	private int textureId = 0;
	private final FloatBuffer vertices = floats(8);
	private final FloatBuffer texCoords = floats(8);

	public Sprite(String name, Bitmap bitmap) {
		this.bitmap = bitmap;
		// bitmap rows run top down, so the bottom corners take t = 1
		texCoords.put(new float[] {0, 1, 1, 1, 0, 0, 1, 0}).position(0);
	}

	private static FloatBuffer floats(int count) {
		// GL client arrays need direct buffers in native byte order. Each float takes 4 bytes, so
		// 8 floats need 32 bytes.
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Fills the w by h rectangle whose bottom-left corner is (x, y), in centre-origin, y-up pixels.
	 */
	public void draw(GL11 gl, int x, int y, int w, int h) {
		if (bitmap == null) {
			return;
		}
		if (textureId == 0) {
			int[] ids = new int[1];
			gl.glGenTextures(1, ids, 0);
			textureId = ids[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			// Uploads the pixels using the bitmap's own format into the texture bound above, which
			// already has linear filtering.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// Corners are given in the order bottom-left, bottom-right, top-left, top-right, which
		// makes two triangles as a strip and matches the order of texCoords.
		vertices.put(new float[] {x, y, x + w, y, x, y + h, x + w, y + h}).position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void release(GL10 gl) {
		if (textureId != 0) {
			gl.glDeleteTextures(1, new int[] {textureId}, 0);
			textureId = 0;
		}
	}
}
