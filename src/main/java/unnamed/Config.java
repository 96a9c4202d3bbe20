package unnamed;

/** Byte size of each resource file "/n" read with GameEngine.readResource, by n. Written by tools/resources.py. */
public final class Config {
    /**
     * Indexed directly by n, so the array must reach the highest resource number read (96 here).
     */
    public static int[] resourceSizes = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 595, 589, 261, 344, 270, 3373, 167, 381, 381, 1618, 418, 5886, 6749,
        6866, 6812, 6653, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 34, 1682, 0,
        1682
    };
}
