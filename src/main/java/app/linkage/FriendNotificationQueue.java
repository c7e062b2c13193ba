/*
 * Keeps a bounded queue of on-screen toast notifications, filters and stacks new ones as they
 * arrive, and moves and removes them on each render call. pushNotification runs three checks in
 * turn: the per-type friend settings, the global notification switch (which force can bypass), and
 * the category toggle. It may then play a sound clip before appending the toast beneath the queued
 * ones. render shares the queue and lastUpdateTime, so each frame eases every toast toward its
 * targets by an amount that scales with the time since the previous frame.
 */
package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.lwjgl.opengl.GL11;

public class FriendNotificationQueue {

    /**
     * Capacity is 20, set in the constructor. The head is the oldest toast, and both
     * pushNotification and render walk the queue in that order.
     */
    private final ArrayBlockingQueue<Sized> toastQueue;
    private final Map<NotificationCategory, BooleanSetting> categoryToggles;
    /**
     * Maps a notification level to the clip played when such a toast is pushed. Levels without an
     * entry play nothing.
     */
    private final Map<LogLevel, ClipPlayer> handlersByType;
    /**
     * Starts at 0, so on the first render the elapsed time equals the whole current-time value.
     */
    private long lastUpdateTime;

    public void pushNotification(Sized notification, boolean force) {
        if (!this.isTypeEnabled(notification)) {
            return;
        }

        if (!Preferences.Platform.notificationsEnabled.compute() && !force) {
            return;
        }

        if (!this.isCategoryEnabled(notification.getShape().getCategory())) {
            return;
        }

        if (this.handlersByType.containsKey(notification.getShape())) {
            AppContext2.INSTANCE.getSoundPlayer().play(this.handlersByType.get(notification.getShape()));
        }

        // Stack the new toast below all queued ones
        double y = 16.0 + notification.getHeight();
        // The new toast starts below every queued one. For a new toast of height 30 and two queued
        // toasts of height 20, y = 16 + 30 + 22 + 22 = 90, so setX(-90) is called.
        Iterator<Sized> itr = this.toastQueue.iterator();
        while (itr.hasNext()) {
            Sized objectFieldD = itr.next();
            y += objectFieldD.getHeight() + 2.0;
        }
        notification.setX(-y);
        notification.setHeight(0.0);
        notification.setDepth(-notification.getScale());
        // ArrayBlockingQueue.add throws when the queue is full, so the oldest toast at the head is
        // dropped first to make room.
        if (this.toastQueue.remainingCapacity() == 0) {
            this.toastQueue.remove();
        }
        this.toastQueue.add(notification);
    }

    /**
     * Moves value towards target by a frame-time scaled step of at least 0.1.
     */
    public static double approachValue(final double value, final double target, final long delta, final double min) {
        // With value 100, target 0, delta 16 and min 30, step = max(30*16/16.67, 0.1) = 28.8, and
        // the clamp gives 0 + 28.8 = 28.8. A delta of 0 is treated as 1.
        if (value != target) {
            final double step = Math.max(min * Math.max(1L, delta) / 16.666666666666668, 0.1);
            return target + MathHelper.clamp(value - target, -step, step);
        }
        return value;
    }

    public void notifyInfo(final String title, final String message, final long duration) {
        addNotification(new Toast(LogLevel.INFO, title, new Chart(message), 0.0, 0.0, duration));
    }

    public void addNotification(final Sized notification) {
        this.pushNotification(notification, false);
    }

