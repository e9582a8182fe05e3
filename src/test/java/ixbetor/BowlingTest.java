/*
 * Each test boots the bowling MIDlet in a fresh headless emulator, steps it with timed key presses
 * and polls its state through waitUntil() until an expected value appears. startMidlet() waits for
 * a new ixbetor.bowling instance to become current, and destroyMidlet() calls its
 * destroyApp(true). The job tests walk the intro, menu, game, end and pause paths. The rule tests
 * set fields directly and call the screen's private updateScore() to check one ball's points,
 * marks and three-digit total. Every field read or write goes through field(), so a renamed field
 * in the MIDlet fails with NoSuchFieldException.
 */
package ixbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator, headless, as a player does: keys go through the
 * emulator's display, results are read from the MIDlet's fields, sprites and score board. The
 * emulator loads the MIDlet's classes with its own class loader, so its fields are reached by
 * reflection.
 */
public class BowlingTest {

    /**
     * Pin layer names in the order score() hides them: with n pins down, the first n entries are
     * made invisible, so pinRow4Col1 always falls first.
     */
    private static final String[] PINS = {"pinRow4Col1", "pinRow3Col2", "pinRow3Col1", "pinRow2Col3", "pinRow2Col2",
            "pinRow2Col1", "pinRow1Col4", "pinRow1Col3", "pinRow1Col2", "pinRow1Col1"};
    /**
     * Player fields that assertStoppedAndReleased() expects closed and that some tests set to
     * null.
     */
    private static final String[] SOUNDS = {"gameSound", "ballSound", "pinSound", "strikeSound", "missSound"};

    private MIDlet midlet;
    private MIDletAccess access;

