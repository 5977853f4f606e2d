/*
 * Builds four Retrofit service proxies once per process and hands them out through static getters
 * that share one OkHttp client. The first getter call goes through the synchronized getInstance,
 * which constructs everything, and later calls reuse that instance. Each base URL can be
 * redirected by a system property that is read only during construction, so the property has to be
 * set before the first getter call.
 */
package ru.welsavik.alcochecker.api;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class ApiClient {
    private final AlcoEndpoint alcoEndpoint;
    private final QrEndpoint qrEndpoint;
    private final MalinaEndpoint malinaEndpoint;
    private final RAWEndpoint rawEndpoint;

    private ApiClient() {

        // Connect and read timeouts are both 20 seconds for every endpoint, because all four
        // Retrofit builders take this one client.
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.connectTimeout(20, TimeUnit.SECONDS);
        okHttpBuilder.readTimeout(20, TimeUnit.SECONDS);
        OkHttpClient client = okHttpBuilder.build();

        Retrofit alcoRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl("https://xn--80affoam1c.xn--p1ai/api/"))
                .client(client)
                .build();
        Retrofit qrRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl("http://check.egais.ru"))
                .client(client)
                .build();
        Retrofit malinaRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl("https://api.example/v1.1/"))
                .client(client)
                .build();
        Retrofit rawRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl("https://retail-kb.itnap.ru/"))
                .client(client)
                .build();

        // Each proxy builds its requests from the interface's annotations, resolved against its
        // own Retrofit's base URL.
        alcoEndpoint = alcoRetrofit.create(AlcoEndpoint.class);
        qrEndpoint = qrRetrofit.create(QrEndpoint.class);
        malinaEndpoint = malinaRetrofit.create(MalinaEndpoint.class);
        rawEndpoint = rawRetrofit.create(RAWEndpoint.class);
    }

    /**
     * The system property "alcochecker.server" (e.g. http://127.0.0.1:8080) points every endpoint
     * at that server, keeping each URL's path; unset, the URL is used as given.
     */
    private static String baseUrl(String url) {
        String server = System.getProperty("alcochecker.server");
        if (server == null) {
            return url;
        }
        // Only scheme, host and port come from the property, so a URL whose path is /api/ keeps
        // /api/ on the override server. HttpUrl.get throws IllegalArgumentException if the
        // property is not a valid http or https URL, and that exception surfaces from the
        // constructor.
        HttpUrl local = HttpUrl.get(server);
        return HttpUrl.get(url).newBuilder().scheme(local.scheme()).host(local.host()).port(local.port()).build().toString();
    }

    private static ApiClient instance = null;
    /**
     * Because the method is synchronized, the null check and the construction happen as one step,
     * so concurrent first callers share one instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public static AlcoEndpoint getAlcoEndpoint() {
        return getInstance().alcoEndpoint;
    }

    public static QrEndpoint getQrEndpoint() {
        return getInstance().qrEndpoint;
    }

    public static MalinaEndpoint getMalinaEndpoint() {
        return getInstance().malinaEndpoint;
    }

    public static RAWEndpoint getRawEndpoint(){
        return getInstance().rawEndpoint;
    }
}
