package com.IxsaVan.music;

/**
 * The styleables that the app's views read, as aapt makes them in R.
 */
final class AttrResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
