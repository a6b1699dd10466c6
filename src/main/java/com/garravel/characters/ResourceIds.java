package com.garravel.characters;

/** Attribute sets of the app's custom views. */
public final class ResourceIds {

	public static final class styleable {

		/** fixToRatio flags, height ratio, ratio parent view, width ratio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
