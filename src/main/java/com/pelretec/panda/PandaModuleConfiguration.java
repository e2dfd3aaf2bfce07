/*
 * Wraps a JSON object of module settings keyed by module id and builds the PandaBlockSettings
 * subclass that matches each module's declared type.
 */
package com.pelretec.panda;

import com.pelretec.panda.blockSettings.PandaBlockSettings;
import com.pelretec.panda.blockSettings.PandaMoreBlockSettings;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.pelretec.panda.blockSettings.PandaTopTabMediaBlockSettings;

import org.json.JSONObject;

public class PandaModuleConfiguration {
    private JSONObject modules;

    PandaModuleConfiguration(JSONObject modulesData) {
        this.modules = modulesData;
    }

    public PandaBlockSettings blockSettingsForModuleId(String moduleId) {
        PandaBlockSettings result = null;
        // optJSONObject gives null for a missing id, a null id, or a value that is not an object,
        // and the method then returns null.
        JSONObject settings = modules.optJSONObject(moduleId);
        if (settings != null) {
            String blockType = settings.optString("block_type");
            // optString returns "" when the key is absent, so block_type takes precedence and
            // module_type is the fallback. Matching is case-sensitive, and an unknown or empty
            // type gets the base PandaBlockSettings.
            if ("".equals(blockType)) {
                blockType = settings.optString("module_type");
            }

            if (blockType.equals("more") || blockType.equals("LinksPageViewController")) {
                result = new PandaMoreBlockSettings(settings);
            } else if (blockType.equals("places") || blockType.equals("favorites")) {
                result = new PandaPlacesBlockSettings(settings);
            } else if (blockType.equals("toptabmedia")) {
                result = new PandaTopTabMediaBlockSettings(settings);
            } else {
                result = new PandaBlockSettings(settings);
            }

        }

        return result;
    }
}
