package com.sollano.uu;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Makes Glide's annotation processor generate GlideApp for the app.
 */
@GlideModule
public final class UUGlideModule extends AppGlideModule {
}
