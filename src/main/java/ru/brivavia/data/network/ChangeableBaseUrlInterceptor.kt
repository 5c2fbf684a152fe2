/*
 * Rewrites outgoing OkHttp request URLs so their server can change at runtime. NetworkSettings
 * change listeners fill two volatile targets that decide the routing. URLs without "/api/" pass
 * untouched, messaging URLs go to the api host, and other API URLs go to the base host. Only
 * scheme, host and port are replaced, and path and query stay apart from the adjustments below.
 * While the chosen target is null, matching requests proceed unchanged.
 */
package ru.brivavia.data.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import ru.brivavia.utils.ServerLoggingTree
import timber.log.Timber

class ChangeableBaseUrlInterceptor(networkSettings: NetworkSettings) : Interceptor {

    /**
     * Settings callbacks write these and OkHttp threads read them, so volatile makes a new value
     * visible to the next request.
     */
    @Volatile private var host: HttpUrl? = null
    @Volatile private var apiHost: HttpUrl? = null

    init {
        networkSettings.listenForBaseUrlChanges {
            setHost(it)
            Timber.i("Set host: $it")
        }

        networkSettings.listenForApiUrlChanges {
            setApiHost(it)
            Timber.i("Set apiHost: $it")
        }

    }

    fun setHost(url: String?) {
        // A null or unparsable url yields null, which turns rewriting to this target off.
        host = url?.toHttpUrlOrNull()
        Timber.i("this.host: $host")
    }

    fun setApiHost(url: String?) {
        apiHost = url?.toHttpUrlOrNull()
        Timber.i("this.apiHost: $apiHost")
    }

    override fun intercept(chain: Interceptor.Chain): Response {

        val url = chain.request().url.toString()
        Timber.i("Current url: $url")
        Timber.i("It has inside: ${url.contains(".cdnvideo.ru/")}")

        if (url.contains("/api/")) {
            Timber.i("This is an API request")
        } else if (!url.contains("/api/")) {
            Timber.i("It is here: $url")
            return chain.proceed(chain.request())
        }

        // Requests mentioning private messages or chains, or already aimed at the api host, are
        // routed to apiHost.
        if (url.contains("privatemessages") || url.contains("chains") || url.contains(apiHost.toString())) {

            Timber.i("ApiHost: $apiHost")

            // Reading the field once means the null check and the rewrite see the same value even
            // if a listener changes it meanwhile.
            val apiHost = apiHost
            val newRequest = if (apiHost != null) {
                val url = chain.request().url
                val newUrl = url.newBuilder()
                        .scheme(apiHost.scheme)
                        .host(apiHost.toUrl().toURI().host)
                        .port(apiHost.port)

                // Example: a path /v1/api/chains has first segment v1, which is dropped to give
                // /api/chains; a path already starting with api is left as is.
                if (url.pathSegments.get(0) != "api") {
                    newUrl.removePathSegment(0)
                }
                Timber.i("New url: ${newUrl}")

                chain.request()
                        .newBuilder()
                        .url(newUrl.build())
                        .build()
            } else {
                chain.request()
            }
            return chain.proceed(newRequest ?: chain.request())

        } else {

            val host = host
            if (host != null) {

                var newUrl =
                        chain.request().url
                                .newBuilder()
                                .scheme(host.scheme)
                                .host(host.toUrl().toURI().host)
                                .port(host.port)
                                .build()

                Timber.i("New url from interceptor: $newUrl")

                // Log uploads go to the log server of ServerLoggingTree
                val path = newUrl.toUrl().path
                // The replacement is built from the original url, so its query survives while
                // scheme, host, port and the whole path are forced.
                if (path.contains("logs.send")) {
                    newUrl = chain.request().url.newBuilder()
                            .scheme("https")
                            .host(ServerLoggingTree.LOG_HOST)
                            .port(ServerLoggingTree.LOG_PORT)
                            .encodedPath("/${ServerLoggingTree.LOG_PATH}")
                            .build()
                }

                val newRequest = chain.request()
                        .newBuilder()
                        .url(newUrl)
                        .build()

                return chain.proceed(newRequest ?: chain.request())

            } else {
                return chain.proceed(chain.request())
            }
        }

    }
}
