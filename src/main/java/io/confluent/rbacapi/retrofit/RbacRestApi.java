package io.confluent.rbacapi.retrofit;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/** The metadata server's RBAC REST API. */
public interface RbacRestApi {

    @GET("security/1.0/roleNames")
    Call<List<String>> getRoleNames();
}
