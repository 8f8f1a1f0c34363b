package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Main menu with a scrolling ice strip, a running bear and a two-level help viewer. Key handling
 * switches between the menu and the help lists on inHelp.
 */
public final class MainMenuScreen extends Screen implements Scene {

	private Image backgroundImage;
	private Image tileImage;
	private Image menuTextImage;
	private Image bearRunImage;
	private Sprite bearSprite;
	private Image iceImage;
	private Image avatarArrowsImage;
	private Image softkeyLeftImage;
	private Image softkeyRightImage;

	private BitmapFont menuPainter;

	private int loadProgress = 0;
	private int loadDelay = 100;

	private boolean inHelp = false;
	private boolean inHelpDetail = false;
	private boolean inHelpSub = false;

	/** Layout values: [0] is the Y of the ice strip, [1] the vertical offset of the menu items. */
	private int[] menuLayout = { 60, -5, 1, 13 };

	/** Horizontal scrolling offsets for ice background (three layers). */
	private int[][] scrollX = { {0, menuLayout[0] }, {0, menuLayout[0] }, {0,menuLayout[0] } };

	/** Position of the bear sprite: [x, y]. */
	private int[] bearPosition = { 0, 120 };

	/** Top Y of the help detail panel. */
	private int helpTextY;

	/** Horizontal scroll speed for ice layers. */
	private int scrollSpeed = 2;

	/** Frame counter and delay for bear animation. */
	private int frameTick = 0;
	private int frameDelay = 3;

	/** Currently selected item index within the active menu. */
	private int selectedItem = 0;

	/** Number of rows in the menu text spritesheet. */
	private int rowCount = 8;

	/** All menu structures: each page contains a list of indices that map to text rows. */
	private int[][] menuItems = {
			{ 0, 4, 7, 6, 1, 2 },
			{ 0, 5, 7, 6, 1, 2 },
			{ 3, 4, 7, 6, 1, 2 },
			{ 3, 5, 7, 6, 1, 2 },
			{ 0, 3, 4, 7, 6, 1, 2 },
			{ 0, 3, 5, 7, 6, 1, 2 }, };

	/** Current menu page being displayed. */
	public static int currentPage = 0;

	/** Animation frame index and delay for the menu highlight animation. */
	private int animFrame = 0;
	private int animTick = 0;
	private int animDelay = 2;

	/** Help menu entries and contents. */
	private static String[] helpOptions = new String[11];
	private static String[] helpContents = new String[11];

	/** Panel layout settings: size [w, h], padding, and top Y position. */
	private int[] panelSize = { 230, 230 };
	private int panelPadding = 20;
	private int panelY = 70;
	private int[] panelPosition = { 5, 40 };

	/** Number of visible rows in the help list. */
	private int visibleRows = 9;

	/** Line-wrapped description text for the selected item. */
	private String[] detailLines;
	private String[] detailLines2;

	/** Main help panel title. */
	public String helpTitle;

	/** Extra width taken off when wrapping the help text. */
	private int scrollOffset = 0;

	/** Extra spacing per row, and the resulting row height of the help lists. */
	private int rowGap = 2;
	private int rowPitch;

	/** Index of the first visible row in the scrolling help detail view. */
	private int detailScroll = 0;

	/** Currently selected help entry (index in helpOptions/helpContents). */
	private int selectedHelp = 0;

	/** Index of the first visible row in the main help list. */
	private int topHelpRow = 0;

	public MainMenuScreen() {
		super("MainMenu");
		menuPainter = MainCanvas.getFont();
	}

	/**
	 * Does nothing; the menu animates while painting.
	 */
	public final void update() {
	}

