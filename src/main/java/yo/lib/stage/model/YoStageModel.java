package yo.lib.stage.model;

import rs.lib.time.Moment;

import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.model.location.moment.MomentModel;

/**
 * What the stage shows: the moment it follows and the light that results.
 */
public class YoStageModel {
    public final MomentModel momentModel;
    public final Moment moment;
    public final LightModel light = new LightModel();
    public final EggHuntModel eggHuntModel = new EggHuntModel();

    public YoStageModel(MomentModel momentModel) {
        this.momentModel = momentModel;
        this.moment = momentModel.moment;
    }

    public void apply() {
        light.update(momentModel.sunElevation);
    }
}
