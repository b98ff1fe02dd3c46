/*
 * Builds the Koin module that wires the library together, and the entry point that installs it.
 * Definitions are grouped by screen: shared infrastructure, home, article reader, previous
 * conversations, contact form, chat, conversation and the chat screen. A single gives one instance
 * per started container, and a factory gives a new instance per lookup. Each get() is resolved by
 * type when the instance is created, so the order of definitions inside the module does not
 * matter. BeaconKoin.start must run before any lookup, and running it again replaces the whole
 * container.
 */
package app.di

import android.app.NotificationManager
import android.content.Context
import app.attachment.DownloadThreadAttachmentUseCase
import app.conversation.ClearDraftUseCase
import app.conversation.FetchThreadsUseCase
import app.conversation.LoadConversationUseCase
import app.conversation.SendReplyUseCase
import app.draft.DraftStore
import app.notifications.NotificationChannelsCreator
import app.notifications.NotificationChannelsCreatorImpl
import app.notifications.NotificationHelper
import app.notifications.MessagingNotificationBuilder
import beacon.notification.ConversationNotifier
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import composer.NotificationComposer
import app.article.links.ArticleLinkResolver
import app.contact.ConversationListLoader
import app.navigation.ActivityPolicy
import app.conversation.FetchPreviewsUseCase
import app.conversation.SubmitEmailUseCase
import app.attachment.ResolveUrisToAttachmentUseCase
import app.contact.ContactFormDraftSaver
import app.contact.ConversationSubmitter
import app.contact.PreFilledFormLoader
import app.conversation.ConversationStarter
import app.conversation.AttachmentUploader
import app.notifications.PushSubscriptionDelegate
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import app.article.usecase.GetArticleDetails
import app.article.usecase.SubmitArticleFeedback
import app.articles.ArticleUrlResolver
import app.cookies.CookieStore
import app.article.usecase.GetArticleSuggestions
import app.article.usecase.SearchArticles
import app.chat.ChatEndInfo
import app.chat.sync.ChatAgentAvailabilityUseCase
import app.chat.ChatEventSender
import app.chat.HelpBot
import app.chat.sync.ChatAttachmentUploader
import app.chat.sync.ChatEventReceiver
import app.chat.sync.ChatResetter
import app.chat.sync.ChatSystemMessenger
import app.chat.sync.ChatValidateEmailUseCase
import app.chat.sync.CheckMaxAttachmentsUseCase
import app.chat.sync.CreateChatUseCase
import app.chat.sync.CustomerTypingUseCase
import app.chat.sync.DownloadAttachmentUseCase
import app.chat.sync.HelpBotTypingUseCase
import app.chat.sync.InitChatUseCase
import app.chat.sync.RateChatUseCase
import app.chat.sync.RealtimeAuthBlockingUseCase
import app.chat.sync.SendChatMessageUseCase
import app.chat.sync.UserEndsChatUseCase
import app.network.DeviceIdInterceptor
import app.network.HttpClientBuilder
import app.network.SdkInfoInterceptor
import chat.mapping.ChatEventRepository
import chat.mapping.ChatIdGenerator
import chat.mapping.ChatMapper
import chat.mapping.ChatRepository
import chat.mapping.UuidGenerator
import com.melvinia.beacon.internal.core.api.UserAgentInterceptor
import com.melvinia.beacon.internal.core.util.BeaconSDKInformation
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.realtime.RealtimeEventParser
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import app.config.BeaconConfigLoader
import app.config.CustomerIdentifier
import app.config.HomeStateLoader
import app.conversation.ApiConversationRepository
import app.conversation.ConversationRepository
import app.cookies.SharedPrefsCookieStore
import app.json.JsonAdapterProvider
import app.support.JsonConverterProvider
import app.support.PrefsBeaconDatastore
import app.timeline.TimelineEventHistory
import app.ui.BeaconColors
import app.ui.LocalizedStrings
import app.ui.ToolbarColors
import beacon.article.adapter.ArticleStateStore
import chat.mapping.ChatDatastore
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsReducer
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import com.melvinia.common.coroutines.AppCoroutineScope
import com.melvinia.common.coroutines.DispatcherProvider
import mock.ApiClient
import mock.MockBeaconApi
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import retrofit2.Retrofit
import app.chat.sync.ClearChatNotificationUseCase
import beacon.notification.ChatNotifier
import com.melvinia.beacon.internal.presentation.ui.chat.ChatReducer
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingReducer
import com.melvinia.common.mvi.MviCoroutineConfig
import com.melvinia.common.mvi.MviViewModel
import org.koin.core.qualifier.named

/**
 * The preferences file behind the main datastore. Renaming it leaves everything stored earlier
 * behind in the old file.
 */
