package org.lorlerix.agent.dependency.resolver.docker.parsers.alpine;

import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.docker.parsers.AbstractParser;

/**
 * Reads the apk database (lib/apk/db/installed) of an Alpine based layer: one record per
 * package, with "P:" (name), "V:" (version) and "A:" (architecture) lines.
 */
public class AlpineParser extends AbstractParser {

    @Override
    protected String getPackagesDatabasePath() {
        return "lib/apk/db/installed";
    }

    @Override
    protected DependencyType getDependencyType() {
        return DependencyType.ALPINE;
    }

    @Override
    protected String[] splitField(String line) {
        if (line.length() < 2 || line.charAt(1) != ':') {
            return null;
        }
        return new String[]{line.substring(0, 1), line.substring(2).trim()};
    }

    @Override
    protected DependencyInfo createPackage(Map<String, String> fields) {
        String name = fields.get("P");
        String version = fields.get("V");
        if (name == null || version == null) {
            return null;
        }
        DependencyInfo systemPackage = new DependencyInfo(null, name, version);
        systemPackage.setArchitecture(fields.get("A"));
        return systemPackage;
    }
}
