package com.dorrobex.pkg.sdk;

public final class R {
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class layout {
        public static final int qcloud_player_media_controller=0x7f030000;
        public static final int qcloud_player_select_streams_list_item=0x7f030001;
        public static final int qcloud_player_video_root=0x7f030002;
        public static final int qcloud_player_window=0x7f030003;
    }
    public static final class id {
        public static final int adjust_display_panel=0x7f060015;
        public static final int current_num=0x7f060016;
        public static final int fullscreen=0x7f060005;
        public static final int mediacontroller_progress=0x7f060002;
        public static final int more=0x7f060006;
        public static final int pause=0x7f060000;
        public static final int qcloud_player_brightness_controller=0x7f060012;
        public static final int qcloud_player_brightness_controller_container=0x7f060011;
        public static final int qcloud_player_select_stream_container=0x7f060013;
        public static final int qcloud_player_select_streams_list=0x7f060014;
        public static final int qcloud_player_settings_container=0x7f06000f;
        public static final int qcloud_player_stream_name=0x7f060007;
        public static final int qcloud_player_volume_controller=0x7f060010;
        public static final int qplayer=0x7f060018;
        public static final int qplayerimg=0x7f060019;
        public static final int root=0x7f060008;
        public static final int surface_view=0x7f06000a;
        public static final int time=0x7f060003;
        public static final int time_current=0x7f060001;
        public static final int title_bar=0x7f06000b;
        public static final int title_icon_1=0x7f06000c;
        public static final int title_icon_2=0x7f06000d;
        public static final int title_icon_3=0x7f06000e;
        public static final int total_num=0x7f060017;
        public static final int video_frame=0x7f060009;
        public static final int video_src=0x7f060004;
    }
    public static final class drawable {
        public static final int ic_favorite=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_perm_identity=0x7f020002;
        public static final int ic_share=0x7f020003;
        public static final int qcloud_player_icon_audio_vol=0x7f020004;
        public static final int qcloud_player_icon_audio_vol_mute=0x7f020005;
        public static final int qcloud_player_icon_brightness=0x7f020006;
        public static final int qcloud_player_icon_moreoverflow=0x7f020007;
        public static final int qcloud_player_media_bg=0x7f020008;
        public static final int qcloud_player_media_fullscreen_shrink=0x7f020009;
        public static final int qcloud_player_media_fullscreen_stretch=0x7f02000a;
        public static final int qcloud_player_media_pause=0x7f02000b;
        public static final int qcloud_player_media_play=0x7f02000c;
        public static final int uz_icon=0x7f02000d;
        public static final int uz_splash_bg=0x7f02000e;
    }
    public static final class attr {
    }
}
