package pl.britezo.aitrainer;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_trainer = 0x7f060064;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0f0000;
    }
}
