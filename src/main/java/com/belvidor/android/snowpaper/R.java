package com.belvidor.android.snowpaper;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int angel_800x960=0x7f020000;
        public static final int bigben_800x960=0x7f020001;
        public static final int bubble=0x7f020002;
        public static final int buckingham_palace_800x960=0x7f020003;
        public static final int bus_800x960=0x7f020004;
        public static final int castle_800x960=0x7f020005;
        public static final int cliffsofdover_800x960=0x7f020006;
        public static final int flake0=0x7f020007;
        public static final int flake1=0x7f020008;
        public static final int flake2=0x7f020009;
        public static final int flake3=0x7f02000a;
        public static final int flake4=0x7f02000b;
        public static final int flake5=0x7f02000c;
        public static final int flake6=0x7f02000d;
        public static final int forthbridge_800x960=0x7f02000e;
        public static final int icon=0x7f02000f;
        public static final int overlay=0x7f020010;
        public static final int phonebooth_800x960=0x7f020011;
        public static final int pobox_800x960=0x7f020012;
        public static final int queensguard_800x960=0x7f020013;
        public static final int snow6=0x7f020014;
        public static final int snow9=0x7f020015;
        public static final int snow_stuck=0x7f020016;
        public static final int stonehenge_800x960=0x7f020017;
        public static final int thumb=0x7f020018;
        public static final int towerbridge_800x960=0x7f020019;
    }
    public static final class array {
        public static final int bg_names=0x7f050000;
        public static final int bg_values=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int settings=0x7f040001;
        public static final int settings_summary=0x7f040003;
        public static final int settings_title=0x7f040002;
    }
    public static final class xml {
        public static final int settings=0x7f030000;
        public static final int snowpaper=0x7f030001;
    }
}
