import javax.microedition.lcdui.Image;

/**
 * The images, fonts and texts that GameCanvas loads, the state of its language slider, help
 * scroll and blinking arrow, and the layout of every screen on a 240 x 320 display.
 */
public final class Assets {

    public static Image[] logos = new Image[2];
    public static Image titleImage;
    public static Image windowImage;
    public static Image background;
    public static Image logoSmall;
    public static Image buttonImage;
    public static Image okImage;
    public static Image closeImage;
    public static Image helpArrow;
    public static Image menuArrow;
    public static Image leftArrow;
    public static Image rightArrow;
    public static Image barEmpty;
    public static Image barFull;
    public static Image smallWindow;
    public static Image processWindow;
    public static Image heart;
    public static Image redDot;
    public static Image arrow;
    public static Image blackLayer;
    public static Image resultImage;

    // One flag a language, in the order of GameCanvas.handleLanguageKey.
    public static Image[] flags = new Image[7];

    public static SpriteSheet lineSheet;
    public static SpriteSheet needleSheet;
    public static SpriteSheet barSheet;

    // Bitmap fonts: 26 cells a row, cells 15 px high in the white one and 10 px in the green one.
    public static Image whiteFont;
    public static Image greenFont;
    public static int whiteSpacing = 11;
    public static int greenSpacing = 8;

    /**
     * The characters of the fonts' cells, row by row; filled by GameCanvas.loadAlphabet.
     */
    public static char[][] alphabet;

    // Text ids of the menu items Start, Language, Help, Credits and Quit.
    public static int[] menuIds = { 3, 4, 5, 6, 7 };

    public static String[] creditLines = {
        "CREDITS",
        "Code and design",
        "Graphics",
        "Texts in seven languages",
        "Version 1.0",
        "Thanks for playing"
    };

    // Language slider
    public static int flagIndex = 0;
    public static int flagX = 0;
    public static int flagY = 120;
    public static boolean movingForward = false;
    public static boolean movingBack = false;

    // Help
    public static int helpScroll = 0;
    public static int helpVisibleLines = 12;
    public static int helpTextY = 60;
    public static int helpArrowOffset = 20;

    // The blinking arrow's y moves between blinkOn and blinkOff.
    public static int blinkOn = 212;
    public static int blinkOff = 218;
    public static int arrowY = blinkOn;

    // Menu: five 32 px buttons from menuItemY, menuGap apart.
    public static int menuItemY = 90;
    public static int menuTextY = 98;
    public static int menuGap = 8;

    // Credits
    public static int creditsY = 90;

    // Loading bar, below the top of the centred small window.
    public static int barOffsetY = 28;

    // Result
    public static int barY = 70;
    public static int listStartY = 110;
    public static int rowSpacing = 30;
    public static int resultY = 110;
    public static int resultTextY = 230;

    // Game: the line and the needle, then the bottom window with the hearts, the red dot and the
    // temperature (offsets from the bottom window's top).
    public static int lineY = 50;
    public static int needleY = 110;
    public static int promptY = 176;
    public static int releaseTextY = 176;
    public static int heartX = 20;
    public static int heartOffsetY = 25;
    public static int redDotX = 105;
    public static int redDotOffsetY = 35;
    public static int temperatureX = 180;
    public static int temperatureY = 32;
}
