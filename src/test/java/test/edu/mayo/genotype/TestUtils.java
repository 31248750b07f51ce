/*
 * Unit tests for the static helpers in Utils: removing duplicates from string arrays, appending,
 * joining, checking for a positive number, splitting file paths, counting bits, limiting set bits
 * per group and remapping bits. Each test passes literal inputs straight to Utils and asserts on
 * the results, so no test depends on another or on call order.
 */
package test.edu.mayo.genotype;

import edu.fenmeno.genotype.Utils;

import junit.framework.TestCase;

public class TestUtils extends TestCase {

    public TestUtils(String name) {
        super(name);
    }

    /**
     * Each test builds its own inputs inline, so setUp and tearDown only delegate to TestCase.
     */
    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public final void testUniq() {
        String[] s = { "1234", "1234" };
        String[] so = Utils.uniq(s);
        assertEquals(1, so.length);
        // Six entries holding three distinct values must give exactly three.
        String[] s2 = { "1234", "1234", "2", "3", "3", "3" };
        so = Utils.uniq(s2);
        assertEquals(3, so.length);
        // Expecting "3" first, though "1234" leads the input, means the result is not in input
        // order.
        assertEquals("3", so[0]);
    }


    public final void testAppend() {
        String[] a = { "a" };
        String[] b = { "b", "c" };
        // Appending keeps a's elements before b's, which puts "c" at index 2.
        String[] ab = Utils.append(a, b);
        assertEquals(3, ab.length);
        assertEquals("c", ab[2]);
        // assertSame requires that a null or empty side returns the other array object itself
        // rather than a new array.
        assertSame(a, Utils.append(a, null));
        assertSame(b, Utils.append(new String[0], b));
    }

    public final void testJoin() {
        assertEquals("a,b,c", Utils.join(",", new String[] { "a", "b", "c" }));
        // A single element gets no separator, and a null array must not throw.
        assertEquals("a", Utils.join(",", new String[] { "a" }));
        assertEquals("", Utils.join(",", null));
    }

    public final void testIsAPosNumberGTZero() {
        // Only text that parses to a number above zero passes; zero, negatives, non-numeric text
        // and null all give false.
        assertTrue(Utils.isAPosNumberGTZero("3"));
        assertFalse(Utils.isAPosNumberGTZero("0"));
        assertFalse(Utils.isAPosNumberGTZero("-2"));
        assertFalse(Utils.isAPosNumberGTZero("x"));
        assertFalse(Utils.isAPosNumberGTZero(null));
    }

    public final void testSplitFile() {
        // The expected parts are the directory with its trailing separator, the base name, and the
        // extension without its dot.
        String f1 = "C:\\Doc\\filename.txt";
        String[] split_f1 = { "C:\\Doc\\", "filename", "txt" };
        String[] splitFile = Utils.splitFile(f1);
        assertTrue( split_f1[0].equals(splitFile[0]) );
        assertTrue( split_f1[1].equals(splitFile[1]) );
        assertTrue( split_f1[2].equals(splitFile[2]) );
        
        // Only the last dot splits off the extension, and forward slashes work like the
        // backslashes above.
        String f2 = "/mnt/people.bozo/filename.long.txt";
        String[] split_f2 = { "/mnt/people.bozo/", "filename.long", "txt" };
        String[] splitFile2 = Utils.splitFile(f2);
        assertTrue( split_f2[0].equals(splitFile2[0]) );
        assertTrue( split_f2[1].equals(splitFile2[1]) );
        assertTrue( split_f2[2].equals(splitFile2[2]) );
        // A path with no dot still yields the whole base name.
        assertEquals("filename", Utils.splitFile("/mnt/filename")[1]);
    }

    public final void testCountBitsInt() {
        
        assertEquals(0,Utils.countBits(0));
        // 65535 is 2^16-1, so sixteen low bits are set; five hex f digits give 20.
        assertEquals(16,Utils.countBits(65535));
        assertEquals(20,Utils.countBits(0x000fffff));
        // Each hex digit 1 holds one set bit: 4 here, 8 below.
        assertEquals(4,Utils.countBits(0x00001111));
        assertEquals(8,Utils.countBits(0x11111111));
    }

