package com.braranix.tetherWifi;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int tether_wifi=0x7f020000;
    }
    public static final class id {
        public static final int ButtonAddMAC=0x7f050003;
        public static final int ButtonStart=0x7f050004;
        public static final int ButtonStop=0x7f050005;
        public static final int EditTextMAC=0x7f050002;
        public static final int TextName=0x7f050000;
        public static final int TextStatus=0x7f050006;
        public static final int listitem=0x7f050001;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int listitem=0x7f030001;
        public static final int maclist=0x7f030002;
        public static final int main=0x7f030003;
    }
    public static final class string {
        public static final int Running=0x7f040001;
        public static final int Stopped=0x7f040002;
        public static final int app_name=0x7f040000;
    }
}
