// Stand-in for the host editor's UI view base: a View that finds the editor's StateHandler through its
// Context and is registered with it while attached to a window.
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.View
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext

abstract class ImgLyUIView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    View(context, attrs, defStyleAttr), StateHandlerContext {

    override val stateHandler: StateHandler by lazy {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<StateHandlerContext>().first().stateHandler
    }

    val uiDensity: Float = resources.displayMetrics.density

    var isAttached = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        stateHandler.registerBindings(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onDetachedFromUI(stateHandler)
    }

    protected open fun onDetachedFromUI(stateHandler: StateHandler?) {
        stateHandler?.unregisterBindings(this)
    }
}
