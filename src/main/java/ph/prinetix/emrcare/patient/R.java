package ph.prinetix.emrcare.patient;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_on_primary = 0x7f020002;
        public static int brand_primary = 0x7f020003;
        public static int brand_surface = 0x7f020004;
        public static int ic_launcher_background = 0x7f020007;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_EmrCarePatient = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0c0000;
    }
}
