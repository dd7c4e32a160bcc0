package v8;

/**
 * Simple container for width/height
 */
public class e_2 {
    /** Width */
    private final int a;
    /** Height */
    private final int b;

    public e_2(int width, int height) {
        this.a = width;
        this.b = height;
    }

    /**
     * Only multiples of 180 keep the orientation; every other value swaps the sides. For example,
     * 100x50 at 90 becomes 50x100, and at -90 too.
     */
    public e_2(int width, int height, int rotation) {
        if (rotation % 180 == 0) {
            this.a = width;
            this.b = height;
        } else {
            this.a = height;
            this.b = width;
        }
    }

    /** Returns the height */
    public int a() {
        return b;
    }

    /** Returns the width */
    public int b() {
        return a;
    }

    /**
     * Creates a new instance with width and height multiplied by {@code scale}
     *
     * @param scale amount to multiply the dimensions by
     * @return new instance
     */
    public e_2 c(float scale) {
        // The cast truncates toward zero, so 101 * 0.5 = 50.5 gives 50.
        return new e_2((int) (a * scale), (int) (b * scale));
    }

    /**
     * Creates a new instance with width and height divided by {@code div}
     *
     * @param div amount to divide the dimensions by
     * @return new instance
     */
    public e_2 d(int div) {
        // Integer division truncates (101 / 2 = 50). A div of 0 throws ArithmeticException.
        return new e_2(a / div, b / div);
    }

    @Override
    public String toString() {
        return a + "x" + b;
    }
}
