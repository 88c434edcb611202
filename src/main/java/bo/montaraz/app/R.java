package bo.montaraz.app;

public final class R {
    public static final class style {
        public static final int AppTheme = 2131034112;
    }

    public static final class string {
        public static final int abrir_paquete = 2130968576;
        public static final int app_name = 2130968577;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class drawable {
        public static final int ic_fg = 2130837504;
        public static final int ic_stat = 2130837505;
    }

    public static final class color {
        public static final int fondo = 2130771968;
        public static final int icono_fondo = 2130771969;
    }
}
