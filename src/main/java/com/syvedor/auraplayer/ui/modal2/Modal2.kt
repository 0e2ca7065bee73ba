package com.syvedor.auraplayer.ui.modal2

import androidx.compose.ui.awt.ComposeWindow
import org.jetbrains.skia.DirectContext

private const val VIDEO_W = 1280
private const val VIDEO_H = 720

// ---------------------------------------------------------------------------
// Reflexión — no cambia con los frames
// ---------------------------------------------------------------------------

/** Valor DXGI de DXGI_FORMAT_B8G8R8A8_UNORM. */
private const val DXGI_FORMAT_B8G8R8A8_UNORM = 87

/**
 * Crea un [DirectContext] de Skia a partir de un puntero nativo al
 * `gr_direct_context_t` de Compose.
 *
 * El constructor de DirectContext no es público; se invoca por reflexión.
 */
fun directContextFromPtr(ptr: Long): DirectContext {
    // The constructor takes a primitive long, so the lookup must use Long's primitive type, not
    // the boxed java.lang.Long class.
    val ctor = DirectContext::class.java
        .getDeclaredConstructor(Long::class.javaPrimitiveType).apply {
            isAccessible = true
        }
    return ctor.newInstance(ptr)
}

/**
 * Recorre la cadena Kotlin de propiedades privadas para obtener el
 * redrawer real de Compose:
 *
 * ```
 * ComposeWindow
 *   .composePanel
 *     ._composeContainer
 *       .mediator
 *         .skiaLayerComponent$delegate._value
 *           .contentComponent
 *             .redrawerManager
 *               .redrawer                      ← FIN
 * ```
 *
 * Todo se obtiene por reflexión.
 * Devuelve null ante cualquier fallo del camino.
 */
private fun walkToRedrawer(window: ComposeWindow): Any? {
    // Any missing field or failed access along the chain ends in the catch and returns null, so
    // callers must handle null.
    return try {
        val composePanel = window.javaClass.getDeclaredField("composePanel")
            .apply { isAccessible = true }.get(window)

        val composeContainer = composePanel.javaClass
            .getDeclaredField("_composeContainer")
            .apply { isAccessible = true }.get(composePanel)

        val mediator = composeContainer.javaClass
            .getDeclaredField("mediator")
            .apply { isAccessible = true }.get(composeContainer)

        // La property-delegate unwrap es el punto más frágil del camino:
        // si falla, el bloque try/catch devuelve null.
        val delegate = mediator.javaClass
            .getDeclaredField("skiaLayerComponent\$delegate")
            .apply { isAccessible = true }.get(mediator)
        // The delegate's "_value" field is read directly, so the value it holds at this moment is
        // returned.
        val skiaLayerComponent = delegate.javaClass
            .getDeclaredField("_value")
            .apply { isAccessible = true }.get(delegate)

        val contentComponent = skiaLayerComponent.javaClass
            .getDeclaredField("contentComponent")
            .apply { isAccessible = true }.get(skiaLayerComponent)

        // redrawerManager se declara en la superclase del contentComponent
        val skiaLayerClass = contentComponent.javaClass.superclass
        val redrawerManager = skiaLayerClass
            .getDeclaredField("redrawerManager")
            .apply { isAccessible = true }.get(contentComponent)

        redrawerManager.javaClass
            .getDeclaredField("redrawer")
            .apply { isAccessible = true }.get(redrawerManager)
    } catch (e: Exception) {
        println("AuraPlayer: walkToRedrawer failed: $e")
        null
    }
}

/** Devuelve el redrawer de Compose de la ventana, o null si no se encuentra. */
fun extractRedrawer(window: ComposeWindow): Any? = walkToRedrawer(window)

/**
 * Extrae el puntero nativo al device directamente desde la
 * instancia de `Direct3DRedrawer`.
 *
 * Devuelve null si el redrawer no es `Direct3DRedrawer` o si falla la lectura.
 */
fun extractDirect3DDevicePtr(window: ComposeWindow): Long? {
    val redrawer = walkToRedrawer(window) ?: return null
    // The class is matched by simple name only, so any class called Direct3DRedrawer in any
    // package passes this check.
    if (redrawer.javaClass.simpleName != "Direct3DRedrawer") {
        println("AuraPlayer: unexpected redrawer type: ${redrawer.javaClass.name}")
        return null
    }
    return try {
        // The unchecked cast to Long throws if the field holds another type, and the catch turns
        // that into null.
        redrawer.javaClass.getDeclaredField("device")
            .apply { isAccessible = true }
            .get(redrawer) as Long
    } catch (e: Exception) {
        println("AuraPlayer: device field failed: $e")
        null
    }
}

/**
 * Extrae el `gr_direct_context_t*` que Compose usa internamente.
 * Ruta: redrawer.contextHandler.context._ptr
 */
fun extractGrDirectContextPtr(redrawer: Any): Long? {
    return try {
        val ch = redrawer.javaClass
            .getDeclaredField("contextHandler")
            .apply { isAccessible = true }
            .get(redrawer)

        // Subimos la jerarquía de clases hasta encontrar el campo `context`.

        var k: Class<*>? = ch.javaClass
        var ctxField: java.lang.reflect.Field? = null
        // The search stops at the first declaring class, starting from the runtime class, so a
        // field in a subclass shadows one with the same name higher up.
        while (k != null && ctxField == null) {
            ctxField = k.declaredFields.find { it.name == "context" }
            k = k.superclass
        }
        // If no class in the hierarchy declares "context", the !! throws a NullPointerException,
        // which the catch below turns into a null result.
        val ctx = ctxField!!.apply { isAccessible = true }.get(ch)

        // El puntero se busca como `_ptr` o `ptr` en la jerarquía.
        var kk: Class<*>? = ctx.javaClass
        var ptrField: java.lang.reflect.Field? = null
        while (kk != null && ptrField == null) {
            // "_ptr" and "ptr" are equally acceptable, and the first class that declares either
            // one wins.
            ptrField = kk.declaredFields
                .find { it.name == "_ptr" || it.name == "ptr" }
            kk = kk.superclass
        }
        ptrField!!.apply { isAccessible = true }.get(ctx) as Long
    } catch (e: Exception) {
        println("Aura: extractGrDirectContextPtr failed: $e")
        null
    }
}
