package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.lwjgl.opengl.GL11;

/**
 * Screen marker for a point in world coordinates. updatePhysics projects coords into position and
 * target; when the point falls outside the inset screen area, both are pulled toward the edges and
 * draw adds a direction marker.
 */
public abstract class Entity {
    private final List<Interpolator> trail;
    protected double[] coords;
    private final FriendEntry world;
    /**
     * Long.MAX_VALUE means resetTrail has never run; hasStarted, isReady and getRemainingCooldown
     * all rely on this sentinel.
     */
    private long lastTime;
    private double[] position;
    private double[] target;
    private boolean enabled;
    private double length;
    private double width;
    private double margin;
    private static int flags;

    public static void setFlags(int n) {
        Entity.flags = n;
    }

    public boolean isWithin(double[] point) {
        return this.isWithin(point[0], point[1], point[2]);
    }

    public boolean isReady() {
        // Before the first resetTrail, lastTime is Long.MAX_VALUE, so the difference is negative
        // and this stays false.
        return System.currentTimeMillis() - this.lastTime >= this.getTimeout();
    }

    private double getFullHeight() {
        // With the defaults this is 20 + 6 * 3 = 38, used as the lower y bound of the inset area.
        return this.getLength() + this.getMargin() * 3.0;
    }

    public FriendEntry getWorld() {
        return this.world;
    }

    public double[] getPosition() {
        return this.position;
    }

    public void setLength(double d) {
        this.length = d;
    }

    public double getFullWidth() {
        // With the defaults this is 20 + 6 * 3 = 38, used as the lower x bound of the inset area.
        return this.getWidth() + this.getMargin() * 3.0;
    }

    public double[] getTarget() {
        return this.target;
    }

