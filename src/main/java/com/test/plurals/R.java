package com.test.plurals;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0202cd;
    }
    public static final class id {
        public static final int spinner=0x7f090129;
        public static final int text_after=0x7f09012d;
        public static final int text_before=0x7f09012c;
        public static final int text_default=0x7f09012a;
        public static final int text_fixed=0x7f09012b;
    }
    public static final class layout {
        public static final int main=0x7f03008a;
    }
    public static final class plurals {
        public static final int parrot_count=0x7f0c0000;
    }
    public static final class string {
        public static final int after=0x7f0d0037;
        public static final int app_name=0x7f0d003e;
        public static final int before=0x7f0d0048;
        public static final int select_language=0x7f0d01a1;
    }
}
