/*
 * Declares one Retrofit PUT endpoint that sends a device hash id, installed apps and topics as
 * query parameters, with each list element as its own repeated parameter.
 */
package flipboard.service;

import flipboard.model.FlapObjectResult;

import java.util.List;

import retrofit2.http.PUT;
import retrofit2.http.Query;

import rx.Observable;

public interface FlapAnonymousNetwork {
    @PUT("v1/userstate/deviceApps")
    Observable<FlapObjectResult> uploadTopicsWithInstalledApps(@Query("hashId") String deviceId, @Query("apps") List<String> apps, @Query("topics") List<String> topics,
                                                               @Query("newUser") boolean creatingNewUser);
}
