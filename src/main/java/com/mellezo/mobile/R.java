package com.mellezo.mobile;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int dailies_delivery_icon = 2131165297;
    }
    public static final class style {
        private style() {}
        public static int Theme_MelleZo = 2131558666;
    }
}
