/*
 * Declares the Retrofit endpoints for authentication: OAuth token exchange, SMS login and signup
 * with confirmation codes, phone confirmation, password restore, fetching and accepting usage
 * rules, and logout. Methods with an @Url parameter take their full address from the caller, which
 * overrides the base URL, while the others resolve a fixed path against it. Form calls are
 * URL-encoded, and every result arrives as a single-value RxJava Single.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.agreement.UsageRulesResponse
import ru.brivavia.network.response.auth.AuthTokenResponse
import ru.brivavia.network.response.auth.CompaniesLoginResponse
import ru.brivavia.network.response.auth.ConfirmLoginResponse
import ru.brivavia.network.response.auth.HomeCodeResponse
import ru.brivavia.network.response.auth.NetworkInfoResponse
import ru.brivavia.network.response.auth.StartConfirmPhoneResponse

interface AuthService {
    /**
     * Two overloads share this name; this one posts to the fixed token path and carries no custom
     * header.
     */
    @FormUrlEncoded
    @POST("api/v2/oauth/token")
    fun getToken(@Field("grant_type") grantType: String,
                 @Field("client_secret") clientSecret: String
    ): Single<AuthTokenResponse>

    /**
     * Same token path as getToken, adding the code and uid fields for the home-code grant.
     */
    @FormUrlEncoded
    @POST("api/v2/oauth/token")
    fun getTokenByHomeCode(@Field("code") code: String,
                           @Field("uid") uid: String,
                           @Field("grant_type") grantType: String,
                           @Field("client_secret") clientSecret: String
    ): Single<AuthTokenResponse>

    /**
     * Exchanges an SMS confirmation id and code for a token at a caller-supplied URL.
     */
    @FormUrlEncoded
    @POST
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getTokenBySms(@Url url: String,
                      @Field("client_secret") clientSecret: String,
                      @Field("sms_confirmation_id") confirmId: String,
                      @Field("sms_confirmation_code") confirmCode: String
    ): Single<AuthTokenResponse>

    @FormUrlEncoded
    @POST
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun startLoginBySMS(@Url url: String,
                        @Field("phone_number") phoneNumber: String,
                        @Field("company_host") companyHost: String?,
                        @Field("ip_address") ipAddress: String,
                        @Field("user_agent") userAgent: String
    ): Single<ConfirmLoginResponse>

    /**
     * Boolean fields are sent as true or false text; a null policyAccepted drops the field.
     */
    @FormUrlEncoded
    @POST
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun signupExistingUser(@Url url: String,
                           @Field("phone_number") phoneNumber: String,
                           @Field("ip_address") ipAddress: String,
                           @Field("user_agent") userAgent: String,
                           @Field("policy_accepted") policyAccepted: Boolean?): Single<ConfirmLoginResponse>

    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/sms/start_login_by_sms")
    fun startLoginBySMS(@Field("phone_number") phone: String,
                        @Field("company_host") companyHost: String?,
                        @Field("ip_address") ipAddress: String,
                        @Field("user_agent") userAgent: String
    ): Single<ConfirmLoginResponse>

    @FormUrlEncoded
    @POST("api/v2/sms/chose_company")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getCompanies(@Field("phone_number") phone: String
    ): Single<CompaniesLoginResponse>

    /**
     * Sends the IP under user_ip_address, not the ip_address key that the login calls use.
     */
    @FormUrlEncoded
    @POST("api/v2/sms/start_confirm_phone_number")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun startConfirmPhone(@Field("phone_number") phoneNumber: String,
                          @Field("user_ip_address") ipAddress: String,
                          @Field("user_agent") userAgent: String
    ): Single<StartConfirmPhoneResponse>

    @FormUrlEncoded
    @POST
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun signUpBySms(
            @Url url: String,
            @Field("phone_number") phoneNumber: String,
            @Field("first_name") firstName: String,
            @Field("last_name") lastName: String,
            @Field("position") position: String,
            @Field("subdivision") subdivision: String,
            @Field("ip_address") ipAddress: String,
            @Field("user_agent") userAgent: String,
            @Field("policy_accepted") policyAccepted: Boolean?
    ): Single<ConfirmLoginResponse>

    /**
     * Same fields as the first getToken, posted to a caller-supplied URL instead of the fixed
     * path.
     */
    @FormUrlEncoded
    @POST
    fun getToken(@Url url: String,
                 @Field("grant_type") grantType: String,
                 @Field("client_secret") clientSecret: String
    ): Single<AuthTokenResponse>

    /**
     * The login argument is sent as the email query parameter.
     */
    @GET
    fun restorePassword(@Url url: String,
                        @Query("email") login: String
    ): Single<BaseResponse>

    @FormUrlEncoded
    @POST
    fun getHomeCode(@Url url: String,
                    @Field("login") login: String,
                    @Field("password") password: String
    ): Single<HomeCodeResponse>

    /**
     * With the default null login, Retrofit leaves the query parameter out entirely.
     */
    @GET
    fun getNetworkInfo(@Url url: String,
                       @Query("login") login: String? = null
    ): Single<NetworkInfoResponse>

    /**
     * Posts with no body or form fields.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/accept_usage_rules")
    fun acceptUsageRules(): Single<BaseResponse>

    @FormUrlEncoded
    @POST
    fun acceptRegistrationUsageRules(@Url url: String, @Field("phone_number") phoneNumber: String): Single<ConfirmLoginResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @FormUrlEncoded
    @POST("api/v2/sms/complete_confirm_phone_number")
    fun completeConfirmPhone(@Field("sms_confirmation_id") smsConfirmationId: String,
                             @Field("sms_confirmation_code") smsCode: String
    ): Single<BaseResponse>

    /**
     * Logout is issued as a GET.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v2/sms/logout")
    fun logout(): Single<BaseResponse>

    /**
     * Neither usage-rule fetch sends the custom header; this one posts to a caller-supplied URL,
     * the next GETs a fixed path.
     */
    @POST
    fun getUsageRules(@Url url: String): Single<UsageRulesResponse>

    @GET("api/v3/users/get_usage_rules")
    fun getUpdatedUsageRules(): Single<UsageRulesResponse>
}
