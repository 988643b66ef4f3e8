package cn.ixsadex.pad;

public final class R {

    private R() {}

    public static final class style {
        public static int Theme_IxsadexPad = 2131361802;
        private style() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 2131492864;
        private xml() {}
    }

}
