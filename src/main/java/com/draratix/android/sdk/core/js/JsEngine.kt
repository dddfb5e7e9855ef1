/*
 * Runs JavaScript in one Rhino global scope made at construction. Each call enters a Context in
 * interpreted mode while holding the engine's lock, so evaluations and bindings from different
 * threads never overlap and all see the same globals.
 */
package com.draratix.android.sdk.core.js

import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

/**
 * The SDK's JavaScript engine, on Rhino, interpreted as on Android. Calls may come from any
 * thread; they run one at a time in one global scope.
 */
class JsEngine {
    private val scope: ScriptableObject = inContext { it.initStandardObjects() }

    private fun <T> inContext(block: (Context) -> T): T = synchronized(this) {
        // use exits the Context when the block ends, even when the script throws.
        Context.enter().use { context ->
            context.isInterpretedMode = true
            block(context)
        }
    }

    /**
     * Runs [script] in the global scope.
     *
     * @return its result as a string
     */
    fun evaluateJavascript(script: String): String = inContext { context ->
        Context.toString(context.evaluateString(scope, script, "script", 1, null))
    }

    /**
     * Binds [name] in the global scope. A String is JS source, evaluated to the bound value; any
     * other value is handed to JS as a host object whose public methods JS calls.
     */
    fun sendMessage(name: String, value: Any) = inContext { context ->
        val bound = if (value is String) context.evaluateString(scope, value, name, 1, null) else Context.javaToJS(value, scope)
        // Binding a name again replaces the earlier value.
        ScriptableObject.putProperty(scope, name, bound)
    }
}
