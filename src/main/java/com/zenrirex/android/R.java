package com.zenrirex.android;

public final class R {
    private R() {
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;

        private style() {
        }
    }
}
