/*
 * Sets up the application's process-wide services when it starts and gives the rest of the code
 * the running Application through a static instance. onCreate stores that instance first. It then
 * opens Paper storage and builds the shared OkHttp client through RestApi. After that it wires
 * logging and the crash handler, and finally points Glide, Fresco and BigImageViewer at image
 * loading. The companion's version, log-directory and flavour helpers all read the stored
 * instance, so they only work after onCreate has run.
 */
package ru.brivavia

import android.app.Application
import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.file.FilePrinter
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.facebook.drawee.backends.pipeline.Fresco
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import io.paperdb.Paper
import java.io.File
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import ru.brivavia.data.network.ChangeableBaseUrlInterceptor
import ru.brivavia.data.network.ForceCacheInterceptor
import ru.brivavia.data.network.ObsoleteTokenInterceptor
import ru.brivavia.data.network.PolicyAcceptedInterceptor
import ru.brivavia.data.network.RequestTokenInterceptor
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.SslCertificateInterceptor
import ru.brivavia.internal.di.Injection
import ru.brivavia.utils.CustomExceptionHandler
import ru.brivavia.utils.ServerLoggingTree
import ru.brivavia.utils.XLoggingTree
import timber.log.Timber

class MainApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // This must come first: logsDir below and every companion helper read instance, and
        // reading the lateinit property before this assignment throws.
        instance = this
        Paper.init(this)

        val networkSettings = Injection.provideNetworkSettings(this)
        // The client is built once here; Glide and BigImageViewer below take
        // RestApi.returnCurrentClient(), so this call has to come before them.
        RestApi.init(this,
                networkSettings,
                RequestTokenInterceptor(networkSettings),
                ObsoleteTokenInterceptor(this),
                ChangeableBaseUrlInterceptor(networkSettings),
                PolicyAcceptedInterceptor(this),
                HttpClientProvider(),
                HttpLoggingInterceptor { Timber.tag("OkHttp").d(it) }.setLevel(HttpLoggingInterceptor.Level.BASIC),
                ForceCacheInterceptor(this),
                SslCertificateInterceptor())
        // Logs go to logcat, to the files in logsDir (shown and sent by the debug screen) and to the log server
        // (ServerLoggingTree.LOG_HOST, a setting)
        XLog.init(LogConfiguration.Builder().logLevel(LogLevel.ALL).build(),
                FilePrinter.Builder(logsDir.path).build())
        Timber.plant(XLoggingTree())
        Timber.plant(ServerLoggingTree(Injection.provideLogsDataSource()))
        // This replaces the process-wide default handler, used for uncaught exceptions on any
        // thread without a handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(CustomExceptionHandler())

        // Images load through the app's client, whose interceptors put the user's token on them (ImageLoader)
        Glide.get(this).registry.replace(GlideUrl::class.java, InputStream::class.java,
                OkHttpUrlLoader.Factory(RestApi.returnCurrentClient()))
        Fresco.initialize(this)
        // The fullscreen gallery's BigImageView loads through Glide on the same client
        BigImageViewer.initialize(GlideImageLoader.with(this, RestApi.returnCurrentClient()))
    }

    /**
     * Puts the interceptors in the order they rely on: the base URL is rewritten before the token is matched
     * against the stored URLs.
     */
    class HttpClientProvider : RestApi.HttpClientProvider {

        /**
         * The cache holds up to HTTP_CACHE_SIZE bytes under cacheDir/http. Application
         * interceptors run in the order added, so the logger sees the request as the earlier ones
         * left it. The SSL interceptor is a network interceptor, so OkHttp runs it only for
         * requests that reach the network, not for answers served from the cache.
         */
        override fun getHttpClient(context: Context,
                                   requestTokenInterceptor: RequestTokenInterceptor,
                                   obsoleteTokenInterceptor: ObsoleteTokenInterceptor,
                                   changeableBaseUrlInterceptor: ChangeableBaseUrlInterceptor,
                                   policyAcceptedInterceptor: PolicyAcceptedInterceptor,
                                   loggingInterceptor: HttpLoggingInterceptor,
                                   forceCacheInterceptor: ForceCacheInterceptor,
                                   sslCerificateInterceptor: SslCertificateInterceptor): OkHttpClient =
                OkHttpClient.Builder()
                        .cache(okhttp3.Cache(File(context.cacheDir, "http"), HTTP_CACHE_SIZE))
                        .addInterceptor(forceCacheInterceptor)
                        .addInterceptor(changeableBaseUrlInterceptor)
                        .addInterceptor(requestTokenInterceptor)
                        .addInterceptor(obsoleteTokenInterceptor)
                        .addInterceptor(policyAcceptedInterceptor)
                        .addInterceptor(loggingInterceptor)
                        .addNetworkInterceptor(sslCerificateInterceptor)
                        .build()
    }

    companion object {
        private const val HTTP_CACHE_SIZE = 10L * 1024 * 1024

        /**
         * JvmName renames the Java getter to instance(), so it does not clash on the JVM with the
         * explicit getInstance() below.
         */
        @get:JvmName("instance")
        lateinit var instance: MainApp

        fun getInstance(): MainApp = instance

        /**
         * Same rename as for instance, which leaves the name getVersion to the function below;
         * each read asks the package manager afresh.
         */
        @get:JvmName("versionName")
        val version: String
            get() = instance.packageManager.getPackageInfo(instance.packageName, 0).versionName

        fun getVersion(): String = version

        /**
         * The long version code is cut to Int, keeping only its low 32 bits.
         */
        fun getVersionCode(): Int =
                PackageInfoCompat.getLongVersionCode(instance.packageManager.getPackageInfo(instance.packageName, 0)).toInt()

        /**
         * mkdirs runs on each read, so the directory exists before FilePrinter writes there; when
         * it already exists the call does nothing.
         */
        val logsDir: File
            get() = File(instance.filesDir, "xlog").apply { mkdirs() }

        /**
         * The flavour is told apart only by the application id, compared exactly.
         */
        fun isMarka(): Boolean = instance.packageName == "ru.marka"

        fun isKingdom(): Boolean = instance.packageName == "ru.kingdom"

        fun isUley(): Boolean = instance.packageName == "ru.uley"

        /** The flavours whose users have no phone login start at the e-mail login. */
        fun shouldOpenEmailLogin(): Boolean = isUley()
    }
}
