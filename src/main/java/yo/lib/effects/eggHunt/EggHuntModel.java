package yo.lib.effects.eggHunt;

/**
 * The Easter egg hunt on a stage: whether its welcome has been seen.
 */
public class EggHuntModel {
    public boolean welcomeSeen;
}
