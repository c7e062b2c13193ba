package app.linkage;

public class CellLayout {
    private int screenHeight;
    private final double cellWidth;
    private static String[] cachedNames;
    private final double cellHeight;
    private int screenWidth;
    private int count;

    public double getCellHeight() {
        return this.cellHeight;
    }

    public static String[] getCachedNames() {
        return cachedNames;
    }

    /**
     * Picks the largest count below limit that keeps each cell at least 320 x 240, using integer
     * division. Example: 1920x1080 with limit 0 stops at 4, giving 480 x 270 cells.
     */
    public CellLayout() {
        this.count = 1;
        this.screenWidth = StateFacade.getLength();
        this.screenHeight = StateFacade.getStride();
        int limit = StateFacade.getPointerView().getGuiScale();
        // A GUI scale of 0 raises the cap to 1000.
        if (limit == 0) {
            limit = 1000;
        }
        while (this.count < limit) {
            if (this.screenWidth / (this.count + 1) < 320) break;
            if (this.screenHeight / (this.count + 1) < 240) break;
            ++this.count;
        }
        this.cellWidth = (double)this.screenWidth / (double)this.count;
        this.cellHeight = (double)this.screenHeight / (double)this.count;
        // From here on, the screen fields hold the rounded-up cell size, not the screen size.
        this.screenWidth = MathUtil.ceilToInt(this.cellWidth);
        this.screenHeight = MathUtil.ceilToInt(this.cellHeight);
    }

    public int getCount() {
        return this.count;
    }

    public static void setCachedNames(String[] names) {
        cachedNames = names;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    private static GameException rethrow(GameException gameException) {
        return gameException;
    }

    public double getCellWidth() {
        return this.cellWidth;
    }

    static {
        if (CellLayout.getCachedNames() != null) {
            CellLayout.setCachedNames(new String[4]);
        }
    }
}
