// Host application for Robolectric (named in src/test/resources/robolectric.properties): it plays
// the part of the device around TrainerApplication. It installs the AndroidKeyStore stand-in before
// the app records its first event, and puts a platform-like default crash handler in place, as a
// fresh Android process has one (the app's FatalEventHandler chains to it instead of ending the JVM).
package pl.britezo.aitrainer

import pl.britezo.aitrainer.testing.AndroidKeyStoreStandIn

class TestTrainerApplication : TrainerApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        Thread.setDefaultUncaughtExceptionHandler(HostCrashHandler)
        super.onCreate()
    }

    /** Stand-in for the platform's handler: reports the crash as the JVM would, the test run goes on. */
    object HostCrashHandler : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            System.err.println("FATAL EXCEPTION: ${thread.name}")
            error.printStackTrace()
        }
    }
}
