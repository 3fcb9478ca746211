package cn.fenririx.medu.android;

/**
 * 应用拥有的资源键。
 */
public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Medu = 2131624207;

        private style() {
        }
    }
}
