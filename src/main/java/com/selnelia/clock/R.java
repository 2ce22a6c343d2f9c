package com.selnelia.clock;

/**
 * Identificadores de recursos de la aplicación.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webview = 2131231205; 
    }
    
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }
    
    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_icon = 2131165322;
    }

    public static final class color {
        private color() {}
        public static int purple_200 = 2131034867;
        public static int purple_500 = 2131034868;
        public static int purple_700 = 2131034869;
        public static int teal_200   = 2131034882;
        public static int teal_700   = 2131034883;
        public static int black      = 2131034145;
        public static int white      = 2131034886;
    }

    public static final class style {
        private style() {}
        public static int Theme_SelneliaClock = 2131690097;
        public static int Theme_SelneliaClock_NoActionBar = 2131690098;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131820545;
        public static int backup_rules = 2131820544;
        public static int network_security_config = 2131820546;
        public static int provider_paths = 2131820547;
    }
}
