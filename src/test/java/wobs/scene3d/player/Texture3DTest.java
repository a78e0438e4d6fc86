/*
 * Checks how Texture3D builds its level-0 mipmap from a color image and a mask image, and that
 * resetMipmaps rebuilds the same pixels.
 */
package wobs.scene3d.player;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.galnotec.player.WfImage;

class Texture3DTest
{
	@Test
	void alphaMaskIsLeftAsItIsAndRebuildsTheSame()
	{
		// Mask values sit in the low byte. With no color image, each value becomes the alpha byte
		// of a pixel whose color bits are zero, so 0x80 becomes 0x80000000.
		int[] mask = { 0x80, 0xff, 0x10, 0 };
		WfImage image = new WfImage(mask.clone(), 2, 2, null, WfImage.TYPE_INT_RGB);
		Texture3D texture = new Texture3D(null, image);
		int[] alpha = { 0x80000000, 0xff000000, 0x10000000, 0 };
		assertArrayEquals(alpha, texture.getMipmap(0).getPixels());
		texture.resetMipmaps();
		assertArrayEquals(alpha, texture.getMipmap(0).getPixels());
		// The mask image's own pixel array must come out unchanged.
		assertArrayEquals(mask, image.getPixels());
	}
	
	@Test
	void resizedColorImageKeepsTheAlphaOfItsMaskWhenRebuilt()
	{
		// a 3 x 3 color image, blue 0x33, with a mask of 0xc0 is scaled to 4 x 4
		int[] color = new int[9];
		Arrays.fill(color, 0x112233);
		int[] mask = new int[9];
		Arrays.fill(mask, 0xc0);
		Texture3D texture = new Texture3D(new WfImage(color, 3, 3, null, WfImage.TYPE_INT_RGB), new WfImage(mask, 3, 3, null, WfImage.TYPE_INT_RGB));
		// Index 15 is the last pixel of the scaled level. Because every source pixel is equal,
		// scaling keeps 0x112233, and the mask adds alpha 0xc0.
		assertEquals(0xc0112233, texture.getMipmap(0).getPixels()[15]);
		texture.resetMipmaps();
		assertEquals(0xc0112233, texture.getMipmap(0).getPixels()[15]);
	}
}