    /**
     * A boolean check that may throw, so lambdas can call the reflective helpers; an assertion
     * failing inside one ends the test at once.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void startMidlet() throws Exception {
        // Kept so the wait below can tell the newly launched MIDlet from one still current from an
        // earlier test.
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"ixbetor.bowling"});
        waitUntil("the MIDlet starts", () -> {
            midlet = MIDletBridge.getCurrentMIDlet();
            return midlet != before && midlet != null && midlet.getClass().getName().equals("ixbetor.bowling");
        });
        access = MIDletBridge.getMIDletAccess(midlet);
    }

    @After
    public void destroyMidlet() throws Exception {
        access.destroyApp(true);
    }

    // ── Jobs ──────────────────────────────────────────────────────────────────

    @Test
    public void startShowsTheIntroThenTheMenu() throws Exception {
        // Phase 1 is the intro: the logo and present.png must be up together before promo.png
        // replaces the logo.
        waitUntil("the logo and present.png show", () -> num("phase") == 1 && visible("logoSprite")
                && visible("presentSprite"));
        waitUntil("promo.png shows", () -> visible("promoSprite") && !visible("logoSprite"));
        toMenu();
        // The cursor starts on 2, the first menu item, which starts a game; 2 to 6 is its range.
        assertEquals(2, num("menuCursor"));
        assertFalse(visible("promoSprite"));
    }

    @Test
    public void menuCursorMovesOnePlacePerPressAndStopsAtBothEnds() throws Exception {
        toMenu();
        // From 2, five DOWN presses ask for 3 to 7, and Math.min caps the expectation at 6, so the
        // last two presses check that the cursor stays at the bottom.
        for (int cursor = 3; cursor <= 7; cursor++) {
            menuKey(Canvas.DOWN);
            assertEquals(Math.min(cursor, 6), num("menuCursor"));
        }
        // From 6, five UP presses ask for 5 to 1, and the cursor must stop at 2.
        for (int cursor = 5; cursor >= 1; cursor--) {
            menuKey(Canvas.UP);
            assertEquals(Math.max(cursor, 2), num("menuCursor"));
        }
    }

    @Test
    public void fireOnSoundTogglesIt() throws Exception {
        toMenu();
        // One DOWN moves the cursor to 3, the sound item; each FIRE there flips soundSetting,
        // first to 1, then back to 2.
        menuKey(Canvas.DOWN);
        menuKey(Canvas.FIRE);
        assertEquals(1, num("soundSetting"));
        menuKey(Canvas.FIRE);
        assertEquals(2, num("soundSetting"));
    }

    @Test
    public void howToPlayOpensAndFireReturnsToTheMenu() throws Exception {
        // Two DOWNs take the cursor from 2 to 4, and FIRE there must open screenMode 3.
        openAndClose(2, 3);
    }

    @Test
    public void aboutOpensAndFireReturnsToTheMenu() throws Exception {
        // Three DOWNs reach cursor 5, which opens screenMode 4.
        openAndClose(3, 4);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        toMenu();
        // Four DOWNs take the cursor from 2 to 6, the last item.
        for (int i = 0; i < 4; i++) {
            menuKey(Canvas.DOWN);
        }
        press(Canvas.FIRE, 60);
        waitUntil("the launcher replaces the game", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // missSound reaching CLOSED is taken as the sign that destroyApp() has run.
        waitUntil("destroyApp() runs", () -> ((Player) get("missSound")).getState() == Player.CLOSED);
        assertStoppedAndReleased();
    }

    @Test
    public void aThrowIsScoredAndThePinsStandAgainAfterTheFrame() throws Exception {
        playGame();
        // Once play begins, the floor tiles are hidden and all ten pins stand.
        assertFalse(visible("floorTiles"));
        assertEquals(0, hiddenPins());
        // Before a throw the ball slides by itself, so its x must change without any key.
        final int x = ((Layer) get("ballSprite")).getX();
        waitUntil("the ball slides", () -> ((Layer) get("ballSprite")).getX() != x);
        press(Canvas.RIGHT, 60);
        assertTrue(num("aimX") > 0);

        throwBall();
        assertTrue(visible("tableSprite") && visible("scoreBoard"));
        int first = hiddenPins();
        // A ball that knocks nothing down writes tile 10, not 0, in its cell: 7 pins give 7 and 0
        // pins give 10.
        assertEquals(first == 0 ? 10 : first, cell(1, 0));
        assertEquals(first, num("totalScore"));
        nextBall();
        // First-ball pins stay hidden, so the second ball's count is the rise in hidden pins.
        assertEquals("pins stay down between the balls of a frame", first, hiddenPins());

        throwBall();
        int added = hiddenPins() - first;
        assertEquals(added == 0 ? 10 : added, cell(1, 1));
        assertEquals(first + added, num("totalScore"));
        nextBall();
        assertEquals(0, hiddenPins());
        // The frame ends with throwCount at 2, the same value a strike jumps to.
        assertEquals(2, num("throwCount"));
    }

    @Test
    public void afterTheTenthFrameTheTotalIsWrittenAndFireReturnsToTheMenu() throws Exception {
        playGame();
        // Throws with no aim until the game ends. A ball counts as scored when ballFallTimer
        // reaches 40, but the last ball may set lastFrameDone instead. In that case no nextBall()
        // press is sent, because FIRE after the game is checked separately below.
        while (!flag("lastFrameDone")) {
            press(Canvas.FIRE, 60);
            waitUntil("the ball is scored", () -> num("ballFallTimer") == 40 || flag("lastFrameDone"));
            if (!flag("lastFrameDone")) {
                nextBall();
            }
        }
        waitUntil("game.mid plays at the end", () -> playing("gameSound"));
        int total = num("totalScore");
        // The total is drawn in row 4, columns 5 to 7, one digit tile each, with tile 10 for 0: a
        // total of 105 is tiles 1, 10, 5.
        assertEquals(total, digit(cell(5, 4)) * 100 + digit(cell(6, 4)) * 10 + digit(cell(7, 4)));
        press(Canvas.FIRE, 60);
        // FIRE is ignored, and phase stays 10, until endTimer reaches 100.
        assertEquals("FIRE waits for the end timer", 10, num("phase"));

        waitUntil("the end timer runs out", () -> num("endTimer") == 100);
        press(Canvas.FIRE, 60);
        waitUntil("the promo shows", () -> visible("promoSprite"));
        toMenu();
        // A new game from the menu must start clean: no throws, no score, all pins up and every
        // cell of the 10 by 5 board at tile 0.
        playGame();
        assertEquals(0, num("throwCount"));
        assertEquals(0, num("totalScore"));
        assertEquals(0, hiddenPins());
        for (int i = 0; i < 50; i++) {
            assertEquals(0, cell(i % 10, i / 10));
        }
    }

    @Test
    public void soundsPlayOnEveryEvent() throws Exception {
        toMenu();
        press(Canvas.FIRE, 60);
        waitUntil("game.mid plays at the start", () -> playing("gameSound"));
        waitUntil("the first ball is ready", () -> !flag("throwLocked"));
        // Two balls, so both the first and the second ball of a frame must start ball.mid.
        for (int ball = 1; ball <= 2; ball++) {
            press(Canvas.FIRE, 60);
            waitUntil("ball.mid plays on throw " + ball, () -> playing("ballSound"));
            waitUntil("the ball reaches the pins", () -> num("ballFallTimer") == 40);
            nextBall();
        }
        for (String sound : SOUNDS) {
            set(sound, null); // as loadSounds() leaves the players it could not make
        }
        // With every player null, one more throw must still reach ballFallTimer 40 within the
        // wait.
        throwBall();
    }

    @Test
    public void pauseStopsTheGameAndStartRestartsFromTheIntro() throws Exception {
        toMenu();
        // pauseApp() must stop the loop, keep only the score board layer and close every player.
        access.pauseApp();
        assertStoppedAndReleased();
        access.startApp();
        waitUntil("the intro shows again", () -> num("phase") == 1 && visible("logoSprite"));
        toMenu();
        menuKey(Canvas.DOWN);
        // After the restart the cursor is back at 2, so one DOWN gives 3.
        assertEquals(3, num("menuCursor"));

        for (String sound : SOUNDS) {
            set(sound, null); // no players to close: startApp() comes while the old loop still sleeps
        }
        access.pauseApp();
        access.startApp();
        toMenu();
        // Even with a quick pause and start, only one thread may be inside GameScreen.run.
        assertEquals("game loops running", 1, loops());
    }

    // ── Rules the jobs rest on ────────────────────────────────────────────────

    @Test
    public void scoreOfABall() throws Exception {
        toMenu();
        // A gutter first ball scores 0, writes tile 10 and plays no pin sound.
        assertEquals("gutter", 0, score(1, 0, 0));
        assertEquals(10, cell(1, 0));
        assertFalse(playing("pinSound"));

        assertEquals(4, score(1, 0, 4));
        // Column 0 of the ball's row holds a mark: 0 for a plain ball, 1 for ten pins on the
        // second ball, 2 for a strike.
        assertEquals(0, cell(0, 0));
        assertEquals(4, cell(1, 0));
        assertTrue(playing("pinSound"));

        assertEquals("ten pins on a second ball", 10, score(2, 0, 10));
        assertEquals(1, cell(0, 1));
        assertEquals(10, cell(1, 1));
        assertEquals(2, num("throwCount"));
        assertFalse(visible("strikeSprite"));

        // A strike adds 20 to the total, not 10.
        assertEquals("strike", 20, score(1, 0, 10));
        assertEquals(2, cell(0, 0));
        assertEquals(10, cell(1, 0));
        assertEquals("a strike skips the second ball", 2, num("throwCount"));
        assertTrue(visible("strikeSprite"));
        assertTrue(playing("strikeSound"));
    }

    @Test
    public void totalIsWrittenAsThreeDigits() throws Exception {
        toMenu();
        // Each case is {throwCount, total before, pins hidden, hundreds tile, tens tile, units
        // tile}. Leading zeros stay tile 0 and other zeros are tile 10: 90 is 0, 9, 10. In {19,
        // 100, 10, ...} a strike adds 20, giving 120, drawn as 1, 2, 10.
        int[][] cases = {{20, 105, 0, 1, 10, 5}, {20, 90, 0, 0, 9, 10}, {20, 100, 0, 1, 10, 10}, {20, 0, 0, 0, 0, 10},
                {19, 100, 10, 1, 2, 10}};
        for (int[] c : cases) {
            set("lastFrameDone", false);
            set("totalScore", c[1]);
            // lastFrameDone is cleared above so each case is scored, and updateScore() must set it
            // again.
            score(c[0], 0, c[2]);
            String total = "total " + num("totalScore");
            assertEquals(total, c[3], cell(5, 4));
            assertEquals(total, c[4], cell(6, 4));
            assertEquals(total, c[5], cell(7, 4));
            assertTrue(flag("lastFrameDone"));
        }
    }

    @Test
    public void aThrowIntoTheLimiterIsAMiss() throws Exception {
        playGame();
        // Holding LEFT for 1.5 s drives the aim to its floor of -20, where the ball meets the
        // limiter.
        press(Canvas.LEFT, 1500);
        assertEquals(-20, num("aimX"));
        press(Canvas.FIRE, 60);
        waitUntil("the ball touches the limiter", () -> flag("ballMissed"));
        // Frame 1 is the ball's miss look, and nextBall() puts frame 0 back.
        assertEquals(1, ((Sprite) get("ballSprite")).getFrame());
        waitUntil("miss.mid plays", () -> playing("missSound"));
        waitUntil("the ball reaches the pins", () -> num("ballFallTimer") == 40);
        assertEquals(0, num("totalScore"));
        // A miss counts as zero pins, so it writes tile 10.
        assertEquals(10, cell(1, 0));
        nextBall();
        assertEquals(0, ((Sprite) get("ballSprite")).getFrame());
    }

    @Test
    public void soundOffStartsNoPlayer() throws Exception {
        toMenu();
        // Turns sound off, then moves UP to the play item and starts a game.
        menuKey(Canvas.DOWN);
        menuKey(Canvas.FIRE);
        menuKey(Canvas.UP);
        press(Canvas.FIRE, 60);
        // Fails the test through assertFalse as soon as any player is started; otherwise it lets
        // the combined wait go on, so silence is checked on every poll.
        Condition silent = () -> {
            for (String sound : SOUNDS) {
                assertFalse(sound, playing(sound));
            }
            return true;
        };
        waitUntil("the first ball is ready", () -> silent.holds() && num("phase") == 10 && !flag("throwLocked"));
        press(Canvas.FIRE, 60);
        waitUntil("the ball reaches the pins", () -> silent.holds() && num("ballFallTimer") == 40);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void openAndClose(int downs, int screenMode) throws Exception {
        toMenu();
        for (int i = 0; i < downs; i++) {
            menuKey(Canvas.DOWN);
        }
        menuKey(Canvas.FIRE);
        assertEquals(screenMode, num("screenMode"));
        menuKey(Canvas.FIRE);
        assertEquals(1, num("screenMode"));
    }

    private void assertStoppedAndReleased() throws Exception {
        assertTrue(flag("stopped"));
        // pauseApp() and destroyApp() must each leave the stopped flag set, one layer in the
        // manager and every player CLOSED.
        assertEquals("only the score board stays", 1, ((LayerManager) get("layers")).getSize());
        for (String sound : SOUNDS) {
            assertEquals(sound, Player.CLOSED, ((Player) get(sound)).getState());
        }
    }

    /** Scores one ball with the given pins down, through the game's own updateScore(). */
    private int score(int throwCount, int pinsDownBefore, int hidden) throws Exception {
        set("throwCount", throwCount);
        set("pinsDown", pinsDownBefore);
        ((Layer) get("strikeSprite")).setVisible(false);
        // Hides the first `hidden` pins as if knocked down, so updateScore() sees only pin
        // visibility and the fields set above.
        for (int i = 0; i < PINS.length; i++) {
            ((Layer) get(PINS[i])).setVisible(i >= hidden);
        }
        int before = num("totalScore");
        Object screen = get("screen");
        // updateScore() is private to the screen object, so it is looked up by name on that
        // object's runtime class.
        Method updateScore = screen.getClass().getDeclaredMethod("updateScore");
        updateScore.setAccessible(true);
        updateScore.invoke(screen);
        // The points this ball added to totalScore.
        return num("totalScore") - before;
    }

