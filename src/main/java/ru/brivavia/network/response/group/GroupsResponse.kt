/*
 * Describes a list of groups plus a nullable load_more_url, with each Group nesting its own Stats
 * counts.
 */
package ru.brivavia.network.response.group

import ru.brivavia.network.response.BaseResponse

class GroupsResponse(
	val groups: List<Group>,
	val load_more_url: String?
) : BaseResponse() {

	/**
	 * Every String field and stats are nullable; id, created_by_user_id and both Boolean flags are
	 * not.
	 */
	class Group(
		val id: Long,
		val createdAt: String?,
		val web_url: String?,
		val url: String?,
		val main_alias: String?,
		val title: String?,
		val description: String?,
		val type: String?,
		val created_by_user_id: Long,
		val photo_file_url: String?,
		val photo_file_url_large: String?,
		val photo_file_url_original: String?,
		val stats: Stats?,
		val is_joined_by_current_user: Boolean,
		val only_group_admin_can_create_posts: Boolean
	) {

		class Stats(
			val members: Int,
			val messages: Long
		)
	}
}
