package store.tastyplay.wardrobedesk;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131296257;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2130968582;

        private drawable() {}
    }

    public static final class raw {
        public static int apache_license = 2131230720;

        private raw() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {}
    }
}
