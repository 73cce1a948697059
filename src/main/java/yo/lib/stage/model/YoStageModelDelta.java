package yo.lib.stage.model;

/**
 * What changed in the stage model: everything, or the light.
 */
public class YoStageModelDelta {
    public boolean all;
    public boolean light;
}
