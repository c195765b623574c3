package org.lorlerix.agent.dependency.resolver.docker.parsers.debian;

import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.docker.parsers.AbstractParser;

/**
 * Reads the dpkg status file (var/lib/dpkg/status) of a Debian based layer: one record per
 * package, with "Package:", "Status:", "Version:" and "Architecture:" fields.
 */
public class DebianStatusFileParser extends AbstractParser {

    private static final String PACKAGE = "Package";
    private static final String STATUS = "Status";
    private static final String VERSION = "Version";
    private static final String ARCHITECTURE = "Architecture";
    private static final String INSTALLED = "installed";

    @Override
    protected String getPackagesDatabasePath() {
        return "var/lib/dpkg/status";
    }

    @Override
    protected DependencyType getDependencyType() {
        return DependencyType.DEBIAN;
    }

    @Override
    protected String[] splitField(String line) {
        int colon = line.indexOf(':');
        if (Character.isWhitespace(line.charAt(0)) || colon < 0) {
            return null;
        }
        return new String[]{line.substring(0, colon), line.substring(colon + 1).trim()};
    }

    @Override
    protected DependencyInfo createPackage(Map<String, String> fields) {
        String name = fields.get(PACKAGE);
        String version = fields.get(VERSION);
        String status = fields.get(STATUS);
        // The status is "want flag state", e.g. "install ok installed" or "deinstall ok config-files".
        if (name == null || version == null || (status != null && !status.endsWith(" " + INSTALLED))) {
            return null;
        }
        DependencyInfo systemPackage = new DependencyInfo(null, name, version);
        systemPackage.setArchitecture(fields.get(ARCHITECTURE));
        return systemPackage;
    }
}
