/*
 * Plain holder for network settings: base and API URLs, title, analytics ids, build, and home
 * title, host uid and URL. Each nullable field is private and read or written only through its
 * explicit Java-style get and set method. home_url is the only public lateinit property.
 */
package ru.brivavia.network.response.auth

class Network {
    private var base_url: String? = null
    private var api_url: String? = null
    private var title: String? = null
    private var google_analytics_ids: List<String>? = null
    private var build: String? = null
    private var home_title: String? = null
    private var home_host_uid: String? = null
    /**
     * Unlike the other fields, this is non-null lateinit, so reading it before any assignment
     * throws instead of returning null.
     */
    lateinit var home_url: String

    /**
     * base_url is private with default accessors, so Kotlin generates no getter for it and this
     * function does not clash on the JVM.
     */
    fun getBase_url(): String? {
        return base_url
    }

    fun setBase_url(base_url: String?) {
        this.base_url = base_url
    }

    fun getApi_url(): String? {
        return api_url
    }

    fun setApi_url(api_url: String?) {
        this.api_url = api_url
    }

    fun getTitle(): String? {
        return title
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun getGoogle_analytics_ids(): List<String>? {
        return google_analytics_ids
    }

    fun setGoogle_analytics_ids(google_analytics_ids: List<String>?) {
        this.google_analytics_ids = google_analytics_ids
    }

    fun getBuild(): String? {
        return build
    }

    fun setBuild(build: String?) {
        this.build = build
    }

    fun getHome_title(): String? {
        return home_title
    }

    fun setHome_title(home_title: String?) {
        this.home_title = home_title
    }

    fun getHome_host_uid(): String? {
        return home_host_uid
    }

    fun setHome_host_uid(home_host_uid: String?) {
        this.home_host_uid = home_host_uid
    }
}