    private void toMenu() throws Exception {
        waitUntil("the menu shows", () -> num("screenMode") == 1);
    }

    private void playGame() throws Exception {
        toMenu();
        press(Canvas.FIRE, 60);
        waitUntil("the first ball is ready", () -> num("phase") == 10 && !flag("throwLocked"));
    }

    private void throwBall() throws Exception {
        press(Canvas.FIRE, 60);
        waitUntil("the ball reaches the pins", () -> num("ballFallTimer") == 40);
    }

    private void nextBall() throws Exception {
        press(Canvas.FIRE, 60);
        waitUntil("the ball is ready again", () -> !flag("throwLocked"));
    }

    private void menuKey(int gameAction) throws Exception {
        press(gameAction, 60);
        // Waits out the game's keyCooldown so the next press is not dropped.
        waitUntil("the key debounce ends", () -> num("keyCooldown") == 0);
    }

    private void press(int gameAction, int millis) throws Exception {
        DisplayAccess display = access.getDisplayAccess();
        // The display takes raw key codes, so the game action is mapped through the canvas's own
        // table. The sleep is how long the key stays down.
        int keyCode = ((GameCanvas) display.getCurrent()).getKeyCode(gameAction);
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
    }

    private int hiddenPins() throws Exception {
        int hidden = 0;
        for (String pin : PINS) {
            hidden += visible(pin) ? 0 : 1;
        }
        return hidden;
    }