    public void render() {
        // Reads the current alpha test settings so that glAlphaFunc on the last line can restore
        // them after this pass changes them.
        final int store = GL11.glGetInteger(3009);
        final float getFloat = GL11.glGetFloat(3010);
        GL11.glAlphaFunc(516, 0.0f);
        // The dark full-screen rectangle is drawn only after the current time passes this fixed
        // millisecond threshold. Its alpha is the absolute background alpha, capped at 240.
        if (System.currentTimeMillis() > 1711199153194L) {
            final float floatValue = (float) Math.abs(Game.getCachedHandle().getBackgroundAlpha());
            Color color = new Color(0, 0, 0, (int) Math.min(240.0f, floatValue));
            RenderUtil.drawRect(0.0f, 0.0f, Game.getLength(), Game.getStride(), color);
        }
        // Each toast's width is set to a running offset. For heights 20 and then 30 the widths
        // become -36 and -68.
        double length = -14.0;
        final long n = System.currentTimeMillis() - this.lastUpdateTime;
        this.lastUpdateTime = System.currentTimeMillis();
        List<Sized> list = new ArrayList<Sized>();
        for (Sized toastqueue : this.toastQueue) {
            length -= toastqueue.getHeight() + 2.0;
            toastqueue.setWidth(length);
            // The step floor is 30% of the remaining gap, truncated to int. A far-off toast
            // therefore gets a larger step than a nearly settled one.
            final int n2 = (int)(Math.abs(toastqueue.getX() - toastqueue.getY()) * 0.3);
            final int n3 = (int)(Math.abs(toastqueue.getWidth() - toastqueue.getDepth()) * 0.3);
            double x = approachValue(toastqueue.getX(), toastqueue.getY(), n, n2);
            double y = approachValue(toastqueue.getWidth(), toastqueue.getDepth(), n, n3);
            toastqueue.setHeight(x);
            toastqueue.setX(y);
            toastqueue.setScale(Game.getLength() / 2, Game.getStride() / 2);
            if (toastqueue.isVisible()) {
                list.add(toastqueue);
            }
        }
        // Toasts flagged by isVisible() are collected during the loop and removed afterwards, so
        // the queue is not changed while the for-each is iterating it.
        Iterator<Sized> iterator = list.iterator();
        while (iterator.hasNext()) {
            Sized next = iterator.next();
            this.toastQueue.remove(next);
        }
        GL11.glAlphaFunc(store, getFloat);
    }

    public void notifyTyped(final String title, final String message, final LogLevel level, final long duration) {
        addNotification(new Toast(level, title, new Chart(message, level), 0.0, 0.0, duration));
    }

    public ArrayBlockingQueue<Sized> getToastQueue() {
        return this.toastQueue;
    }

    private boolean isTypeEnabled(Sized notification) {
        DynamicLinker26 objectResolverFb = SessionManager.INSTANCE.getAccountState().getNotificationSettings();
        // Each of the six friend levels is gated by its own flag in the account's notification
        // settings. Any other level passes this check.
        if (notification.getShape() == LogLevel.FRIENDS_GENERAL && !objectResolverFb.name.compute()) { return false; }
        if (notification.getShape() == LogLevel.FRIENDS_NEW_REQUEST && !objectResolverFb.tertiary.compute()) { return false; }
        if (notification.getShape() == LogLevel.FRIENDS_NEW_CHAT && !objectResolverFb.label.compute()) { return false; }
        if (notification.getShape() == LogLevel.FRIENDS_ONLINE && !objectResolverFb.tag.compute()) { return false; }
        if (notification.getShape() == LogLevel.FRIENDS_PARTY_GENERAL && !objectResolverFb.secondary.compute()) { return false; }
        if (notification.getShape() == LogLevel.FRIENDS_PARTY_INVITE && !objectResolverFb.primary.compute()) { return false; }
        return true;
    }

    private boolean isCategoryEnabled(NotificationCategory nameString) {
        // A category with no registered toggle is treated as enabled. Only FRIENDS is registered
        // by the constructor.
        if (!this.categoryToggles.containsKey(nameString)) {
            return true;
        }
        return this.categoryToggles.get(nameString).compute();
    }

    private static String checkToken;

    static {
        if (getCheckToken() != null) {
            setCheckToken("mQPoP");
        }
    }

    public static String getCheckToken() {
        return checkToken;
    }

    public static void setCheckToken(String checkToken) {
        FriendNotificationQueue.checkToken = checkToken;
    }


    public FriendNotificationQueue() {
        // The fixed capacity of 20 is what drives the drop-oldest branch in pushNotification.
        this.toastQueue = new ArrayBlockingQueue<>(20);
        this.handlersByType = new HashMap<>();
        this.categoryToggles = new HashMap<>();
        this.handlersByType.put(LogLevel.FRIENDS_NEW_CHAT, DynamicLinker3.newChatClip);
        this.handlersByType.put(LogLevel.FRIENDS_PARTY_INVITE, DynamicLinker3.partyInviteClip);
        this.categoryToggles.put(NotificationCategory.FRIENDS, Preferences.Platform.friendNotifications);
    }

}
