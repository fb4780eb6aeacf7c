/*
 * Drives the game through Phone, which starts Main in MicroEmulator's headless 240 x 320 device,
 * sends keys and taps through the event queue and runs paints on the event thread. Phone.skip
 * clears every time gate before a paint, so timed screens and animations advance one step per
 * paint without real waiting. Assets fields are static and outlive each test in the VM;
 * Phone.start resets only the slider fields. Each test first reaches the language screen
 * (screenState 7) or the menu (2), then acts and asserts on screenState, canvas fields, Assets and
 * painted pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of the game as a user drives them in MicroEmulator's headless 240x320 device, then the
 * rules they rest on.
 */
public class GameCanvasTest {

    /**
     * Indexed as Assets.flagIndex, so each path is the file that choosing that flag should load.
     */
    private static final String[] LANGUAGE_FILES = { "/unicode_es.txt", "/unicode_it.txt", "/unicode_al.txt",
        "/unicode_fr.txt", "/unicode_en.txt", "/unicode_ru.txt", "/unicode_pl.txt" };

    private static final int ENGLISH = 4;

    /**
     * Each test sets it and restart replaces it; stopGame stops whichever Phone it holds last.
     */
    private Phone phone;

    @After
    public void stopGame() throws InterruptedException {
        // Null when Phone.start threw, because JUnit makes a fresh instance for each test.
        if (phone != null) {
            phone.stop();
        }
    }

    private GameCanvas startAtLanguageScreen() {
        phone = Phone.start();
        // Logo and title go by in at most 2000 gate-free paints; skipUntil fails beyond that.
        phone.skipUntil(() -> phone.canvas.screenState == 7);
        return phone.canvas;
    }

    private GameCanvas startAtMenu() {
        phone = Phone.start();
        phone.toMenu(ENGLISH);
        return phone.canvas;
    }

    /** Start from the menu, then FIRE held until the analysis screen. */
    private void holdUntilTheAnalysis(GameCanvas canvas) {
        // The first FIRE opens Start from menu index 0 (screen 10); the second begins holding, and
        // with no release the rounds run through to screen 8.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.skipUntil(() -> canvas.screenState == 8);
    }

    @Test
    public void startShowsBothLogosTheTitleAndOnAFirstStartTheLanguageScreen() {
        phone = Phone.start();
        GameCanvas canvas = phone.canvas;
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());

