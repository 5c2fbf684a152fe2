/*
 * Holds the process-wide Retrofit setup. init builds the OkHttp client through a supplied
 * provider, points the base URL interceptor at the stored addresses, and creates a Retrofit
 * instance with Gson conversion and RxJava 2 adapters. Services come from createService.
 * prepareRequest can wrap a Single so that a response reporting failure becomes a ServerError.
 * init has to run first: every other member reads lateinit fields and throws if they are still
 * unset.
 */
package ru.brivavia.data.network

import android.content.Context
import android.net.ConnectivityManager

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.SingleTransformer

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import ru.brivavia.R
import ru.brivavia.network.response.BaseResponse

object RestApi {

    private lateinit var retrofitBuilder: Retrofit.Builder
    private lateinit var noConnectionMessage: String
    lateinit var connectivityManager: ConnectivityManager

    /**
     * The unchecked cast lets one shared transformer serve any T. It only works when the emitted
     * item is a BaseResponse; otherwise the cast inside flatMap fails and the Single ends with a
     * ClassCastException.
     */
    private fun <T> validateResponse(): SingleTransformer<T, T> =
            ERROR_VALIDATION as SingleTransformer<T, T>

    // Turns an unsuccessful response into a ServerError
    private val ERROR_VALIDATION = SingleTransformer<BaseResponse, Any> {
        // A successful response passes through unchanged. Otherwise its error code, subtype and
        // messages are carried into a ServerError, which is emitted as the stream's error.
        it.flatMap { response ->
            if (response.isSuccessful())
                Single.just(response)
            else
                Single.error(ServerError(response.error, response.errorSubtype, response.messages))
        }
    }

    private fun <T> validateObservableResponse(): ObservableTransformer<T, T> {
        return ERROR_VALIDATION_OBSERVABLE as ObservableTransformer<T, T>
    }

    private val ERROR_VALIDATION_OBSERVABLE = ObservableTransformer<BaseResponse, Any> {
        // Applies the same check to each item of an Observable; the first failing item ends the
        // stream with a ServerError.
        it.flatMap { response ->
            when (response.isSuccessful()) {
                true -> Observable.just(response)
                false -> Observable.error(ServerError(response.error, response.errorSubtype, response.messages))
            }
        }
    }

    /**
     * The implementation decides how the interceptors are ordered and configured; init passes each
     * one through unchanged.
     */
    interface HttpClientProvider {

        fun getHttpClient(context: Context,
                          requestTokenInterceptor: RequestTokenInterceptor,
                          obsoleteTokenInterceptor: ObsoleteTokenInterceptor,
                          changeableBaseUrlInterceptor: ChangeableBaseUrlInterceptor,
                          policyAcceptedInterceptor: PolicyAcceptedInterceptor,
                          loggingInterceptor: HttpLoggingInterceptor,
                          forceCacheInterceptor: ForceCacheInterceptor,
                          sslCerificateInterceptor: SslCertificateInterceptor): OkHttpClient

    }

    lateinit var httpClient: OkHttpClient
    private lateinit var retrofit: Retrofit

    fun init(context: Context,
             networkSettings: NetworkSettings,
             requestTokenInterceptor: RequestTokenInterceptor,
             obsoleteTokenInterceptor: ObsoleteTokenInterceptor,
             changeableBaseUrlInterceptor: ChangeableBaseUrlInterceptor,
             policyAcceptedInterceptor: PolicyAcceptedInterceptor,
             httpClientProvider: HttpClientProvider,
             loggingInterceptor: HttpLoggingInterceptor,
             forceCacheInterceptor: ForceCacheInterceptor,
             sslCerificateInterceptor: SslCertificateInterceptor) {

        // The stored addresses are handed to the interceptor before the client is built. A null
        // address skips its call and leaves that host setting untouched.
        networkSettings.baseUrl?.let { baseUrl ->
            changeableBaseUrlInterceptor.setHost(baseUrl)
        }
        networkSettings.apiUrl?.let { apiUrl ->
            changeableBaseUrlInterceptor.setApiHost(apiUrl)
        }

        httpClient = httpClientProvider.getHttpClient(
                context = context,
                requestTokenInterceptor = requestTokenInterceptor,
                obsoleteTokenInterceptor = obsoleteTokenInterceptor,
                changeableBaseUrlInterceptor = changeableBaseUrlInterceptor,
                policyAcceptedInterceptor = policyAcceptedInterceptor,
                loggingInterceptor = loggingInterceptor,
                forceCacheInterceptor = forceCacheInterceptor,
                sslCerificateInterceptor = sslCerificateInterceptor)

        // The base URL comes from the package name, not from NetworkSettings.
        // validateEagerly(false) defers checking service interfaces until one of their methods is
        // first called.
        retrofitBuilder = Retrofit.Builder()
                .baseUrl(NetworkSettings.Connection.getBaseCoreUrl(context.packageName))
                .client(httpClient)
                .validateEagerly(false)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

        retrofit = retrofitBuilder.build()
        noConnectionMessage = context.getString(R.string.data_request_error_message)

        // connectivityManager is public, so it is set here for callers outside this object.
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    fun returnCurrentClient(): OkHttpClient {
        return httpClient
    }

    fun <S> createService(serviceClass: Class<S>): S {
        return retrofit.create(serviceClass)
    }

    fun <T> prepareRequest(request: Single<T>, validateResponse: Boolean = true): Single<T> {
        var req = request

        if (validateResponse) {
            // validateResponse() resolves to the private function, because the Boolean parameter
            // of the same name cannot be called. With false, the request is returned untouched.
            req = req.compose(validateResponse())
        }

        return req
    }

}
