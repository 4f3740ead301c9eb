package br.com.evvadex.etiquetas;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.evvadex.etiquetas";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.2";
    public static final int VERSION_CODE = 2;
    public static final String SITE_URL = "https://app.example";

}
