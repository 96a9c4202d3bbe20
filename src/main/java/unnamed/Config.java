package unnamed;

/** Byte size of each resource file "/n" read with GameEngine.readResource, by n. Written by tools/resources.py. */
public final class Config {
    public static int[] B = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 589, 0, 344, 270, 0, 167, 381, 381, 0, 381, 4249, 0,
        0, 0, 0, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 34, 1154, 0,
        1154
    };
}
