/*
 * Base task holding the stage and the landscape string. Subclasses fill in landscape, and disposal
 * clears the stage reference.
 */
package yo.lib.stage.landscape;

import rs.lib.task.Task;

import yo.lib.stage.YoStage;

public class LandscapeLoadTask extends Task
{
	public Landscape landscape;
	public String landscapeString;

	protected YoStage myYoStage;

	public LandscapeLoadTask(YoStage stage, String landscapeString)
	{
		myYoStage = stage;
		this.landscapeString = landscapeString;
	}
	
	@Override
	protected void doDispose()
	{
		myYoStage = null;
		super.doDispose();
	}
}
