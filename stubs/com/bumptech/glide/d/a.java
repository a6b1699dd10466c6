// Stand-in for Glide 3's GlideModule interface (ProGuard name com.bumptech.glide.d.a): a module
// that adjusts the builder's options.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

    void a(GlideBuilder builder);
}
