package com.belletix.laguwajibnasionalindonesia;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images as full 32-bit colour rather than a smaller pixel format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