private const val PREFS_NAME = "com.melvinia.beacon.prefs"
/**
 * Chat state uses its own preferences file, so its keys live apart from the main datastore's.
 */
private const val CHAT_PREFS_NAME = "com.melvinia.beacon.chat.prefs"

/**
 * What the library creates at run time.
 */
fun beaconModule(context: Context) = module {
    // JsonConverterProvider is an object, so this single exposes that one instance under the
    // JsonAdapterProvider type. The chat Retrofit setup below reads its converterFactory.
    single<JsonAdapterProvider> { JsonConverterProvider }
    single<BeaconDatastore> {
        PrefsBeaconDatastore(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), parser = get())
    }
    single<CookieStore> { SharedPrefsCookieStore(context) }
    // An anonymous object with an empty body, so it relies entirely on the interface's default
    // members.
    single<DispatcherProvider> { object : DispatcherProvider {} }
    single { AppCoroutineScope(get()) }
    // Every ApiClient lookup gets the mock implementation, including those of
    // ApiConversationRepository and DownloadThreadAttachmentUseCase.
    single<ApiClient> { MockBeaconApi(get()) }
    // A single, so every screen shares the same repository and, through it, the same datastore
    // writes.
    single<ConversationRepository> { ApiConversationRepository(get(), get()) }
    single { LocalizedStrings(context.resources, get()) }
    single<BeaconColors> { ToolbarColors(context, get()) }
    single { ExternalLinkHandler(context) }
    // TimelineEventHistory is an object, registered under its own type.
    single { TimelineEventHistory }
    // Home
    single { ChatEndInfo(get()) }
    factory { BeaconConfigLoader(get()) }
    factory { CustomerIdentifier(get(), get()) }
    factory { ChatAgentAvailabilityUseCase(get()) }
    factory { GetArticleSuggestions(get(), get(), BeaconArticlesSuggestionConverter()) }
    factory { HomeStateLoader(get(), get(), get(), get(), get(), get()) }
    factory { SearchArticles(get(), get()) }
    // Reducers and loaders are factories, so each screen gets a fresh instance while sharing the
    // singles beneath it.
    factory { HomeReducer(get(), get(), get(), get(), get(), get()) }
    // Article reader
    factory { ArticleStateStore() }
    // The URL and link resolvers and the article use cases are singles. ArticleStateStore above is
    // a factory, so each article reducer gets its own store.
    single { ArticleUrlResolver(get()) }
    single { ArticleLinkResolver(get()) }
    single { GetArticleDetails(get(), get()) }
    single { SubmitArticleFeedback(get()) }
    factory { ArticleReducer(get(), get(), get(), get(), get(), get()) }
    // Previous conversations
    factory { FetchPreviewsUseCase(get()) }
    factory { ConversationListLoader(get(), get()) }
    factory { SubmitEmailUseCase(get(), get()) }
    factory { ConversationsReducer(get(), get()) }
    single { ActivityPolicy(get()) }
    // Contact form
    factory { ResolveUrisToAttachmentUseCase(context.contentResolver) }
    single { AttachmentHelper(get()) }
    factory { PreFilledFormLoader(get(), get(), get()) }
    factory { ContactFormDraftSaver(get()) }
    factory { PushSubscriptionDelegate(get()) }
    factory { AttachmentUploader(get()) }
    factory { ConversationStarter(get(), get(), get(), get(), get()) }
    factory { ConversationSubmitter(get(), get(), get(), get()) }
    factory { SendMessageReducer(get(), get(), get(), get()) }
    // Chat
    single { ChatDatastore(context.getSharedPreferences(CHAT_PREFS_NAME, Context.MODE_PRIVATE)) }
    // Every ChatIdGenerator lookup gets this one UuidGenerator, which SendChatMessageUseCase uses
    // for each new message id.
    single<ChatIdGenerator> { UuidGenerator() }
    single { ChatMapper() }
    // One database per container. The DAO single below is taken from it, so every ChatEventDao
    // lookup returns the same DAO.
    single { ChatDatabase(context) }
    single { get<ChatDatabase>().chatEventDao }
    // Chat calls use their own HTTP client, which adds user-agent, device id and SDK interceptors.
    single {
        val client = HttpClientBuilder()
            .withUserAgentInterceptor(UserAgentInterceptor(BeaconSDKInformation()))
            .withDeviceIdInterceptor(DeviceIdInterceptor(get()))
            .withSdkIdentifierInterceptor(SdkInfoInterceptor(BeaconSDKInformation()))
            .build()
        // chatApiUrl is read once, when the ChatApiClient single is first requested. A later
        // change in the datastore does not reach the client until Koin is started again.
        Retrofit.Builder().baseUrl(get<BeaconDatastore>().chatApiUrl).client(client)
            .addConverterFactory(get<JsonAdapterProvider>().converterFactory).build().create(ChatApiClient::class.java)
    }
    single { ChatRepository(get(), get(), get()) }
    // The content resolver comes from the context directly; the other four arguments are resolved
    // by type.
    single { ChatEventRepository(get(), get(), get(), get(), context.contentResolver) }
    single { ChatErrorHandler(get()) }
    single { ChatEventSender(get(), get(), get()) }
    single { HelpBot(get()) }
    factory { ChatEventReceiver(get(), get(), get()) }
    // RealtimeEventParser is built inline here and has no definition of its own, so get() cannot
    // supply it elsewhere.
    single { RealtimeEventHandler(RealtimeEventParser(get()), get(), get(), get(), get(), get(), get()) }
    // The same holds for RealtimeAuthBlockingUseCase: the authorizer receives it inline, and no
    // other lookup can resolve it.
    single { PusherAuthorizer(RealtimeAuthBlockingUseCase(get())) }
    single { ChatEventSynchronizerService(get(), get(), get(), get(), get(), get()) }
    // The chat use cases are factories. Those whose code is shown keep only references to singles,
    // so each new instance acts on the same shared chat state.
    factory { CreateChatUseCase(get(), get(), get(), get(), get()) }
    factory { InitChatUseCase(get(), get(), get(), get()) }
    factory { SendChatMessageUseCase(get(), get(), get()) }
    factory { ChatAttachmentUploader(get(), get(), get(), get()) }
    factory { ChatSystemMessenger(get(), get()) }
    factory { ChatResetter(get(), get(), get(), get()) }
    factory { UserEndsChatUseCase(get(), get(), get()) }
    factory { CustomerTypingUseCase(get()) }
    factory { HelpBotTypingUseCase(get()) }
    factory { ChatValidateEmailUseCase(get()) }
    factory { CheckMaxAttachmentsUseCase() }
    // Downloads go to the app's cache directory, passed as a plain File rather than through Koin.
    factory { DownloadAttachmentUseCase(get(), get(), context.cacheDir) }
    factory { RateChatUseCase(get(), get()) }
    // Conversation
    single { DraftStore(context, get()) }
    // The system NotificationManager is registered under its class, so get() can supply it by that
    // type.
    single { context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    single<NotificationChannelsCreator> { NotificationChannelsCreatorImpl(get(), get()) }
    single { NotificationHelper(get(), get()) }
    single<NotificationComposer> { MessagingNotificationBuilder(context, get(), get(), get()) }
    // Two classes share the name ConversationNotifier. The beacon.notification one is a single
    // built with the context.
    single { ConversationNotifier(context, get(), get(), get()) }
    // This one is written with its full package because the import already takes the short name;
    // it is a factory.
    factory { app.conversation.ConversationNotifier(get()) }
    factory { LoadConversationUseCase(get(), get()) }
    factory { FetchThreadsUseCase(get()) }
    factory { ClearDraftUseCase(get()) }
    factory { DownloadThreadAttachmentUseCase(context, get()) }
    // ConversationReducer takes seven dependencies, all resolved by type, so its constructor and
    // this call must keep the same count.
    factory { ConversationReducer(get(), get(), get(), get(), get(), get(), get()) }
    factory { SendReplyUseCase(get(), get(), get(), get(), get(), get()) }
    // Chat screen
    factory { MviCoroutineConfig(get(), get()) }
    factory { ClearChatNotificationUseCase(get(), get()) }
    single { ChatNotifier(context, get(), get(), get(), get()) }
    // ChatReducer takes a literal string as its second argument and every other argument from Koin
    // by type. Adding or removing a constructor parameter means changing the number of get() calls
    // here.
    factory {
        ChatReducer(
            get(), "ChatReducer", get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get()
        )
    }
    // Named qualifiers let two MviViewModel definitions coexist. A lookup must pass the same name,
    // and one without a name matches neither.
    factory(named("CV_CHAT_HEADER")) { MviViewModel(ChatHeaderReducer(get(), get())) }
    factory(named("CV_CHAT_RATING")) { MviViewModel(ChatRatingReducer(get(), get())) }
}

object BeaconKoin {
    /**
     * Starts the library's definitions for the application; a new application (as each test has)
     * replaces those of the one before.
     */
    @JvmStatic
    fun start(context: Context) {
        // Koin's startKoin throws if a container is already running, so any earlier one is stopped
        // first.
        stopKoin()
        // The application context is used, so singles that keep the context, such as the
        // datastore's preferences and ExternalLinkHandler, do not hold on to an activity.
        startKoin { modules(beaconModule(context.applicationContext)) }
    }
}
