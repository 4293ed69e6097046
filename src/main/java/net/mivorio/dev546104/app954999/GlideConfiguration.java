package net.mivorio.dev546104.app954999;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Asks Glide to prefer ARGB_8888 when decoding images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