        phone.paint();
        assertEquals(0, canvas.screenState);
        // Corner colours tell the two logos apart, since screenState stays 0 across both.
        assertEquals(0xFE802B, phone.pixel(0, 0));
        phone.skipUntil(() -> canvas.logoIndex == 1);
        phone.paint();
        assertEquals("each logo stays 2 s", 0, canvas.screenState);
        assertEquals(0xFFFFFF, phone.pixel(0, 0));
        phone.skipUntil(() -> canvas.screenState != 0);
        assertEquals(1, canvas.screenState);
        phone.skipUntil(() -> canvas.screenState != 1);
        assertEquals(7, canvas.screenState);
    }

    @Test
    public void theFlagChosenOnTheSliderIsStoredAndOpensTheMenuInItsLanguage() {
        GameCanvas canvas = startAtLanguageScreen();
        phone.press(Phone.RIGHT);
        // flagIndex changes at the key press; the slide then runs over paints while movingForward
        // is set and ends with flagX at 70.
        assertEquals(1, Assets.flagIndex);
        phone.skipUntil(() -> !Assets.movingForward);
        assertEquals(70, Assets.flagX);

        // The tap near the centre, below Assets.flagY 120, chooses the shown flag, which is index
        // 1, Italian.
        phone.tap(120, 150);
        assertEquals(2, canvas.screenState);
        assertEquals("/unicode_it.txt", canvas.idiomResourcePath);
        assertEquals("Inizia", canvas.textTable.get(canvas.menuTextIds[0]));
        // The choice must reach the record store named from gameName, so a later start can read it
        // back.
        assertEquals("/unicode_it.txt", new IdiomList("Bd_Idioms" + canvas.gameName).read()[0]);
    }

    @Test
    public void theMenuShowsFiveItemsItsArrowStopsAtBothEndsAndFireOpensTheItem() {
        GameCanvas canvas = startAtMenu();
        phone.paint();
        String[] items = new String[5];
        for (int i = 0; i < 5; i++) {
            items[i] = canvas.textTable.get(canvas.menuTextIds[i]);
        }
        assertEquals("Start Language Help Credits Quit", String.join(" ", items));

        // Six presses, one more than the five items need, check that the index stops at 4;
        // KEY_NUM2 and KEY_NUM8 then act as up and down.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(4, canvas.menuIndex);
        for (int i = 0; i < 6; i++) {
            phone.press(Canvas.KEY_NUM2);
        }
        assertEquals(0, canvas.menuIndex);
        // Two downs reach index 2, Help, and KEY_NUM5 opens it like FIRE, giving screen 6.
        phone.press(Canvas.KEY_NUM8);
        phone.press(Canvas.KEY_NUM8);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(6, canvas.screenState);
    }

    @Test
    public void holdingRunsTheTestReleasingPausesItAndFourRoundsLeadToTheAnalysis() {
        GameCanvas canvas = startAtMenu();
        phone.press(Phone.FIRE);
        assertEquals(10, canvas.screenState);
        // One paint with the gates passed starts the countdown at 5 while nothing is held yet.
        phone.skip(1);
        assertFalse(canvas.holding);
        assertEquals(5, canvas.countdown);

        phone.press(Phone.FIRE);
        phone.skipUntil(() -> canvas.countdownPhase == 2);
        assertTrue(canvas.holding);
        assertTrue(canvas.hintId >= 13 && canvas.hintId <= 39);
        assertTrue(canvas.temperature >= 33 && canvas.temperature <= 38);
        assertTrue(canvas.lineFrame > 1);

        phone.release(Phone.FIRE);
        assertTrue(canvas.showReleaseMessage);
        int countdown = canvas.countdown;
        // Twenty gate-free paints leave countdown and phase unchanged, so a release pauses the
        // round.
        phone.skip(20);
        assertEquals(countdown, canvas.countdown);
        assertEquals(2, canvas.countdownPhase);

        // A tap low on the screen resumes holding, as a FIRE press would.
        phone.tap(120, 300);
        assertTrue(canvas.holding);
        phone.skipUntil(() -> canvas.screenState != 10);
        assertEquals(8, canvas.screenState);
    }

    @Test
    public void theAnalysisBarFillsThenTheResultGetsFreshValuesAndItsVerdict() {
        GameCanvas canvas = startAtMenu();
        holdUntilTheAnalysis(canvas);

        phone.skipUntil(() -> canvas.scrollOffset >= 60);
        phone.paint();
        // With scrollOffset at 60 or more, x 100 is already green and x 175 still grey, so the bar
        // fills from its left end.
        assertEquals("filled from the bar's left", 0x76FF03, phone.pixel(100, 165));
        assertEquals(0x9E9E9E, phone.pixel(175, 165));

        phone.skipUntil(() -> canvas.screenState == 12);
        assertEquals(2, canvas.phase);
        int[] percentages = { canvas.value1, canvas.value2, canvas.value4, canvas.value6 };
        for (int i = 0; i < percentages.length; i++) {
            assertTrue(percentages[i] >= 25 && percentages[i] <= 80);
        }
        assertTrue(canvas.value3 >= 33 && canvas.value3 <= 38);
        assertTrue(canvas.speedPerMin >= 40 && canvas.speedPerMin <= 140);
        assertTrue(canvas.barFrame >= 1 && canvas.barFrame <= 5);
        // Integer mean of three values, value1 excluded: 70, 50 and 61 give 181 / 3 = 60, above
        // 50, so success.
        assertEquals((canvas.value2 + canvas.value4 + canvas.value6) / 3, canvas.averageValue);
        assertEquals(canvas.averageValue > 50, canvas.success);
    }

    @Test
    public void theResultCountsUpShowsItsColourAndReturnsToTheMenuOnlyWhenDone() {
        GameCanvas canvas = startAtMenu();
        holdUntilTheAnalysis(canvas);
        phone.skipUntil(() -> canvas.screenState == 12);

        // After one paint the displayed value has started counting but is below its target, and
        // FIRE is ignored.
        phone.skip(1);
        assertTrue(canvas.shownValue2 >= 1 && canvas.shownValue2 < canvas.value2);
        phone.press(Phone.FIRE);
        assertEquals("counting is not done", 12, canvas.screenState);

        // Past phase 7 every displayed value equals its target, the average included.
        phone.skipUntil(() -> canvas.phase > 7);
        assertEquals(canvas.value2, canvas.shownValue2);
        assertEquals(canvas.value6, canvas.shownValue6);
        assertEquals(canvas.averageValue, canvas.shownValue7);
        phone.paint();
        assertEquals(canvas.success ? 0x00C853 : 0xD50000, phone.pixel(120, 160));

        phone.tap(10, 10);
        assertEquals(2, canvas.screenState);
    }

    @Test
    public void helpScrollsWithinItsLinesShowsTheArrowWhileMoreIsBelowAndReturns() {
        GameCanvas canvas = startAtMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(6, canvas.screenState);
        phone.paint();
        // More lines than the 12 visible, so the arrow is drawn at 120, 275.
        assertTrue(canvas.lineCount > Assets.helpVisibleLines);
        assertEquals("arrow", 0xFFEB3B, phone.pixel(120, 275));

        phone.press(Phone.UP);
        assertEquals(0, Assets.helpScroll);
        // lineCount presses are more than enough; the scroll stops at lineCount - 12, for example
        // 8 with 20 lines, and then the arrow is gone.
        for (int i = 0; i < canvas.lineCount; i++) {
            phone.press(Canvas.KEY_NUM8);
        }
        assertEquals(canvas.lineCount - Assets.helpVisibleLines, Assets.helpScroll);
        phone.paint();
        assertNotEquals(0xFFEB3B, phone.pixel(120, 275));
        phone.press(Canvas.KEY_NUM2);
        assertEquals(canvas.lineCount - Assets.helpVisibleLines - 1, Assets.helpScroll);

        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, canvas.screenState);
    }

    @Test
    public void creditsOpenFromTheirButtonAndOkReturnsToTheMenu() {
        GameCanvas canvas = startAtMenu();
        // Buttons are 32 px high from y 90 and 40 px apart, so the fourth, Credits, spans y 210 to
        // 242 and y 220 hits it.
        phone.tap(120, 220);
        assertEquals(5, canvas.screenState);
        phone.paint();
        phone.tap(230, 310);
        assertEquals(2, canvas.screenState);
    }

    @Test
    public void quitEndsTheLoopDestroysTheMidletAndClosesSound() throws InterruptedException {
        startAtMenu();
        phone.quit();
        assertFalse(phone.gameThread.isAlive());
        // Quit must also drop the sound manager and end the MIDlet's emulator context.
        assertNull(phone.canvas.soundManager);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void theNextStartOpensTheMenuInTheLanguageChosenLast() throws InterruptedException {
        phone = Phone.start();
        phone.toMenu(5);
        phone.quit();
        // The same emulator keeps its in-memory record stores, so the Russian choice from before
        // the quit is read back.
        phone = phone.restart();
        assertMenuAfterTitle("Начать");

        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Setting the index directly skips the slide; FIRE then chooses Polish, whose entry 3
        // reads Start.
        Assets.flagIndex = 6;
        phone.press(Phone.FIRE);
        phone.quit();
        phone = phone.restart();
        assertMenuAfterTitle("Start");
        assertEquals("/unicode_pl.txt", phone.canvas.idiomResourcePath);
    }

    private void assertMenuAfterTitle(String startItem) {
        GameCanvas canvas = phone.canvas;
        // A restart with a stored language goes from the title straight to the menu, without
        // screen 7.
        phone.skipUntil(() -> canvas.screenState == 1);
        phone.skipUntil(() -> canvas.screenState != 1);
        assertEquals(2, canvas.screenState);
        assertEquals(startItem, canvas.textTable.get(3));
    }

    @Test
    public void backLeavesTheLanguageScreenOnlyWhenTheMenuOpenedIt() {
        GameCanvas canvas = startAtLanguageScreen();
        // On a first start neither the back softkey nor the bottom-left tap leaves the language
        // screen.
        phone.press(Phone.SOFT_LEFT);
        phone.tap(10, 310);
        assertEquals(7, canvas.screenState);

        // Once chosen, the menu reopens the language screen through index 1, and there the
        // bottom-left tap returns to the menu.
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(7, canvas.screenState);
        phone.paint();
        phone.tap(10, 310);
        assertEquals(2, canvas.screenState);
    }

    @Test
    public void theFlagIndexWrapsBothWaysAndKeysWaitForTheSlide() {
        startAtLanguageScreen();
        // A tap left of centre slides back, wrapping flagIndex from 0 to 6; keys are ignored while
        // movingBack is set.
        phone.tap(40, 150);
        assertEquals(6, Assets.flagIndex);
        phone.press(Phone.RIGHT);
        assertEquals("ignored mid-slide", 6, Assets.flagIndex);
        phone.skipUntil(() -> !Assets.movingBack);
        assertEquals(70, Assets.flagX);
        // KEY_NUM6 acts as RIGHT and wraps 6 back to 0.
        phone.press(Canvas.KEY_NUM6);
        assertEquals(0, Assets.flagIndex);
    }

    @Test
    public void everyLanguageHasEachEntryInTheAlphabetAndAHelpTextThatScrolls() {
        GameCanvas canvas = startAtLanguageScreen();
        // Each pass chooses a language, opens Help through menu index 2, leaves it, then reopens
        // the language screen through index 1 for the next pass.
        for (int language = 0; language < LANGUAGE_FILES.length; language++) {
            Assets.flagIndex = language;
            phone.press(Phone.FIRE);
            assertEquals(LANGUAGE_FILES[language], canvas.idiomResourcePath);
            // Entries 0 to 50 must exist and nothing past them.
            assertNull(canvas.textTable.get(51));
            for (int i = 0; i <= 50; i++) {
                assertInAlphabet(canvas.textTable.get(i));
            }

            canvas.menuIndex = 2;
            phone.press(Phone.FIRE);
            phone.paint();
            assertTrue(LANGUAGE_FILES[language], canvas.lineCount > Assets.helpVisibleLines);
            phone.press(Phone.FIRE);
            canvas.menuIndex = 1;
            phone.press(Phone.FIRE);
        }
        for (int i = 0; i < Assets.creditLines.length; i++) {
            assertInAlphabet(Assets.creditLines[i]);
        }
    }

    private static void assertInAlphabet(String text) {
        assertNotNull(text);
        for (int i = 0; i < text.length(); i++) {
            // A space counts as drawable, since TextRenderer only advances for a character missing
            // from the alphabet.
            boolean found = text.charAt(i) == ' ';
            for (int row = 0; row < Assets.alphabet.length; row++) {
                found |= new String(Assets.alphabet[row]).indexOf(text.charAt(i)) >= 0;
            }
            assertTrue(text, found);
        }
    }

    @Test
    public void aTextTableHoldsOneEntryALineAndNullPastTheLast() throws Exception {
        TextTable table = new TextTable();
        // The \r is dropped, the empty middle line stays an entry and the final \n opens none,
        // giving three entries.
        table.load(null, new ByteArrayInputStream("a\r\n\nb\n".getBytes("UTF-8")), 0, 0);
        assertEquals("a", table.get(0));
        assertEquals("", table.get(1));
        assertEquals("b", table.get(2));
        assertNull(table.get(3));
    }
}
