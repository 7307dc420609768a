package flipboard.model;

/** Two bricks in one row: [brick] (whose tile this shows) and [childBrick]. */
public class DualBrick extends ConfigBrick {
    private ConfigBrick brick;
    public ConfigBrick childBrick;

    public ConfigBrick getBrick() {
        return brick;
    }

    public void setBrick(ConfigBrick brick) {
        this.brick = brick;
        copyFrom(brick);
    }

    @Override
    public boolean isDualBrick() {
        return true;
    }
}