    public static int checkIntegrity() {
        try {
            if (Entity.getFlags() == 0) return 115;
            return 0;
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
    }

    // Distance from the box center to its outline along the given angle, widened by two side rays.
    public double computeHitDistance(double angle) {
        // intersect treats rays as infinite lines, so this length only fixes the direction.
        double rayLength = 100.0;
        double[] center = this.target;
        double[] rayEnd = new double[]{this.target[0] + rayLength * Math.cos(angle), this.target[1] + rayLength * Math.sin(angle)};
        double left = center[0] - this.getWidth() / 2.0;
        double right = center[0] + this.getWidth() / 2.0;
        double top = center[1] - this.getLength() / 2.0;
        double bottom = center[1] + this.getLength() / 2.0;
        Double[] topLeft = new Double[]{left, top};
        Double[] topRight = new Double[]{right, top};
        Double[] bottomLeft = new Double[]{left, bottom};
        Double[] bottomRight = new Double[]{right, bottom};
        // Edges are intersected as infinite lines. For a center inside the box, the nearest hit
        // along the ray lies on the outline.
        ArrayList<Double[][]> edges = new ArrayList<Double[][]>(Arrays.asList(new Double[][][]{{topLeft, topRight}, {topRight, bottomRight}, {bottomLeft, bottomRight}, {topLeft, bottomLeft}}));
        // The edges are axis-aligned, so with nonzero width and length every ray meets at least
        // two edge lines.
        double nearest = Double.MAX_VALUE;
        for (Double[][] edge : edges) {
            double distance;
            double[] hit = this.intersect(center, rayEnd, edge[0], edge[1]);
            if (hit != null && (distance = Clock.distance2d(center[0], center[1], hit[0], hit[1])) < nearest) {
                nearest = distance;
            }
        }
        double padded = nearest + 4.0;
        // Spread in degrees for the two side rays. For a 20x20 box at angle 0: nearest is 10,
        // padded is 14, and spread is 20 - 1 * 14 = 6.
        double spread = Math.min(this.getWidth(), this.getLength()) - (this.getWidth() < this.getLength() ? this.getWidth() / this.getLength() : this.getLength() / this.getWidth()) * padded;
        double[] rayEndLeft = new double[]{this.target[0] + rayLength * Math.cos(Math.toRadians(Math.toDegrees(angle) - spread)), this.target[1] + rayLength * Math.sin(Math.toRadians(Math.toDegrees(angle) - spread))};
        double[] rayEndRight = new double[]{this.target[0] + rayLength * Math.cos(Math.toRadians(Math.toDegrees(angle) + spread)), this.target[1] + rayLength * Math.sin(Math.toRadians(Math.toDegrees(angle) + spread))};
        double nearestLeft = Double.MAX_VALUE;
        for (Double[][] edge : edges) {
            double distance;
            double[] hit = this.intersect(center, rayEndLeft, edge[0], edge[1]);
            if (hit != null && (distance = Clock.distance2d(center[0], center[1], hit[0], hit[1])) < nearestLeft) {
                nearestLeft = distance;
            }
        }
        double nearestRight = Double.MAX_VALUE;
        for (Double[][] edge : edges) {
            double distance;
            double[] hit = this.intersect(center, rayEndRight, edge[0], edge[1]);
            if (hit != null && (distance = Clock.distance2d(center[0], center[1], hit[0], hit[1])) < nearestRight) {
                nearestRight = distance;
            }
        }
        double farthest = 0.0;
        // Largest of padded and the side-ray distances. In the example this is max(14, about
        // 10.06, about 10.06) = 14.
        for (Double candidate : new Double[]{padded, nearestLeft, nearestRight}) {
            if (candidate > farthest) {
                farthest = candidate;
            }
        }
        double result = farthest;
        // Takes 0.9% of half the summed shortfalls off the maximum. In the example: 14 - 0.009 *
        // 7.89 / 2 ≈ 13.96.
        result -= 0.009 * (result - padded + (result - nearestLeft) + (result - nearestRight)) / 2.0;
        return result;
    }

    public String getWorldName() {
        try {
            return this.world != null ? this.world.getName() : "";
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
    }

    public abstract LocationData createModel();

    /**
     * Adds two interpolators. If the entity has already started, resetTrail appends a third and
     * restarts the cooldown.
     */
    public void initTrail() {
        Client.instance.getController().apply(DynamicLinker3.constantC);
        Interpolator first = new Interpolator(1.0, 0.0, 1.0);
        first.start();
        this.trail.add(first);
        Interpolator second = new Interpolator(1.0, 0.25, 0.0, 1.0);
        try {
            second.start();
            this.trail.add(second);
            if (!this.hasStarted()) return;
            this.resetTrail();
            return;
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
    }

    public boolean isWithin(double x, double y, double z) {
        try {
            // Inclusive radius of 0.25 around coords.
            if (!(Clock.distance3d(this.getX(), this.getY(), this.getZ(), x, y, z) <= 0.25)) return false;
            return true;
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
    }

    public double getZ() {
        return this.coords[2];
    }

    public void setWidth(double d) {
        this.width = d;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Cooldown length of 4000 ms.
     */
    public long getTimeout() {
        return TimeUnit.SECONDS.toMillis(4L);
    }

    /**
     * True only when x lies strictly between getFullWidth and getLeftBound, and y strictly between
     * getFullHeight and getTopBound, i.e. inside the screen inset by the margins.
     */
    protected boolean containsPoint(double x, double y) {
        try {
            block10 : {
                try {
                    if (!(x > this.getFullWidth())) return false;
                    if (!(x < this.getLeftBound())) return false;
                }
                catch (GameException gameException) {
                    throw Entity.rethrow(gameException);
                }
                try {
                    if (y > this.getFullHeight()) break block10;
                    return false;
                }
                catch (GameException gameException) {
                    throw Entity.rethrow(gameException);
                }
            }
            try {
                if (y < this.getTopBound()) return true;
                return false;
            }
            catch (GameException gameException) {
                throw Entity.rethrow(gameException);
            }
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
    }

    public abstract void onActiveChanged(boolean active);

    /**
     * coords is stored without copying, so changes to the caller's array move the entity. It needs
     * at least three elements.
     */
    public Entity(FriendEntry world, double[] coords) {
        this.trail = new ArrayList<Interpolator>();
        this.lastTime = Long.MAX_VALUE;
        this.enabled = true;
        this.length = 20.0;
        this.width = 20.0;
        this.margin = 6.0;
        this.world = world;
        this.coords = coords;
    }

    public double getY() {
        return this.coords[1];
    }

    private double getLeftBound() {
        // Screen width minus the same inset as getFullWidth: the upper x bound of the inset area.
        return StateFacade.getLength() - (this.getWidth() + this.getMargin() * 3.0);
    }

    protected float angleBetween(double x1, double x2, double y1, double y2) {
        return (float)Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    public void resetTrail() {
        Client.instance.getController().apply(DynamicLinker3.constantC);
        double offset = 0.0;
        // The loop runs once, so each call appends exactly one interpolator at offset 0.
        for (int n = 0; n < 1; n++) {
            Interpolator interpolator = new Interpolator(1.0, offset, 0.0, 1.0);
            interpolator.start();
            this.trail.add(interpolator);
            offset += 0.25;
        }
        // Starts the getTimeout cooldown and marks the entity as started.
        this.lastTime = System.currentTimeMillis();
    }

    public double getX() {
        return this.coords[0];
    }

    public double getMargin() {
        return this.margin;
    }

    public boolean hasStarted() {
        try {
            if (this.lastTime != Long.MAX_VALUE) return true;
            return false;
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
    }

    public void onEvent(RegionHandle regionHandle) {
    }

    public void setCoords(double[] coords) {
        this.coords = coords;
    }

    public static int getFlags() {
        return flags;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private static GameException rethrow(GameException gameException) {
        return gameException;
    }

    /**
     * Returns true whenever (x, y) lies outside the inset area. Inside it, returns true only when
     * depth is above 1.
     */
    private boolean isInsideBox(double x, double y, double depth) {
        try {
            if (x <= this.getFullWidth()) return true;
            if (x >= this.getLeftBound()) return true;
            if (!(y > this.getTopBound()) && !(y < this.getFullHeight())) {
                return depth > 1.0;
            }
            return true;
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
    }

    // Projects the coordinates to the screen and pulls points outside the bounds onto the screen edges.
    public void updatePhysics() {
        Renderer renderer = StateFacade.getAttribState();
        Parameter parameter = StateFacade.getCachedHandle();
        try {
            // Without renderer state, position and target keep their previous values, which are
            // null before the first successful update.
            if (parameter == null) return;
            if (renderer == null) return;
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();
        double viewX = renderer.getInterpX();
        boolean close = false;
        double viewY = renderer.getInterpY() + StateFacade.getCachedHandle().getHeightOffset();
        double viewZ = renderer.getInterpZ();
        double distance = Clock.distance3d(x, y, z, viewX, viewY, viewZ);
        // Zero within 38 units of the viewer. Beyond that it is negative, so offset * (1 + scale)
        // lies exactly 38 units away; a distance of 76 gives -0.5, which halves the offset.
        double scale = Math.min((38.0 - distance) / distance, 0.0);
        try {
            close = scale == 0.0;
            double adjustedY = viewY;
            // Close points drop the height offset and never add it back. Far points add it back at
            // projection, after scaling.
            if (close) {
                adjustedY -= StateFacade.getCachedHandle().getHeightOffset();
            }
            viewY = adjustedY;
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
        Double[] offset = new Double[]{x - viewX, y - viewY, z - viewZ};
        Double[] shift = new Double[]{offset[0] * scale, offset[1] * scale, offset[2] * scale};
        Double[] shifted = new Double[]{offset[0] + shift[0], offset[1] + shift[1], offset[2] + shift[2]};
        double[] projected;
        try {
            RenderUtil.beginProjection();
            double shiftedX = shifted[0];
            double shiftedY = shifted[1];
            float heightOffset = close ? 0.0f : StateFacade.getCachedHandle().getHeightOffset();
            projected = RenderUtil.project(shiftedX, shiftedY + heightOffset, shifted[2]);
            RenderUtil.endProjection();
            // Projected y runs from the opposite edge, so it is flipped against the screen height.
            this.position = new double[]{projected[0], StateFacade.getStride() - projected[1], projected[2]};
            // Both fields share one array, which draw reads as unclamped.
            this.target = this.position;
            // Points inside the inset area with depth not above 1 keep the raw projection.
            if (!this.isInsideBox(this.position[0], this.position[1], this.position[2])) return;
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
        double screenWidth = StateFacade.getLength();
        double screenHeight = StateFacade.getStride();
        // Inset box, centered horizontally and shifted vertically by a quarter of the leftover
        // height. For 1920x1080 with defaults it is 1848 x 962, centered at y = 510.5 rather than
        // 540.
        double boxWidth = this.getLeftBound() - this.getFullWidth() + 4.0;
        double boxHeight = this.getTopBound() - this.getFullHeight() + 6.0;
        double dx = this.position[0] - screenWidth / 2.0;
        double dy = this.position[1] - screenHeight / 2.0;
        double boxDx = this.position[0] - boxWidth / 2.0 - (screenWidth - boxWidth) / 2.0;
        double boxDy = this.position[1] - boxHeight / 2.0 - (screenHeight - boxHeight) / 4.0;
        // Both branches give a positive factor: the center-to-edge distance over |offset|.
        double scaleX = dx < 0.0 ? -screenWidth / 2.0 / dx : screenWidth / 2.0 / dx;
        double scaleY = dy < 0.0 ? -screenHeight / 2.0 / dy : screenHeight / 2.0 / dy;
        double boxScaleX = boxDx < 0.0 ? -boxWidth / 2.0 / boxDx : boxWidth / 2.0 / boxDx;
        double boxScaleY = boxDy < 0.0 ? -boxHeight / 2.0 / boxDy : boxHeight / 2.0 / boxDy;
        // The smaller factor stops at whichever edge the direction reaches first.
        double screenScale = Math.abs(scaleX) < Math.abs(scaleY) ? scaleX : scaleY;
        double boxScale = Math.abs(boxScaleX) < Math.abs(boxScaleY) ? boxScaleX : boxScaleY;
        // At depth 1 or more the projection is reversed, so the point is mirrored through the
        // center.
        double clampedX = dx * (projected[2] >= 1.0 ? -screenScale : screenScale);
        double clampedY = dy * (projected[2] >= 1.0 ? -screenScale : screenScale);
        double boxX = boxDx * (projected[2] >= 1.0 ? -boxScale : boxScale);
        double boxY = boxDy * (projected[2] >= 1.0 ? -boxScale : boxScale);
        this.position = new double[]{clampedX + screenWidth / 2.0, clampedY + screenHeight / 2.0, this.position[2]};
        // target lands on the inset box and position on the screen edge. drawDirectionMarker
        // points from target toward position.
        this.target = new double[]{boxX + (boxWidth / 2.0 + (screenWidth - boxWidth) / 2.0), boxY + (boxHeight / 2.0 + (screenHeight - boxHeight) / 4.0), this.position[2]};
    }

    public double[] updateAndGetTarget() {
        this.updatePhysics();
        return this.target;
    }

    private double angleOf(double[] point, double[] origin) {
        // 57.29577951308232 is 180 / pi, so the angle is in degrees.
        return Math.atan2(point[1] - origin[1], point[0] - origin[0]) * 57.29577951308232;
    }

    public abstract void onUpdate();

    public double[] getCoords() {
        return this.coords;
    }

    public List<Interpolator> getTrail() {
        return this.trail;
    }

    private double getTopBound() {
        return StateFacade.getStride() - this.getLength() - this.getMargin() - 60.0;
    }

    public double getLength() {
        return this.length;
    }

    /**
     * Line-line intersection in a*x + b*y = c form. Both lines are infinite; the result is null
     * only when the determinant is 0 (parallel or degenerate lines).
     */
    private double[] intersect(double[] lineStart, double[] lineEnd, Double[] edgeStart, Double[] edgeEnd) {
        double a1 = lineEnd[1] - lineStart[1];
        double b1 = lineStart[0] - lineEnd[0];
        double c1 = a1 * lineStart[0] + b1 * lineStart[1];
        double a2 = edgeEnd[1] - edgeStart[1];
        double b2 = edgeStart[0] - edgeEnd[0];
        double c2 = a2 * edgeStart[0] + b2 * edgeStart[1];
        double determinant = a1 * b2 - a2 * b1;
        try {
            if (determinant == 0.0) return null;
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
        double[] hit = new double[]{(b2 * c1 - b1 * c2) / determinant, (a1 * c2 - a2 * c1) / determinant};
        return hit;
    }

    public double getWidth() {
        return this.width;
    }

    public void draw() {
        float scale = ConfigValue2.getScale();
        float factor = 1.0f;
        float half = 2.0f;
        double offsetX = this.target[0] / half / factor / scale;
        double offsetY = this.target[1] / scale / half / factor;
        boolean clamped;
        try {
            // Arrays compare by reference, so this is false only when updatePhysics left target
            // sharing position's array.
            clamped = !this.position.equals(this.target);
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
        try {
            GL11.glTranslated(offsetX, offsetY, 0.0);
            this.onActiveChanged(clamped);
            if (clamped) {
                this.drawDirectionMarker();
            }
        }
        catch (GameException gameException) {
            throw Entity.rethrow(gameException);
        }
        // Undoes the translation so that later drawing starts from the same origin.
        GL11.glTranslated(-offsetX, -offsetY, 0.0);
    }

    public void setMargin(double d) {
        this.margin = d;
    }

    public void drawDirectionMarker() {
        float scale = ConfigValue2.getScale();
        Color color = ColorPalette2.colorOfItem(this.getWorld());
        float doubledScale = scale * 2.0f;
        double angle = this.angleOf(this.position, this.target);
        double leftWing = Math.toRadians(angle + 45.0);
        double rightWing = Math.toRadians(angle - 45.0);
        double direction = Math.toRadians(angle);
        // The tip sits margin beyond the nearer of the box outline and half the width.
        double reach = Math.min(this.getWidth() / 2.0, this.computeHitDistance(direction));
        double tipX = 1.0f / doubledScale + (reach + this.getMargin()) * Math.cos(direction);
        double tipY = 1.0f / doubledScale + (reach + this.getMargin()) * Math.sin(direction);
        // The wings are margin long at ±45° back from the tip, and the back point is 0.6 * margin
        // behind it, forming an arrow-head quad.
        double leftX = tipX - this.getMargin() * Math.cos(leftWing);
        double leftY = tipY - this.getMargin() * Math.sin(leftWing);
        double backX = tipX - this.getMargin() * 0.6 * Math.cos(direction);
        double backY = tipY - this.getMargin() * 0.6 * Math.sin(direction);
        double rightX = tipX - this.getMargin() * Math.cos(rightWing);
        double rightY = tipY - this.getMargin() * Math.sin(rightWing);
        GlShapes.drawQuad(leftX, leftY, tipX, tipY, rightX, rightY, backX, backY, new Color(0, 0, 0, 255));
        GlShapes.drawQuad(leftX, leftY, tipX, tipY, rightX, rightY, backX, backY, color);
    }

    public long getRemainingCooldown() {
        // Before the first reset, lastTime is Long.MAX_VALUE, so this returns a very large
        // positive value.
        return this.getTimeout() - (System.currentTimeMillis() - this.lastTime);
    }

    static {
        if (Entity.checkIntegrity() != 0) {
            Entity.setFlags(85);
        }
    }
}
