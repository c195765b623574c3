package org.lorlerix.agent.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

class DependencyInfoUtilsTest {

    @Test
    void versionCompareCodesAsTheNugetCallersReadThem() {
        assertEquals(0, DependencyInfoUtils.versionCompare("4.9", "4.9.0"));
        assertEquals(1, DependencyInfoUtils.versionCompare("5.11.0", "4.9"));
        assertEquals(2, DependencyInfoUtils.versionCompare("4.5", "4.72"));
        assertThrows(NumberFormatException.class, () -> DependencyInfoUtils.versionCompare("4.x", "4.9"));
    }

    @Test
    void fullTreeRepeatsSubtreesAndStopsAtCycles() {
        Map<String, DependencyInfo> deps = new HashMap<>();
        for (String name : new String[]{"a", "b", "c"}) {
            DependencyInfo dep = new DependencyInfo(name, name + ".tgz", "1");
            dep.setDependencyType(DependencyType.GO);
            deps.put(name, dep);
        }
        Map<String, Set<String>> children = new HashMap<>();
        children.put("a", new LinkedHashSet<>(Arrays.asList("b", "c")));
        children.put("c", new LinkedHashSet<>(Arrays.asList("b", "a")));

        List<DependencyInfo> tree = DependencyInfoUtils.buildHierarchyTreeFull(new LinkedHashSet<>(Arrays.asList("a", "c")), children, deps);

        // a[b, c[b]] and c[b, a[b]]: 4 + 4 nodes, and no node below itself
        assertEquals(8, DependencyInfoUtils.countTreeSize(tree));
        DependencyInfo cUnderA = tree.get(0).getChildren().stream().filter(d -> d.getGroupId().equals("c")).findFirst().get();
        assertEquals(1, cUnderA.getChildren().size());
        assertEquals(DependencyType.GO, cUnderA.getDependencyType());
        assertTrue(deps.get("a").getChildren().isEmpty());
    }
}