    private static int loops() {
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Each thread that is inside GameScreen.run adds one, so the total is the number
                // of running game loops.
                boolean loop = frame.getClassName().equals("ixbetor.bowling$GameScreen") && frame.getMethodName().equals("run");
                loops += loop ? 1 : 0;
            }
        }
        return loops;
    }

    private int cell(int col, int row) throws Exception {
        return ((TiledLayer) get("scoreBoard")).getCell(col, row);
    }

    private static int digit(int tile) {
        // Tile 10 draws the digit 0, and every other tile is its own digit, tile 0 included.
        return tile == 10 ? 0 : tile;
    }

    private boolean playing(String sound) throws Exception {
        return ((Player) get(sound)).getState() == Player.STARTED;
    }

    private boolean visible(String layer) throws Exception {
        return ((Layer) get(layer)).isVisible();
    }

    private boolean flag(String name) throws Exception {
        return (Boolean) get(name);
    }

    private int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    private Object get(String name) throws Exception {
        return field(name).get(midlet);
    }

    private void set(String name, Object value) throws Exception {
        field(name).set(midlet, value);
    }

    private Field field(String name) throws Exception {
        // getDeclaredField() on the MIDlet's runtime class finds private fields, but not inherited
        // ones.
        Field field = midlet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void waitUntil(String what, Condition condition) throws Exception {
        // Polls every 5 ms and fails after 30 s; a condition that throws ends the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(5);
        }
    }
}
