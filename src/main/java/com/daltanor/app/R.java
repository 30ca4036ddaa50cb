package com.daltanor.app;

public final class R {
    public static final class color {
        public static final int gold = 0x7f010000;

        public static final int navy = 0x7f010001;
    }

    public static final class drawable {
        public static final int ic_fg = 0x7f020000;

        public static final int ic_mono = 0x7f020001;

        public static final int ic_notify = 0x7f020002;

        public static final int splash = 0x7f020003;

        public static final int splash_icon = 0x7f020004;

        public static final int splash_logo = 0x7f020005;

        public static final int widget_bg = 0x7f020006;

        public static final int widget_logo = 0x7f020007;
    }

    public static final class id {
        public static final int w_day = 0x7f030000;

        public static final int w_heb = 0x7f030001;

        public static final int w_new = 0x7f030002;

        public static final int w_root = 0x7f030003;
    }

    public static final class layout {
        public static final int widget = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;

        public static final int sc_forum = 0x7f060001;

        public static final int sc_programs = 0x7f060002;

        public static final int sc_request = 0x7f060003;

        public static final int sc_search = 0x7f060004;

        public static final int widget_desc = 0x7f060005;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;

        public static final int Dlg = 0x7f070001;
    }

    public static final class xml {
        public static final int shortcuts = 0x7f080000;

        public static final int widget_info = 0x7f080001;
    }
}
