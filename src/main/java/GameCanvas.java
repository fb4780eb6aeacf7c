/*
 * Runs a full-screen MIDP canvas as a state machine over screens, driven by one background thread
 * that calls repaint about every 100 ms. screenState chooses which draw method paint runs and
 * which key or pointer handler reacts. Each draw method both renders and advances its own timed
 * state by comparing System.currentTimeMillis with lastTick or another tick field, so animations
 * and screen changes happen inside paint under the canvas lock. Most screen changes set
 * screenState first and then call loadImages, which frees the shared Assets images and loads those
 * of the new screen. Text comes from textTable and is drawn through TextRenderer with the alphabet
 * grid; wrapText splits long entries and leaves the count in lineCount. Control runs from logos
 * and title to a language picker or the menu, then to a game screen where a key or touch is held
 * through timed rounds, then a loading bar that draws random readings, then a result screen that
 * counts them up.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Started last in the constructor; its run method shows the first screen and then only
     * requests repaints, so all timing lives in the draw methods.
     */
    public Thread gameThread;              // Main game loop thread

    public Main midlet;

    /**
     * Set only by the Quit menu item; the run loop checks it once per 100 ms pass and then exits
     * the MIDlet.
     */
    public boolean exitRequested = false;
    /**
     * Screen codes shared by paint, keyPressed and pointerPressed: 0 logos, 1 title, 2 menu, 5
     * credits, 6 help, 7 language picker, 8 loading bar, 10 game, 12 result; it stays -1 until run
     * sets 0 under the lock.
     */
    public byte screenState = -1;                 // Current screen being displayed

    /**
     * Written by every wrapText call as the number of lines it produced; callers read it right
     * after the call, and handleHelpKey reads the value left by the last drawHelp.
     */
    public int lineCount = 0;

    public SoundManager soundManager = null;

    /**
     * Text-table ids of the menu labels; its length sets how many buttons drawMenu and
     * handleMenuTap lay out and bounds the DOWN key. drawTitle replaces it with Assets.menuIds.
     */
    public int[] menuTextIds = new int[5];

    public TextTable textTable;

    public IdiomList idioms = null;

    /**
     * Shared timer base for whichever screen is showing: logos and title use 2000 ms, the loading
     * bar 50 ms, the language slider 20 ms, the result count 30 ms and the game sprite frames 200
     * ms.
     */
    public long lastTick = 0;

    /**
     * Selected menu entry, from 0 to menuTextIds.length - 1; handleMainMenuKey treats 0 as Start
     * and 4 as Quit.
     */
    public int menuIndex = 0;

    public int logoIndex = 0;

    /**
     * Resource name that loadIdiomFile opens; replaced by the stored path in drawTitle or by the
     * flag choice in handleLanguageKey.
     */
    public String idiomResourcePath = "/unicode_en.txt";

    public String gameName = "CheatTester";

    /**
     * Separate time bases for the game screen, so the heart scroll (30 ms), countdown (1000 ms),
     * temperature (140 ms) and arrow blink (400 ms) each keep their own interval while lastTick
     * drives the 200 ms sprite frames.
     */
    public long lastScrollTick = 0;
    public long lastTimerTick = 0;
    public long lastTemperatureTick = 0;
    public long lastBlinkTick = 0;

    /**
     * One generator for every draw: CLDC seeds a new Random from the clock, so a new one a call
     * would give the same value to every draw in the same millisecond.
     */
    private static final Random random = new Random();

    /**
     * Pixel offset used by two screens: the loading bar's revealed width, counting up by 4, and
     * the game's heart scroll, counting down by 6 and wrapping at minus the heart width.
     */
    public int scrollOffset = 0;
    /**
     * Reading drawn on the game screen while holding; drawGame picks a new value from 33 to 38
     * every 140 ms.
     */
    public int temperature = 32;

    /**
     * 1-based frame numbers: lineFrame and needleFrame index six-frame sprite sheets, and barFrame
     * picks one of the five frames in the result bar sheet.
     */
    public int lineFrame = 1;

    /**
     * Set when the loading bar draws new readings and read by loadImages to choose the result
     * image, so it must be decided before that call.
     */
    public boolean success = false;

    /**
     * False until the picker is opened from the menu, so the first-run language choice has no way
     * back.
     */
    public boolean showBackButton = false;

    public int barFrame = 1;

    public int needleFrame = 1;

    /**
     * Round counter for a hold: it starts at 1 and advances each time countdown reaches 0. At 5
     * the game ends if the key is still held, and at each earlier round hintId is redrawn from 13
     * to 39.
     */
    public int countdownPhase = 1;

    public int hintId = 1;

    /**
     * Seconds left in the current round, counting down from 5.
     */
    public int countdown = 5;

    /**
     * Game input state: holding is true while the key or touch is down, gameActive stops a second
     * press from restarting the timer, and showReleaseMessage is raised by keyReleased when a hold
     * ends early.
     */
    public boolean holding = false;
    public boolean gameActive = false;
    public boolean showReleaseMessage = false;

    /**
     * Target readings drawn by drawLoadingBar; value1, value3 and speedPerMin are shown as drawn,
     * while value2, value4 and value6 are counted up on screen and averaged.
     */
    public int value1 = 1;
    public int value2 = 1;
    public int value3 = 1;
    public int value4 = 1;
    public int speedPerMin = 1;
    public int value6 = 1;
    /**
     * Integer mean of value2, value4 and value6; a value above 50 means success.
     */
    public int averageValue = 0;

    /**
     * Result animation step; drawLoadingBar starts it at 2 and the result timer moves it through
     * 4, 6 and 7 to 8, where the verdict appears.
     */
    public int phase = 1;

    /**
     * On-screen counters for the result, each raised by 1 per result tick until it reaches its
     * target; all are zeroed when new readings are drawn.
     */
    public int shownValue1 = 0;
    public int shownValue2 = 0;
    public int shownValue3 = 0;
    public int shownValue4 = 0;
    public int shownValue5 = 0;
    public int shownValue6 = 0;
    public int shownValue7 = 0;

    /**
     * Fills a 10 by 26 grid, row by row, with the first character of each text-table entry from
     * index 2 on, stopping at the first null entry: entries 2 to 27 fill row 0, 28 to 53 fill row
     * 1, and so on. The characters are copied out, so the grid does not depend on what textTable
     * holds later. On IOException the cells not yet reached stay zero.
     */
    private char[][] loadAlphabet() {
        int lineIndex = 2;
        int row = 0;
        int col = 0;
        char[][] alphabet = new char[10][26];

        try {
            InputStream in = this.getClass().getResourceAsStream("/Alfabeto_unicode.txt");
            textTable.load(null, in, 58, 630);

            while (textTable.get(lineIndex) != null) {
                // After 26 characters the column returns to 0 on the next row.
                if (col > 25) {
                    row++;
                    col = 0;
                }

                alphabet[row][col] = textTable.get(lineIndex).charAt(0);
                col++;
                lineIndex++;
            }

            in.close();
        } catch (IOException ioException) {
        }

        return alphabet;
    }

    /**
     * Sets up sound, the text table and the idiom list, then starts the game thread last, so run
     * begins only once every field it uses is assigned.
     */
    public GameCanvas(Main midlet) {
        this.midlet = midlet;

        this.setFullScreenMode(true);
        
        soundManager = new SoundManager();
        soundManager.init((byte) 4);
        
        textTable = new TextTable();
        new IdiomList("Bd_Games" + gameName);
        
        idioms = new IdiomList("Bd_Idioms" + gameName);

        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void run() {
        // Loaded before any screen is shown because every TextRenderer.draw call receives
        // Assets.alphabet.
        Assets.alphabet = loadAlphabet();

        // screenState must be set before loadImages, which picks assets by the current screen.
        // The first screen is made ready under the lock that paint holds, so no paint sees it
        // without its images or with the first logo's time already gone.
        synchronized (this) {
            screenState = 0;
            loadImages();

            lastTick = System.currentTimeMillis();
        }

        // Only requests repaints; each paint draws and advances the current screen, so timers
        // shorter than 100 ms, such as the 30 ms result count, in effect step once per paint.
        while (!this.exitRequested) {
            repaint();

            try {
                Thread.sleep(100);
            } catch (InterruptedException interruptedException) {
            }
        }

        // Reached after Quit sets exitRequested; the MIDlet is told to exit before the references
        // and the sound manager are released.
        midlet.exitMIDlet();

        // Release resources
        midlet = null;
        gameThread = null;
        
        soundManager.close((byte) 0);
        soundManager = null;
    }

    /**
     * Drops the references held in the shared Assets image fields and asks for garbage collection,
     * so the previous screen's images can be reclaimed before loadImages creates the next set.
     */
    private static void clearResources() {
        Assets.windowImage = null;

        for (int i = 1; i <= Assets.logos.length; i++) {
            Assets.logos[i - 1] = null;
        }

        Assets.background = null;
        Assets.barEmpty = null;
        Assets.barFull = null;
        Assets.logoSmall = null;
        Assets.buttonImage = null;
        Assets.lineSheet = null;
        Assets.processWindow = null;
        Assets.smallWindow = null;
        Assets.needleSheet = null;
        Assets.heart = null;
        Assets.redDot = null;
        Assets.arrow = null;

        for (int i = 0; i < Assets.flags.length; i++) {
            Assets.flags[i] = null;
        }

        Assets.leftArrow = null;
        Assets.rightArrow = null;
        Assets.closeImage = null;
        Assets.okImage = null;
        Assets.logoSmall = null;
        Assets.barSheet = null;
        Assets.resultImage = null;

        System.gc();
    }

    /**
     * Loads the images for the current screenState, so callers must set screenState before calling
     * it. The two fonts are reloaded for every screen, and full-screen backgrounds are scaled to
     * the canvas so they can be drawn at 0,0. Screens 5 and 6 have no case and draw with the
     * window, OK and help-arrow images left by the menu's load. An IOException stops loading for
     * that screen, so later images of that case stay unset.
     */
    private void loadImages() {
        clearResources();

        try {
            Assets.whiteFont = Image.createImage("/white_med.png");
            Assets.greenFont = Image.createImage("/green_peq.png");

            switch (screenState) {
                case 0:
                    for (int i = 1; i <= Assets.logos.length; i++) {
                        Assets.logos[i - 1] = Image.createImage("/logo" + i + ".png");
                    }
                    break;
                case 1:
                    Assets.titleImage = Image.createImage("/titel.png");
                    Assets.titleImage = scaleImage(Assets.titleImage, getWidth(), getHeight());
                    break;
                case 2:
                    Assets.windowImage = Image.createImage("/window.png");
                    Assets.windowImage = scaleImage(Assets.windowImage, getWidth(), getHeight());
                    Assets.logoSmall = Image.createImage("/logo_small.png");
                    Assets.buttonImage = Image.createImage("/button_menu.png");
                    Assets.okImage = Image.createImage("/ok.png");
                    Assets.helpArrow = Image.createImage("/flecha_help.png");
                    Assets.menuArrow = Image.createImage("/flecha_menu.png");
                    break;
                case 7:
                    Assets.windowImage = Image.createImage("/window.png");
                    Assets.windowImage = scaleImage(Assets.windowImage, getWidth(), getHeight());

                    for (int i = 0; i < Assets.flags.length; i++) {
                        Assets.flags[i] = Image.createImage("/bandera" + i + ".png");
                    }

                    Assets.leftArrow = Image.createImage("/flecha_left.png");
                    Assets.rightArrow = Image.createImage("/flecha_rigth.png");
                    Assets.closeImage = Image.createImage("/x.png");
                    Assets.okImage = Image.createImage("/ok.png");
                    Assets.logoSmall = Image.createImage("/logo_small.png");
                    break;
                case 8:
                    Assets.background = Image.createImage("/background.png");
                    Assets.background = scaleImage(Assets.background, getWidth(), getHeight());

                    Assets.barEmpty = Image.createImage("/bar_empty.png");
                    Assets.barFull = Image.createImage("/bar_full.png");
                    Assets.smallWindow = Image.createImage("/window_small.png");
                    break;
                case 10:
                    // These sheets are drawn as six frames side by side, each a sixth of the sheet
                    // width.
                    Assets.lineSheet = new SpriteSheet(Image.createImage("/linea.png"));
                    Assets.processWindow = Image.createImage("/window_proc.png");
                    Assets.smallWindow = Image.createImage("/window_small.png");
                    Assets.needleSheet = new SpriteSheet(Image.createImage("/aguja.png"));
                    Assets.heart = Image.createImage("/corazon.png");
                    Assets.redDot = Image.createImage("/punto-rojo.png");
                    Assets.arrow = Image.createImage("/flecha.png");
                    Assets.logoSmall = Image.createImage("/logo_small.png");
                    Assets.blackLayer = Image.createImage("/blacklayer.png");
                    Assets.blackLayer = scaleImage(Assets.blackLayer, getWidth(), getHeight());
                    break;
                case 12:
                    Assets.windowImage = Image.createImage("/window.png");
                    Assets.windowImage = scaleImage(Assets.windowImage, getWidth(), getHeight());
                    Assets.logoSmall = Image.createImage("/logo_small.png");
                    Assets.barSheet = new SpriteSheet(Image.createImage("/barras.png"));

                    // Depends on success, which drawLoadingBar sets just before it calls this
                    // method.
                    if (success) {
                        Assets.resultImage = Image.createImage("/result_green.png");
                    } else {
                        Assets.resultImage = Image.createImage("/result_red.png");
                    }
                    break;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Holds the same lock as the first-screen setup in run. Draw methods change screenState and
     * call loadImages from here, so a screen switch is made under the lock and the next paint
     * draws the new screen.
     */
    public final synchronized void paint(Graphics graphics) {
        switch (screenState) {
            case 0:
                drawLogo(graphics);
                break;
            case 1:
                drawTitle(graphics);
                break;
            case 2:
                drawMenu(graphics);
                break;
            case 7:
                drawIdiomSelect(graphics);
                break;
            case 8:
                drawLoadingBar(graphics);
                break;
            case 10:
                drawGame(graphics);
                break;
            case 5:
                drawCredits(graphics);
                break;
            case 6:
                drawHelp(graphics);
                break;
            case 12:
                drawResult(graphics);
                break;
        }
    }
    
    /**
     * Draws the result screen for the current phase, then advances the count-up. Phase 2 shows the
     * rows for value1 and shownValue2, phase 4 those for value3 and shownValue4, phase 6 those for
     * speedPerMin and shownValue6, phase 7 the average in white, and any phase above 7 the result
     * image and verdict.
     */
    private void drawResult(Graphics g) {
        g.drawImage(Assets.windowImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(Assets.logoSmall, (getWidth() - Assets.logoSmall.getWidth()) / 2, 20, Graphics.LEFT | Graphics.TOP);

        // The bar sheet holds five frames across; barFrame, from 1 to 5, selects one, and that
        // frame is centred horizontally.
        Assets.barSheet.draw(g, barFrame,
                            (getWidth() - Assets.barSheet.image.getWidth() / 5) / 2,
                            Assets.barY,
                            Assets.barSheet.image.getHeight(),
                            Assets.barSheet.image.getWidth() / 5);
        
        if (phase == 4 || phase == 2 || phase == 6) {
            String[] sarray = new String[4];
            
            if (phase == 2) {
                sarray[0] = textTable.get(42);
                sarray[1] = new StringBuffer().append(String.valueOf(value1)).append("%").toString();
                sarray[2] = textTable.get(43);
                sarray[3] = new StringBuffer().append(String.valueOf(shownValue2)).append("%").toString();

            } else if (phase == 4) {
                sarray[0] = textTable.get(44);
                sarray[1] = new StringBuffer().append(String.valueOf(value3)).append("C").toString();
                sarray[2] = textTable.get(45);
                sarray[3] = new StringBuffer().append(String.valueOf(shownValue4)).append("%").toString();

            } else if (phase == 6) {
                sarray[0] = textTable.get(46);
                sarray[1] = new StringBuffer().append(String.valueOf(speedPerMin)).append("/MIN").toString();
                sarray[2] = textTable.get(47);
                sarray[3] = new StringBuffer().append(String.valueOf(shownValue6)).append("%").toString();
            }

            int y = Assets.listStartY;

            // Index 2 is skipped, so three strings are drawn, one rowSpacing apart, starting at
            // Assets.listStartY.
            for (int i = 0; i < sarray.length; i++) {
                if (i != 2) {
                    // Strings of 28 characters or more are wrapped at 28, and their lines are
                    // drawn 11 pixels apart, starting 6 pixels above the row.
                    if (sarray[i].length() < 28) {
                        TextRenderer.draw(g, getWidth() / 2, y, 1, Assets.greenFont, 
                        						sarray[i], Assets.greenSpacing, Assets.alphabet, 10);
                    } else {                    
                        String[] values = new String[10];

                        values[0] = sarray[i];
                        String[] lines = wrapText(values, 28, 1);
                        
                        int yy = y - 6;

                        for (int j = 0; j < lineCount; j++) {
                            TextRenderer.draw(g, getWidth() / 2, yy, 1, Assets.greenFont, 
                            						lines[j].trim(), Assets.greenSpacing, Assets.alphabet, 10);
                            yy += 11;
                        }
                    }

                    y += Assets.rowSpacing;
                }
            }
        }
        
        if (phase == 7) {
            TextRenderer.draw(g, getWidth() / 2, Assets.listStartY + Assets.rowSpacing * 3, 1, Assets.whiteFont, 
                                                    new StringBuffer().append(textTable.get(48)).append(" ").append(String.valueOf(shownValue7)).append("%").toString(),
                                                    Assets.whiteSpacing, Assets.alphabet, 15);
        }

        if (phase > 7) {
            g.drawImage(Assets.resultImage, (getWidth() - Assets.resultImage.getWidth()) / 2, Assets.resultY, Graphics.LEFT | Graphics.TOP);

            if (success) {
                TextRenderer.draw(g, getWidth() / 2, Assets.resultTextY, 1, Assets.greenFont, textTable.get(49), Assets.greenSpacing, Assets.alphabet, 10);
            } else {
                TextRenderer.draw(g, getWidth() / 2, Assets.resultTextY, 1, Assets.greenFont, textTable.get(50), Assets.greenSpacing, Assets.alphabet, 10);
            }
        }
        
        // Every 30 ms one counter rises by 1, or, once it has reached its target, phase moves on.
        // The checks run in order within one tick, so a phase reached in a tick is also handled in
        // that tick. From phase 2, shownValue2 counts to value2 and phase jumps to 4, then to 6
        // after value4, to 7 after value6, and to 8 after shownValue7 reaches averageValue, which
        // ends the count and enables the result key.
        if (System.currentTimeMillis() - lastTick >= 30) {
            lastTick = System.currentTimeMillis();

            if (phase == 1) {
                if (shownValue1 < value1) {
                    shownValue1++;
                } else {
                    phase += 2;
                }
            }
            
            if(phase == 2) {
                if (shownValue2 < value2) {
                    shownValue2++;
                } else {
                    phase += 2;
                }
            }

            if (phase == 3) {
                if (shownValue3 < value3) {
                    shownValue3++;
                } else {
                    phase += 1;
                }
            }

            if (phase == 4) {
                if (shownValue4 < value4) {
                    shownValue4++;
                } else {
                    phase += 2;
                }
            }

            if (phase == 5) {
                if (shownValue5 < speedPerMin) {
                    shownValue5++;
                } else {
                    phase += 1;
                }
            }

            if (phase == 6) {
                if (shownValue6 < value6) {
                    shownValue6++;
                } else {
                    phase += 1;
                }
            }
            
            if (phase == 7) {
                if (shownValue7 < averageValue) {
                    shownValue7++;
                } else {
                    phase += 1;
                }
            }
        }
    }
    
    /**
     * Shows the full bar over the empty one, clipped to scrollOffset pixels from its left edge;
     * the clip is then reset so later drawing is not cut off.
     */
    private void drawLoadingBar(Graphics g) {
        g.drawImage(Assets.background, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(Assets.smallWindow, (getWidth() - Assets.smallWindow.getWidth()) / 2, (getHeight() - Assets.smallWindow.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

        TextRenderer.draw(g, getWidth() / 2, (getHeight() - Assets.smallWindow.getHeight()) / 2 + 16, 1, Assets.greenFont, textTable.get(40), Assets.greenSpacing, Assets.alphabet, 10);

        g.drawImage(Assets.barEmpty, 
                    (getWidth() - Assets.barEmpty.getWidth()) / 2, 
                    (getHeight() - Assets.smallWindow.getHeight()) / 2 + Assets.barOffsetY, 
                    Graphics.LEFT | Graphics.TOP);

        g.setClip((getWidth() - Assets.barFull.getWidth()) / 2, 0, scrollOffset, getHeight());

        g.drawImage(Assets.barFull, 
                    (getWidth() - Assets.barFull.getWidth()) / 2, 
                    (getHeight() - Assets.smallWindow.getHeight()) / 2 + Assets.barOffsetY, Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, getWidth(), getHeight());

        // Every 50 ms the revealed width grows by 4 pixels, so a 120-pixel bar takes 30 steps.
        // When it reaches the empty bar's width, new readings are drawn and the result screen
        // begins.
        if (System.currentTimeMillis() - lastTick >= 50) {
            lastTick = System.currentTimeMillis();

            scrollOffset += 4;

            if (scrollOffset >= Assets.barEmpty.getWidth()) {
                scrollOffset = 0;
                
                screenState = 12;
                
                barFrame = randomInRange(1, 5);
                
                value1 = randomInRange(25, 80);
                System.out.println("1 " + value1);
                value2 = randomInRange(25, 80);
                System.out.println("2 " + value2);
                value3 = randomInRange(33, 38);
                value4 = randomInRange(25, 80);
                System.out.println("3 " + value4);
                speedPerMin = randomInRange(40, 140);
                value6 = randomInRange(25, 80);
                System.out.println("4 " + value6);
                
                // Integer division truncates: readings 40, 60 and 71 give 171 / 3 = 57, a success,
                // while 50, 50 and 52 give 50, which is not above 50 and so fails.
                averageValue = (value2 + value4 + value6) / 3;
                
                if(averageValue > 50) {
                    success = true;
                } else {
                    success = false;
                }
                
                // Called only after screenState and success are set, because case 12 picks the
                // green or red result image from success.
                loadImages();
                
                // The count-up starts at phase 2 with every shown counter at zero.
                phase = 2;
                shownValue1 = 0;
                shownValue2 = 0;
                shownValue3 = 0;
                shownValue4 = 0;
                shownValue5 = 0;
                shownValue6 = 0;
                shownValue7 = 0;
            }
        }
    }
    
    /**
     * Returns a value from min to max inclusive: nextInt modulo max + 1 lies between -max and max,
     * and a value below min is drawn again. For 25 to 80 the remainder spans -80 to 80, so 56 of
     * the 161 possible remainders are accepted. The loop ends only when min <= max.
     */
    private static int randomInRange(int min, int max) {
        int randomValue;
        do {
            randomValue = random.nextInt() % (max + 1);
        } while (randomValue < min);

        return randomValue;
    }
    
    /**
     * Shows the scaled title image for 2 seconds, then loads the menu labels and checks the idiom
     * list. With idioms.state equal to 0 it opens the language picker with the first flag centred.
     * Otherwise it takes the first string read as the language resource, loads it and goes
     * straight to the menu.
     */
    private void drawTitle(Graphics graphics) {
        graphics.drawImage(Assets.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        if (System.currentTimeMillis() - lastTick >= 2000) {
            lastTick = System.currentTimeMillis();

            menuTextIds = Assets.menuIds;

            String[] sarray = idioms.read();
            
            if (idioms.state == 0) {
                screenState = 7;
                loadImages();
                
                // The flag is centred only if its image loaded; otherwise flagX keeps its old
                // value.
                if (Assets.flags[0] != null) {
                    Assets.flagX = getWidth() / 2 - Assets.flags[0].getWidth() / 2;
                }
            } else {
                idiomResourcePath = sarray[0];
                loadIdiomFile();
                
                screenState = 2;
                loadImages();
            }
        }
    }

    /**
     * Loads the resource named by idiomResourcePath into textTable, the table every draw method
     * reads its strings from by id; an IOException is ignored.
     */
    private void loadIdiomFile() {
        try {
            InputStream in = this.getClass().getResourceAsStream(idiomResourcePath);
            textTable.load(null, in, 6653, 110);
            in.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * Shows each logo centred for 2 seconds, the first over a fixed fill colour and the rest over
     * white; after the last it switches to the title screen and loads its image.
     */
    private void drawLogo(Graphics g) {
        if (logoIndex == 0) {
            g.setColor(0x00FE802B);
        } else {
            g.setColor(0x00FFFFFF);
        }

        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(Assets.logos[logoIndex],
        		(getWidth() - Assets.logos[logoIndex].getWidth()) / 2,
        		(getHeight() - Assets.logos[logoIndex].getHeight()) / 2,
        		Graphics.LEFT | Graphics.TOP);

        if (System.currentTimeMillis() - lastTick >= 2000) {
            lastTick = System.currentTimeMillis();

            if (logoIndex < Assets.logos.length - 1) {
                logoIndex++;
            } else {
                screenState = 1;
                loadImages();
            }
        }
    }

    /**
     * Draws the picker, then steps the slide animation. The flag is clipped to the band between
     * the two arrows, 4 pixels in from each, so a flag sliding in from the side appears only
     * inside that band.
     */
    private void drawIdiomSelect(Graphics graphics) {
        graphics.drawImage(Assets.windowImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(Assets.logoSmall, (getWidth() - Assets.logoSmall.getWidth()) / 2, 20, Graphics.LEFT | Graphics.TOP);

        int clipX = 4 + Assets.leftArrow.getWidth();
        int clipWidth = getWidth() - Assets.rightArrow.getWidth() - 4 - clipX;

        graphics.setClip(clipX, 0, clipWidth, getHeight());

        graphics.drawImage(Assets.flags[Assets.flagIndex],
        		Assets.flagX, Assets.flagY,
        		Graphics.LEFT | Graphics.TOP);

        graphics.setClip(0, 0, getWidth(), getHeight());

        // The arrows sit at fixed positions, and handleLanguageTap tests taps against the same
        // coordinates, so the two must change together.
        graphics.drawImage(Assets.leftArrow, 
                            20, 
                            130, 
                            Graphics.LEFT | Graphics.TOP);

        graphics.drawImage(Assets.rightArrow, 
                            175, 
                            130, 
                            Graphics.LEFT | Graphics.TOP);

        graphics.drawImage(Assets.okImage, 
                            getWidth() - Assets.okImage.getWidth(), 
                            getHeight() - Assets.okImage.getHeight(), 
                            Graphics.LEFT | Graphics.TOP);

        if (showBackButton) {
            graphics.drawImage(Assets.closeImage, 2, getHeight() - Assets.closeImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        updateSlider();
    }

    /**
     * Stacks one button per entry of menuTextIds from Assets.menuItemY, stepping by the button
     * height plus menuGap, with each label centred on its text row and the arrow beside the
     * selected button. handleMenuTap repeats this geometry to hit-test taps.
     */
    private void drawMenu(Graphics g) {
        g.drawImage(Assets.windowImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        int y = Assets.menuItemY;
        int textY = Assets.menuTextY;
        int x = getWidth() / 2 - Assets.buttonImage.getWidth() / 2;

        for (int i = 0; i < menuTextIds.length; i++) {
            g.drawImage(Assets.buttonImage, x, y, Graphics.LEFT | Graphics.TOP);

            if (menuIndex == i) {
                g.drawImage(Assets.menuArrow,
                		x - Assets.menuArrow.getWidth() - 3,
                		y + 8,
                		Graphics.LEFT | Graphics.TOP);
            }

            TextRenderer.draw(g, 
                    getWidth() / 2, 
                    textY, 
                    1, 
                    Assets.whiteFont, 
                    textTable.get(menuTextIds[i]), 
                    Assets.whiteSpacing, Assets.alphabet,
                    15);

            y += Assets.buttonImage.getHeight() + Assets.menuGap;
            textY += Assets.buttonImage.getHeight() + Assets.menuGap;
        }
    }

    /**
     * Draws the game screen and runs its timers. The hint text shows while holding; otherwise a
     * dark layer and a fixed message cover the screen. Then one of three states applies: the
     * release message after an early release, the start prompt when idle, or the countdown while a
     * hold runs.
     */
    private void drawGame(Graphics g) {
        g.setColor(0x00000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The line and needle sheets hold six frames each, every frame a sixth of the sheet width.
        Assets.lineSheet.draw(g, lineFrame,
                (getWidth() - Assets.lineSheet.image.getWidth() / 6) / 2,
                Assets.lineY,
                Assets.lineSheet.image.getHeight(),
                Assets.lineSheet.image.getWidth() / 6);
        
        g.drawImage(Assets.smallWindow, 0, 0, Graphics.LEFT | Graphics.TOP);

        if (holding) {
            String[] sarray = new String[10];
            sarray[0] = textTable.get(hintId);

            String[] lines = wrapText(sarray, 26, 1);
            int y = 3;

            for (int i = 0; i < lineCount; i++) {
                TextRenderer.draw(g, getWidth() / 2, y, 1, Assets.greenFont, lines[i].trim(), Assets.greenSpacing, Assets.alphabet, 10);
                y += 12;
            }
        } else {
            g.drawImage(Assets.blackLayer, 0, 0, Graphics.LEFT | Graphics.TOP);

            String[] sarray = new String[10];
            sarray[0] = textTable.get(11);

            String[] lines = wrapText(sarray, 26, 1);

            int y = 3;

            for (int i = 0; i < lineCount; i++) {
                TextRenderer.draw(g, getWidth() / 2, y, 1, Assets.greenFont, lines[i].trim(), Assets.greenSpacing, Assets.alphabet,
                        10);
                y += 12;
            }
        }

        Assets.needleSheet.draw(g,
                needleFrame,
                (getWidth() - Assets.needleSheet.image.getWidth() / 6) / 2,
                Assets.needleY,
                Assets.needleSheet.image.getHeight(),
                Assets.needleSheet.image.getWidth() / 6);

        g.drawImage(Assets.processWindow, 0, getHeight() - Assets.processWindow.getHeight(), Graphics.LEFT | Graphics.TOP);

        // Two heart images side by side move left with scrollOffset inside a clip one heart wide,
        // so as one slides out the next fills the window. scrollOffset wraps at minus the heart
        // width, which puts the second copy where the first began.
        g.setClip(Assets.heartX, 0, Assets.heart.getWidth(), getHeight());

        g.drawImage(Assets.heart, 
                Assets.heartX + scrollOffset,
                getHeight() - Assets.processWindow.getHeight() + Assets.heartOffsetY,
                Graphics.LEFT | Graphics.TOP);

        g.drawImage(Assets.heart, 
                Assets.heartX + Assets.heart.getWidth() + scrollOffset,
                getHeight() - Assets.processWindow.getHeight() + Assets.heartOffsetY,
                Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, getWidth(), getHeight());

        if (showReleaseMessage) {
            g.drawImage(Assets.blackLayer, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(Assets.arrow, (getWidth() - Assets.arrow.getWidth()) / 2, Assets.arrowY, Graphics.LEFT | Graphics.TOP);

            String[] sarray = new String[10];
            sarray[0] = textTable.get(10);

            String[] lines = wrapText(sarray, 26, 1);

            int y = Assets.releaseTextY;

            for (int i = 0; i < lineCount; i++) {
                TextRenderer.draw(g, getWidth() / 2,
                        y,
                        1,
                        Assets.greenFont,
                        lines[i].trim(),
                        Assets.greenSpacing,
                        Assets.alphabet,
                        10);
                y += 10;
            }

            if (System.currentTimeMillis() - lastBlinkTick >= 400) {
                lastBlinkTick = System.currentTimeMillis();
                // Toggling the arrow's y every 400 ms moves it between two rows.
                Assets.arrowY = (Assets.blinkOn == Assets.arrowY) ? Assets.blinkOff : Assets.blinkOn;
            }
        } else if (!holding && !gameActive) {
            g.drawImage(Assets.arrow, (getWidth() - Assets.arrow.getWidth()) / 2, Assets.arrowY, Graphics.LEFT | Graphics.TOP);

            String[] sarray = new String[10];
            sarray[0] = textTable.get(9);

            String[] lines = wrapText(sarray, 26, 1);

            int y = Assets.promptY;

            for (int i = 0; i < lineCount; i++) {
                TextRenderer.draw(g, getWidth() / 2, y, 1, Assets.greenFont, lines[i].trim(), Assets.greenSpacing, Assets.alphabet,
                        10);

                y += 10;
            }

            if (System.currentTimeMillis() - lastBlinkTick >= 400) {
                lastBlinkTick = System.currentTimeMillis();
                Assets.arrowY = (Assets.blinkOn == Assets.arrowY) ? Assets.blinkOff : Assets.blinkOn;
            }
        } else {
            // Each second of a hold takes one from countdown; at 0 it returns to 5 and the round
            // advances. Rounds 2 to 4 each get a new hint, and the fifth ends the game, so a hold
            // from round 1 reaches the loading bar after 4 rounds of 5 seconds, 20 seconds in all.
            // A release does not reset countdown or countdownPhase, so the next hold continues
            // from there.
            if (System.currentTimeMillis() - lastTimerTick >= 1000) {
                lastTimerTick = System.currentTimeMillis();
                countdown--;

                if (countdown == 0) {
                    countdown = 5;
                    countdownPhase++;

                    if (countdownPhase == 5) {
                        if (holding) {
                        	// The game flags and sprite frames are reset before leaving, so the
                        	// game screen starts idle next time.
                        	screenState = 8;
                        	loadImages();
                        	
                            gameActive = false;
                            showReleaseMessage = false;
                            holding = false;
                            
                            countdownPhase = 1;
                            lineFrame = 1;
                            needleFrame = 1;
                        }
                    } else {
                        hintId = randomInRange(13, 39);
                    }
                }
            }
        }

        if (holding) {
            g.drawImage(Assets.redDot, Assets.redDotX,
                    getHeight() - Assets.processWindow.getHeight() + Assets.redDotOffsetY,
                    Graphics.LEFT | Graphics.TOP);

            TextRenderer.draw(g, Assets.temperatureX, getHeight() - Assets.processWindow.getHeight() + Assets.temperatureY, 1, Assets.whiteFont,
                    new StringBuffer().append(String.valueOf(temperature)).append(" C").toString(),
                    Assets.whiteSpacing, Assets.alphabet, 15);
        }

        // The temperature changes every 140 ms whether or not the key is held, but it is drawn
        // only while holding.
        if (System.currentTimeMillis() - lastTemperatureTick >= 140) {
            lastTemperatureTick = System.currentTimeMillis();
            temperature = randomInRange(33, 38);
        }

        // The heart strip moves only while holding, 6 pixels per 30 ms tick.
        if (System.currentTimeMillis() - lastScrollTick >= 30) {
            lastScrollTick = System.currentTimeMillis();

            if (holding) {
                scrollOffset -= 6;

                if (scrollOffset <= -Assets.heart.getWidth()) {
                    scrollOffset = 0;
                }
            }
        }

        // While holding, both sprites advance a frame every 200 ms. The needle cycles 1 to 6,
        // while the line runs 1 to 6 once and then loops over 3 to 6, so line frames 1 and 2
        // appear only after a reset to 1.
        if (System.currentTimeMillis() - lastTick >= 200) {
            lastTick = System.currentTimeMillis();

            if (holding) {
                lineFrame++;
                needleFrame++;

                if (lineFrame > 6) {
                    lineFrame = 3;
                }

                if (needleFrame > 6) {
                    needleFrame = 1;
                }
            }
        }
    }

    /**
     * Draws each line of Assets.creditLines 14 pixels apart from creditsY, with the OK image in
     * the bottom-right corner that handleCornerTap tests.
     */
    private void drawCredits(Graphics graphics) {
        graphics.drawImage(Assets.windowImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        int y = Assets.creditsY;

        for (int i = 0; i < Assets.creditLines.length; i++) {
            TextRenderer.draw(graphics, getWidth() / 2, y, 1, Assets.greenFont, Assets.creditLines[i], Assets.greenSpacing, Assets.alphabet,
                    10);
            y += 14;
        }

        graphics.drawImage(Assets.okImage, 
                getWidth() - Assets.okImage.getWidth(), 
                getHeight() - Assets.okImage.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Splits alternatives[0] to alternatives[partCount - 1] into lines of at most maxCharsPerLine
     * characters and stores the count in lineCount. A chunk that ends in a space is kept whole;
     * otherwise it is cut at its last space and padded back to full width. Example with width 10
     * and "hello world again": the chunk "hello worl" is cut to "hello", the next chunk " world
     * aga" becomes "world", and the remainder "again" becomes the third line, so lineCount is 3.
     */
    private String[] wrapText(String[] alternatives, int maxCharsPerLine, int partCount) {
        // Room for 100 lines across all parts; padded lines end in spaces, so callers trim each
        // line before drawing.
        String[] lines = new String[100];

        int lineIndex = 0;
        int offset = 0;

        int startIndex = 0;
        int endIndex = 0;

        for (byte part = 0; part < partCount; part++) {
            offset = 0;
            startIndex = 0;
            endIndex = maxCharsPerLine;

            // Number of full-width chunks; the text after the last of them becomes one more line
            // after the loop, even when that text is empty.
            int numLines = alternatives[part].length() / maxCharsPerLine;

            for (int j = 0; j < numLines; j++) {
                lines[lineIndex] = alternatives[part].substring(startIndex, endIndex);

                if (lines[lineIndex].charAt(maxCharsPerLine - 1) != ' ') {
                    // Search backwards for a space
                    for (int k = maxCharsPerLine - 1; k > 0; k--) {
                        if (lines[lineIndex].charAt(k) == ' ') {
                            lines[lineIndex] = lines[lineIndex].substring(0, k);

                            // Pad with spaces
                            for (byte p = 0; p < maxCharsPerLine - k; p++) {
                                lines[lineIndex] = new StringBuffer().append(lines[lineIndex]).append(" ").toString();
                            }

                            // The next chunk starts at the space that was cut at, so it begins
                            // with that space, which the leading-space trim then removes.
                            startIndex += k;
                            endIndex = startIndex + maxCharsPerLine;
                            offset += (maxCharsPerLine - k);

                            // Each cut leaves the unused width to be carried into later chunks, so
                            // the chunk count is recomputed from the length plus all shifts: in
                            // the example, 17 + 5 gives 2 chunks instead of 1.
                            numLines = (alternatives[part].length() + offset) / maxCharsPerLine;
                            break;
                        }
                    }

                } else {
                    startIndex = endIndex;
                    endIndex += maxCharsPerLine;
                }

                // Trim leading spaces
                int leadingSpaces = 0;
                while (lines[lineIndex].charAt(leadingSpaces) == ' ') {
                    leadingSpaces++;
                }

                lines[lineIndex] = lines[lineIndex].substring(leadingSpaces, maxCharsPerLine);
                lineIndex++;
            }

            // This equals startIndex after the last chunk, where the remainder begins; for text
            // shorter than one width no chunk is taken and the whole text becomes the single line.
            startIndex = endIndex - maxCharsPerLine;
            endIndex = alternatives[part].length();
            lines[lineIndex] = alternatives[part].substring(startIndex, endIndex);

            lineIndex++;
        }

        lineCount = lineIndex;
        return lines;
    }

    /**
     * Wraps help text 8 at 26 characters and draws helpVisibleLines lines from helpScroll, 12
     * pixels apart; the down arrow shows while lines remain below the window. The lineCount it
     * leaves is the bound handleHelpKey uses for scrolling.
     */
    private void drawHelp(Graphics g) {
        g.drawImage(Assets.windowImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        int y = Assets.helpTextY;
        int lineHeight = 12;

        String[] sarray = new String[10];
        sarray[0] = textTable.get(8);

        String[] lines = wrapText(sarray, 26, 1);

        // Assumes the wrapped text has at least helpVisibleLines lines, since the entries past
        // lineCount are null.
        for (int i = Assets.helpScroll; i < Assets.helpVisibleLines + Assets.helpScroll; i++) {
            TextRenderer.draw(g, getWidth() / 2, y, 1, Assets.greenFont, lines[i].trim(), Assets.greenSpacing, Assets.alphabet, 10);
            y += lineHeight;
        }

        if (Assets.helpScroll + Assets.helpVisibleLines != lineCount) {
            g.drawImage(Assets.helpArrow, getWidth() / 2 - Assets.helpArrow.getWidth() / 2,
                    getHeight() - Assets.okImage.getHeight() - Assets.helpArrowOffset,
                    Graphics.LEFT | Graphics.TOP);
        }

        g.drawImage(Assets.okImage, getWidth() - Assets.okImage.getWidth(), getHeight() - Assets.okImage.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Routes a key to the handler for the current screen; the logo and title screens ignore keys,
     * and credits and help share one handler. getGameAction can throw for codes with no key
     * mapping, in which case action stays 0, the value isSelectKey and isBackKey test for many raw
     * codes. Taps call this method with key codes so touch reuses the same paths.
     */
    public final void keyPressed(int keyCode) {
        int action = 0;

        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }

        switch (screenState) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                handleMainMenuKey(keyCode, action);
                break;
            case 7:
                handleLanguageKey(keyCode, action);
                break;
            case 10:
                handleGameKey(keyCode, action);
                break;
            case 5:
                handleHelpKey(keyCode, action);
                break;
            case 6:
                handleHelpKey(keyCode, action);
                break;

            case 12:
            	handleResultKey(keyCode, action);
            	
            break;
        }
    }

    /**
     * Every 20 ms moves the flag 40 pixels toward the centred position for the current flag,
     * clamping it there and clearing the direction flag on arrival. On a 240-pixel canvas with a
     * 100-pixel flag the centre is 70, so a forward slide from -135 passes -95, -55, -15, 25 and
     * 65, then clamps from 105 to 70.
     */
    private void updateSlider() {
        if (System.currentTimeMillis() - lastTick >= 20) {
            lastTick = System.currentTimeMillis();

            if (Assets.movingForward) {
                Assets.flagX += 40;
                if (Assets.flagX > (getWidth() - Assets.flags[Assets.flagIndex].getWidth()) / 2) {
                    Assets.flagX = (getWidth() - Assets.flags[Assets.flagIndex].getWidth()) / 2;
                    Assets.movingForward = false;
                }
            } else if (Assets.movingBack) {
                Assets.flagX -= 40;
                if (Assets.flagX < (getWidth() - Assets.flags[Assets.flagIndex].getWidth()) / 2) {
                    Assets.flagX = (getWidth() - Assets.flags[Assets.flagIndex].getWidth()) / 2;
                    Assets.movingBack = false;
                }
            }
        }
    }

    /**
     * Back returns to the menu only when the picker was opened from it. Select maps flagIndex to a
     * language resource, loads it, passes the path to idioms.add and loads the menu images;
     * screenState is set to 2 first so loadImages loads the menu set. Left and right change the
     * flag only when no slide is running.
     */
    private void handleLanguageKey(int keyCode, int action) {
        if (isBackKey(keyCode, action)) {
            if (showBackButton) {
            	screenState = 2;
                loadImages();
            }
            return;
        }

        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || isSelectKey(keyCode, action)) {
            screenState = 2;

            idioms.reset();

            switch (Assets.flagIndex) {
                case 0:
                    idiomResourcePath = "/unicode_es.txt";
                    break;
                case 1:
                    idiomResourcePath = "/unicode_it.txt";
                    break;
                case 2:
                    idiomResourcePath = "/unicode_al.txt";
                    break;
                case 3:
                    idiomResourcePath = "/unicode_fr.txt";
                    break;
                case 4:
                    idiomResourcePath = "/unicode_en.txt";
                    break;
                case 5:
                    idiomResourcePath = "/unicode_ru.txt";
                    break;
                case 6:
                    idiomResourcePath = "/unicode_pl.txt";
                    break;
                case 7:
                    idiomResourcePath = "/unicode_cz.txt";
                    break;
            }

            loadIdiomFile();

            idioms.add(idiomResourcePath);
            loadImages();

        } else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            // The new flag starts at x 354 and slides left to the centre; flagIndex wraps from 0
            // to 6.
            if (!Assets.movingForward && !Assets.movingBack) {
                Assets.flagIndex--;
                if (Assets.flagIndex < 0) {
                    Assets.flagIndex = 6;
                }
                Assets.flagX = 354;
                Assets.movingBack = true;
            }
        } else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            // Mirror of LEFT: the flag starts at -135 and slides right, and flagIndex wraps from 6
            // to 0.
            if (!Assets.movingForward && !Assets.movingBack) {
                Assets.flagIndex++;
                if (Assets.flagIndex > 6) {
                    Assets.flagIndex = 0;
                }
                Assets.flagX = -135;
                Assets.movingForward = true;
            }
        }
    }

    /**
     * Serves both help and credits. Select returns to the menu without calling loadImages, which
     * works because help and credits are entered from the menu without a reload and draw with the
     * images it loaded. Up and down keep helpScroll between 0 and lineCount minus
     * helpVisibleLines; for example, 12 lines with 5 visible allow offsets 0 to 7.
     */
    private void handleHelpKey(int keyCode, int action) {
        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || isSelectKey(keyCode, action)) {
            screenState = 2;

        } else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            if (Assets.helpScroll - 1 >= 0) {
                Assets.helpScroll--;
            }
        } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            if (Assets.helpScroll + Assets.helpVisibleLines + 1 <= lineCount) {
                Assets.helpScroll++;
            }
        }
    }

    /**
     * Ignored until phase passes 7, when the verdict is on screen; then it returns to the menu and
     * marks the game as held and active with a fresh timer base.
     */
    private void handleResultKey(int keyCode, int action) {
        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            if(phase > 7) {
            	screenState = 2;
                loadImages();
                
                holding = true;
                gameActive = true;
                showReleaseMessage = false;
                
                lastTimerTick = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Starts a hold only when none is active, hiding the release message and restarting the
     * one-second timer base; keyReleased ends the hold.
     */
    private void handleGameKey(int keyCode, int action) {
        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            if (!gameActive) {
                holding = true;
                gameActive = true;
                showReleaseMessage = false;
                lastTimerTick = System.currentTimeMillis();
            }
        } 
    }

    /**
     * Select acts on menuIndex: Start resets the game state and picks a first hint, Language opens
     * the picker with a way back, Help resets the scroll, Credits shows the credits, and Quit sets
     * exitRequested for the run loop. Help and credits keep the menu images, so no loadImages call
     * is made for them. Up and down move menuIndex within menuTextIds without wrapping.
     */
    private void handleMainMenuKey(int keyCode, int action) {
        if (isBackKey(keyCode, action)) {
            return;
        }

        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            switch (screenState) {
                case 2:
                    switch (menuIndex) {
                        case 0: // Start
                        	screenState = 10;
                        	loadImages();
                            
                        	hintId = randomInRange(13, 39);
                        	
                            holding = false;
                            gameActive = false;
                            showReleaseMessage = false;
                            
                            countdownPhase = 1;
                            lineFrame = 1;
                            needleFrame = 1;
                            
                            break;
                        case 1: // Language
                            showBackButton = true;
                            
                            screenState = 7;
                            loadImages();
                            
                            if (Assets.flags[0] != null) {
                                Assets.flagX = getWidth() / 2 - Assets.flags[0].getWidth() / 2;
                            }
                            
                            break;
                        case 2: // Help
                            Assets.helpScroll = 0;
                            screenState = 6;
                            break;
                        case 3: // Credits
                            screenState = 5;
                            break;
                        case 4: // Quit
                            exitRequested = true;
                            break;
                    }
                    break;

                default:
                    break;
            }
            return;
        }

        if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            if (menuIndex - 1 >= 0) {
                menuIndex--;
            }
        } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            if (menuIndex + 1 <= menuTextIds.length - 1) {
                menuIndex++;
            }
        }
    }

    /**
     * Turns taps into the key events the key handlers already handle, so touch and keys share one
     * path; on the result screen any tap acts as select.
     */
    public final void pointerPressed(int x, int y) {
        switch (screenState) {
            case 2:
                handleMenuTap(x, y);
                break;
            case 7:
                handleLanguageTap(x, y);
                break;
            case 6:
            case 5:
                handleCornerTap(x, y);
                break;
            case 10:
                handleBottomTap(x, y);
                break;
            case 12:
                keyPressed(Canvas.KEY_NUM5);
            	break;
        }
    }

    /**
     * Accepts taps within 40 pixels either side of the centre and inside the bottom process
     * window, and treats them as the select key, which starts a hold.
     */
    private void handleBottomTap(int x, int y) {
        int centerX = getWidth() / 2;
        int startY = getHeight() - Assets.processWindow.getHeight();

        if (x >= centerX - 40 && 
               x <= centerX + 40 && 
               y >= startY && 
               y <= getHeight()) {
        	
        	keyPressed(Canvas.KEY_NUM5);
        }
    }

    /**
     * Regions are tested in order, so the OK corner wins over anything beneath it. The close
     * image's area sends -21, a code isBackKey accepts when the action is 0. The arrow boxes use
     * the fixed positions drawIdiomSelect draws the arrows at.
     */
    private void handleLanguageTap(int x, int y) {
        if (x >= getWidth() - Assets.okImage.getWidth() && y >= getHeight() - Assets.okImage.getHeight()) {
            keyPressed(Canvas.KEY_NUM5);
        } else if (x >= 0 && x <= Assets.closeImage.getWidth() && y >= getHeight() - Assets.okImage.getHeight()) {
            keyPressed(-21);
        } else if (x >= Assets.flagX && x <= Assets.flagX + Assets.flags[Assets.flagIndex].getWidth() && y >= Assets.flagY && y <= Assets.flagY + Assets.flags[Assets.flagIndex].getHeight()) {
            keyPressed(Canvas.KEY_NUM5);
        } else if (x >= 20 && x <= 20 + Assets.leftArrow.getWidth() && y >= 130 && y <= 130 + Assets.leftArrow.getHeight()) {
            keyPressed(Canvas.KEY_NUM4);
        } else if (x >= 175 && x <= 175 + Assets.leftArrow.getWidth() && y >= 130 && y <= 130 + Assets.leftArrow.getHeight()) {
            keyPressed(Canvas.KEY_NUM6);
        }
    }

    /**
     * Only the OK image in the bottom-right corner reacts; it acts as select, which returns to the
     * menu.
     */
    private void handleCornerTap(int x, int y) {
        if (x >= getWidth() - Assets.okImage.getWidth() && y >= getHeight() - Assets.okImage.getHeight()) {
            keyPressed(Canvas.KEY_NUM5);
        }
    }

    /**
     * The first button whose box contains the tap becomes selected and is activated as if the
     * select key were pressed.
     */
    private void handleMenuTap(int x, int y) {
        int itemY = Assets.menuItemY;
        int itemX = getWidth() / 2 - Assets.buttonImage.getWidth() / 2;

        for (int i = 0; i < menuTextIds.length; i++) {
            if (x >= itemX && 
                x <= itemX + Assets.buttonImage.getWidth() && 
                y >= itemY && 
                y <= itemY + Assets.buttonImage.getHeight()) {

                menuIndex = i;
                keyPressed(Canvas.KEY_NUM5);
                return;
            }
            itemY += Assets.buttonImage.getHeight() + Assets.menuGap;
        }
    }

    /**
     * Only the game screen reacts: ending a hold clears holding and gameActive and raises the
     * release message, which drawGame then shows instead of the countdown.
     */
    public final void keyReleased(int keyCode) {
        try {
            getGameAction(keyCode);
        } catch (Exception e) {
        }

        switch (screenState) {
            case 10:
                if (holding) {
                    holding = false;
                    gameActive = false;
                    showReleaseMessage = true;
                }
                break;
        }
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Lifting a finger on the game screen ends a hold the same way a key release does.
     */
    public final void pointerReleased(int x, int y) {
        switch (screenState) {
            case 10:
                keyReleased(Canvas.KEY_NUM5);
                break;
        }
    }

    /**
     * Nearest-neighbour scaling: each target pixel copies the source pixel at x * srcWidth / width
     * and y * srcHeight / height. Scaling 120 pixels to 240, targets 0 and 1 read source 0, and
     * targets 2 and 3 read source 1. The result keeps the source's alpha, and both pixel arrays
     * are in memory at once.
     */
    private static Image scaleImage(Image source, int width, int height) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        int[] srcPixels = new int[srcWidth * srcHeight];
        source.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);

        int[] dstPixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int srcY = y * srcHeight / height;
            for (int x = 0; x < width; x++) {
                int srcX = x * srcWidth / width;
                dstPixels[width * y + x] = srcPixels[srcWidth * srcY + srcX];
            }
        }

        return Image.createRGBImage(dstPixels, width, height, true);
    }

    /**
     * Matches a fixed set of raw key codes, each only for certain getGameAction results: most
     * require 0, -7 also matches with Integer.MIN_VALUE or FIRE, -4 also with FIRE, and 112
     * matches with any action.
     */
    private static boolean isSelectKey(int keyCode, int action) {
        return (action == 0 && keyCode == -22)
                || ((action == Integer.MIN_VALUE || action == 0) && keyCode == -7)
                || ((action == Canvas.FIRE || action == 0) && keyCode == -4)
                || (action == 0 && keyCode == 57346)
                || (action == Canvas.FIRE && keyCode == -7)
                || (action == 0 && keyCode == 22)
                || (action == 0 && keyCode == -203)
                || keyCode == 112;
    }

    /**
     * Same shape as isSelectKey with its own codes: -6 also matches with Integer.MIN_VALUE or
     * FIRE, -1 also with FIRE, and 113 matches with any action.
     */
    private static boolean isBackKey(int keyCode, int action) {
        return (action == 0 && keyCode == -21)
                || ((action == Integer.MIN_VALUE || action == 0) && keyCode == -6)
                || ((action == Canvas.FIRE || action == 0) && keyCode == -1)
                || (action == 0 && keyCode == 57345)
                || (action == Canvas.FIRE && keyCode == -6)
                || (action == 0 && keyCode == 21)
                || (action == 0 && keyCode == -202)
                || keyCode == 113;
    }
}
