/**
 * Stand-in for the game client's own launcher, which can't be had here: the class
 * ExaltedUpdater.launch loads from ~/.exalted/updater/ExaltedLauncher.jar and runs in-process.
 * It prints the startup lines the updater watches for, then returns.
 *
 * Built against target/classes, so the lines come from ExaltedUpdater's own constants.
 */
public class ExaltedLauncher
{
	public static void main(String[] args) throws InterruptedException
	{
		System.out.println(ExaltedUpdater.LAUNCHER_DOWNLOADING + "the client");
		Thread.sleep(1000);
		System.out.println(ExaltedUpdater.CLIENT_STARTED + " " + String.join(" ", args));
	}
}
