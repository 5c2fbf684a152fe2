/*
 * Declares the chat API as a Retrofit interface: each method maps to one HTTP endpoint, most under
 * api/privatemessages. Each returns an RxJava Single that emits one decoded response or an error.
 * Nothing is sent until the Single is subscribed, and each subscription issues a new request.
 * Inputs travel as a body object serialized by the configured converter, as path ids, as repeated
 * query values or as a multipart file, and replies are decoded into the response type in each
 * signature. Every method adds the same fixed CUSTOM_TOKEN_KEY header, so a new method needs that
 * annotation too to match its siblings.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

import ru.brivavia.network.requests.chat.AddChainAdminBody
import ru.brivavia.network.requests.chat.AddParticipantBody
import ru.brivavia.network.requests.chat.CreateChatBody
import ru.brivavia.network.requests.chat.CreateChatWithStickerBody
import ru.brivavia.network.requests.chat.CreateGroupChatBody
import ru.brivavia.network.requests.chat.DeleteMessagesBody
import ru.brivavia.network.requests.chat.EditMessageBody
import ru.brivavia.network.requests.chat.EditableChatBody
import ru.brivavia.network.requests.chat.ForwardMessageBody
import ru.brivavia.network.requests.chat.QuoteMessageBody
import ru.brivavia.network.requests.chat.RemoveFromChainAdminsBody
import ru.brivavia.network.requests.chat.RemoveParticipantBody
import ru.brivavia.network.requests.chat.RenameChatBody
import ru.brivavia.network.requests.chat.SendMessageBody
import ru.brivavia.network.requests.chat.SendStickerBody
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.chat.ChatAvatarResponse
import ru.brivavia.network.response.chat.ChatList
import ru.brivavia.network.response.chat.ChatResponse
import ru.brivavia.network.response.chat.MessageList
import ru.brivavia.network.response.chat.MessageResponse
import ru.brivavia.network.response.chat.StickerSetsResponse
import ru.brivavia.network.response.chat.StickersResponse
import ru.brivavia.network.response.chat.UnreadChatsResponse

/**
 * Retrofit builds the implementation at run time from these annotations, so only the signatures
 * define each request; renaming a Kotlin parameter changes nothing on the wire, while renaming an
 * annotation value does.
 */
interface MessagesService {

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/create_private")
    fun createChat(@Body createChatBody: CreateChatBody): Single<ChatResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/forward_to_chain")
    fun forwardMessage(@Body forwardMessageBody: ForwardMessageBody): Single<MessageResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/send_sticker_to_contact")
    fun createChatWithStickerSend(
        @Body createChatWithStickerBody: CreateChatWithStickerBody
    ): Single<ChatResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/rename_chain")
    fun renameChat(@Body renameChatBody: RenameChatBody): Single<BaseResponse>

    @HTTP(method = "DELETE", path = "api/privatemessages/messages/", hasBody = true)
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun deleteMessages(@Body deleteMessages: DeleteMessagesBody): Single<BaseResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @PUT("api/privatemessages/messages")
    fun editMessage(@Body body: EditMessageBody): Single<MessageResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/send_sticker_to_chain")
    fun sendSticker(@Body sendStickerBody: SendStickerBody): Single<MessageResponse>

    /**
     * The Kotlin parameter is chatId but it fills the {chainId} slot, e.g. 42 gives
     * api/privatemessages/delete/42.
     */
    @DELETE("api/privatemessages/delete/{chainId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun deleteChain(@Path("chainId") chatId: Long): Single<BaseResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/exit/{chainId}")
    fun leaveGroup(@Path("chainId") chatId: Long): Single<BaseResponse>

    @GET("api/privatemessages/active")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getActiveChats(): Single<ChatList>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST
    fun getChats(@Url chatsUrl: String): Single<ChatList>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET
    fun getMessages(@Url messagesUrl: String): Single<MessageList>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/reply")
    fun sendMessage(@Body sendMessageBody: SendMessageBody): Single<MessageResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/create_group")
    fun createGroupChat(@Body body: CreateGroupChatBody): Single<ChatResponse>

    /**
     * Unlike the other fixed paths here, this one lives under api/v1/chains rather than
     * api/privatemessages.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @PUT("api/v1/chains/settings/editable")
    fun setChatEditable(@Body editableChatBody: EditableChatBody): Single<BaseResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/remove_participant")
    fun removeParticipant(@Body removeParticipantBody: RemoveParticipantBody): Single<MessageResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/add_participant")
    fun addParticipant(@Body addParticipantBody: AddParticipantBody): Single<MessageResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/add_to_chain_admins")
    fun addToChainAdmins(@Body addChainAdminBody: AddChainAdminBody): Single<BaseResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/remove_from_chain_admins")
    fun removeFromChainAdmins(@Body removeFromChainAdminsBody: RemoveFromChainAdminsBody): Single<BaseResponse>

    /**
     * Each id becomes its own query parameter, so [5, 6] gives markasread?ids=5&ids=6; an empty
     * list adds no ids parameter at all.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/markasread")
    fun markMessageAsRead(@Query("ids") messagesId: List<Long>): Single<BaseResponse>

    @GET("api/privatemessages/chain/{chainId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMessagesForChat(@Path("chainId") chainId: Long): Single<MessageList>

    /**
     * Hits the same chain_by_user_id path as getChatByUser but decodes the reply as ChatList
     * instead of ChatResponse; whatever is passed as chainId is what goes into the path.
     */
    @GET("api/privatemessages/chain_by_user_id/{chainId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getChatByUserId(@Path("chainId") chainId: Long): Single<ChatList>

    @GET("api/privatemessages/chain_by_user_id/{userId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getChatByUser(@Path("userId") userId: Long): Single<ChatResponse>

    @GET("api/privatemessages/chain_by_id/{chainId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getChat(@Path("chainId") chainId: Long): Single<ChatResponse>

    @GET("api/privatemessages/get_sticker_sets")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getStickerSets(): Single<StickerSetsResponse>

    @GET("api/privatemessages/get_sticker_set_by_id/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getStickers(@Path("id") setId: String): Single<StickersResponse>

    @GET("api/privatemessages/unread")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getUnreadChats(): Single<UnreadChatsResponse>

    /**
     * The quoted message goes in the body while file ids travel in the query, repeated per id:
     * ["a", "b"] adds file_ids=a&file_ids=b.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/quote")
    fun quoteMessage(
        @Body body: QuoteMessageBody,
        @Query("file_ids") fileIds: List<String>
    ): Single<MessageResponse>

    @Multipart
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/upload_chain_avatar")
    fun uploadChatAvatar(
        @Part file: MultipartBody.Part,
        @Query("chain_id") chainId: Long
    ): Single<ChatAvatarResponse>

}
