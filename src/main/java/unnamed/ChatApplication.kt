/*
 * Starts Koin once per Application with a single module of singletons, each built on its first get
 * and handed its dependencies by type.
 */
package unnamed

import android.app.Application
import android.content.Context
import com.tencent.mmkv.MMKV
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** The app's start: DI with the singletons its parts resolve. */
class ChatApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A process that creates its Application again (as each test does) starts DI again with it.
        stopKoin()
        startKoin {
            modules(
                module {
                    single<Context> { this@ChatApplication }
                    single { Toaster(get()) }
                    single { ChatServer() }
                    single { SessionStore(get()) }
                    // The three get calls for FileApi resolve by type to the Context, ChatServer
                    // and SessionStore singletons, which all the clients share.
                    single { ApiService(UserApi(get(), get()), ChatApi(get(), get()), FileApi(get(), get(), get())) }
                    single { LoginRepository(LoginApi(get(), get())) }
                    single { IntercomLauncher() }
                    single { UpdateManager(get()) }
                    // Every logged event goes straight to Analytics.track with its name and
                    // parameters.
                    single { EventLogger { Analytics.track(it.name, it.params) } }
                    single { Verifier() }
                    single { AppSettings(MMKV()) }
                    single { AccountStore() }
                    single { ShareService(get()) }
                },
            )
        }
    }
}
