package com.valvoria.pos;

/**
 * Resource ids for strings, FileProvider paths and styles.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131492892;
    }

    /** FileProvider paths (res/xml/file_paths.xml). */
    public static final class xml {
        private xml() {}

        public static int file_paths = 2131689472;
    }

    public static final class style {
        private style() {}

        public static int Theme_ValvoriaPOS = 2131558666;
    }
}
