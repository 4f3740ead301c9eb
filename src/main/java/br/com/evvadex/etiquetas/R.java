package br.com.evvadex.etiquetas;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class style {
        private style() {}

        public static int Tema = 0x7f0e00bc;
    }

}
