package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

/**
 * image is set for pictures and videoPreview for videos; other files have neither.
 */
class AttachmentResponse(
    val id: String,
    val name: String,
    val type: String,
    val url: String?,
    val size: Long,
    val image: ImageResponse?,
    @SerializedName("video_preview")
    val videoPreview: ImageResponse?,
    @SerializedName("provider_type")
    val providerType: String?,
    @SerializedName("auth_token")
    val authToken: String?
)
