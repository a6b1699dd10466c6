// Stand-in for Glide 3's DecodeFormat: the bitmap formats a module may ask for.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
