/*
 * The host's part of a run under Robolectric, which stands in for the device here: what the
 * device or its start-up would do before MainActivity opens, and nothing of the app's own.
 * - install the in-memory "AndroidKeyStore" (AndroidKeyStoreStub), which Robolectric lacks;
 * - initialize WorkManager as androidx.startup's provider would (Robolectric creates no manifest
 *   provider), with work run at once on the calling thread;
 * - forget the previous run's Application that androidx's view-model factory keeps in a static
 *   (Robolectric makes a new Application per run in one JVM; a device starts a new process).
 */
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import it.alvatix.authenticator.prefs.Prefs
import org.junit.rules.ExternalResource

/** Prepares the host before the activity starts; [lang] is the language the user chose earlier, null for the default. */
class HostRule(private val lang: String? = null) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // The key store goes in first, ahead of any code in the run that looks up an
        // AndroidKeyStore instance, because Robolectric's own provider list has no such type.
        AndroidKeyStoreStub.install()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        lang?.let { Prefs.setLang(context, it) }
    }

    override fun after() = WorkManagerTestInitHelper.closeWorkDatabase()
}
