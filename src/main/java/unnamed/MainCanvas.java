/*
 * The game's central canvas and controller. Its constructor loads the bitmap font, the top bar,
 * the persisted settings and result table, and the localized texts, which it writes into static
 * fields of the screen classes; it then shows a splash screen carrying a "Main Menu" message.
 * routeMessage reacts to a message tag by building the next screen, adding it as a widget,
 * pointing the loading screen at it and activating it. Minigames are chosen from levelTable by
 * currentLevel, and the run's level, score and lives are written to the SaveStore around each
 * step. The SaveStore is committed after each routed message, each sound change and each hide.
 * showDialog and closeDialog must be called as a pair around a covered screen.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends GameView
{	
	/**
	 * Shared by all screens through getFont. It is assigned in the constructor, so it stays null
	 * until a MainCanvas has been built.
	 */
	private static BitmapFont font;
	
	public static int lineSpacing = 0;
	
	/**
	 * Each triple is the x offset, y offset and width of one glyph in the font image. Within a
	 * row, x grows by the previous width: {4,0,8} is followed by {12,0,11}. Rows step down by 14
	 * pixels, which matches the height of 14 passed to font.load.
	 */
	private static final int[][] glyphMetrics = { { 0, 0, 4 }, { 0, 0, 4 }, { 4, 0, 8 }, { 12, 0, 11 }, { 23, 0, 9 }, { 32, 0, 13 }, { 45, 0, 11 }, { 56, 0, 4 }, { 60, 0, 5 }, { 65, 0, 5 }, { 70, 0, 9 }, { 79, 0, 8 }, { 87, 0, 5 }, { 92, 0, 7 }, { 99, 0, 4 }, { 103, 0, 7 }, { 0, 14, 8 }, { 8, 14, 6 }, { 14, 14, 8 }, { 22, 14, 8 }, { 30, 14, 9 }, { 39, 14, 8 }, { 47, 14, 8 }, { 55, 14, 8 }, { 63, 14, 8 }, { 71, 14, 8 }, { 79, 14, 4 }, { 83, 14, 5 }, { 88, 14, 7 }, { 95, 14, 7 }, { 102, 14, 7 }, { 109, 14, 8 }, { 0, 28, 13 }, { 13, 28, 9 }, { 22, 28, 9 }, { 31, 28, 10 }, { 41, 28, 9 }, { 50, 28, 9 }, { 59, 28, 9 }, { 68, 28, 10 }, { 78, 28, 9 }, { 87, 28, 4 }, { 91, 28, 9 }, { 100, 28, 9 }, { 109, 28, 8 }, { 0, 42, 10 }, { 10, 42, 9 }, { 19, 42, 10 }, { 29, 42, 9 }, { 38, 42, 10 }, { 48, 42, 9 }, { 57, 42, 9 }, { 66, 42, 8 }, { 74, 42, 9 }, { 83, 42, 10 }, { 93, 42, 12 }, { 105, 42, 9 }, { 114, 42, 10 }, { 124, 42, 8 }, { 0, 56, 7 }, { 7, 56, 7 }, { 14, 56, 7 }, { 21, 56, 8 }, { 29, 56, 7 }, { 36, 56, 5 }, { 41, 56, 8 }, { 49, 56, 8 }, { 57, 56, 8 }, { 65, 56, 8 }, { 73, 56, 8 }, { 81, 56, 7 }, { 88, 56, 8 }, { 96, 56, 8 }, { 104, 56, 4 }, { 108, 56, 5 }, { 113, 56, 8 }, { 121, 56, 4 }, { 125, 56, 10 }, { 0, 70, 8 }, { 8, 70, 8 }, { 16, 70, 8 }, { 24, 70, 8 }, { 32, 70, 7 }, { 39, 70, 7 }, { 46, 70, 6 }, { 52, 70, 8 }, { 60, 70, 8 }, { 68, 70, 10 }, { 78, 70, 8 }, { 86, 70, 8 }, { 94, 70, 7 }, { 101, 70, 7 }, { 0, 84, 7 }, { 7, 84, 4 }, { 11, 84, 7 }, { 18, 84, 11 } };	
	
	/**
	 * Index 0 is the color given to font.load. Index 1 is the normal color and the text color of
	 * the message panel.
	 */
	public static final int[] fontColors = new int[] { 0xFFFFFF, 0x212121, 0xECD702 };
	
	/**
	 * The loading screen's scene field is pointed at each new screen, so that it can draw that
	 * screen's load progress.
	 */
	private LoadingScreen loadingScreen;
	private SoundManager soundManager;
	/**
	 * Path remembered by loadPendingClip, replayed by playPendingClip and cleared by stopPlayback.
	 */
	private String pendingClip;
	
	public boolean themeResumable = true;
	
	public boolean themeStopped = false;
	
	//for top bar
	private Image topBar;
	
	
    private Minigame4 minigame4;
    private Minigame3 minigame3;
    private Minigame1 minigame1;
    private MinigameLevel2 minigame2;
    private IntermizzoScreen intermizzoScreen;
    private ResultScreen introScreen;
    private MainMenuScreen mainMenuScreen;
    private AboutScreen aboutScreen;
    private ScorePage scorePage;    
    private OpeningScreen openingScreen;
	private SaveStore saveStore;
	/**
	 * Name of the last minigame widget started. showCurrent and pauseCurrent use it to look the
	 * minigame up again.
	 */
	private String currentScreenId = null;
	/**
	 * Set when updateWidgets activates the loading screen, so the activation happens once.
	 * hasPendingPrompt resets it when it disables the loading screen.
	 */
	private boolean promptShown = false;
	/**
	 * Message handed to the splash screen. Its payload depends on resumeFlag and is built in the
	 * constructor.
	 */
	private Message pendingMessage;
	
	/**
	 * Set to 1 by the Intermizzo branch when the run ends (a level lost or the last level
	 * finished), and to 0 otherwise.
	 */
	public int runOver = 0;
	public boolean allLevelsWon = false;
	
		
    /**
     * Each row is {minigame kind 1-4, stage 1-3}, and a row's index is a currentLevel value from 0
     * to 11. For example, currentLevel 5 gives {2,2}: MinigameLevel2 is built with type 1 and
     * started with stage 2.
     */
    public static final int [][] levelTable = {
    								{1,1},{2,1},{3,1},{4,1},//level1
    								{1,2},{2,2},{3,2},{4,2},//level2
    								{1,3},{2,3},{3,3},{4,3}//level3
    								};
    
    /**
     * Parallel to levelTable: twelve entries, with the same four images repeated for each stage.
     */
    public static final String [] introImages = {
    								"Level01_intro.jpg",//level1
    								"Level02_intro.jpg",
    								"Level03_intro.jpg",
    								"Level04_intro.jpg",    								
    								"Level01_intro.jpg",//level2
    								"Level02_intro.jpg",
    								"Level03_intro.jpg",
    								"Level04_intro.jpg",    								
    								"Level01_intro.jpg",//level3
    								"Level02_intro.jpg",
    								"Level03_intro.jpg",
    								"Level04_intro.jpg"
    								};
    
    /**
     * Index into levelTable. It is set from the saved "game resume" value on load and advanced by
     * one in the Intermizzo branch.
     */
    public int currentLevel = 0;    
    /**
     * Score keys, parallel to nameKeys. Slot i of the result table uses nameKeys[i] for its name
     * and scoreKeys[i] for its score.
     */
    public static final String [] scoreKeys = {
    											"Date1Result",
    											"Date2Result", 
    											"Date3Result", 
    											"Date4Result",
    											"Date5Result"
    											};    
    public static final String [] nameKeys = {
												"Name1Result",
												"Name2Result", 
												"Name3Result", 
												"Name4Result",
												"Name5Result"
												};
           
    /**
     * coveredScreen and savedLabels are set by showDialog and cleared by closeDialog.
     */
    private Screen coveredScreen;
    private String [] savedLabels;
    /**
     * Mirrors soundSetting. It picks the sound-on or sound-off page of the main menu and is passed
     * to every play call.
     */
    private boolean soundOn = true;
    
    /**
     * 1 for sound on, 0 for off. It is persisted under "is sound on".
     */
    public static int soundSetting = 1;
    public static int resumeLevel;
    public static int gameScore = 0;
    public static int gameLife;    
    /**
     * Five result slots, matching the five keys in nameKeys and scoreKeys.
     */
    public static String [] resultNames = new String [5];
    public static int [] resultScores = new int [5];
    
    
    /**
     * Default name and score pairs. The score is kept as a string and parsed by resetResults.
     */
    private static String [][] defaultResults = { 	{ "Empty","0" },
    											{ "Empty","0" },
    											{ "Empty","0" },
    											{ "Empty","0" },
    											{ "Empty","0" }
    										    };
    
    public static String nickname;
    /**
     * Becomes 1 when "game resume" parses, which makes the constructor send menu code 17 instead
     * of 15. It is reset to 0 whenever the saved run is removed.
     */
    private int resumeFlag = 0;
    /**
     * 1 when the first score key holds an integer. A 0 here makes the constructor write the
     * default result table.
     */
    private int loadedFlag = 0;

    public int returnMenu = 0;
    
	/*************************************************
	 * MessageLabel
	 *************************************************/
    /** Size of the panel. */
    private final int[] panelSize = new int[] { 200, 200 };
    /** Position of the panel. */
    private final int[] panelPos = new int[2];
    
    /** Padding of the panel. */
    private final int[] panelPadding = new int[] { 5, 5 };
    
    /** Text indentation */
    private int textIndent = 0;
    
    /** Scroll index. */
    private int scrollIndex = 0;   
    
    /** Title of the message. */
    private String messageTitle;
    
    /** Message to display. */
    private String[] messageLines;
    
    /** Next line token. */
    private static String nextLineToken;
    
	/*************************************************************************
	 * Constructor
	 *************************************************************************/
	public MainCanvas(final AppShell app) 
	{
		super(app);
		
		/************************************
		 * save 
		 ***********************************/
		this.saveStore = new SaveStore("PoliTheBear");
		
	
		// The font is built over the app's localized strings. Any load error is printed, and
		// construction goes on with whatever state the font has.
		font = new BitmapFont(super.app.strings);
		
		try {
			// The row height of 14 matches the 14-pixel y step in glyphMetrics.
			font.load("/image_font.png", glyphMetrics, 14, fontColors[0], 0 );
			font.setNormalColor(fontColors[1]);
			font.setHighlightColor(0xffffff);		
		} catch (Exception e) {
			System.out.println(e);
		}
		
		/***************************** 
		 * top bar 
		 ****************************/
        try {
			// An IOException is printed and leaves topBar null.
			this.topBar = Image.createImage("/topbar.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		/********************************************************************
		 * loading screen
		 ********************************************************************/		
		this.loadingScreen = new LoadingScreen();
		// Added before any other screen, so that each later screen can be assigned to its scene
		// field.
		super.addWidget(this.loadingScreen);
		
		super.backgroundColor = 0x5589B9;
		
		soundManager = super.app.getSoundManager();
		
		// Must run before the checks below, because it sets loadedFlag, resumeFlag and
		// soundSetting.
		loadSaveData();					
		
		// When no result table is stored, the defaults are written. Otherwise the stored table is
		// read into resultNames and resultScores.
		if(loadedFlag == 0){		
			resetResults();
			loadedFlag = 1;
		}
		else
		{
			loadResults();
		}	
		
		// setSoundOn also writes the setting and commits it.
		if(soundSetting == 1)
		{
			setSoundOn(true);
		}
		else
		{
			setSoundOn(false);
		}
				
		try {
			// Fills static text fields of the screen classes, so it must run before any of those
			// screens display text.
			loadLocalizedText();
		} 
		catch (IOException e) {
			
			e.printStackTrace();
		}
		
		
		// routeMessage reads the first integer of the payload. "15" opens the plain menu, and "17"
		// opens the resume menu followed by the level. For example, resumeLevel 5 gives "17\n5".
		if(resumeFlag != 1)
		{	
			pendingMessage = new Message(1, "Main Menu", "15".getBytes(), null);
		}
		else
		{			
			pendingMessage = new Message(1, "Main Menu",
					("17" + "\n" + ("" + resumeLevel)).getBytes(), null);
		}			
		
		final SplashScreen splashScreen;
		(splashScreen = new SplashScreen("splash.jpg",pendingMessage)).active = true; 
		splashScreen.visible = true;		
		super.addWidget(splashScreen);		
		this.loadingScreen.scene = splashScreen;
		super.activateWidget(splashScreen.name);		
		
		setFullScreenMode(true);
		// Persists any defaults written while loading above.
		this.saveStore.commit();
	}
	
	/*
	*************************************************************
	// load save data
	*************************************************************/	
	public final void loadSaveData()
	{		
		// Defaults used when a key is absent or holds no integer. In that case the default is also
		// written back, but for "game resume", so the next start finds the key.
		int sound = 1;
		int resume = 0;
		int score = 0;
		int life = 3;
		
		try{
			// soundSetting is assigned only when the stored value parses. Any exception while
			// reading or parsing keeps the default of 1 and writes "1" back. For example, a stored
			// "0" makes the constructor call setSoundOn(false).
			soundSetting = sound = Integer.parseInt(new String(saveStore.read("is sound on")));
		}
		catch(Exception ex)
		{			
			saveRecord("is sound on",String.valueOf(sound).getBytes());			
		}		
		
		try{
			resume = Integer.parseInt(new String(saveStore.read("game resume")));
			// Both fields take the saved level, so the next "Minigame" message continues from
			// there.
			currentLevel = resumeLevel = resume;
			resumeFlag = 1; 
		}
		catch(Exception ex)
		{			
			// No default is written back here: the key is there only while a game is saved.
		}
		
		try{
			gameScore = score = Integer.parseInt(new String(saveStore.read("game score")));
		}
		catch(Exception ex)
		{			
			saveRecord("game score",String.valueOf(score).getBytes());			
		}
		
		try{
			gameLife = life = Integer.parseInt(new String(saveStore.read("Game Life")));
		}
		catch(Exception ex)
		{			
			// Set explicitly because the static gameLife has no initializer and would otherwise
			// stay 0.
			gameLife = life;
			saveRecord("Game Life",String.valueOf(life).getBytes());			
		}
		
		try{
			
			// Only the first score key is probed, and the parsed value is thrown away. Its
			// presence as an integer is taken to mean the whole table is stored.
			Integer.parseInt(new String(saveStore.read(scoreKeys[0])));
			loadedFlag = 1;
		}
		catch(Exception ex)
		{	
			loadedFlag = 0;
		}		
	}
	
	/*
	*******************************************************
	// load names
	*******************************************************
	*/
	
	public final String [] loadNames()
	{		
		// Each name is decoded as UTF-8, with "UTF8" tried if the first name is unsupported. If
		// both names are unsupported, that slot stays null. The loop runs resultNames.length
		// (five) times.
		String[] names = new String [5];	
		for(int i=0 ; i<resultNames.length; i++){
			
			try{
				names[i] = new String(saveStore.read(nameKeys[i]),"UTF-8");			
			}
			catch(UnsupportedEncodingException ex)
			{	
				try{
					names[i] = new String(saveStore.read(nameKeys[i]),"UTF8");			
				}
				catch(UnsupportedEncodingException ex2){	
					ex2.printStackTrace();		
				}
			}			
		}
		return names;
	}
	
	/**
	 * A missing or non-numeric score lets the parse exception leave this method uncaught.
	 */
	public final int [] loadScores()
	{		
		int[] scores = new int [5];	
		for(int i=0 ; i<resultNames.length; i++){
			
			scores[i] = Integer.parseInt(new String(saveStore.read(scoreKeys[i])));			
		}
		return scores;
	}
	/**
	 * Fills the static arrays in place. Names are decoded with the platform default charset, and a
	 * score that fails to parse throws.
	 */
	public final void loadResults()
	{		
		for (int i = 0; i < resultNames.length; i++){			
			resultNames[i] = new String(saveStore.read(nameKeys[i]));
			resultScores[i] = Integer.parseInt(new String(saveStore.read(scoreKeys[i])));
						
		}
		
	}
	
	/**
	 * Writes each default into both the arrays and the store. Nothing is committed here; the
	 * constructor commits later.
	 */
	public final void resetResults()
	{		
		for(int i = 0; i < 5; ++i)
		{
			resultNames[i] = defaultResults[i][0];
			resultScores[i] = Integer.parseInt(defaultResults[i][1]);						
			saveRecord(nameKeys[i], resultNames[i].getBytes());
			saveRecord(scoreKeys[i], String.valueOf(resultScores[i]).getBytes());		
		}
	}
	
	/**
	 * Only writes. Callers persist the change with saveStore.commit, as routeMessage, saveResults,
	 * setSoundOn and the constructor do.
	 */
	public final void saveRecord(String key, byte[] value)
	{				
		saveStore.write(key, value);		
	}
	
	/*************************************************************************
	 * Loads the localized messages.
	 *************************************************************************/
	public final void loadLocalizedText() throws IOException
	{		
		// Each group of keys is translated right after the loadStrings call for its group: intro,
		// minigames, result, Intermizzo, about.
		LocalizedStrings strLang = super.app.strings;
		
		/* ***************************
		 * Introduction screen parameter
		 ***************************** */
		 strLang.loadStrings("-intro");
		
		//title
		for(int i = 0; i < ResultScreen.introTexts.length; ++i){
			ResultScreen.introTexts[i] = strLang.translate("Introduction.word[" + i + "]");
		}
		
		//opening screen
		for(int i = 0; i < OpeningScreen.storyTexts.length; ++i){
			OpeningScreen.storyTexts[i] = strLang.translate("opening[" + i + "]");
		}
		
		/* ***************************
		 * Minigame screen parameters
		 ***************************** */		
		strLang.loadStrings("-minigames");
		//next line
		nextLineToken = strLang.translate("NEXT_LINE_STRING");
		
		
		// The bound is the length of Minigame1.playInstructions, yet the same index also fills the
		// other games' arrays. Those arrays therefore need at least as many entries.
		for(int i = 0; i < Minigame1.playInstructions.length; ++i)
		{
			Minigame1.playInstructions[i] = strLang.translate("Level1.PLAY_INSTRUCTION[" + i + "]");
			Minigame1.keyInstructions[i] = strLang.translate("Level1.KEY_INSTRUCTION[" + i + "]");		
			
			//minigamelevel2 title
			MinigameLevel2.playInstructions[i] = strLang.translate("Level2.PLAY_INSTRUCTION[" + i + "]");
			MinigameLevel2.keyInstructions[i] = strLang.translate("Level2.KEY_INSTRUCTION[" + i + "]");
			
			//minigamelevel3 title
			Minigame3.playInstructions[i] = strLang.translate("Level3.PLAY_INSTRUCTION[" + i + "]");
			Minigame3.keyInstructions[i] = strLang.translate("Level3.KEY_INSTRUCTION[" + i + "]");
			
			//minigamelevel4 title
			Minigame4.playInstructions[i] = strLang.translate("Level4.PLAY_INSTRUCTION[" + i + "]");			
		}
		
		// Minigame4 has one key instruction, not an array per index like the other games.
		Minigame4.keyInstruction = strLang.translate("Level4.KEY_INSTRUCTION");
		
		//how to play, key instruction, ready, go, level, clear, lost life
		GameScreen.howToPlayTitle = strLang.translate("How_To_Play");
	    GameScreen.keysTitle = strLang.translate("Key_Instructions");
	    GameScreen.readyText = strLang.translate("Ready_Label");
	    GameScreen.goText = strLang.translate("Go_Label");
	    GameScreen.levelText = strLang.translate("Level_Label");
	    GameScreen.clearText = strLang.translate("Clear_Label");
	    GameScreen.lostLifeText = strLang.translate("Lost_Life_Label");

		/* ***************************
		 * Score result screen parameter
		 ***************************** */		
		strLang.loadStrings("-result");
		//bad, good1, good2, good3
		GameScreen.gameOverText = strLang.translate("Bad_Result");
		
		// The Good_Result keys are numbered 1 to 3 and fill slots 0 to 2.
		GameScreen.goodResultTexts[0] = strLang.translate("Good_Result[1]");
		GameScreen.goodResultTexts[1] = strLang.translate("Good_Result[2]");
		GameScreen.goodResultTexts[2] = strLang.translate("Good_Result[3]");
		
		//nickname form
		NicknameForm.formTitle = strLang.translate("enternickname");
		NicknameForm.fieldLabel = strLang.translate("back");
		NicknameForm.okLabel = strLang.translate("title");
		
		/* ***************************
		 * Intermizzo screen parameter
		 ***************************** */
		strLang.loadStrings("-Intermizzo");
		
		for(int i = 0; i < IntermizzoScreen.resultTexts.length; ++i){
			IntermizzoScreen.resultTexts[i][0] = strLang.translate("Intermizzo.word[" + i + "][0]");
			IntermizzoScreen.resultTexts[i][1] = strLang.translate("Intermizzo.word[" + i + "][1]");
		}
		
		for(int i = 0; i < IntermizzoScreen.bonusTexts.length; ++i){
			IntermizzoScreen.bonusTexts[i] = strLang.translate("intermizzo.level4win[" + i + "]");
			// Each bonus text joins two translations. For i = 0, the keys are
			// "intermizzo.level4win[0]" and then "intermizzo.level4win[01]".
			IntermizzoScreen.bonusTexts[i] += strLang.translate("intermizzo.level4win[" + i + "" + "1]");
		}
		
		/* ***************************
		 * About screen
		 ***************************** */
		strLang.loadStrings("-about");
		
		for(int i = 0; i < AboutScreen.infoTexts.length; ++i){
			AboutScreen.infoTexts[i] = strLang.translate("about.info[" + i + "]");
		}
	}
	
	/*************************************************************************
	 * Set results
	 *************************************************************************/
	public final void setNickname(String name)
	{
		nickname = name;
	}
	public final void setResults(int[] scores, String[] names)
	{		
		// Replaces the static arrays with the caller's arrays by reference. Nothing is saved until
		// saveResults.
		resultNames = names;
		resultScores = scores;
	}	
	
	/**
	 * Writes without committing. Within routeMessage, the commit at the end persists it.
	 */
	public final void saveLevel(int level)
	{		
		saveRecord("game resume",String.valueOf(level).getBytes());			
		resumeLevel = level;
	}	
	
	public final void saveScore(int score)
	{		
		
		saveRecord("game score",String.valueOf(score).getBytes());		
			gameScore = score;				
	}	
	
	public final void saveLife(int life)
	{		
		saveRecord("Game Life",String.valueOf(life).getBytes());			
		gameLife = life;				
	}
	
	public final int getResumeLevel()
	{		
		return resumeLevel;				
	}
	 
	/**
	 * Loops over names.length, so scores must be at least as long, and neither array may be longer
	 * than the five keys. Commits at the end.
	 */
	public final void saveResults(String [] names, int [] scores)
	{						
		//save result page history
		int length = names.length;
		for(int i=0 ; i<length; i++){
			
			// save names
			try{
				saveRecord(nameKeys[i], names[i].getBytes("UTF-8"));			
			}
			catch(UnsupportedEncodingException ex)
			{	
				try{
					saveRecord(nameKeys[i], names[i].getBytes("UTF8"));			
				}
				catch(UnsupportedEncodingException _ignore){	
					_ignore.printStackTrace();		
				}
			}
			
			// save scores
			saveRecord(scoreKeys[i], String.valueOf(scores[i]).getBytes());			
		}
		saveStore.commit();		
	}
	
	/*************************************************************************
	 * Paints the TopBar
	 *************************************************************************/
	public final void paintTopBar(Graphics graphics)
	{					
		// Drawn at the canvas origin, anchored top-left.
		graphics.drawImage(this.topBar, 0, 0, Graphics.TOP|Graphics.LEFT);
	}	
	
	/*************************************************************************
	 * Gets the height of the TopBar
	 *************************************************************************/
	public final int getTopBarHeight()
	{
		return this.topBar.getHeight();
	}
	
	/*************************************************************************
	 * Gets the font
	 *************************************************************************/
	public static final BitmapFont getFont()
	{
		return font;
	}
	
	/**
	 * Removes the three run keys. On the next start loadSaveData finds no "game resume", so
	 * resumeFlag stays 0 and menu code 15 is sent; the life and score defaults are also written
	 * again.
	 */
	public final void clearGameSave()
	{
		this.saveStore.remove("game resume");
		this.saveStore.remove("Game Life");
		this.saveStore.remove("game score");
		resumeFlag = 0;		
		saveStore.commit();
	}
	
	/*************************************************************************
	 * Handles a message.
	 *************************************************************************/
	public final void handleMessage(Message msg)
	{	
		// Every message goes straight to routeMessage.
		this.routeMessage(msg);
	}
	
	/*************************************************************************
	 * Routes a message.
	 *************************************************************************/
	public final void routeMessage(Message msg)
	{		
		// Tags are compared in order. An unmatched tag only reaches the commit at the end. Most
		// branches repeat one sequence: build the screen, add it, set it as the loading scene,
		// activate it and pop the soft-key label.
		if(msg.tag.equals("Nickname Form"))
		{			
			// The form gets the canvas and the app; it is not added as a widget here.
			new NicknameForm(this, this.app);
		}
		else if(msg.tag.equals("open end"))
		{
			
			this.openingScreen = new OpeningScreen();
			this.addWidget(this.openingScreen);			
			this.loadingScreen.scene = this.openingScreen;		
			this.activateWidget(openingScreen.name);
			this.popLabel();
			// Popping first and then pushing replaces the soft-key labels with "Menu" and "Next".
			this.pushLabels("Menu","Next");
			
		}		
		else if(msg.tag.equals("About Page")){
			
			this.aboutScreen = new AboutScreen();
			
			this.addWidget(this.aboutScreen);			
			this.loadingScreen.scene = this.aboutScreen;		
			this.activateWidget(aboutScreen.name);
			this.popLabel();
					
		}
		else if(msg.tag.equals("Score Page"))
		{
			this.scorePage = new ScorePage();
			//clear game score
			saveStore.remove("game resume");
			saveStore.remove("Game Life");
			saveStore.remove("game score");
			resumeFlag = 0;
			saveStore.commit();
			
			this.addWidget(this.scorePage);			
			this.loadingScreen.scene = this.scorePage;		
			this.activateWidget(scorePage.name);
			this.popLabel();			
			
		}
		else if(msg.tag.equals("Main Menu"))
		{			
			// The code picks a pair of menu pages, and soundOn picks the page within the pair: 15
			// gives page 0 or 1, 16 gives page 2 or 3, and 17 gives page 4 or 5. For example, code
			// 17 with sound off shows page 5. Any other code does nothing.
			switch(msg.readInt())
			{			
				case 15:
					
					//splash page screen
					this.mainMenuScreen = new MainMenuScreen();
					if(soundOn)
					{					
						this.mainMenuScreen.setCurrentPage(0);					
					}
					else
					{					
						this.mainMenuScreen.setCurrentPage(1);				
						
					}
					this.mainMenuScreen.active = true;		
					this.mainMenuScreen.visible = true;
					this.addWidget(this.mainMenuScreen);					
					//activate this widget
					this.loadingScreen.scene = this.mainMenuScreen;
					this.activateWidget(mainMenuScreen.name);	
					this.popLabel();
					break;
				
				case 16:
					
					//main page screen
					this.mainMenuScreen = new MainMenuScreen();
					if(soundOn)
					{					
						this.mainMenuScreen.setCurrentPage(2);					
					}
					else
					{					
						this.mainMenuScreen.setCurrentPage(3);				
						
					}
					this.mainMenuScreen.active = true;		
					this.mainMenuScreen.visible = true;	
					this.addWidget(this.mainMenuScreen);					
					//activate this widget
					this.loadingScreen.scene = this.mainMenuScreen;
					this.activateWidget(mainMenuScreen.name);	
					this.popLabel();
					break;
				
				case 17:
					//main page screen with resume
					this.mainMenuScreen = new MainMenuScreen();
					if(soundOn)
					{					
						this.mainMenuScreen.setCurrentPage(4);					
					}
					else
					{					
						this.mainMenuScreen.setCurrentPage(5);				
						
					}
					this.mainMenuScreen.active = true;					
					this.mainMenuScreen.visible = true;	
					this.addWidget(this.mainMenuScreen);					
					//activate this widget
					this.loadingScreen.scene = this.mainMenuScreen;
					this.activateWidget(mainMenuScreen.name);	
					this.popLabel();
					break;
					
				default: break;
			}
			
		}
		else if(msg.tag.equals("Minigame"))
		{			
			
			/*
			 * call minigame
			 */
			
			switch(levelTable[currentLevel][0])
			{
			// For currentLevel 0, the row is {1,1}. That gives new Minigame1(0, 0), and because
			// the stage is 1 a fresh game starts with start(1, 0, 3).
			case 1 :
			{
				this.minigame1 = new Minigame1(levelTable[currentLevel][1]-1, this.currentLevel);
				//first paramter is to set minigame type, second is to set score, third is to set life
				if(levelTable[currentLevel][1] == 1)
				{
					// A new game: its score and lives are also the ones saved below.
					this.gameScore = 0;
					this.gameLife = 3;
					this.minigame1.start(levelTable[currentLevel][1], 0, 3);
				}
				else
				{
					// Later stages carry over the score and lives from the previous level.
					this.minigame1.start(levelTable[currentLevel][1], this.gameScore, this.gameLife);
				}
				
				//save game record data
				saveLevel(this.currentLevel);
				// Saved before activation, so a run interrupted inside this level resumes at the
				// same index. The commit at the end of routeMessage persists it.
				saveScore(this.gameScore);
				saveLife(this.gameLife);			
				
				this.addWidget(this.minigame1);			
				this.loadingScreen.scene = this.minigame1;		
				this.activateWidget(this.minigame1.name);				
				// Recorded so that hideNotify can pause this minigame and showNotify can cover it
				// with a dialog.
				this.currentScreenId = this.minigame1.name;	
				this.popLabel();
			}
			break;
			
			case 2 :
			{
				// Row column 1 minus one is the minigame type, and currentLevel is passed as the
				// second argument, as in the other cases.
				this.minigame2 = new MinigameLevel2(this.levelTable[this.currentLevel][1]-1, this.currentLevel);
				
				//first paramter is to set minigame type, second is to set score, third is to set life
				this.minigame2.start(this.levelTable[this.currentLevel][1], this.gameScore, this.gameLife);
				this.addWidget(this.minigame2);
				//save game record data
				saveLevel(this.currentLevel);
				saveScore(this.gameScore);
				saveLife(this.gameLife);
				
				this.loadingScreen.scene = this.minigame2;		
				this.activateWidget(this.minigame2.name);				
				this.currentScreenId = this.minigame2.name;	
				this.popLabel();
			}
			break;
			
			case 3 :
			{
				this.minigame3 = new Minigame3(levelTable[currentLevel][1]-1, this.currentLevel);
			
				//first paramter is to set minigame type, second is to set score, third is to set life
				this.minigame3.start(this.levelTable[this.currentLevel][1], this.gameScore, this.gameLife);
				this.addWidget(this.minigame3);
				//save game record data
				saveLevel(this.currentLevel);
				saveScore(this.gameScore);
				saveLife(this.gameLife);
				
				this.loadingScreen.scene = this.minigame3;		
				this.activateWidget(this.minigame3.name);				
				this.currentScreenId = this.minigame3.name;	
				this.popLabel();
			}
			break;
			
			case 4 :
			{
				this.minigame4 = new Minigame4(levelTable[currentLevel][1]-1, this.currentLevel);
			
				//first paramter is to set minigame type, second is to set score, third is to set life
				this.minigame4.start(this.levelTable[this.currentLevel][1], this.gameScore, this.gameLife);
				this.addWidget(this.minigame4);
				//save game record data
				saveLevel(this.currentLevel);
				saveScore(this.gameScore);
				saveLife(this.gameLife);
				
				this.loadingScreen.scene = this.minigame4;		
				this.activateWidget(this.minigame4.name);				
				this.currentScreenId = this.minigame4.name;	
				this.popLabel();
			}
			break;
			
			default: break;
			}						
			
		}
		else if(msg.tag.equals("Intermizzo"))
		{			
			
			// Payload order is the lost flag, score, lives. It must match the writer of this message.
			int levelLost = msg.readInt();
			
			// The score and lives reported by the finished level become the run's current values.
			this.gameScore = msg.readInt();
			this.gameLife = msg.readInt();
			
			// The payload is the lost flag. The "Minigame" branch picks its game from currentLevel
			// alone.
			Message nextMessage = new Message(1, "Minigame",
					String.valueOf(levelLost).getBytes(), null);
			
			this.intermizzoScreen = new IntermizzoScreen(nextMessage);
			
			// The run ends when the level was lost or the level just finished was the last one
			// (index 11). For example, winning at currentLevel 11 moves it to 12, sets runOver to
			// 1 and clears the saved run.
			if(levelLost == 1 || this.currentLevel == (this.levelTable.length-1))
			{				
				this.currentLevel++;
				this.runOver = 1;	
				
				clearGameSave();
								
			}
			else
			{
				// A won level that is not the last gives one extra life. For example, 2 lives
				// become 3, and the next level index is saved with the score and lives.
				this.gameLife += 1;
				this.currentLevel++;
				this.runOver = 0;					
				
				saveLevel(this.currentLevel);
				saveScore(this.gameScore);
				saveLife(this.gameLife);
			}				
			
			
			this.addWidget(this.intermizzoScreen);			
			this.loadingScreen.scene = this.intermizzoScreen;		
			this.activateWidget(intermizzoScreen.name);
			this.popLabel();
		
		}
		else if(msg.tag.equals("Introduction"))
		{
			
			this.introScreen = new ResultScreen();
			
			this.addWidget(this.introScreen);			
			this.loadingScreen.scene = this.introScreen;		
			this.activateWidget(introScreen.name);
			this.popLabel();
			this.pushLabels("Menu","Next");
		}
		
			// Runs for every message, persisting any records written by the branch above.
			this.saveStore.commit();
				
	}
	
	/*************************************************************************
	 * Shows a dialog.
	 *************************************************************************/
	public final void showDialog(Screen covered, int returnFlag)
	{
		// Keeps the covered screen and the soft-key labels -6 and -7, so that closeDialog can
		// restore them.
		this.coveredScreen = covered;
		this.coveredScreen.active = false;
		this.coveredScreen.visible = false;				
		// The dialog is shown over the screen passed in, with that screen's own updates and
		// painting turned off.
		this.suspendWidget(covered.name);		
			
		this.savedLabels = new String[2];
		this.savedLabels[0] = this.getLabel(-6);
		this.savedLabels[1] = this.getLabel(-7);		
		
		// The dialog is routed with a "Main Menu" message that carries returnFlag. showCurrent
		// passes 16.
		DialogManager.route(new Message(1, "Main Menu",
				String.valueOf(returnFlag).getBytes(), null), covered, this);
	}
	
	/*************************************************************************
	 * Closes a dialog.
	 *************************************************************************/
	public final void closeDialog()
	{		
		// Needs a preceding showDialog, since coveredScreen and savedLabels are dereferenced
		// here and then cleared.
		this.coveredScreen.active = true;
		this.coveredScreen.visible = true;	
		
		this.resumeWidget(this.coveredScreen.name);			
		this.popLabel();		
		// Restores the labels saved by showDialog, after popping the dialog's label.
		this.pushLabels(this.savedLabels[0], this.savedLabels[1]);
		
		this.savedLabels = null;
		this.coveredScreen = null;
	}
	
	public final void setSoundOn(boolean on)	
	{
		// Updates the flag, its numeric form and the stored record, and commits at once.
		this.soundOn = on;
		soundSetting = (this.soundOn)?1:0;				
		saveRecord("is sound on", String.valueOf(soundSetting).getBytes());
		this.saveStore.commit();
	}
	
	public final void loadPendingClip(String filePath)
	{
		// The player is loaded and the path is kept for playPendingClip.
		this.soundManager.loadPlayer(filePath);
		this.pendingClip = filePath;
	}
	
	public final void playPendingClip()
	{
		if(this.pendingClip != null)
		{			
			// A loop count of -1 is passed for the pending clip.
			playClip(this.pendingClip,-1);
		}
	}
	
	public final void loadClip(String filePath)
	{		
		this.soundManager.loadPlayer(filePath);		
	}
	
	public final void playClip(String filePath, int loops)
	{
		// Passes the current soundOn flag and the caller's loop count with every play call.
		soundManager.play(filePath, this.soundOn, 30, loops);
	}
	
	public final void pausePlayback()
	{
		// Stops the players but keeps pendingClip, so playPendingClip can start it again.
		// stopPlayback closes everything and forgets the clip.
		this.soundManager.stopAll();
	}
	
	public final void stopPlayback()
	{
		this.soundManager.closeAll();
		this.pendingClip = null;
	}
	
	/*************************************************************************
	 * Transfers drawing operations to the graphics context.
	 *************************************************************************/
	public final void renderFrame(Graphics g)
	{
		// The widgets are painted first. The hint is then painted over them whenever the loading
		// screen's state is neither 4 nor 5.
		super.renderFrame(g);
		
		// hints shown when needed
		if(this.loadingScreen != null && this.loadingScreen.state != 5 &&
				this.loadingScreen.state != 4)
		{
			paintHint(g);
		}
	}
	
	public final void paintHint(Graphics g)
	{
	
		if(getLabel(-6) != null)
		{
			getLabel(-6).equals("");
		}
		
	}
	
	/*************************************************************************
	 * Updates the widgets and handles certain key presses.
	 *************************************************************************/
	public final void updateWidgets()
	{	
		// After the widgets update, the loading screen is activated once while hasPendingPrompt
		// holds and its own state is not 4 or 5. DialogManager's visited set is cleared on every
		// frame.
		super.updateWidgets();
		if (this.hasPendingPrompt() && this.loadingScreen.state != 5 &&
				this.loadingScreen.state != 4 && !this.promptShown)
		{			
			this.activateWidget(this.loadingScreen.name);
			this.promptShown = true;
		}
		
		DialogManager.clearVisited();	
	}
	
	/*************************************************************************
	 * Returns false when another widget than the loading screen has a state
	 * from 3 to 5; the loading screen is then disabled if its state is 4 or 5.
	 * Returns true otherwise.
	 *************************************************************************/
	public final boolean hasPendingPrompt()
	{
		// Each row holds a widget name and its state as a string. Rows with a null name are
		// skipped. For example, a minigame in state 4 while the loading screen is in state 5
		// disables the loading screen, resets promptShown so it can be shown again later, and
		// returns false.
		String[][] widgets = this.describeWidgets();
		for (int i = 0; i < widgets.length; i++)
		{
			if (widgets[i][0] != null)
			{
				if (!widgets[i][0].equals(this.loadingScreen.name))
				{
					if(Integer.parseInt(widgets[i][1]) >= 3 && Integer.parseInt(widgets[i][1]) <= 5)
					{
						try
						{
							int state = this.loadingScreen.state;
							if (state == 5 || state == 4)
							{
								this.disableWidget(this.loadingScreen.name);
								
								this.promptShown = false;
							}
						}
						catch (Exception _ignore) {}
											
						return false;
					}	
				}
			}
		}
		
		return true;
	}
    
	public final void setMessage(String title, String text)
	{
		this.scrollIndex = 0;
		this.messageTitle = title;
		// The wrap width is 200 - 2*(5+5) - 0 = 180 pixels.
		this.messageLines = font.wrapText(text, this.panelSize[0] - 2*(this.panelPadding[0]+5) - this.textIndent);			
	}
		
	public final void clearMessage()
	{
		this.scrollIndex = 0;
		this.messageTitle = null;
		this.messageLines = null;
	}
	
	public final void scrollMessage(int keyCode, long repeatDelay)
	{
		// Key code -1 scrolls up and -2 scrolls down. Any other code is ignored. Scrolling down
		// needs messageLines to be set by setMessage.
		if(keyCode == -1)
        {
        	//scroll up
        	this.scrollIndex = Math.max(0, this.scrollIndex - 1);
        }
        else
		
		if(keyCode == -2)
        {
        	//scroll down
        	int pageSize = WidgetRenderer.rowsFor(this.panelSize[1]-2*this.panelPadding[1]-5-20);
        	// The page holds rowsFor(200 - 10 - 5 - 20) rows, that is rowsFor(165). The index is
        	// capped at lines minus page size, so the last page stays full. For example, 12 lines
        	// and 8 rows cap the index at 4.
        	if(pageSize < this.messageLines.length)
        	{
        		this.scrollIndex = Math.min(this.messageLines.length - pageSize,this.scrollIndex + 1);	        	
        	}	
        }
	}
	
	public final void paintMessage (Graphics g)
	{
		if(this.messageTitle != null && this.messageLines != null)
		{	
			BitmapFont nor = getFont();			
			nor.currentColor = this.fontColors[1];
			
			// Centers the panel. On a 240x320 canvas its position is (20, 60).
			this.panelPos[0] = (MainCanvas.this.getWidth() - this.panelSize[0])/2;
			this.panelPos[1] = (MainCanvas.this.getHeight() - this.panelSize[1])/2;
			
			WidgetRenderer.drawPanel(g, this.messageTitle, this.panelPos, this.panelSize, 20);
			        
	        // The list starts below the 20-pixel title, at pos + 5 across and pos + 10 + 20 down.
	        // Its area is 190 by 165, the same height scrollMessage uses, so the scroll limit
	        // matches the visible rows.
	        WidgetRenderer.drawList(g, this.messageLines, this.scrollIndex, new int[]{this.panelPos[0]+this.panelPadding[0],this.panelPos[1]+2*this.panelPadding[1]+20},new int[]{this.panelSize[0]-2*this.panelPadding[0],this.panelSize[1]-2*this.panelPadding[1]-5-20});
		}
	}
	
	/*************************************************************************
	 * Replaces each occurrence of the next line token in the specified string
	 * with a line break.
	 *************************************************************************/
	public static final String toLineBreaks(String text)
	{			
		// nextLineToken must first have been set by loadLocalizedText.
		return replaceAll(text, MainCanvas.nextLineToken, "\n"); 
	}
	
	/*************************************************************************
	 * Replaces each occurrence of 'target' in the specified string with
	 * 'replacement'.
	 *************************************************************************/
	public static final String replaceAll(String str, String target, String replacement)
	{
		String newStr = str; 
		int i = 0, index;
		// At most str.length() replacements are made. This stops the loop when replacement
		// contains target, which would otherwise match again forever. The search restarts from the
		// beginning each time.
		while (i < str.length() && (index = newStr.indexOf(target)) >= 0)
		{
			// Each pass rebuilds the string around the first match. For example,
			// replaceAll("a#b#c", "#", "\n") takes two passes. An empty target matches at index 0,
			// so the replacement is prepended up to str.length() times.
			newStr = newStr.substring(0, index) + replacement +
					newStr.substring(index + target.length(), newStr.length());		
			i++;
		}
		return newStr;
	}	
	
	public final int getLevelCount(){
		
		// Twelve, the number of rows in levelTable.
		return levelTable.length;		
	}
	
	/*************************************************************************
	 * Called when the canvas is shown again.
	 *************************************************************************/
	public final void showNotify()
	{
		super.showNotify();
		// When the canvas returns, any started minigame that can still be found is covered by the
		// dialog with return flag 16.
		this.showCurrent();
	}
	
	/*************************************************************************
	 * Shows the dialog over the current minigame, if there is one.
	 *************************************************************************/
	public final void showCurrent()
	{	
		GameScreen minigameScreen;
		if(this.currentScreenId != null)
		{ 		
			// The cast assumes the widget with this name is a GameScreen.
			if((minigameScreen = (GameScreen)this.findWidget(this.currentScreenId)) != null){	
				showDialog(minigameScreen,16);			
			}
		}
		
	}
	
	/*************************************************************************
	 * Called when the canvas is hidden.
	 *************************************************************************/
	public final void hideNotify()
	{
		super.hideNotify();
		// Lets the current minigame react through onExit, then commits the store so the saved run
		// survives.
		this.pauseCurrent();
	}
	
	/*************************************************************************
	 * Lets the current minigame exit and commits the saved data.
	 *************************************************************************/
	public final void pauseCurrent()
	{		
		GameScreen minigameScreen;
		if(this.currentScreenId != null)
		{ 		
			if((minigameScreen = (GameScreen)this.findWidget(this.currentScreenId)) != null)
				minigameScreen.onExit();
		}
		
		this.saveStore.commit();
	}
	
	public static final void lightsOn()
	{
	}
	
	/********************************************************************
	 * Loading screen showing the progress of the scene being loaded.
	 ********************************************************************/
	private final class LoadingScreen extends Screen
	{
		/**
		 * scene is the screen whose progress is drawn. It is dropped when the progress reaches 100
		 * or when the screen's state passes 3.
		 */
		private Image bgImage;
		private Image bearImage;
		private Image energyImage;
		public Scene scene;
		private int[] barSize = new int[] { 4, 7 };
		
		// loads the images
		{
			// The instance initializer runs before the constructor body. Any error is swallowed,
			// and the images that failed to load stay null.
			try 
			{
				this.bgImage = Image.createImage("/loading_bg.png");
				this.bearImage = Image.createImage("/loading_bear.png");
				this.energyImage = Image.createImage("/level1_energy.png");
			} 
			catch (Exception e2) {}
		}
		
		LoadingScreen()
		{
			super("Loading");
		}
		
		public final void paint(final Graphics g) 
		{
			// Tiles the background across the width. The integer division leaves a partial tile
			// undrawn: a 240-pixel width with 100-pixel tiles covers only 200 pixels.
			for (int i = 0; i < this.getWidth()/this.bgImage.getWidth(); i++)
			{
				g.drawImage(this.bgImage, i*this.bgImage.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
			}
			
			// The bear is centered, and the top of the energy image sits 4 pixels above the bear's
			// bottom edge.
			g.drawImage(this.energyImage, (this.getWidth()-this.energyImage.getWidth())/2, this.getAvailableHeight()/2+this.bearImage.getHeight()/2-4, Graphics.TOP|Graphics.LEFT);
			g.drawImage(this.bearImage, (this.getWidth()-this.bearImage.getWidth())/2, (this.getAvailableHeight()-this.bearImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
			
			// Stays 0 when no scene is tracked, so no bars are drawn.
			int progress = 0;
			
			if (this.scene != null)
			{
				if ((progress = this.scene.getProgress()) >= 100)
				{
					this.scene = null;
				} 
				else
				{
					if ((this.scene instanceof Screen) && (((Screen)this.scene).state > 3))
					{
						this.scene = null;							
					}
				}
			}
			
			this.paintProgress(g, progress);
		}
		
		public final void paintProgress (Graphics g, int progress) 
		{				
			// Sixteen bars in all, so progress 50 gives 8 bars. Progress of 80 or more, which
			// would otherwise give 12, fills all 16.
			int bars = (16 * progress) / 100;
			
			if (progress >= 80)
			{
				bars = 16;
			}
			
			for (int i = 0; i < bars; i++)
			{
				g.setColor (225, 120, 2);
				// Bars are barSize[0] = 4 pixels wide with a 1-pixel gap, a 5-pixel step. They
				// start 4 pixels in from the energy image, whose top edge is the same as in
				// paint.
				g.fillRect ((this.getWidth()-this.energyImage.getWidth())/2 + 4 + (this.barSize[0] + 1) * i, this.getAvailableHeight()/2+this.bearImage.getHeight()/2-4+4, this.barSize[0], this.barSize[1]);
			}
		}
		
		/**
		 * Does nothing per frame; all the work happens in paint.
		 */
		public final void update() {}
	
	}
	
}
