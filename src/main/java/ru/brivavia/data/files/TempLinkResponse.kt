/*
 * Holds the temporary link returned for a file in its url field.
 */
package ru.brivavia.data.files

import ru.brivavia.network.response.BaseResponse

class TempLinkResponse : BaseResponse() {
    lateinit var url: String
}
