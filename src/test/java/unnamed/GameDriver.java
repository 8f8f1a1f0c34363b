package unnamed;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts BearMIDlet in MicroEmulator in this JVM and presses keys on its canvas. */
final class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MainCanvas canvas;

	static synchronized MainCanvas start() {
		if (canvas == null) {
			Thread emulator = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
					"com.al.polithebear.BearMIDlet" }));
			emulator.setDaemon(true);
			emulator.start();
			await("the game canvas", () -> midlet() instanceof AppShell && field(midlet(), "canvas") instanceof MainCanvas);
			canvas = (MainCanvas) field(midlet(), "canvas");
			await("the canvas shown", () -> canvas.isShown());
		}
		return canvas;
	}

	/**
	 * Leaves the given screen with the "Intermizzo" message a minigame sends at the end of level
	 * index (0..11) (payload: lost flag, score, lives), and waits for the level's result page.
	 */
	static Screen endLevel(Screen from, int level, boolean lost, int score, int lives) {
		canvas.currentLevel = level;
		DialogManager.route(new Message(2, "Intermizzo", ((lost ? 1 : 0) + "\n" + score + "\n" + lives).getBytes(), null), from, canvas);
		canvas.closeNamedWidget(from.name);
		return awaitScreen("IntermizzoScreen");
	}

	/** Fire on the result message sends "Intermizzo": the result page of the level follows. */
	static Screen toResultPage(GameScreen game) {
		await("the result message", () -> game.gameState == 9);
		press(FIRE);
		return awaitScreen("IntermizzoScreen");
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game and leaves the splash for the main menu with a key; once started, waits for the menu. */
	static MainMenuScreen toMenu() {
		if (canvas == null) {
			start();
			awaitScreen("Splash");
			press(FIRE);
		}
		return (MainMenuScreen) awaitScreen("MainMenu");
	}

	static final String[] GAME_NAMES = { "level1", "Minigame - Level2", "Level3", "Level4" };

	/**
	 * Starts level index (0..11) from the menu as Continue does for a saved game, and plays through
	 * its intro, key help, Ready and Go until the clock runs.
	 */
	static GameScreen playLevel(int level) {
		MainMenuScreen menu = toMenu();
		canvas.currentLevel = level;
		DialogManager.route(new Message(1, "Minigame", String.valueOf(level).getBytes(), null), menu, canvas);
		canvas.closeNamedWidget(menu.name);
		return play((GameScreen) awaitScreen(GAME_NAMES[MainCanvas.levelTable[level][0] - 1]));
	}

	/** Goes through a minigame's intro, key help, Ready and Go until its clock runs. */
	static GameScreen play(GameScreen game) {
		press(FIRE);
		press(FIRE);
		await("Ready", () -> game.gameState == 4);
		press(FIRE);
		await("play", () -> game.gameState == 2);
		return game;
	}

	/** Reads a private field of the game, for what a player sees but the code keeps to itself. */
	static Object field(Object owner, String name) {
		try {
			return declared(owner, name).get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a private field, to put a game into a state that play reaches only by chance. */
	static void setField(Object owner, String name, Object value) {
		try {
			declared(owner, name).set(owner, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static java.lang.reflect.Field declared(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				continue;
			}
		}
		throw new AssertionError("no field " + name);
	}

	/**
	 * The next start: the old canvas stops, and a new one reads the same record store, as the MIDlet
	 * does when it starts. Waits for its menu.
	 */
	static MainMenuScreen restart() {
		MainCanvas restarted = new MainCanvas(canvas.app);
		Display.getDisplay(midlet()).setCurrent(restarted);
		canvas.requestStop();
		await("the old loop stopped", () -> field(canvas, "state").equals(1));
		canvas = restarted;
		restarted.startLoop();
		awaitScreen("Splash");
		press(FIRE);
		return (MainMenuScreen) awaitScreen("MainMenu");
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + (canvas == null ? "" : ", screens " + describe()));
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static String describe() {
		StringBuffer out = new StringBuffer();
		String[][] widgets = canvas.describeWidgets();
		for (int i = 0; i < widgets.length; i++) {
			out.append(widgets[i][0]).append('=').append(widgets[i][1]).append(' ');
		}
		return out.toString();
	}

	/** Waits until the named screen has been loaded and drawn, and returns it. */
	static Screen awaitScreen(String name) {
		await(name + " on screen", () -> {
			Screen s = canvas.findWidget(name);
			return s != null && s.state == 5;
		});
		return canvas.findWidget(name);
	}

	/** Waits until the named screen is gone from the canvas. */
	static void awaitGone(String name) {
		await(name + " gone", () -> canvas.findWidget(name) == null);
	}

	/** Presses and releases a key, then lets one frame pass. */
	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		frame();
	}

	/** Holds a key down until release(key). */
	static void hold(int key) {
		canvas.keyPressed(key);
	}

	static void release(int key) {
		canvas.keyReleased(key);
	}

	/** Waits for at least one full frame of the game loop. */
	static void frame() {
		try {
			Thread.sleep(120);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
