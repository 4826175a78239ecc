package com.tellario.platform.scripting;

import com.tellario.core.utils.CommonUtils;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

/**
 * Stand-in for the platform's CacheBasedScriptExecutor: runs a script through its JSR-223 engine
 * with the implicits as bindings, keeps compiled scripts by id and updatedOn, and returns what the
 * script returned under "returnValue".
 */
public class CacheBasedScriptExecutor {

    private final ScriptEngineManager scriptEngineManager = new ScriptEngineManager();

    private final Map<String, CompiledScript> compiledScripts = new ConcurrentHashMap<>();

    public Map<String, Object> executeScript(String scriptId, String scriptLanguage, LocalDateTime updatedOn,
            boolean cacheScript, String scriptContent, Map<String, Object> implicits) throws Exception {
        String cacheKey = CommonUtils.strcat(scriptId, ":", updatedOn);
        CompiledScript compiledScript = compiledScripts.get(cacheKey);
        if (compiledScript == null) {
            compiledScript = ((Compilable) scriptEngineManager.getEngineByName(scriptLanguage)).compile(scriptContent);
            if (cacheScript) {
                compiledScripts.put(cacheKey, compiledScript);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("returnValue", compiledScript.eval(new SimpleBindings(new HashMap<>(implicits))));
        return result;
    }
}
