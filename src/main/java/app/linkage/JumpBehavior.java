package app.linkage;

public class JumpBehavior extends ModuleOption<Controller4> {
    private final Controller4 controller = createController();

    public JumpBehavior(Module2 module2, String name) {
        super(module2, name);
    }

    private static GameException unwrap(GameException choice) {
        return choice;
    }

    @Override
    public void updateMotion(Event2 event) {
        if (event.isMoving()) {
            LocalPlayer localPlayer = Game.getPlayer();
            if (localPlayer.isDead()) {
                return;
            }
            if (!(localPlayer.getAlpha() == 0.0f && localPlayer.getSpeed() == 0.0f) && localPlayer.isOnGround()) {
                double height = 0.41999998688697815d;
                if (localPlayer.hasItemIn(EquipmentSlot.getArmorSlot())) {
                    height += (double) ((localPlayer.getItemIn(EquipmentSlot.getArmorSlot()).getValue() + 1) * 0.1F);
                }
                event.setY(height);
                localPlayer.setMotionY(height);
            }
            controller.applyMotion(event, 0.4199999976158142d, localPlayer);
        }
    }
}
