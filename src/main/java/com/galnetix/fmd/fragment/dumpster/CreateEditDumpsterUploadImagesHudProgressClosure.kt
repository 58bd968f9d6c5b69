/*
 * Sets the owner's HUD to its image index times 100 plus this progress, so index 1 at 55.0 gives
 * 155.
 */
package com.galnetix.fmd.fragment.dumpster

internal class CreateEditDumpsterUploadImagesHudProgressClosure(private val owner: UploadImagesAction, private val progress: Double) : () -> Unit {

    override fun invoke() {
        owner.hud.setProgress((owner.index * 100) + progress.toInt())
    }
}
