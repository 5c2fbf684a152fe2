/*
 * Describes a post attachment, built either from a local file path or from explicit fields, and
 * serialized with Gson. Whether it counts as an image or a video depends only on whether image or
 * videoPreview is set.
 */
package ru.brivavia.publications

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class Attachment {

	/**
	 * Marked transient, so Gson leaves it out when writing and reading JSON.
	 */
	@Transient var chosenFile: Any? = null

	var id = ""
	var name = ""
	var type = ""
	var url: String? = null
	var image: Post.Image? = null
	var size: Long = 0
	@SerializedName("video_preview") var videoPreview: Post.Image? = null
	@SerializedName("provider_type") var providerType: String? = null
	@SerializedName("auth_token") var authToken: String? = null
	var isVideoFromFile: Boolean = false

	/**
	 * For example, "/sdcard/DCIM/a.JPG" gives type "JPG", name "a.JPG" and an image, since the
	 * extension check ignores case.
	 */
	constructor(filePath: String) {

		type = getExtension(filePath)
		url = filePath
		name = getFullFileName(filePath)
		// Image extensions get a Post.Image built from the path for both values, which makes
		// isImage true.
		if (isImageExtension(type)) {
			image = Post.Image(url, url)
		}
	}

	constructor(
		id: String,
		name: String,
		type: String,
		url: String?,
		size: Long,
		image: Post.Image?,
		videoPreview: Post.Image?,
		providerType: String?,
		authToken: String?
	) {
		this.id = id
		this.name = name
		this.type = type
		this.url = url
		this.size = size
		this.image = image
		this.videoPreview = videoPreview
		this.providerType = providerType
		this.authToken = authToken
	}

	private fun getExtension(filePath: String): String {
		var ext = ""
		// A dot at index 0, or no dot at all, yields an empty extension.
		val index = filePath.lastIndexOf('.')
		if (index > 0) {
			ext = filePath.substring(index + 1)
		}
		return ext
	}

	private fun getFullFileName(filePath: String): String {
		var fullName = ""
		val index = filePath.lastIndexOf('/')
		// A path with no slash, or only a leading one such as "/a.jpg", yields an empty name.
		if (index > 0) {
			fullName = filePath.substring(index + 1)
		}
		return fullName
	}

	val isImage: Boolean
		get() = image != null

	private fun isImageExtension(type: String): Boolean {
		return "jpg".equals(type, ignoreCase = true)
			|| "png".equals(type, ignoreCase = true)
			|| "jpeg".equals(type, ignoreCase = true)
			|| "bmp".equals(type, ignoreCase = true)
			|| "gif".equals(type, ignoreCase = true)
	}

	val isVideo: Boolean
		get() = videoPreview != null

	override fun toString(): String {
		return Gson().toJson(this)
	}
}
