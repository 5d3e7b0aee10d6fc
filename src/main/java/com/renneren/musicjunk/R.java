package com.renneren.musicjunk;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int cancel=0x7f020000;
        public static final int ic_menu_list48=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int pause=0x7f020003;
        public static final int play=0x7f020004;
        public static final int save=0x7f020005;
        public static final int search=0x7f020006;
    }
    public static final class id {
        public static final int BannerView=0x7f050005;
        public static final int btCancelDownload=0x7f050004;
        public static final int btPauseDownload=0x7f050003;
        public static final int btPlay=0x7f050006;
        public static final int btSave=0x7f050008;
        public static final int btSearch=0x7f05000a;
        public static final int edSearch=0x7f050009;
        public static final int lvSearch=0x7f05000b;
        public static final int pbDownload=0x7f050001;
        public static final int sbPlayer=0x7f050007;
        public static final int tvArtist=0x7f05000d;
        public static final int tvDownloadTitle=0x7f050000;
        public static final int tvDuration=0x7f05000e;
        public static final int tvProgress=0x7f050002;
        public static final int tvTitle=0x7f05000c;
    }
    public static final class layout {
        public static final int download_item=0x7f030000;
        public static final int main=0x7f030001;
        public static final int player=0x7f030002;
        public static final int search_box=0x7f030003;
        public static final int search_item=0x7f030004;
    }
    public static final class string {
        public static final int accept=0x7f040002;
        public static final int app_name=0x7f040000;
        public static final int cant_write_sd=0x7f04000e;
        public static final int close=0x7f04000b;
        public static final int complete=0x7f040013;
        public static final int copy_to_clipboard=0x7f04000f;
        public static final int critical_error=0x7f040012;
        public static final int decline=0x7f040003;
        public static final int download=0x7f04000a;
        public static final int filesystem_error=0x7f04000d;
        public static final int license=0x7f040001;
        public static final int link_expired=0x7f040011;
        public static final int lyrics=0x7f040009;
        public static final int network_error=0x7f040005;
        public static final int no_results=0x7f040007;
        public static final int no_space_left=0x7f040010;
        public static final int preview=0x7f040008;
        public static final int save=0x7f04000c;
        public static final int searching=0x7f040004;
        public static final int server_overload=0x7f040006;
    }
}
