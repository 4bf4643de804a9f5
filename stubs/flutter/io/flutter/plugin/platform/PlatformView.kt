// Stand-in for Flutter's platform views: the controller creates a view by its type for the Dart
// side and puts it on the activity's screen, filling it.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import io.flutter.plugin.common.MessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any>) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}

class PlatformViewsController(private val context: Context, private val screen: ViewGroup) {
    val registry = PlatformViewRegistry()
    private val views = HashMap<Int, PlatformView>()

    /** The Dart side creates view [id] of [viewType] with [creationParams]; it goes on screen. */
    fun createFromDart(viewType: String, id: Int, creationParams: Any?): PlatformView {
        val factory = registry.factories[viewType] ?: throw IllegalStateException("unknown view type $viewType")
        val view = factory.create(context, id, creationParams)
        views[id] = view
        screen.addView(view.getView(), ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        return view
    }

    /** The Dart side disposes view [id]; it leaves the screen. */
    fun disposeFromDart(id: Int) {
        val view = views.remove(id) ?: return
        view.dispose()
        screen.removeView(view.getView())
    }
}
