package flipboard.model;

/** Three bricks in one row: [brick] (whose tile this shows), [secondColumn] and [thirdColumn]. */
public class TripleBrick extends ConfigBrick {
    private ConfigBrick brick;
    public ConfigBrick secondColumn;
    public ConfigBrick thirdColumn;

    public ConfigBrick getBrick() {
        return brick;
    }

    public void setBrick(ConfigBrick brick) {
        this.brick = brick;
        copyFrom(brick);
    }

    @Override
    public boolean isTripleBrick() {
        return true;
    }
}
