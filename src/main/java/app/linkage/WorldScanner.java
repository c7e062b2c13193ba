/*
 * Scans a cube of blocks around a cached position on a background thread and keeps a shared list
 * of blocks that match a highlight rule. start() sets the running flag and launches run(), which
 * repeats a pass every 50 ms until stop() clears the flag. Each pass walks x, then z, then y over
 * [-range, range). It adds new matches and drops listed entries whose block id changed or whose
 * distance from the position exceeds 200. The found list and the rules come from the constructor
 * and are shared with the caller.
 */
package app.linkage;

import java.util.Arrays;
import java.util.List;

public class WorldScanner
implements Runnable {
    private final NumberSetting world;
    /**
     * The six face-adjacent offsets, one step along each axis in each direction.
     */
    private final int[][] neighborOffsets = new int[][]{{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
    private boolean neighborCheck;
    /**
     * Block ids that satisfy the neighbor check when found next to a candidate block.
     */
    private final List<Integer> ignoredBlockIds = Arrays.asList(0, 8, 9, 30);
    private boolean running;
    private final List<FoundBlock> found;
    private final List<Highlight> rules;

    public boolean isNeighborCheck() {
        return this.neighborCheck;
    }

    public void stop() {
        this.running = false;
    }

    public NumberSetting getWorld() {
        return this.world;
    }

    /**
     * Returns the first rule in list order that matches, or null if none does, so rule order
     * decides which rule wins when several match.
     */
    public Highlight findRule(int blockId, int meta) {
        try {
            for (Highlight hightlight : this.rules) {
                try {
                    if (!hightlight.matches(blockId, meta)) continue;
                    return hightlight;
                }
                catch (GameException gameException) {
                    throw WorldScanner.unwrap(gameException);
                }
            }
            return null;
        }
        catch (Throwable throwable) {
            throw WorldScanner.rethrow(throwable);
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Reads the six face neighbours and returns true at the first one whose id is in
     * ignoredBlockIds.
     */
    public boolean touchesIgnoredBlock(int x, int y, int z) {
        try {
            RegionHandle regionHandle = StateFacade.getTargetView();
            for (int[] offset : this.neighborOffsets) {
                int blockId = ServiceHandle.idOf(regionHandle.getState(x + offset[0], y + offset[1], z + offset[2]));
                try {
                    if (!this.ignoredBlockIds.contains(blockId)) continue;
                    return true;
                }
                catch (GameException gameException) {
                    throw WorldScanner.unwrap(gameException);
                }
            }
            return false;
        }
        catch (Throwable throwable) {
            throw WorldScanner.rethrow(throwable);
        }
    }

    private static Exception unwrap(Exception exception) {
        return exception;
    }

    public List<FoundBlock> getFound() {
        return this.found;
    }

    @Override
    public void run() {
        try {
            scanLoop : while (true) {
                try {
                    // The flag is checked before each sleep and again before every block, so
                    // stop() ends the scan within one block step.
                    if (!this.running) return;
                    try {
                        // An interrupt is swallowed; the loop goes on and re-checks the flag.
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException interruptedException) {
                        // empty catch block
                    }
                }
                catch (GameException gameException) {
                    throw WorldScanner.unwrap(gameException);
                }
                // While either handle is null, the pass is skipped and the loop sleeps again.
                if (StateFacade.getTargetView().isNull()) continue;
                if (StateFacade.getCachedHandle().isNull()) continue;
                Parameter parameter = StateFacade.getCachedHandle();
                RegionHandle regionHandle = StateFacade.getTargetView();
                // For example, range 2 visits -2..1 on each axis, which is 4×4×4 = 64 blocks and
                // one more below than above.
                int range = this.world.compute().intValue();
                this.touchesIgnoredBlock(0, 0, 0);
                for (int x = -range; x < range; ++x) {
                    for (int z = -range; z < range; ++z) {
                        yLoop : for (int y = -range; y < range; ++y) {
                            if (!this.running) {
                                return;
                            }
                            // the view or the player changed mid-scan: drop the results and start over
                            if (StateFacade.getTargetView().isNull() || !StateFacade.getTargetView().equals(regionHandle) || StateFacade.getCachedHandle().isNull() || !StateFacade.getCachedHandle().equals(parameter)) {
                                // The list is emptied before the jump back to scanLoop, which
                                // sleeps and starts the pass again from -range.
                                this.found.clear();
                                continue scanLoop;
                            }
                            // The casts truncate toward zero, so a position of -3.7 becomes -3,
                            // not -4.
                            int blockX = (int)parameter.getPosX() + x;
                            int blockY = (int)parameter.getPosY() + y;
                            int blockZ = (int)parameter.getPosZ() + z;
                            ServiceHandle iBlockState = regionHandle.getState(blockX, blockY, blockZ);
                            // Blocks without a label are skipped, so an entry already listed at
                            // that spot is neither rechecked nor removed in this pass.
                            if (iBlockState.getLabel() == null) continue;
                            int blockId = ServiceHandle.idOf(iBlockState);
                            // meta is -1 when the version is 35 or more; otherwise it is computed
                            // for the position.
                            int meta = VersionInfo.getVersion() >= 35 ? -1 : iBlockState.computeCode(blockX, blockY, blockZ);
                            // findFound searches the list linearly, so each block costs time in
                            // proportion to the number of entries.
                            FoundBlock foundBlock = this.findFound(blockX, blockY, blockZ);
                            if (foundBlock == null) {
                                Highlight hightlight = this.findRule(blockId, meta);
                                if (hightlight == null) continue;
                                // With neighborCheck on, a matching block is added only if it
                                // touches a block whose id is in ignoredBlockIds.
                                if (this.neighborCheck && !this.touchesIgnoredBlock(blockX, blockY, blockZ)) continue;
                                this.found.add(new FoundBlock(blockX, blockY, blockZ, blockId, hightlight.getColor(), hightlight.getEnabled()));
                                continue yLoop;
                            }
                            // A listed entry stays when its id is unchanged and it is at most 200
                            // away. If the id changed, or the distance is 250, it is removed, and
                            // a later pass can add it again if it still matches.
                            if (blockId == foundBlock.blockId && !(Clock.distance(parameter, blockX, blockY, blockZ) > 200.0)) continue yLoop;
                            this.found.remove(foundBlock);
                        }
                    }
                }
            }
        }
        catch (Exception exception) {
            // Any exception ends the scan thread after being passed to Client.handleException.
            Client.handleException(exception);
            return;
        }
    }

    public void setNeighborCheck(boolean enabled) {
        this.neighborCheck = enabled;
    }

    /**
     * Each call starts another thread, so calling it twice runs two scans over the same list.
     */
    public void start() {
        this.running = true;
        new Thread(this).start();
    }

    /**
     * Returns the first entry with exactly these coordinates, or null.
     */
    public FoundBlock findFound(int x, int y, int z) {
        try {
            for (FoundBlock foundBlock : this.found) {
                try {
                    if (foundBlock.x != x) continue;
                    try {
                        if (foundBlock.y != y) continue;
                        try {
                            if (foundBlock.z != z) continue;
                            return foundBlock;
                        }
                        catch (GameException gameException) {
                            throw WorldScanner.unwrap(gameException);
                        }
                    }
                    catch (GameException gameException) {
                        throw WorldScanner.unwrap(gameException);
                    }
                }
                catch (GameException gameException) {
                    throw WorldScanner.unwrap(gameException);
                }
            }
            return null;
        }
        catch (Throwable throwable) {
            throw WorldScanner.rethrow(throwable);
        }
    }

    /**
     * The lists are stored as given, so entries the scanner adds or removes are visible to whoever
     * holds them.
     */
    public WorldScanner(List<FoundBlock> found, List<Highlight> rules, NumberSetting world) {
        this.found = found;
        this.rules = rules;
        this.world = world;
    }

    /**
     * Casting to the unchecked type parameter lets any Throwable, checked ones included, be thrown
     * without being declared. The method never actually returns a value.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
}
