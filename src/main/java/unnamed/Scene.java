package unnamed;

/**
 * Something that reports its loading progress.
 */
public interface Scene {
	/**
	 * ScorePage and MainMenuScreen report 0 to 100 here.
	 */
	public abstract int getProgress();
}
