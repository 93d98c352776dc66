package com.ralvetix.app.ui.components

/** Callback used inside [ModalBody] that does nothing. */
internal object ModalBodyNoOp : () -> Unit {
    /**
     * One shared stateless instance, so every use is the same object.
     */
    override fun invoke() {}
}
