package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import java.util.TreeSet;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The int sets of {@link IntSetFactory}: small sets stay in the dense part, sets of more than 20
 * members move into the shared sparse part.
 */
class IntSetFactoryTest {

    private final IntSetFactory factory = new IntSetFactory();

    private static TreeSet<Integer> members(NodeSet set) {
        TreeSet<Integer> members = new TreeSet<>();
        for (IntIterator it = set.iterator(); it.hasNext(); ) {
            members.add(it.next());
        }
        return members;
    }

    private static TreeSet<Integer> range(int from, int to) {
        TreeSet<Integer> members = new TreeSet<>();
        IntStream.range(from, to).forEach(members::add);
        return members;
    }

    private static void assertHolds(TreeSet<Integer> expected, NodeSet set) {
        assertEquals(expected, members(set));
        assertEquals(expected.size(), set.size());
        assertEquals(expected.isEmpty(), set.isEmpty());
        for (int i = 0; i < 130; i++) {
            assertEquals(expected.contains(i), set.contains(i), "contains " + i);
        }
    }

    @Test
    void smallSets() {
        IntSet a = factory.fromArray(new int[] {7, 3, 5, 3});
        IntSet b = factory.fromArray(new int[] {5, 9});
        assertHolds(new TreeSet<>(java.util.List.of(3, 5, 7)), a);

        IntSet union = factory.copyOf(a);
        assertTrue(union.addAll(b));
        assertFalse(union.addAll(b));
        assertHolds(new TreeSet<>(java.util.List.of(3, 5, 7, 9)), union);

        IntSet intersection = factory.copyOf(a);
        intersection.retainAll(b);
        assertHolds(new TreeSet<>(java.util.List.of(5)), intersection);

        assertTrue(a.remove(3));
        assertFalse(a.remove(3));
        assertHolds(new TreeSet<>(java.util.List.of(5, 7)), a);
    }

    @Test
    void largeSets() {
        IntSet big = factory.newEmpty();
        IntStream.range(0, 30).forEach(big::add);
        assertHolds(range(0, 30), big);

        // a small set joined to a large one: the members both hold are counted once
        IntSet union = factory.copyOf(big);
        assertTrue(union.addAll(factory.fromArray(new int[] {1, 2, 100})));
        TreeSet<Integer> expected = range(0, 30);
        expected.add(100);
        assertHolds(expected, union);

        // two copies of one large set share its sparse part and differ in their dense parts
        IntSet left = factory.copyOf(big);
        IntSet right = factory.copyOf(big);
        left.add(100);
        left.add(101);
        right.add(101);
        right.add(102);
        left.retainAll(right);
        expected = range(0, 30);
        expected.add(101);
        assertHolds(expected, left);
        assertTrue(left.sameAs(factory.copyOf(left)));
        assertFalse(left.sameAs(right));

        IntSet other = factory.fromArray(IntStream.range(20, 90).toArray());
        IntSet intersection = factory.copyOf(big);
        intersection.retainAll(other);
        assertHolds(range(20, 30), intersection);

        union = factory.copyOf(big);
        union.addAll(other);
        assertHolds(range(0, 90), union);

        assertTrue(big.remove(10));
        expected = range(0, 30);
        expected.remove(10);
        assertHolds(expected, big);
    }

    @Test
    void randomOperationsAgreeWithTreeSet() {
        Random random = new Random(7);
        IntSet[] sets = new IntSet[4];
        @SuppressWarnings("unchecked")
        TreeSet<Integer>[] expected = new TreeSet[4];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = factory.newEmpty();
            expected[i] = new TreeSet<>();
        }
        for (int step = 0; step < 3000; step++) {
            int i = random.nextInt(4);
            int j = random.nextInt(4);
            int value = random.nextInt(120);
            switch (random.nextInt(7)) {
                case 0:
                case 1:
                    assertEquals(expected[i].add(value), sets[i].add(value));
                    break;
                case 2:
                    assertEquals(expected[i].remove(value), sets[i].remove(value));
                    break;
                case 3:
                    assertEquals(expected[i].addAll(expected[j]), sets[i].addAll(sets[j]));
                    break;
                case 4:
                    expected[i].retainAll(expected[j]);
                    sets[i].retainAll(sets[j]);
                    break;
                case 5:
                    expected[i] = new TreeSet<>(expected[j]);
                    sets[i] = factory.copyOf(sets[j]);
                    break;
                default:
                    TreeSet<Integer> added = new TreeSet<>(expected[j]);
                    added.retainAll(range(value, 120));
                    IntSet filter = factory.fromArray(IntStream.range(value, 120).toArray());
                    assertEquals(expected[i].addAll(added), sets[i].replace(sets[j], filter));
                    break;
            }
            assertHolds(expected[i], sets[i]);
            assertEquals(expected[i].equals(expected[j]), sets[i].sameAs(sets[j]));
        }
    }
}