    public final void testCountBitsLong() {
        // 1048575 is 2^20-1, twenty set bits.
        assertEquals(20,Utils.countBits(1048575L));
        // 2^32-1 does not fit a positive int, so this covers the long overload.
        assertEquals(32,Utils.countBits(4294967295L));
    }

    public final void testTooManyBitsSetInMask() {
        int[] numBits= {1,4,4,4};
        int[] maxSet = {0,1,2,4};
        
        // numBits gives groups of 1, 4, 4 and 4 bits. With all 13 set (8191) the excesses over
        // maxSet are 1+3+2+0 = 6.
        assertEquals(6,Utils.tooManyBitsSetInMask(8191L,numBits,maxSet));
        // 292 sets bits 2, 5 and 8, one bit in each lower group, all within their limits.
        assertEquals(0,Utils.tooManyBitsSetInMask(292L,numBits,maxSet));
        assertEquals(0,Utils.tooManyBitsSetInMask(0L,numBits,maxSet));
        // 4671 sets bits 0-5, 9 and 12. A result of 1 fits groups counted from the top bit, with
        // only bit 12 over its limit.
        assertEquals(1,Utils.tooManyBitsSetInMask(4671L,numBits,maxSet));
        assertEquals(1,Utils.tooManyBitsSetInMask(831L,numBits,maxSet));
        assertEquals(1,Utils.tooManyBitsSetInMask(1151L,numBits,maxSet));
        // 1791 sets bits 0-7, 9 and 10; with groups counted from the top, bits 8-11 hold two
        // against a limit of one and bits 4-7 hold four against two, giving 1+2 = 3.
        assertEquals(3,Utils.tooManyBitsSetInMask(1791L,numBits,maxSet));
        assertEquals(1,Utils.tooManyBitsSetInMask(1647L,numBits,maxSet));
    }
   
    public final void testMapBitsIntIntArrayIntArray() {
        int[] fromBit = {0,1,2,3,4};
        int[] fromBit1 = {1,1,1,1,1};
        int[] toBitR  = {4,3,2,1,0};
        int[] toBit0  = {0,0,0,0,0};
        int[] toBitF  = {0,1,2,3,4};
        assertEquals(0L,Utils.mapBits(0  ,fromBit,toBitR));
        // Reversing the order of five bits leaves 31, with all five set, unchanged.
        assertEquals(31L,Utils.mapBits(31,fromBit,toBitR));
        assertEquals(0L,Utils.mapBits(0  ,fromBit,toBitF));        
        // The identity mapping must return 23 as is.
        assertEquals(23L,Utils.mapBits(23 ,fromBit,toBitF));
        assertEquals(31L,Utils.mapBits(31 ,fromBit,toBitF));
        // 32 sets only bit 5, which fromBit does not list, so nothing maps and the result is 0.
        assertEquals(0L,Utils.mapBits(32 ,fromBit,toBitF));
        assertEquals(0L,Utils.mapBits(0 ,fromBit1,toBit0));
        // Five entries all map onto bit 0 and give 1, not 5, so repeated targets don't add up.
        assertEquals(1L,Utils.mapBits(2 ,fromBit1,toBit0));
    }

    public final void testMapBitsLongIntArrayIntArray() {
        int[] fromBit = {0,1,2,3,4};
        int[] fromBit1 = {1,1,1,1,1};
        int[] toBitR  = {4,3,2,1,0};
        int[] toBit0  = {0,0,0,0,0};
        int[] toBitF  = {0,1,2,3,4};
        // The long overload gets the same cases and must agree with the int version.
        assertEquals(0L,Utils.mapBits(0L  ,fromBit,toBitR));
        assertEquals(31L,Utils.mapBits(31L,fromBit,toBitR));
        assertEquals(0L,Utils.mapBits(0L  ,fromBit,toBitF));        
        assertEquals(23L,Utils.mapBits(23L ,fromBit,toBitF));
        assertEquals(31L,Utils.mapBits(31L ,fromBit,toBitF));
        assertEquals(0L,Utils.mapBits(32L ,fromBit,toBitF));
        assertEquals(0L,Utils.mapBits(0L ,fromBit1,toBit0));
        assertEquals(1L,Utils.mapBits(2L ,fromBit1,toBit0));
    }

}
