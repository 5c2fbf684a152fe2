/*
 * Carries a single url string; reading it before it is set throws.
 */
package ru.brivavia.network.response.files

import ru.brivavia.network.response.BaseResponse

class TempLinkResponse : BaseResponse() {
    lateinit var url: String
}
