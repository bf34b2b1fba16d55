package de.velderix.prototype;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}

        public static int construction_drone_v1 = 0x7f040000;
        public static int defense_drones_v1 = 0x7f040001;
        public static int defense_outpost_v1 = 0x7f040002;
        public static int droni = 0x7f040003;
        public static int homeland_pixel_v1 = 0x7f040004;
        public static int industry_sprites_v1 = 0x7f04000b;
        public static int neorine_icon = 0x7f04000c;
        public static int neorine_logo = 0x7f04000d;
        public static int osm_textures_v1 = 0x7f04001b;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class id {
        private id() {}

        public static int research_slot = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0000;
    }
}
