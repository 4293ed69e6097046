package net.mivorio.dev546104.app954999;

/**
 * The styleables of the app's own views.
 */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
