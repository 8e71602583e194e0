package ir.selterex.beyteshekasteh.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ir.selterex.beyteshekasteh.auth.TokenManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one Retrofit client of the app. Every request carries the saved API token, read
 * when the request is made, so a token saved after the client was built is still sent. Replies
 * are delivered on the main thread, where the callers touch their views.
 */
public class RetrofitClient {
    /**
     * Address of the game's server, without a trailing slash. The system property
     * "beyteshekasteh.base_url" is the setting that points it at another server, such as a local
     * stand-in.
     */
    public static String BASE_URL = System.getProperty("beyteshekasteh.base_url", "https://webapp.example");

    private static Retrofit retrofit;
    private static String retrofitBaseUrl;

    public static synchronized Retrofit getClient(Context context) {
        if (retrofit == null || !BASE_URL.equals(retrofitBaseUrl)) {
            TokenManager tokenManager = new TokenManager(context);
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request.Builder request = chain.request().newBuilder()
                                .header("Accept", "application/json");
                        String token = tokenManager.getToken();
                        if (token != null && !token.isEmpty()) {
                            request.header("Authorization", "Bearer " + token);
                        }
                        return chain.proceed(request.build());
                    })
                    .build();
            retrofitBaseUrl = BASE_URL;
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL + "/")
                    .client(client)
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
