// Stand-in for the host editor's tool panel base, with what the host calls to attach and detach a panel.
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

abstract class AbstractToolPanel(protected val stateHandler: StateHandler) {
    abstract fun feature(): Feature

    /** The settings whose changes in this panel the editor's history records. */
    open fun getHistorySettings(): Array<Class<out Settings<*>>>? = null

    abstract fun getLayoutResource(): Int

    open fun onAttached(context: Context, panelView: View) {}

    abstract fun onDetached()

    protected abstract fun createShowAnimator(panelView: View): Animator

    protected abstract fun createExitAnimator(panelView: View): Animator

    /** Called by the host once [panelView], inflated from [getLayoutResource], is in its window. */
    fun attach(context: Context, panelView: View): Animator {
        onAttached(context, panelView)
        stateHandler.registerBindings(this)
        return createShowAnimator(panelView).apply { start() }
    }

    /** Called by the host to take the panel away; [onDetached] follows the exit animation. */
    fun detach(panelView: View): Animator {
        stateHandler.unregisterBindings(this)
        return createExitAnimator(panelView).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = onDetached()
            })
            start()
        }
    }
}
