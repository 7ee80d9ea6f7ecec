/*
 * Builds a Retrofit client for one base URL with Gson conversion and exposes two blocking calls to
 * RetrofitAPI's device-authentication endpoints, each returning the reply's JSON as a string.
 */
package org.teltevik.mobileAdmin;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SoaServiceManager {

	private String TAG = "SoaServiceManager";

	public RetrofitAPI mRetrofitAPI;
	private Retrofit mRetrofit;

	private boolean callResult = false;
	private Call<Map<String,String>> mCallLogin;

	public SoaServiceManager(Context context, String baseUrl) {
		// Retrofit rejects a baseUrl that does not end in "/" with an IllegalArgumentException.
		mRetrofit = new Retrofit.Builder().baseUrl(baseUrl)
				.addConverterFactory(GsonConverterFactory.create()).build();

		mRetrofitAPI = mRetrofit.create(RetrofitAPI.class);

	}
	/**
	 * Returns the JSON body as text, or "" when the call fails or the answer has no body.
	 */
	public String callMobileDeviceAuthSet(Map<String,String> params) {
		Call<JsonObject> result_call = mRetrofitAPI.mobileDeviceAuthSet(params);
		String result = "";

		try {
			// execute() is synchronous, so these methods must run off Android's main thread, where
			// network access throws NetworkOnMainThreadException.
			Response<JsonObject> response = result_call.execute();
			result = response.body().toString();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Follows the same contract as callMobileDeviceAuthSet, including a non-2xx reply, whose null
	 * body makes the result "".
	 */
	public String callMobileDeviceAuthVerify(Map<String,String> params) {
		Call<JsonObject> result_call = mRetrofitAPI.mobileDeviceAuthVerify(params);
		String result = "";

		try {
			Response<JsonObject> response = result_call.execute();
			result = response.body().toString();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
