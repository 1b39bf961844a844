package com.dalrivo.mobile;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ember_golem = 2131165290;
        public static int frostguard = 2131165291;
        public static int mark = 2131165300;
        public static int riftlord = 2131165314;
    }

    public static final class xml {
        private xml() {}

        public static int update_paths = 2131689472;
    }
}
