package tw.com.renritia.sdk.scanner

/**
 * Load Lib Config Task
 */
internal class InitConfigTask {
    /**
     * Any exception from loadLibConfig propagates uncaught to the caller.
     */
    @Throws(Exception::class)
    suspend fun execute() {
        NetworkManager.loadLibConfig()
    }
}
