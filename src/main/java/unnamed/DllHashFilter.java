package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.agent.DependencyCalculator;

import lorlerix.via.api.vulnerability.mapping.ClearedDll;

/**
 * Narrows the dlls of a dependency: to those whose content has a given sha1, and to those that
 * are not cleared for a vulnerability.
 */
public final class DllHashFilter {

    /**
     * The dlls whose file sha1 equals sha1; unreadable or missing files are left out.
     */
    public Set<String> filterBySha1(Set<String> dllPaths, String sha1) {
        Set<String> result = new HashSet<>();
        if (sha1 == null) {
            return result;
        }
        for (String dllPath : dllPaths) {
            File file = new File(dllPath);
            if (file.isFile() && sha1.equalsIgnoreCase(sha1Of(file))) {
                result.add(dllPath);
            }
        }
        return result;
    }

    /**
     * The dlls that no cleared dll names, by its sha1 or by its file name.
     */
    public Set<String> excludeCleared(Set<String> dllPaths, Collection<ClearedDll> clearedDlls) {
        return dllPaths.stream().filter(dllPath -> clearedDlls.stream().noneMatch(cleared -> isCleared(dllPath, cleared)))
                .collect(Collectors.toSet());
    }

    private static boolean isCleared(String dllPath, ClearedDll cleared) {
        File file = new File(dllPath);
        if (cleared.getName() != null && cleared.getName().equalsIgnoreCase(file.getName())) {
            return true;
        }
        return cleared.getSha1() != null && file.isFile() && cleared.getSha1().equalsIgnoreCase(sha1Of(file));
    }

    private static String sha1Of(File file) {
        try {
            return DependencyCalculator.calculateSHA1(file);
        } catch (IOException e) {
            return null;
        }
    }
}
