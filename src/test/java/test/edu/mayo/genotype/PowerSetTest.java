/*
 * Tests PowerSet iteration over a two-element source. One test concatenates each subset's members
 * into a string and expects all four subsets, including the empty one. The other checks that
 * subsets from two separate PowerSet instances over the same source are equal and hash alike.
 */
package test.edu.mayo.genotype;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;

import edu.fenmeno.genotype.PowerSet;

import junit.framework.TestCase;

public class PowerSetTest extends TestCase {

    public void testReverseEnumerationGivesEverySubset() throws Exception {
        // The second constructor argument is true here. The test checks only which subsets appear,
        // not their order.
        PowerSet<String> ps = new PowerSet<String>(new LinkedHashSet<String>(Arrays.asList("a", "b")), true);
        HashSet<String> seen = new HashSet<String>();
        for (PowerSet<String>.BitMaskSet subset : ps) {
            StringBuilder members = new StringBuilder();
            for (String e : subset) {
                members.append(e);
            }
            // The empty subset adds "", which is why "" is in the expected set.
            seen.add(members.toString());
        }
        assertEquals(new HashSet<String>(Arrays.asList("ab", "a", "b", "")), seen);
    }

    public void testSubsetsWithTheSameMembersAreEqual() throws Exception {
        LinkedHashSet<String> source = new LinkedHashSet<String>(Arrays.asList("a", "b"));
        HashSet<Object> subsets = new HashSet<Object>();
        for (PowerSet<String>.BitMaskSet subset : new PowerSet<String>(source)) {
            subsets.add(subset);
        }
        // A new PowerSet produces new subset objects, so contains succeeds only if equals and
        // hashCode depend on the members.
        for (PowerSet<String>.BitMaskSet subset : new PowerSet<String>(source)) {
            assertTrue(subsets.contains(subset));
        }
    }
}
