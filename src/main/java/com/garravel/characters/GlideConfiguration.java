/*
 * Hands the Glide builder it receives the PREFER_ARGB_8888 decode format, choosing full
 * four-byte-per-pixel colour.
 */
package com.garravel.characters;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
