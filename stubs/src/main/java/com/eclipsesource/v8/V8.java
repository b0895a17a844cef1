// Stand-in for J2V8 (its builds load only on some CPUs): a JavaScript runtime that hands scripts to Rhino.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * One JavaScript runtime with its own global scope, run by Rhino in interpreted mode. It is bound
 * to the thread that created it, which must also release it.
 */
public class V8 {

    private final Context context;
    private final Scriptable scope;

    private V8() {
        context = Context.enter();
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        scope = context.initStandardObjects();
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    /** Runs the script and returns the value of its last statement as a string. */
    public String executeStringScript(String script) {
        return Context.toString(context.evaluateString(scope, script, "script", 1, null));
    }

    public void release() {
        Context.exit();
    }
}
