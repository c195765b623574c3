package org.lorlerix.utils.files;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One folder to scan, as named by the "-d" option or the "d" setting.
 */
public class ScanPath {

    private final String path;

    public ScanPath(String path) {
        this.path = path;
    }

    public static List<ScanPath> of(Collection<String> paths) {
        List<ScanPath> result = new ArrayList<>();
        for (String path : paths) {
            result.add(new ScanPath(path));
        }
        return result;
    }

    @Override
    public String toString() {
        return path;
    }
}
