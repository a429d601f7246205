package io.confluent.rbacapi.retrofit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RbacRetrofitFactory {

    /**
     * A client of the metadata server at host:port (host with its scheme) that sends user and
     * password as HTTP Basic auth on every call.
     */
    public static RbacRestApi build(String host, int port, String user, String password) {
        String credentials = Credentials.basic(user, password);
        OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().header("Authorization", credentials).build()))
            .build();
        return new Retrofit.Builder()
            .baseUrl(host + ":" + port + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RbacRestApi.class);
    }
}
