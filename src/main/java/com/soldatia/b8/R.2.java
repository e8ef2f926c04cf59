package com.soldatia.b8;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f010000;
        public static final int activity_vertical_margin=0x7f010001;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int app_tip=0x7f030001;
        public static final int errcode_cancel=0x7f030002;
        public static final int errcode_deny=0x7f030003;
        public static final int errcode_success=0x7f030004;
        public static final int errcode_unknown=0x7f030005;
        public static final int getting_prepayid=0x7f030006;
        public static final int name_for_share=0x7f030007;
        public static final int send_img_file_not_exist=0x7f030008;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f040000;
        public static final int AppTheme=0x7f040001;
        public static final int ContentOverlay=0x7f040002;
    }
}
