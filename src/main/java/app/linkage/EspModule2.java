package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

public class EspModule2
   extends Wrapper4<EntityEsp>
{
   private final List<EspEntry> entries;
   private final EntityEsp settings;
   
   @Override
   public void render() {
      final TextRenderer3 sw = Client.instance.getFontProvider().getPainter(0.9, true);
      GL11.glPushMatrix();
      final float scaleFactor = 1.0f;
      final float partial = 2.0f;
      GL11.glScalef(scaleFactor, scaleFactor, scaleFactor);
      GlState.push();
      final float scale = ConfigValue2.getScale();
      final boolean was3d = GL11.glIsEnabled(3042);
      GlDraw.setup();
      for (final EspEntry entry : this.entries) {
         if (VersionInfo.getVersion() >= 35) {
            StateFacade.getAttribState().unbind();
            StateFacade.getAttribState().clear();
         }
         final float height = StateFacade.getStride();
         final double x = entry.left / (double)partial / scaleFactor / scale;
         final double x2 = entry.right / (double)partial / scaleFactor / scale;
         final double y = (height - entry.top / scale) / partial / scaleFactor;
         final double y2 = (height - entry.bottom / scale) / partial / scaleFactor;
         GlState.begin();
         GL11.glLineWidth(1.0f);
         GlState.enable();
         final String name = entry.target.getName();
         final boolean isFriend = Client.instance.getFriends().isFriend(name);
         final boolean isTeam = Client.instance.getTeams().isTeammate(name);
         final boolean shouldHighlightFriend = isTeam || isFriend;
         if (this.settings.showChams.isEnabled() && !(this.settings.showHitboxes.isEnabled() && !shouldHighlightFriend)) {
            GL11.glColor4d(0.0, 0.0, 0.0, 0.4 * (entry.color.getAlpha() / 255.0f));
            GL11.glBegin(2);
            GL11.glVertex2d(x, y);
            GL11.glVertex2d(x2, y);
            GL11.glVertex2d(x2, y2);
            GL11.glVertex2d(x, y2);
            GL11.glEnd();
            GL11.glBegin(2);
            GL11.glVertex2d(x + 1.0, y + 1.0);
            GL11.glVertex2d(x2 - 1.0, y + 1.0);
            GL11.glVertex2d(x2 - 1.0, y2 - 1.0);
            GL11.glVertex2d(x + 1.0, y2 - 1.0);
            GL11.glEnd();
            GlState.enable();
            GlDraw.setColorIfChanged(entry.color);
            GL11.glBegin(2);
            GL11.glVertex2d(x + 0.5, y + 0.5);
            GL11.glVertex2d(x2 - 0.5, y + 0.5);
            GL11.glVertex2d(x2 - 0.5, y2 - 0.5);
            GL11.glVertex2d(x + 0.5, y2 - 0.5);
            GL11.glEnd();
            GlState.pop();
         }
         if (entry.target.hasTag(Settings3.SHOW_HEALTH)) {
            final Camera2 info = new Camera2(entry.target.getEntity());
            final float health = info.hasFlag(Settings3.HAS_DAMAGE_MODEL) ? Client.instance.getModules().getModule(TargetTracker3.class).getDamage(new EntityRef(info.getEntity())) : info.getHealth();
            if (this.settings.showSkeleton.isEnabled() && health >= 0.0f && info.getMaxHealth() >= 0.0f) {
               final double hpPercent = Math.min(1.0f, health / info.getMaxHealth());
               GlState.enable();
               GL11.glColor4d(0.0, 0.0, 0.0, 0.4);
               GL11.glBegin(7);
               GL11.glVertex2d(x - 2.0, y2 - 0.5);
               GL11.glVertex2d(x - 2.0, y + 0.5);
               GL11.glVertex2d(x - 4.0, y + 0.5);
               GL11.glVertex2d(x - 4.0, y2 - 0.5);
               GL11.glEnd();
               final double top = y + (y2 - y - 1.0) * hpPercent;
               if (hpPercent >= 0.9) {
                  GL11.glColor4d(0.0, 1.0, 0.0, 1.0);
               }
               else if (hpPercent >= 0.75) {
                  GL11.glColor4d(0.9, 1.0, 0.0, 1.0);
               }
               else if (hpPercent >= 0.5) {
                  GL11.glColor4d(1.0, 1.0, 0.0, 1.0);
               }
               else if (hpPercent >= 0.25) {
                  GL11.glColor4d(1.0, 0.5, 0.0, 1.0);
               }
               else if (hpPercent >= 0.0) {
                  GL11.glColor4d(1.0, 0.0, 0.0, 1.0);
               }
               GL11.glBegin(7);
               GL11.glVertex2d(x - 2.5, top);
               GL11.glVertex2d(x - 2.5, y + 1.0);
               GL11.glVertex2d(x - 3.5, y + 1.0);
               GL11.glVertex2d(x - 3.5, top);
               GL11.glEnd();
            }
            if (this.settings.showBoxes.isEnabled()) {
               String display = (this.settings.showArmor.isEnabled() && !shouldHighlightFriend) ? info.getNameComponent().getFormatted() : info.getName();
               if (this.settings.showArmor.isEnabled()) {
                  // keep only ASCII characters and section signs
                  display = display.replaceAll("[^\u00a7^\\x00-\\x7F]", "");
               }
               if (isFriend) {
                  final Item accountItem = Client.instance.getFriends().findItem(info.getName());
                  if (accountItem != null) {
                     display = accountItem.getAlias();
                  }
               }
               if (this.settings.showHeads.isEnabled()) {
                  final Color bgColor = shouldHighlightFriend ? entry.color : new Color(0, 0, 0, 95);
                  GlState.begin();
                  GlDraw.drawGradientRect(x2 + (x - x2) / 2.0 - sw.getStringWidth(display) / 2.0 - 1.5, y - 10.0, x2 + (x - x2) / 2.0 + sw.getStringWidth(display) / 2.0 + 1.5, y - 1.0, 0.5, bgColor, new Color(0, 0, 0, 102));
                  GlState.finish();
               }
               sw.drawTextShadowed(display, x2 + (x - x2) / 2.0 - sw.getStringWidth(display) / 2.0, y - 8.0, shouldHighlightFriend ? -1 : entry.color.getRGB());
               GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            }
         }
         GL11.glDisable(2848);
         GlState.finish();
      }
      GlDraw.restore();
      if (was3d) {
         GlState.enable();
      }
      else {
         GlState.pop();
      }
      RenderUtil.endFrame();
      this.entries.clear();
   }
   
   public EspModule2(final Module2 info, final String compiled) {
      super(info, compiled);
      this.entries = new ArrayList<EspEntry>();
      this.settings = (EntityEsp)this.R();
   }
   
   @Override
   public void collectEntity(final PositionEvent event) {
      if (StateFacade.getTargetView().isDisabled()) {
         return;
      }
      final Entity2 entity = event.getEntity();
      final double x = event.getX();
      final double y = event.getY();
      final double z = event.getZ();
      final AlphaColor color = this.settings.colorFor(entity.getKey());
      if (color == null) {
         return;
      }
      RenderUtil.beginFrame();
      final float expand = entity.getStepSize();
      final BoundingBox box = entity.getBlockPosition().expand(expand, expand, expand);
      final BoundingBox hitbox = BoundingBox.of(box.minX() - entity.getX(), box.minY() - entity.getZ(), box.minZ() - entity.getY(), box.maxX() - entity.getX(), box.maxY() - entity.getZ(), box.maxZ() - entity.getY());
      final EspEntry entry = new EspEntry(x, y, z, hitbox, entity, color);
      if (entry.visible) {
         this.entries.add(entry);
         if (this.settings.showBoxes.isEnabled()) {
            event.setCancelled(true);
         }
      }
      RenderUtil.endFrame();
   }
}
