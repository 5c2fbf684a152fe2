/*
 * Holds a list of users, reusing the UserResponse.User model, on top of PaginatedResponse.
 */
package ru.brivavia.network.response

class ListUsersResponse(val users: List<UserResponse.User>) : PaginatedResponse()
