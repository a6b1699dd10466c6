// Stand-in for Glide 3's GlideBuilder: holds the decode format (ProGuard field g) a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