	/**
	 * Loads all visual assets for the main menu.
	 */
	public final void load() {
		try {
			loadProgress = 20;
			Thread.sleep(loadDelay);
			bearRunImage = Image.createImage("/bearRun_menu.png");
			loadProgress = 40;
			Thread.sleep(loadDelay);
			// The run image holds three equal-width frames side by side.
			bearSprite = new Sprite(bearRunImage, bearRunImage.getWidth() / 3, bearRunImage.getHeight());
			Image.createImage("/arrow.png");
			avatarArrowsImage = Image.createImage("/avatar_arrows.png");
			loadProgress = 60;
			Thread.sleep(loadDelay);
			tileImage = Image.createImage("/background02.png");
			iceImage = Image.createImage("/ice.png");
			loadProgress = 80;

			// Needs super.manager.app.strings. A throw here skips all later images and leaves
			// loadProgress at 80.
			loadHelpText();
			Thread.sleep(loadDelay);
			backgroundImage = Image.createImage("/background01.jpg");
			softkeyLeftImage = Image.createImage("/softkey_menu_left.png");
			softkeyRightImage = Image.createImage("/softkey_back_right.png");

			loadProgress = 100;
			menuTextImage = Image.createImage("/menu_txt.png");
			// The three ice copies start at 0, one ice width and the screen width, so they follow
			// each other leftwards.
			scrollX[0][0] = 0;
			scrollX[1][0] = iceImage.getWidth();
			scrollX[2][0] = getWidth();

			bearPosition[0] = (getWidth() - bearSprite.getWidth()) / 2;
			// Help row pitch is font height + padding + 2. paintHelp and layoutHelp rely on it
			// being set here.
			rowPitch = menuPainter.getHeight() + WidgetRenderer.padding + rowGap;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads localized help titles, option names, and descriptions.
	 * @throws Exception if any resource fails to load.
	 */
	private void loadHelpText() throws Exception {
		LocalizedStrings strings = super.manager.app.strings;
		strings.loadStrings("-help");

		// For i == 3 the text continues from the key "HELP_CONTENT[32]", because "2" is appended
		// after the index.
		for (int i = 0; i < helpOptions.length; i++) {
			helpOptions[i] = MainCanvas.toLineBreaks(strings.translate("HELP_OPTIONS[" + i + "]"));
			helpContents[i] = MainCanvas.toLineBreaks(strings.translate("HELP_CONTENT[" + i + "]"));
			if (i == 3) {
				helpContents[i] += MainCanvas.toLineBreaks(strings.translate("HELP_CONTENT[" + i + "2]"));
			}
		
			helpTitle = strings.translate("HELP_TITLE");
		}
	}

	/**
	 * Handles all keypress events for navigation, selection, and paging.
	 * @param keyCode Raw key code from MIDP
	 * @param eventTime Not used
	 */
	public final void onKey(int keyCode, long eventTime) {
		// Every key sets returnMenu from the page pair: 0/1 gives 1, 2/3 gives 2, 4/5 gives 0. Rows 1
		// and 7 override this with 0, 2 and 1, which ScorePage later reads to pick its route.
		if (currentPage == 0 || currentPage == 1) {
			((MainCanvas) super.manager).returnMenu = 1;
		} else if (currentPage == 2 || currentPage == 3) {
			((MainCanvas) super.manager).returnMenu = 2;
		} else {
			((MainCanvas) super.manager).returnMenu = 0;
		}
		if (!inHelp) {
			// -5 acts on the highlighted row; -1 and -2 move the highlight with wrap-around.
			if (keyCode == -5) {
				switch (menuItems[currentPage][selectedItem]) {
					case 0 :
						((MainCanvas) super.manager).clearGameSave();
						((MainCanvas) super.manager).currentLevel = 0;
						// The route is requested first, then this widget is closed and playback
						// paused and stopped.
						DialogManager.route(new Message(1, "open end", "0".getBytes(), null), this, super.manager);
						super.manager.closeNamedWidget(super.name);
						((MainCanvas) super.manager).themeStopped = true;
						((MainCanvas) super.manager).themeResumable = false;
						((MainCanvas) super.manager).pausePlayback();
						((MainCanvas) super.manager).stopPlayback();
						break;
					case 1 :
						if (currentPage == 0 || currentPage == 1) {
							((MainCanvas) super.manager).returnMenu = 0;
						} else if (currentPage == 2 || currentPage == 3) {
							((MainCanvas) super.manager).returnMenu = 2;
						} else {
							((MainCanvas) super.manager).returnMenu = 1;
						}
						super.manager.closeNamedWidget(super.name);

						DialogManager.route(new Message(1, "About Page", null, null), this, super.manager);
						break;
					case 2 :
						((MIDlet) super.manager.app).notifyDestroyed();
						break;
					case 3 :
						if (currentPage == 4 || currentPage == 5) {
							DialogManager.route(new Message(1, "Minigame", String.valueOf(((MainCanvas) super.manager).getResumeLevel()).getBytes(), null), this,
									super.manager);
							((MainCanvas) super.manager).themeResumable = false;
							((MainCanvas) super.manager).pausePlayback();
							((MainCanvas) super.manager).stopPlayback();
						} else {
							((MainCanvas) super.manager).closeDialog();
						}
						super.manager.closeNamedWidget(super.name);
						break;
					case 4 :
						((MainCanvas) super.manager).setSoundOn(false);
						((MainCanvas) super.manager).pausePlayback();
						((MainCanvas) super.manager).themeResumable = true;
						// Moving from an even page to the odd page of its pair keeps selectedItem
						// valid, since both pages have the same length.
						currentPage++;
						break;
					case 5 :
						((MainCanvas) super.manager).setSoundOn(true);
						// The pending clip plays again only if an earlier sound-off set themeResumable and
						// themeStopped is not set.
						if (((MainCanvas) super.manager).themeResumable && !((MainCanvas) super.manager).themeStopped) {
							((MainCanvas) super.manager).playPendingClip();
							((MainCanvas) super.manager).themeResumable = false;
						}
						currentPage--;
						break;
					case 6 :
						inHelp = true;
						break;
					case 7 :
						if (currentPage == 0 || currentPage == 1) {
							((MainCanvas) super.manager).returnMenu = 0;
						} else if (currentPage == 2 || currentPage == 3) {
							((MainCanvas) super.manager).returnMenu = 2;
						} else {
							((MainCanvas) super.manager).returnMenu = 1;
						}
						DialogManager.route(new Message(1, "Score Page", null, null), this, super.manager);
						super.manager.closeNamedWidget(super.name);
						break;
					default :
						break;
				}
			}

			if (keyCode == -1) {
				if (selectedItem > 0) {
					selectedItem--;
				} else if (selectedItem == 0) {
					// Moving up from the first row wraps to the last row of the current page.
					selectedItem = menuItems[currentPage].length - 1;
				}
			}

			if (keyCode == -2) {
				if (selectedItem < menuItems[currentPage].length - 1) {
					selectedItem++;
				} else if (selectedItem == menuItems[currentPage].length - 1) {
					selectedItem = 0;
				}
			}
		} else {
			switch (keyCode) {
				default :
					break;
				case -5 :
					// The content is wrapped 40 px narrower than the screen (less scrollOffset).
					// layoutHelp must follow, since it reads detailLines.length.
					if (!inHelpDetail) {
						inHelpDetail = true;
						detailLines = menuPainter.wrapText(helpContents[selectedHelp], getWidth() - 40 - scrollOffset);
						layoutHelp();
					}
					break;
				case -1 :
					if (!inHelpDetail) {
						// Clamped at 0. topHelpRow follows so the selection stays on screen.
						selectedHelp = (selectedHelp == 0 ? 0 : selectedHelp - 1);
						if (topHelpRow > selectedHelp) {
							topHelpRow--;
						}
					} else if (!inHelpSub) {
						if (detailScroll > 0) {
							detailScroll--;
						}

					} else {
						if (detailScroll > 0) {
							detailScroll--;
						}

					}
					break;
				case -2 :
					if (!inHelpDetail) {
						selectedHelp = (selectedHelp == helpOptions.length - 1 ? helpOptions.length - 1 : selectedHelp + 1);
						// With 11 options and 9 visible rows, topHelpRow tops out at 2, so rows 2
						// to 10 are shown.
						if (selectedHelp - topHelpRow >= visibleRows) {
							topHelpRow++;
						}
					} else if (!inHelpSub) {
						// detailScroll stays within 0..lines-visibleRows. Example: 12 lines allow
						// 0 to 3.
						if (detailScroll + visibleRows < detailLines.length) {
							detailScroll++;
						}
					} else {
						if (detailScroll + visibleRows < detailLines2.length) {
							detailScroll++;
						}
					}
					break;

			}
		}
	}

	/**
	 * Handles soft-key command events.
	 * @param cmd Command ID
	 * @param label Command label
	 */
	public final void onCommand(int cmd, String label) {
		if (inHelp) {
			// -7 steps back one level from the detail view. -6 leaves help entirely, resetting the
			// selection, scroll position and font colour.
			if (cmd == -7 && inHelpDetail) {
				detailScroll = 0;
				if (inHelpSub) {
					inHelpSub = false;
				} else {
					inHelpDetail = false;
				}
			} else if (cmd == -6) {
				menuPainter.currentColor = MainCanvas.fontColors[0];
				super.manager.popLabel();
				inHelp = false;
				inHelpDetail = false;
				inHelpSub = false;
				selectedHelp = 0;
				topHelpRow = 0;
				detailScroll = 0;
			}
		}
	}

	/**
	 * Painting routine for the main menu UI.
	 * @param g Graphics context
	 */
	public final void paint(Graphics g) {
		if (inHelp) {
			paintHelp(g);
			paintSoftkeys(g);
		} else {
			g.drawImage(backgroundImage, 0, 0, 20);
			paintBackground(g);
			paintIce(g);
			paintBear(g);
			paintMenuItems(g);
			paintAnimation(g);

		}
	}

	/**
	 * Draws the currently active menu's selectable buttons.
	 * @param g Graphics context
	 */
	public final void paintMenuItems(Graphics g) {
		// Sheet layout is normal text in the left half and highlighted text in the right, in
		// rowCount equal rows. Each row is drawn 1 px short so the next row does not show.
		// Example: a 160 px sheet gives 20 px rows.
		for (int ii = 0; ii < menuItems[currentPage].length; ii++) {
			g.drawRegion(
				menuTextImage,
				0,
				(menuTextImage.getHeight() / rowCount) * menuItems[currentPage][ii],
				menuTextImage.getWidth() / 2,
				(menuTextImage.getHeight() / rowCount) - 1,
				0,
				(getWidth() - (menuTextImage.getWidth() / 2)) / 2,
				getAvailableHeight() - menuTextImage.getHeight() - menuLayout[1] + ((menuTextImage.getHeight() / rowCount) * ii),
				20);
		}
	}
	/**
	 * Draws moving ice backgrounds using three scrolling layers.
	 * @param g Graphics context
	 */

	public final void paintIce(Graphics g) {
		// All three copies are drawn on each pass. A copy wholly off the left edge jumps to width
		// - scrollSpeed.
		for (int layer = 0; layer < scrollX.length; layer++) {
			g.drawImage(iceImage, scrollX[0][0], menuLayout[0], Graphics.LEFT | Graphics.TOP);
			g.drawImage(iceImage, scrollX[1][0], menuLayout[0], Graphics.LEFT | Graphics.TOP);
			g.drawImage(iceImage, scrollX[2][0], menuLayout[0], Graphics.LEFT | Graphics.TOP);

			if (scrollX[layer][0] + iceImage.getWidth() >= 0) {
				scrollX[layer][0] -= scrollSpeed;
			} else {
				scrollX[layer][0] = getWidth() - scrollSpeed;
			}
		}
	}

	/**
	 * Paints the animated bear on the menu’s central platform.
	 * @param g Graphics context
	 */
	public final void paintBear(Graphics g) {
		// Recentred on every paint. The first frame change comes on the 4th paint, then one every
		// 3 paints.
		bearPosition[0] = getWidth() / 2 - (bearSprite.getWidth() / 2);
		bearSprite.setPosition(bearPosition[0], bearPosition[1]);
		if (frameTick >= frameDelay) {
			frameTick = 0;
			bearSprite.nextFrame();
		}
		frameTick++;
		bearSprite.paint(g);
	}

	/**
	 * Draws the tiled background image repeatedly across the screen.
	 * @param g Graphics context
	 */

	public final void paintBackground(Graphics g) {
		for (int i = 0; i < getWidth() / (tileImage.getWidth()); i++) {
			// Tiles sit directly below backgroundImage.
			g.drawImage(tileImage, tileImage.getWidth() * i, backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws the highlighted version of the selected menu item and advances the highlight animation counter.
	 * @param g Graphics context
	 */
	public final void paintAnimation(Graphics g) {
		// Draws the right-half (highlighted) row over the selected item's slot.
		g.drawRegion(
			menuTextImage,
			(menuTextImage.getWidth() / 2),
			(menuTextImage.getHeight() / rowCount) * menuItems[currentPage][selectedItem],
			menuTextImage.getWidth() / 2,
			(menuTextImage.getHeight() / rowCount) - 1,
			0,
			(getWidth() - (menuTextImage.getWidth() / 2)) / 2,
			getAvailableHeight() - menuTextImage.getHeight() - menuLayout[1] + ((menuTextImage.getHeight() / rowCount) * selectedItem),
			Graphics.LEFT | Graphics.TOP);
		// animFrame cycles 0, 1, 2, 0, advancing once animTick passes animDelay, which is every 4
		// paints.
		if (animTick > animDelay) {
			animTick = 0;
			switch (animFrame) {
				case 0 :
					animFrame++;
					break;
				case 1 :
					animFrame++;
					break;
				case 2 :
					animFrame++;
					animFrame = 0;
					break;
				case 3 :
					animFrame = 0;
					break;
				default :
					break;
			}
		}
		animTick++;

	}

	/**
	 * Sets the current menu page.
	 * @param currentPage New page index
	 */
	public final void setCurrentPage(int currentPage) {
		// The field is static, so the page survives new instances of this screen.
		MainMenuScreen.currentPage = currentPage;
	}

	/**
	 * Renders the help screen, including the scrolling description text.
	 * @param g Graphics context
	 */
	public final void paintHelp(Graphics g) {
		WidgetRenderer.drawPanel(g, helpTitle, panelPosition, panelSize, panelPadding);

		// Reads helpOptions[topHelpRow + i], which needs at least topHelpRow + 9 entries. With 11
		// entries this holds while topHelpRow is at most 2.
		for (int i = 0; i < visibleRows; i++) {
			if (topHelpRow + i == selectedHelp) {
				g.setColor(0xC2C2CE);
				// The highlight starts 2 px above the text and is one row pitch tall.
				g.fillRoundRect(panelPosition[0] + 5 + 1, panelY + 10 + (i * rowPitch) - 2, panelSize[0] - 10 - 2, rowPitch, 3, 3);
				g.setColor(0xFFFFFF);
				g.drawRoundRect(panelPosition[0] + 5 + 1, panelY + 10 + (i * rowPitch) - 2, panelSize[0] - 10 - 2, rowPitch, 3, 3);
			}

			menuPainter.currentColor = MainCanvas.fontColors[1];
			menuPainter.draw(
				g,
				helpOptions[topHelpRow + i],
				(getWidth() - menuPainter.measure(helpOptions[topHelpRow + i])) / 2,
				panelY + 10 + (i * rowPitch),
				Graphics.LEFT | Graphics.TOP);
		}

		if (inHelpDetail) {
			// Panel height is capped at visibleRows rows plus 40 px for the title and padding.
			if (detailLines.length > visibleRows) {
				WidgetRenderer.drawPanel(g, helpOptions[selectedHelp], new int[] { 10, helpTextY }, new int[] { getWidth() - 20, visibleRows * rowPitch + 40 }, panelPadding);
			} else {
				WidgetRenderer.drawPanel(g, helpOptions[selectedHelp], new int[] { 10, helpTextY }, new int[] { getWidth() - 20, detailLines.length * rowPitch + 40 }, panelPadding);

			}
			for (int j = 0; j < detailLines.length; j++) {
				// Only the first visibleRows lines are drawn, offset by detailScroll.
				if (j < visibleRows) {
					if (detailScroll > 0) {
						// Up arrow while scrolled down. Transform 3 (Sprite.TRANS_ROT180) flips it
						// into a down arrow while lines remain below.
						g.drawImage(avatarArrowsImage, (getWidth() / 2 - avatarArrowsImage.getWidth() / 2), helpTextY - avatarArrowsImage.getHeight(), Graphics.LEFT | Graphics.TOP);
					}
					if (detailScroll + visibleRows < detailLines.length) {
						g.drawRegion(
							avatarArrowsImage,
							0,
							0,
							avatarArrowsImage.getWidth(),
							avatarArrowsImage.getHeight(),
							3,
							(getWidth() / 2 - avatarArrowsImage.getWidth() / 2),
							helpTextY + visibleRows * rowPitch + 40,
							Graphics.LEFT | Graphics.TOP);
					}
					if (inHelpSub) {
						menuPainter.currentColor = MainCanvas.fontColors[1];
						menuPainter.draw(g, detailLines[j], 20, helpTextY + panelPadding + 10 + (j * rowPitch) + 2, Graphics.LEFT | Graphics.TOP);
					} else {
						menuPainter.currentColor = MainCanvas.fontColors[1];
						menuPainter.draw(g, detailLines[detailScroll + j], 20, helpTextY + panelPadding + 10 + (j * rowPitch) + 2, Graphics.LEFT | Graphics.TOP);
					}
				}

			}

		}
	}

	/**
	 * Computes the vertical centering position of help text.
	 */
	public final void layoutHelp() {
		// Centres the text block and raises it 15 px. Example: height 300, pitch 20 and 5 lines
		// give 150 - 50 - 15 = 85.
		if (detailLines.length > visibleRows) {
			helpTextY = (getAvailableHeight() / 2) - ((visibleRows * rowPitch) / 2) - 15;
		} else {
			helpTextY = (getAvailableHeight() / 2) - ((detailLines.length * rowPitch) / 2) - 15;
		}
	}

	/**
	 * Renders the left and right soft-key hints at the bottom of the screen.
	 * @param g Graphics context
	 */
	public final void paintSoftkeys(Graphics g) {
		// The right soft key appears only in the detail view, where -7 steps back.
		if (inHelpDetail) {
			g.drawImage(softkeyLeftImage, 0, this.getAvailableHeight() - softkeyLeftImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			g.drawImage(softkeyRightImage, this.getWidth() - softkeyRightImage.getWidth(), this.getAvailableHeight() - softkeyRightImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(softkeyLeftImage, 0, this.getAvailableHeight() - softkeyLeftImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Returns current loading progress required by the Scene interface.
	 * @return Loading percentage (0–100)
	 */
	public final int getProgress() {
		return loadProgress;
	}

	/**
	 * Releases all resources and runs garbage collection.
	 */
	public final void unload() {

		// The static help text and currentPage are kept across unload.
		menuItems = null;
		backgroundImage = null;
		tileImage = null;
		menuTextImage = null;
		bearRunImage = null;
		bearSprite = null;
		iceImage = null;
		menuLayout = null;
		scrollX = null;
		bearPosition = null;
		menuItems = null;
		System.gc();
	}
}
