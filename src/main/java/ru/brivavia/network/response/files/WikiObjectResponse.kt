/*
 * Wraps a single WikiResponse taken from the wiki field.
 */
package ru.brivavia.network.response.files

import ru.brivavia.network.response.BaseResponse

class WikiObjectResponse(val wiki: WikiResponse) : BaseResponse()
