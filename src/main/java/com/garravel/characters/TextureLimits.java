package com.garravel.characters;

/** The largest bitmap a hardware-accelerated canvas can draw, once a MaxTextureSizeLinearLayout has drawn. */
public final class TextureLimits {

	static int maxBitmapWidth;
	static int maxBitmapHeight;
}
