/*
 * Uses reflection on Compose and Skiko private fields to reach a window's redrawer and read native
 * pointers from it. walkToRedrawer follows a fixed chain of private fields, and devicePtr and
 * grContextPtr start from its result. directContextFromPtr wraps a raw context pointer in a Skia
 * DirectContext through its non-public constructor. Each lookup returns null on any exception, so
 * callers must handle absent pointers.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.ui.awt.ComposeWindow
import java.lang.reflect.Field
import org.jetbrains.skia.DirectContext

internal object SkikoAccess {

    /**
     * Calls the constructor that takes a primitive long; the pointer is passed through without any
     * check.
     */
    fun directContextFromPtr(ptr: Long): DirectContext {
        val ctor = DirectContext::class.java
            .getDeclaredConstructor(Long::class.javaPrimitiveType).apply { isAccessible = true }
        return ctor.newInstance(ptr)
    }

    /**
     * Path: window, composePanel, _composeContainer, mediator, the lazy skiaLayerComponent
     * delegate, its stored _value, contentComponent, redrawerManager, redrawer. If a field name
     * differs, the exception is caught, logged, and null is returned.
     */
    private fun walkToRedrawer(window: ComposeWindow): Any? = try {
        val composePanel = window.javaClass.getDeclaredField("composePanel")
            .apply { isAccessible = true }.get(window)
        val container = composePanel.javaClass.getDeclaredField("_composeContainer")
            .apply { isAccessible = true }.get(composePanel)
        val mediator = container.javaClass.getDeclaredField("mediator")
            .apply { isAccessible = true }.get(container)
        // Reads the lazy's backing field directly instead of calling its getter, so this walk
        // never triggers initialization.
        val lazy = mediator.javaClass.getDeclaredField("skiaLayerComponent\$delegate")
            .apply { isAccessible = true }.get(mediator)
        val slc = lazy.javaClass.getDeclaredField("_value")
            .apply { isAccessible = true }.get(lazy)
        val content = slc.javaClass.getDeclaredField("contentComponent")
            .apply { isAccessible = true }.get(slc)
        // redrawerManager is declared on the superclass of contentComponent's class, so it is
        // looked up there.
        val mgr = content.javaClass.superclass.getDeclaredField("redrawerManager")
            .apply { isAccessible = true }.get(content)
        mgr.javaClass.getDeclaredField("redrawer").apply { isAccessible = true }.get(mgr)
    } catch (t: Exception) {
        println("AuraVideo: walkToRedrawer failed (Compose/skiko version mismatch?): $t")
        null
    }

    fun devicePtr(window: ComposeWindow): Long? {
        val redrawer = walkToRedrawer(window) ?: return null
        return try {
            // On Mac the pointer sits in the redrawer's adapter field, and a null adapter yields
            // null. On other platforms it is read straight from the redrawer's device field.
            if (isMac) {
                val adapter = redrawer.javaClass.getDeclaredField("adapter")
                    .apply { isAccessible = true }.get(redrawer) ?: return null
                adapter.javaClass.getDeclaredField("ptr")
                    .apply { isAccessible = true }.get(adapter) as Long
            } else {
                redrawer.javaClass.getDeclaredField("device")
                    .apply { isAccessible = true }.get(redrawer) as Long
            }
        } catch (e: Exception) {
            println("AuraVideo: device field failed on ${redrawer.javaClass.simpleName}: $e")
            null
        }
    }

    fun grContextPtr(window: ComposeWindow): Long? {
        val redrawer = walkToRedrawer(window) ?: return null
        return try {
            val ch = redrawer.javaClass.getDeclaredField("contextHandler")
                .apply { isAccessible = true }.get(redrawer)
            var k: Class<*>? = ch.javaClass
            var ctxField: Field? = null
            // Walks up the class hierarchy, because the context field may be declared on a
            // superclass of the handler.
            while (k != null && ctxField == null) {
                ctxField = k.declaredFields.firstOrNull { it.name == "context" }; k = k.superclass
            }
            val dc = ctxField!!.apply { isAccessible = true }.get(ch)
            var kk: Class<*>? = dc.javaClass
            var ptrField: Field? = null
            while (kk != null && ptrField == null) {
                // Accepts either _ptr or ptr. If neither is found, the !! below throws, and the
                // catch turns that into null.
                ptrField = kk.declaredFields.firstOrNull { it.name == "_ptr" || it.name == "ptr" }; kk = kk.superclass
            }
            ptrField!!.apply { isAccessible = true }.get(dc) as Long
        } catch (e: Exception) {
            null
        }
    }
}
