package app.linkage;

public class AuraModule extends Wrapper4<AimAssist>
{
   AimAssist settings;

   @Override
   public void onUpdate(final UpdateEvent event) {
      final boolean noSwingCheck = VersionInfo.getVersion() < 23;
      final Parameter player = StateFacade.getPlayer();
      for (final Camera2 entity : this.settings.targets) {
         if (!this.settings.isValidTarget(entity)) {
            continue;
         }
         final double distance = player.distanceTo(entity);
         if (!(distance <= this.settings.attackRange.getValue())) {
            continue;
         }
         if (noSwingCheck) {
            player.swing();
         }
         if (distance <= this.settings.reachRange.getValue()) {
            StateFacade.getRangeView().rotateTo(player, entity);
            if (noSwingCheck) {
               continue;
            }
            player.swing();
            continue;
         }
         if (!noSwingCheck) {
            player.swing();
            player.release();
         }
      }
      this.settings.distanceRange.update();
   }
   
   public AuraModule(final Module2 info, final String compiled) {
      super(info, compiled, true);
      this.settings = (AimAssist)this.R();
   }
}
