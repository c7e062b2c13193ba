package app.linkage;

class PollThread extends Thread {
    private AimAssist3 owner;
    private boolean paused;
    private boolean loaded;
    private boolean running;
    private boolean finished;

    public PollThread(AimAssist3 owner) {
        this.owner = owner;
    }

    private void releaseOwner() {
        AimAssist3.setTarget(owner, null);
        AimAssist3.setThreadRunning(false);
    }

    private void pump() {
        try {
            KeyLayout keyLayout = StateFacade.getPointerView();

            try {
                if (owner.mainToggle.getValue()) {
                    Locator.applyFlag(keyLayout.getLeft(), false);
                    Locator.applyFlag(keyLayout.getRight(), false);
                    Locator.applyFlag(keyLayout.getUp(), false);
                    Locator.applyFlag(keyLayout.getDown(), false);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }

            float[] targetRot = owner.getRotationsTo(AimAssist3.getTarget(owner));
            RotationController ride = new RotationController(targetRot[0], targetRot[1]);
            ride.setSpeed((float) owner.speedSetting.getValue().intValue());
            RideController.instance.setTarget(ride);
            int attempts = 0;

            // Wait up to about a second for the rotation to finish.
            while (true) {
                if (!ride.isDone()) {
                    Thread.sleep(10L);
                    if (++attempts <= 100) {
                        continue;
                    }

                    this.releaseOwner();
                    return;
                } else {
                    for (int i = 0; i < 100; i++) {
                        HitResult s = StateFacade.getFilterView();

                        try {
                            if (s.getState().isValid() && s.getState().isPressed(Settings3.ACTION)) {
                                RideController.instance.setTarget((AimCallback) null);
                                break;
                            }
                        } catch (Exception e) {
                            throw unwrap(e);
                        }

                        Thread.sleep(1L);
                    }

                    HitResult s;
                    try {
                        label140:
                        {
                            s = StateFacade.getFilterView();

                            try {
                                if (s.getState().isValid() && s.getState().isPressed(Settings3.ACTION)) {
                                    MouseInput.pressPrimary();
                                    Thread.sleep(51L);
                                    MouseInput.releasePrimary();
                                    Thread.sleep(10L);
                                    break label140;
                                }
                                break label140;
                            } catch (Exception e) {
                                throw unwrap(e);
                            }
                        }
                    } catch (Exception e) {
                        throw unwrap(e);
                    }

                    try {
                        if (owner.mainToggle.getValue() && owner.subToggle.getValue()) {
                            Locator.applyFlag(keyLayout.getLeft(), Config.isSet(keyLayout.getLeft()));
                            Locator.applyFlag(keyLayout.getRight(), Config.isSet(keyLayout.getRight()));
                            Locator.applyFlag(keyLayout.getUp(), Config.isSet(keyLayout.getUp()));
                            Locator.applyFlag(keyLayout.getDown(), Config.isSet(keyLayout.getDown()));
                        }
                    } catch (Exception e) {
                        throw unwrap(e);
                    }

                    AimAssist3.getDelayTimer(owner).reset();
                    break;
                }
            }
        } catch (Exception e) {
            Client.logException(e);
        }

        this.releaseOwner();
    }

    @Override
    public void run() {
        this.pump();
    }

    private static Exception unwrap(Exception e) {
        return e;
    }
}
