package jp.co.nordatra.olympiasmp;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static final int icon = 0x7f010000;
        public static final int icon_bg = 0x7f010001;
        public static final int icon_fg = 0x7f010002;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f020000;
    }

    public static final class style {
        private style() {}

        public static final int Theme_PlayCore_Transparent = 0x7f030000;
    }
}
