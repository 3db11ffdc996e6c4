package com.CyvaVan.RainyMood;

public final class R {
    public static final class anim {
        public static final int grow_from_middle=0x7f040000;
        public static final int shrink_to_middle=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int black_box=0x7f020001;
        public static final int hourglass=0x7f020002;
        public static final int ic_action_search=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int ic_stat_rain=0x7f020005;
        public static final int icon_music=0x7f020006;
        public static final int icon_rain=0x7f020007;
        public static final int icon_thunder=0x7f020008;
        public static final int info_btn=0x7f020009;
        public static final int logo=0x7f02000a;
        public static final int pause_btn=0x7f02000b;
        public static final int play_btn=0x7f02000c;
        public static final int rounded_button=0x7f02000d;
    }
    public static final class id {
        public static final int blackBox=0x7f080009;
        public static final int bottomButtons=0x7f080003;
        public static final int controlPanel=0x7f080001;
        public static final int guide=0x7f080004;
        public static final int infoButton=0x7f080008;
        public static final int infoPanel=0x7f080002;
        public static final int infoText=0x7f080011;
        public static final int menu_settings=0x7f080012;
        public static final int musicButton=0x7f08000f;
        public static final int musicIcon=0x7f08000e;
        public static final int musicText=0x7f080010;
        public static final int pauseButton=0x7f080007;
        public static final int rainIcon=0x7f08000a;
        public static final int rainVolume=0x7f08000b;
        public static final int sleepButton=0x7f080005;
        public static final int sleepText=0x7f080006;
        public static final int thunderIcon=0x7f08000c;
        public static final int thunderVolume=0x7f08000d;
        public static final int viewFlipper=0x7f080000;
    }
    public static final class layout {
        public static final int activity_music=0x7f030000;
        public static final int control_panel=0x7f030001;
        public static final int info_panel=0x7f030002;
    }
    public static final class menu {
        public static final int activity_music=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int button_text_music=0x7f050005;
        public static final int info_text=0x7f050006;
        public static final int menu_settings=0x7f050002;
        public static final int music_app_not_available=0x7f050007;
        public static final int notification_not_sleeping=0x7f05000b;
        public static final int notification_paused=0x7f050009;
        public static final int notification_playing=0x7f050008;
        public static final int notification_sleeping=0x7f05000a;
        public static final int sleep_off=0x7f050003;
        public static final int sleep_on=0x7f050004;
        public static final int text_empty=0x7f05000c;
        public static final int title_activity_music=0x7f050001;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
