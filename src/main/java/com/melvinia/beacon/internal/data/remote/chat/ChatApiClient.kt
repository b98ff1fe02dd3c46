/*
 * Retrofit calls of the chat API. It creates, ends, closes and rates chats, sends and fetches
 * events, uploads and downloads files, lists agents and authorizes realtime channels. Every call
 * is a suspend function except authorize.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.internal.domain.model.AgentsApi
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/** The chat API, at the base URL of the chatApiUrl setting. */
interface ChatApiClient {
    /**
     * Creates the chat for this customer; the returned envelope carries the realtime key and
     * cluster.
     */
    @POST("chats")
    suspend fun createChat(@Body customer: UserApi): ChatEnvelopeApi

    @GET("chats/{chatId}/events/{eventId}")
    suspend fun getEvent(@Path("chatId") chatId: String, @Path("eventId") eventId: String): ChatEventApi

    /**
     * The server's copy of the event is returned.
     */
    @POST("chats/{chatId}/events")
    suspend fun sendEvent(@Path("chatId") chatId: String, @Body event: ChatEventApi): ChatEventApi

    /**
     * The file name goes in the query string and the bytes as the raw body.
     */
    @POST("chats/{chatId}/attachments")
    suspend fun uploadAttachment(@Path("chatId") chatId: String, @Query("name") name: String, @Body file: RequestBody): ChatAttachmentApi

    @Streaming
    @GET
    suspend fun download(@Url url: String): ResponseBody

    @GET("agents")
    suspend fun getAgents(): AgentsApi

    /** The channel token, as the realtime client takes it. */
    @FormUrlEncoded
    @POST("realtime/auth")
    fun authorize(@Field("socket_id") socketId: String?, @Field("channel_name") channelName: String?): Call<ResponseBody>

    @POST("chats/{chatId}/end")
    suspend fun endChat(@Path("chatId") chatId: String)

    @POST("chats/{chatId}/close")
    suspend fun closeChat(@Path("chatId") chatId: String)

    /**
     * Sent as form fields; Retrofit leaves a null feedback out of the form.
     */
    @FormUrlEncoded
    @POST("chats/{chatId}/rating")
    suspend fun rateChat(@Path("chatId") chatId: String, @Field("rating") rating: String, @Field("feedback") feedback: String?)
}
