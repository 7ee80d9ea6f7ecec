/*
 * Declares the two device-registration POSTs. Each one sends its map as form fields and expects a
 * JSON object in reply.
 */
package org.teltevik.mobileAdmin;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The device-auth calls of the admin server, posted as forms.
 */
public interface RetrofitAPI {

	/**
	 * The path is relative, so it resolves against the client's base address.
	 */
	@FormUrlEncoded
	@POST("mobileDeviceAuthSet")
	Call<JsonObject> mobileDeviceAuthSet(@FieldMap Map<String,String> params);

	@FormUrlEncoded
	@POST("mobileDeviceAuthVerify")
	Call<JsonObject> mobileDeviceAuthVerify(@FieldMap Map<String,String> params);
}
