package expo.modules.vokrocalls

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class OnCreateAction(
    private val moduleDefinitionBuilder: ModuleDefinitionBuilder,
    private val module: VokroCallsModule
) : () -> Unit {
    override fun invoke() {
        ensureChannelsSafely()
    }

    // Any failure while creating the channels is swallowed so module creation goes on.
    private fun ensureChannelsSafely() {
        // runCatching catches every Throwable, Errors included, and the returned Result is
        // discarded unread.
        runCatching {
            module.ensureChannels()
        }
    }
}
