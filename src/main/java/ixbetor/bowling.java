package ixbetor;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class bowling extends MIDlet {

    // ── Timing & game state ───────────────────────────────────────────────────
    int keyCooldown;
    /**
     * Values 0-4 step through the intro and 10 runs the game. resetToTitle() sets 2.
     */
    int phase;
    /**
     * Counts intro passes within phases 1 and 2 and is reset to 0 at each step.
     */
    int frameCounter;
    /**
     * Counts 0-100 after the last ball, and holds 200 once FIRE has returned to the menu.
     */
    int endTimer;
    /**
     * The number of passes before the first ball of a game is ready.
     */
    int startDelay;

    // ── Screen layout (set once in initScreen) ────────────────────────────────
    int centerX; // horizontal midpoint of the canvas
    int centerY; // vertical midpoint of the canvas

    // ── Boolean flags ─────────────────────────────────────────────────────────
    boolean stopped; // true when app is being paused or destroyed
    boolean keyLocked; // prevents key input being read too fast

    // ── Ball movement ─────────────────────────────────────────────────────────
    boolean aiming; // aim line is drawn only while this is false
    boolean movingRight; // direction of the idle left/right slide
    /**
     * false means FIRE may launch a throw. It is true while the ball moves or resets, and before
     * startDelay ends.
     */
    boolean throwLocked;
    /**
     * true from prepareThrow() until the ball is reset. updateBall() runs only while this is set.
     */
    boolean ballInFlight;
    boolean ballMissed; // ball has touched the limiter (missed throw)
    /**
     * Set once the final score is written. It blocks further throws and the FIRE skip at the pins.
     */
    boolean lastFrameDone;
    int aimX; // horizontal aim offset, range -20 to +20
    int aimY; // vertical aim (always fixed at -20)
    int ballStartX; // ball X captured just before throw
    int ballStartY; // ball Y captured just before throw
    int targetX; // X position where ball is heading
    int targetY; // Y position where ball is heading
    int stepCount; // steps taken on the longer axis since the last short-axis step
    int stepDx; // pixel move this step horizontally (-2, 0, or +2)
    int stepDy; // pixel move this step vertically (-2, 0, or +2)
    int shortStepInterval; // steps on the longer axis per step on the shorter axis
    int deltaX; // horizontal distance to travel
    int deltaY; // vertical distance to travel
    int minDelta; // smaller of deltaX / deltaY
    int moveCounter; // counts frames for the idle left/right slide
    /**
     * Runs 1-20, where odd means a frame's first ball and even its second. A strike adds one more,
     * so the next frame starts odd.
     */
    int throwCount; // number of throws made this game
    /**
     * 0 is idle, 1-40 is at the pins, 50 triggers the reset, and 60-100 is the wait before the
     * ball is ready.
     */
    int ballFallTimer; // counts up after ball reaches pins, then fires

    // ── Pins ──────────────────────────────────────────────────────────────────
    int pinsDownInFrame; // pins down on the lane so far in this frame, counted in updateScore()
    /**
     * Kept between the two balls of a frame. A strike raises it to 20.
     */
    int pinsDown; // pins knocked down to score this sub-throw

    // ── Score ─────────────────────────────────────────────────────────────────
    int totalScore; // running total score of the game

    // ── Sound ─────────────────────────────────────────────────────────────────
    Player ballSound;
    Player missSound;
    Player strikeSound;
    Player gameSound;
    Player pinSound;

    // ── Game objects ──────────────────────────────────────────────────────────
    GameScreen screen = new GameScreen(this);
    LayerManager layers;
    TiledLayer floorTiles;

    // ── Menu State ────────────────────────────────────────────────────────────
    short screenMode; // 0=intro, 1=title, 2=game, 3=how to play, 4=about
    short menuCursor; // which menu item is highlighted (2-6; 7 once a game starts)
    short soundSetting; // 1 = sound off, 2 = sound on

    // ── Random number generator ───────────────────────────────────────────────
    public Random random = new Random();

    // ── Game Objects ──────────────────────────────────────────────────────────
    Sprite logoSprite; // logo shown on intro screen
    Sprite promoSprite; // Promo image shown on intro screen
    Sprite presentSprite; // image shown below the logo on intro screen
    Sprite boardSprite;// board image
    Sprite tableSprite;// shown together with the score board after each throw
    Sprite ballSprite;// the bowling ball sprite (2 frames)
    Sprite limiterSprite;// lane limit — touching it makes the throw a miss
    Sprite strikeSprite; // popup shown on strike
    // 10 pin sprites arranged in 4 rows: 4 + 3 + 2 + 1 = 10
    Sprite pinRow1Col1;
    Sprite pinRow1Col2;
    Sprite pinRow1Col3;
    Sprite pinRow1Col4;
    Sprite pinRow2Col1;
    Sprite pinRow2Col2;
    Sprite pinRow2Col3;
    Sprite pinRow3Col1;
    Sprite pinRow3Col2;
    Sprite pinRow4Col1;

    // ── Score board ───────────────────────────────────────────────────────────
    TiledLayer scoreBoard; // grid of number tiles for the score display

    // ─────────────────────────────────────────────────────────────────────────
    // loadSounds()
    // Loads all MIDI sound files from the jar and marks them ready to play.
    // Called once at the start of the intro.
    // ─────────────────────────────────────────────────────────────────────────
    void loadSounds() {
        // The players are built in one try block, so a failure leaves that player and every later
        // one null, and the game skips their sounds. Players closed by a pause are dropped first.
        gameSound = ballSound = strikeSound = missSound = pinSound = null;
        try {
            gameSound = Manager.createPlayer(getClass().getResourceAsStream("/game.mid"), "audio/midi");
            // Each player plays once per start(). prefetch() acquires the MIDI resources before
            // the first start().
            gameSound.setLoopCount(1);
            gameSound.prefetch();
            gameSound.realize();

            ballSound = Manager.createPlayer(getClass().getResourceAsStream("/ball.mid"), "audio/midi");
            ballSound.setLoopCount(1);
            ballSound.prefetch();
            ballSound.realize();

            strikeSound = Manager.createPlayer(getClass().getResourceAsStream("/strike.mid"), "audio/midi");
            strikeSound.setLoopCount(1);
            strikeSound.prefetch();
            strikeSound.realize();

            missSound = Manager.createPlayer(getClass().getResourceAsStream("/miss.mid"), "audio/midi");
            missSound.setLoopCount(1);
            missSound.prefetch();
            missSound.realize();

            pinSound = Manager.createPlayer(getClass().getResourceAsStream("/pin.mid"), "audio/midi");
            pinSound.setLoopCount(1);
            pinSound.prefetch();
            pinSound.realize();

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // resetGame()
    // Sets every game variable back to its starting value.
    // Called from startApp().
    // ─────────────────────────────────────────────────────────────────────────
    void resetGame() {
        stopped = false;
        aiming = false;
        movingRight = true;
        throwLocked = true;
        ballInFlight = false;
        ballMissed = false;
        lastFrameDone = false;

        phase = 0;
        aimY = -20;
        aimX = 0;
        moveCounter = 0;
        throwCount = 0;
        ballFallTimer = 0;
        pinsDownInFrame = 0;
        totalScore = 0;

        screenMode = 0;
        menuCursor = 2;
        soundSetting = 2;
        keyCooldown = 0;
        frameCounter = 0;
        endTimer = 0;
        startDelay = 50;
        keyLocked = false;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // startApp()
    // Called by the system when the MIDlet first starts.
    // Sets the game canvas as the active display and starts the render thread.
    // ─────────────────────────────────────────────────────────────────────────
    public void startApp() {
        // The loop that pauseApp() stopped may still be in its last pass. It must end before
        // resetGame() clears the stopped flag, or it would run on beside the new loop.
        if (stopped && screen.loopThread != null) {
            try {
                screen.loopThread.join();
            }
            catch (InterruptedException e) {
            }
        }
        // resetGame() clears the stopped flag left by pauseApp() before the new loop reads it.
        resetGame();
        screen.startThread();
        Display.getDisplay(this).setCurrent(screen);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // pauseApp()
    // Called by the system when the app loses focus (e.g. incoming call).
    // Removes all sprites from the layer manager, stops the game loop and
    // closes the sound players.
    // ─────────────────────────────────────────────────────────────────────────
    public void pauseApp() {
        // Remove every sprite from the layer manager
        if (boardSprite != null)
            layers.remove(boardSprite);
        if (strikeSprite != null)
            layers.remove(strikeSprite);
        if (tableSprite != null)
            layers.remove(tableSprite);
        if (ballSprite != null)
            layers.remove(ballSprite);
        if (pinRow1Col1 != null)
            layers.remove(pinRow1Col1);
        if (pinRow1Col2 != null)
            layers.remove(pinRow1Col2);
        if (pinRow1Col3 != null)
            layers.remove(pinRow1Col3);
        if (pinRow1Col4 != null)
            layers.remove(pinRow1Col4);
        if (pinRow2Col1 != null)
            layers.remove(pinRow2Col1);
        if (pinRow2Col2 != null)
            layers.remove(pinRow2Col2);
        if (pinRow2Col3 != null)
            layers.remove(pinRow2Col3);
        if (pinRow3Col1 != null)
            layers.remove(pinRow3Col1);
        if (pinRow3Col2 != null)
            layers.remove(pinRow3Col2);
        if (pinRow4Col1 != null)
            layers.remove(pinRow4Col1);
        if (limiterSprite != null)
            layers.remove(limiterSprite);
        if (floorTiles != null)
            layers.remove(floorTiles);
        if (logoSprite != null)
            layers.remove(logoSprite);
        if (promoSprite != null)
            layers.remove(promoSprite);
        if (presentSprite != null)
            layers.remove(presentSprite);

        // Setting stopped ends GameScreen.run() after its current pass. The sprites stay null
        // until the first intro pass builds them, hence the checks above.
        stopped = true;

        // Close each sound player to release the audio resource
        if (gameSound != null)
            gameSound.close();
        if (ballSound != null)
            ballSound.close();
        if (pinSound != null)
            pinSound.close();
        if (strikeSound != null)
            strikeSound.close();
        if (missSound != null)
            missSound.close();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // destroyApp()
    // Called by the system when the MIDlet is being terminated.
    // Does the same cleanup as pauseApp() — removes sprites and closes sounds.
    // The unconditional parameter is ignored here because we always clean up.
    // ─────────────────────────────────────────────────────────────────────────
    public void destroyApp(boolean unconditional) {
        // Remove every sprite from the layer
        if (boardSprite != null)
            layers.remove(boardSprite);
        if (strikeSprite != null)
            layers.remove(strikeSprite);
        if (tableSprite != null)
            layers.remove(tableSprite);
        if (ballSprite != null)
            layers.remove(ballSprite);
        if (pinRow1Col1 != null)
            layers.remove(pinRow1Col1);
        if (pinRow1Col2 != null)
            layers.remove(pinRow1Col2);
        if (pinRow1Col3 != null)
            layers.remove(pinRow1Col3);
        if (pinRow1Col4 != null)
            layers.remove(pinRow1Col4);
        if (pinRow2Col1 != null)
            layers.remove(pinRow2Col1);
        if (pinRow2Col2 != null)
            layers.remove(pinRow2Col2);
        if (pinRow2Col3 != null)
            layers.remove(pinRow2Col3);
        if (pinRow3Col1 != null)
            layers.remove(pinRow3Col1);
        if (pinRow3Col2 != null)
            layers.remove(pinRow3Col2);
        if (pinRow4Col1 != null)
            layers.remove(pinRow4Col1);
        if (limiterSprite != null)
            layers.remove(limiterSprite);
        if (floorTiles != null)
            layers.remove(floorTiles);
        if (logoSprite != null)
            layers.remove(logoSprite);
        if (promoSprite != null)
            layers.remove(promoSprite);
        if (presentSprite != null)
            layers.remove(presentSprite);

        // As in pauseApp(), this ends the run() loop after its current pass.
        stopped = true;

        // Close every sound player
        if (gameSound != null)
            gameSound.close();
        if (ballSound != null)
            ballSound.close();
        if (pinSound != null)
            pinSound.close();
        if (strikeSound != null)
            strikeSound.close();
        if (missSound != null)
            missSound.close();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //
    // GameScreen — the game canvas (nested class)
    //
    // Static nested class; the owning bowling instance is passed in through
    // the constructor so its fields and methods can be reached.
    // ─────────────────────────────────────────────────────────────────────────
    public static class GameScreen extends GameCanvas implements Runnable {

        // Reference back to the outer bowling instance.
        // Needed because GameScreen is static and cannot access bowling fields
        // directly without an explicit outer object.
        private final bowling game;

        // The thread running run(); startApp() waits for it to end after a pause.
        Thread loopThread;

        // ── Constructor ───────────────────────────────────────────────────────
        // suppressKeyEvents=true: game key events are not passed to the key
        // event methods; the game loop polls them via getKeyStates().
        public GameScreen(bowling game) {
            super(true);
            this.game = game;
        }

        // ─────────────────────────────────────────────────────────────────────
        // createSprites()
        // Loads sprite images from the jar and positions each sprite on screen.
        // Called once at the start of the intro, right after initScreen().
        // ─────────────────────────────────────────────────────────────────────
        void createSprites() {
            // All images load inside one try block. If one load fails, that sprite and every later
            // one stay null.
            try {
                // ── Board image ──────────────────────────────────────────────
                game.boardSprite = new Sprite(Image.createImage("/board.png"));
                // Anchor at the centre of the image, then place at screen centre
                game.boardSprite.defineReferencePixel(game.boardSprite.getWidth() / 2, game.boardSprite.getHeight() / 2);
                game.boardSprite.setRefPixelPosition(game.centerX, game.centerY);

                // ── Strike popup — hidden at start, shown when a strike occurs ─
                game.strikeSprite = new Sprite(Image.createImage("/strike.png"));
                game.strikeSprite.defineReferencePixel(game.strikeSprite.getWidth() / 2, game.strikeSprite.getHeight() / 2);
                game.strikeSprite.setRefPixelPosition(game.centerX, game.centerY - 30);
                game.strikeSprite.setVisible(false);

                // ── Table/score popup ────────────────────────────────────────
                game.tableSprite = new Sprite(Image.createImage("/table.png"));
                game.tableSprite.defineReferencePixel(game.tableSprite.getWidth() / 2, game.tableSprite.getHeight() / 2);
                game.tableSprite.setRefPixelPosition(game.centerX - 2, game.centerY + 25);

                // ── Limiter — touching it turns the throw into a miss ─────────
                game.limiterSprite = new Sprite(Image.createImage("/limiter.png"));
                game.limiterSprite.defineReferencePixel(game.limiterSprite.getWidth() / 2, game.limiterSprite.getHeight() / 2);
                game.limiterSprite.setRefPixelPosition(game.centerX, game.centerY);

                // ── Ball — 17x17 frames: frame 0 = normal, frame 1 = missed ──
                game.ballSprite = new Sprite(Image.createImage("/ball.png"), 17, 17);
                game.ballSprite.defineReferencePixel(game.ballSprite.getWidth() / 2, game.ballSprite.getHeight() / 2);
                // This is the ball's start spot. updateBall() and newGame() reset the ball to the
                // same point.
                game.ballSprite.setRefPixelPosition(game.centerX - 2, game.centerY + 70);

                // ── 10 pins — shared image, each placed in a triangle on lane ─
                game.pinRow1Col1 = new Sprite(Image.createImage("/pin.png"));
                game.pinRow1Col1.setPosition(game.centerX - 26, game.centerY - 50);
                // Pins are placed with setPosition, so these are top-left corners, not centres.
                // Row 1 is the back row of four at centerY - 50, and row 4 is the single front pin
                // at centerY - 35, nearest the ball.
                game.pinRow1Col2 = new Sprite(Image.createImage("/pin.png"));
                game.pinRow1Col2.setPosition(game.centerX - 12, game.centerY - 50);
                game.pinRow1Col3 = new Sprite(Image.createImage("/pin.png"));
                game.pinRow1Col3.setPosition(game.centerX + 1, game.centerY - 50);
                game.pinRow1Col4 = new Sprite(Image.createImage("/pin.png"));
                game.pinRow1Col4.setPosition(game.centerX + 15, game.centerY - 50);
                game.pinRow2Col1 = new Sprite(Image.createImage("/pin.png"));
                game.pinRow2Col1.setPosition(game.centerX - 19, game.centerY - 45);
                game.pinRow2Col2 = new Sprite(Image.createImage("/pin.png"));
                game.pinRow2Col2.setPosition(game.centerX - 5, game.centerY - 45);
                game.pinRow2Col3 = new Sprite(Image.createImage("/pin.png"));
                game.pinRow2Col3.setPosition(game.centerX + 8, game.centerY - 45);
                game.pinRow3Col1 = new Sprite(Image.createImage("/pin.png"));
                game.pinRow3Col1.setPosition(game.centerX - 12, game.centerY - 40);
                game.pinRow3Col2 = new Sprite(Image.createImage("/pin.png"));
                game.pinRow3Col2.setPosition(game.centerX + 1, game.centerY - 40);
                game.pinRow4Col1 = new Sprite(Image.createImage("/pin.png"));
                game.pinRow4Col1.setPosition(game.centerX - 5, game.centerY - 35);

                // ── Score board grid (10 cols × 5 rows of number tiles) ───────
                createScoreBoard();

            }
            catch (IOException e) {
                // Image files missing from jar — game may crash on next draw
            }

            // Hide popup sprites until they are needed
            game.tableSprite.setVisible(false);
            game.scoreBoard.setVisible(false);

            // Layers appended first are drawn on top: strike popup, score board,
            // table, ball, pins, board, limiter
            game.layers.append(game.strikeSprite);
            // These layers go below the intro images and floor appended in initScreen(), because
            // lower indices draw on top. The floor therefore covers every game layer until
            // newGame() hides it.
            game.layers.append(game.scoreBoard);
            game.layers.append(game.tableSprite);
            game.layers.append(game.ballSprite);
            game.layers.append(game.pinRow4Col1);
            game.layers.append(game.pinRow3Col2);
            game.layers.append(game.pinRow3Col1);
            game.layers.append(game.pinRow2Col3);
            game.layers.append(game.pinRow2Col2);
            game.layers.append(game.pinRow2Col1);
            game.layers.append(game.pinRow1Col4);
            game.layers.append(game.pinRow1Col3);
            game.layers.append(game.pinRow1Col2);
            game.layers.append(game.pinRow1Col1);
            game.layers.append(game.boardSprite);
            game.layers.append(game.limiterSprite);

            // View a 176x176 window centred on screen
            game.layers.setViewWindow(game.centerX - 88, game.centerY - 88, 176, 176);
        }

        // ─────────────────────────────────────────────────────────────────────
        // initScreen(g)
        // Called once at game start to set up the canvas, load the intro
        // logo/promo images, create the layer manager and the floor.
        // ─────────────────────────────────────────────────────────────────────
        void initScreen(Graphics g) {
            // Use the entire available screen area, hiding the status bar
            setFullScreenMode(true);

            // The centre is read after requesting full-screen mode, whose canvas size can differ.
            game.centerX = getWidth() / 2;
            game.centerY = getHeight() / 2;

            // Small proportional plain font
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            try {
                // Load intro images from the jar
                game.logoSprite = new Sprite(Image.createImage("/xing.png"));
                game.promoSprite = new Sprite(Image.createImage("/promo.png"));
                game.presentSprite = new Sprite(Image.createImage("/present.png"));

                // Centre-anchor every intro sprite
                game.logoSprite.defineReferencePixel(game.logoSprite.getWidth() / 2, game.logoSprite.getHeight() / 2);
                game.promoSprite.defineReferencePixel(game.promoSprite.getWidth() / 2, game.promoSprite.getHeight() / 2);
                game.presentSprite.defineReferencePixel(game.presentSprite.getWidth() / 2, game.presentSprite.getHeight() / 2);

                // Place logos at the centre; the present image sits 40px lower
                game.logoSprite.setRefPixelPosition(game.centerX, game.centerY);
                game.promoSprite.setRefPixelPosition(game.centerX, game.centerY);
                game.presentSprite.setRefPixelPosition(game.centerX, game.centerY + 40);

                // All intro sprites start hidden; they are revealed one at a time
                game.logoSprite.setVisible(false);
                game.promoSprite.setVisible(false);
                game.presentSprite.setVisible(false);

                // Create the layer stack that will draw all elements each frame
                game.layers = new LayerManager();
                game.layers.append(game.logoSprite);
                game.layers.append(game.promoSprite);
                game.layers.append(game.presentSprite);

                // The floor is appended after the intro images, so they draw over it.
                createFloor();
                game.layers.append(game.floorTiles);

            }
            catch (IOException e) {
                // Logo images missing — intro screen will be blank
            }
        }

        // ─────────────────────────────────────────────────────────────────────
        // drawPresentation(g)
        // Draws the About screen opened from the main menu.
        // Text is centred horizontally.
        // ─────────────────────────────────────────────────────────────────────
        void drawPresentation(Graphics g) {
            g.setColor(0x1B651B);
            g.drawString(" Presented by :", game.centerX, game.centerY - 58, Graphics.TOP | Graphics.HCENTER);

            g.setColor(0x00FF);
            g.drawString("Acme Games", game.centerX, game.centerY - 27, Graphics.TOP | Graphics.HCENTER);
            g.drawString("and", game.centerX, game.centerY - 13, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Demo Works", game.centerX, game.centerY + 2, Graphics.TOP | Graphics.HCENTER);

            g.setColor(0x1B651B);
            g.drawString(">Press FIRE to Menu<", game.centerX, game.centerY + 32, Graphics.TOP | Graphics.HCENTER);
        }

        // ─────────────────────────────────────────────────────────────────────
        // drawHowToPlay(g)
        // Draws instructions describing the left/right arrow aim control
        // and the FIRE button throw action.
        // ─────────────────────────────────────────────────────────────────────
        void drawHowToPlay(Graphics g) {
            g.setColor(0x00FF);
            g.drawString("To adjust angle", game.centerX, game.centerY - 53, Graphics.TOP | Graphics.HCENTER);
            g.drawString("use LEFT-RIGHT.", game.centerX, game.centerY - 38, Graphics.TOP | Graphics.HCENTER);

            g.drawString("To throw ball", game.centerX, game.centerY - 8, Graphics.TOP | Graphics.HCENTER);
            g.drawString("use FIRE.", game.centerX, game.centerY + 7, Graphics.TOP | Graphics.HCENTER);

            g.setColor(0x1B651B);
            g.drawString(">Press FIRE to Menu<", game.centerX, game.centerY + 47, Graphics.TOP | Graphics.HCENTER);
        }

        // ─────────────────────────────────────────────────────────────────────
        // drawMenu(g)
        // Draws the title screen with five menu items.
        // The currently selected item is wrapped in > < brackets.
        // The sound item shows the current on/off setting.
        // ─────────────────────────────────────────────────────────────────────
        void drawMenu(Graphics g) {
            // Game title in highlight colour
            g.setColor(0x1B651B);
            g.drawString("BOWLING CHAMPS", game.centerX, game.centerY - 60, Graphics.TOP | Graphics.HCENTER);

            g.setColor(0x00FF);

            // Play Game
            if (game.menuCursor == 2) {
                g.drawString("> Play Game <", game.centerX, game.centerY - 27, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                g.drawString("Play Game", game.centerX, game.centerY - 27, Graphics.TOP | Graphics.HCENTER);
            }

            // Sound On/Off
            if (game.menuCursor == 3) {
                if (game.soundSetting == 2) {
                    g.drawString("> Sound ON <", game.centerX, game.centerY - 13, Graphics.TOP | Graphics.HCENTER);
                }
                else {
                    g.drawString("> Sound OFF <", game.centerX, game.centerY - 13, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else {
                if (game.soundSetting == 2) {
                    g.drawString("Sound ON", game.centerX, game.centerY - 13, Graphics.TOP | Graphics.HCENTER);
                }
                else {
                    g.drawString("Sound OFF", game.centerX, game.centerY - 13, Graphics.TOP | Graphics.HCENTER);
                }
            }

            // How to Play
            if (game.menuCursor == 4) {
                g.drawString("> How to Play <", game.centerX, game.centerY + 2, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                g.drawString("How to Play", game.centerX, game.centerY + 2, Graphics.TOP | Graphics.HCENTER);
            }

            // Credits / About
            if (game.menuCursor == 5) {
                g.drawString("> About <", game.centerX, game.centerY + 17, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                g.drawString("About", game.centerX, game.centerY + 17, Graphics.TOP | Graphics.HCENTER);
            }

            // Exit
            if (game.menuCursor == 6) {
                g.drawString("> Exit <", game.centerX, game.centerY + 32, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                g.drawString("Exit", game.centerX, game.centerY + 32, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // ─────────────────────────────────────────────────────────────────────
        // startThread()
        // Starts the render/input loop as a background thread.
        // Called once from bowling.startApp().
        // ─────────────────────────────────────────────────────────────────────
        public void startThread() {
            loopThread = new Thread(this);
            loopThread.start();
        }

        // ─────────────────────────────────────────────────────────────────────
        // run()
        // The main game loop — runs on a background thread at 20ms sleep.
        // Responsibilities each iteration:
        //   1. Grab the graphics context for the current frame
        //   2. If on a menu screen, render it and handle menu input
        //   3. If in a game (phase 10), render the game and handle throw input
        //   4. Sleep 20ms, which paces the passes that every timer counts
        // ─────────────────────────────────────────────────────────────────────
        public void run() {
            // Every timer in this class counts passes of this loop, not milliseconds, so its real
            // length depends on how long a pass takes. The 20ms sleep keeps a fast host from running
            // the 20-pass key debounce within one key press.
            while (!game.stopped) {
                // Each getGraphics() returns a new Graphics with the default font, and a full-screen
                // switch replaces the buffer behind it, so every pass takes one and sets the small
                // font that initScreen() chooses.
                Graphics g = getGraphics();
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                // Intro and menu phases: render the screen, handle menu keys
                if (game.phase < 10) {
                    // Only phases 0-4 and 10 are ever set. Below 10 is the intro and menus, and 10
                    // is the game.
                    renderCurrentScreen(g);
                    handleMenuInput();
                }

                // Game phase: animate ball, update score, handle ball throw
                if (game.phase == 10) {
                    renderGame(g);
                    handleThrowInput(g);
                }

                // Pace the loop — prevents 100% CPU usage
                try {
                    Thread.sleep(20);
                }
                catch (Exception e) {
                }
            }
        }

        // ─────────────────────────────────────────────────────────────────────
        // checkPinCollisions()
        // Tests the ball sprite against every pin sprite using pixel-perfect
        // (exact=true) collision detection. When a pin is hit its layer is
        // hidden, making it disappear from the lane. Hitting pinRow2Col2,
        // pinRow1Col3 or pinRow1Col2 also drops one of its neighbours at random.
        // ─────────────────────────────────────────────────────────────────────
        void checkPinCollisions() {
            // collidesWith reports a hit only when both layers are visible. A pin that is already
            // down cannot be hit again, and the ball collides with nothing once it is hidden.
            if (game.ballSprite.collidesWith(game.pinRow4Col1, true)) {
                game.pinRow4Col1.setVisible(false);
            }

            if (game.ballSprite.collidesWith(game.pinRow3Col2, true)) {
                game.pinRow3Col2.setVisible(false);
            }
            if (game.ballSprite.collidesWith(game.pinRow3Col1, true)) {
                game.pinRow3Col1.setVisible(false);
            }

            if (game.ballSprite.collidesWith(game.pinRow2Col3, true)) {
                game.pinRow2Col3.setVisible(false);
            }
            // A hit on this pin also drops one row neighbour chosen by nextInt(2). That neighbour
            // may already be down, and since updateScore() counts hidden pins, nothing is counted
            // twice.
            if (game.ballSprite.collidesWith(game.pinRow2Col2, true)) {
                game.pinRow2Col2.setVisible(false);
                // Random 50/50: also drop one of the neighbouring pins in the row
                if (game.random.nextInt(2) == 0) {
                    game.pinRow2Col1.setVisible(false);
                }
                else {
                    game.pinRow2Col3.setVisible(false);
                }
            }
            if (game.ballSprite.collidesWith(game.pinRow2Col1, true)) {
                game.pinRow2Col1.setVisible(false);
            }

            if (game.ballSprite.collidesWith(game.pinRow1Col4, true)) {
                game.pinRow1Col4.setVisible(false);
            }
            if (game.ballSprite.collidesWith(game.pinRow1Col3, true)) {
                game.pinRow1Col3.setVisible(false);
                // Random 50/50: also drop one of the neighbouring pins in the row
                if (game.random.nextInt(2) == 0) {
                    game.pinRow1Col2.setVisible(false);
                }
                else {
                    game.pinRow1Col4.setVisible(false);
                }
            }
            if (game.ballSprite.collidesWith(game.pinRow1Col2, true)) {
                game.pinRow1Col2.setVisible(false);
                // Random 50/50: also drop one of the neighbouring pins in the row
                if (game.random.nextInt(2) == 0) {
                    game.pinRow1Col1.setVisible(false);
                }
                else {
                    game.pinRow1Col3.setVisible(false);
                }
            }
            if (game.ballSprite.collidesWith(game.pinRow1Col1, true)) {
                game.pinRow1Col1.setVisible(false);
            }
        }

        // ─────────────────────────────────────────────────────────────────────
        // showAllPins()
        // Makes all 10 pin sprites visible again.
        // Called after the second ball of a frame and when a new game starts.
        // ─────────────────────────────────────────────────────────────────────
        void showAllPins() {
            game.pinRow4Col1.setVisible(true);
            game.pinRow3Col2.setVisible(true);
            game.pinRow3Col1.setVisible(true);
            game.pinRow2Col3.setVisible(true);
            game.pinRow2Col2.setVisible(true);
            game.pinRow2Col1.setVisible(true);
            game.pinRow1Col4.setVisible(true);
            game.pinRow1Col3.setVisible(true);
            game.pinRow1Col2.setVisible(true);
            game.pinRow1Col1.setVisible(true);
        }

        // ─────────────────────────────────────────────────────────────────────
        // updateScore()
        // Counts which pins are currently hidden (knocked down), then records
        // them in the score board grid based on the current throwCount.
        //
        // Scoring logic per sub-throw:
        //   first sub-throw:  pinsDown = pins hit this throw
        //   second sub-throw: pinsDown = pins hit NOW minus pins already credited
        //
        // Each throw writes a pair of tiles (p1, p2). A strike on the first
        // ball scores 20 and skips the second ball of the frame. After the
        // last frame the total score is written as three digits in row 4.
        // ─────────────────────────────────────────────────────────────────────
        void updateScore() {
            int p1 = 0; // tile value for left slot of this sub-throw
            int p2 = 0; // tile value for right slot of this sub-throw

            // Count how many pins are now invisible (knocked down)
            if (!game.pinRow4Col1.isVisible()) {
                game.pinsDownInFrame++;
            }
            if (!game.pinRow3Col2.isVisible()) {
                game.pinsDownInFrame++;
            }
            if (!game.pinRow3Col1.isVisible()) {
                game.pinsDownInFrame++;
            }
            if (!game.pinRow2Col3.isVisible()) {
                game.pinsDownInFrame++;
            }
            if (!game.pinRow2Col2.isVisible()) {
                game.pinsDownInFrame++;
            }
            if (!game.pinRow2Col1.isVisible()) {
                game.pinsDownInFrame++;
            }
            if (!game.pinRow1Col4.isVisible()) {
                game.pinsDownInFrame++;
            }
            if (!game.pinRow1Col3.isVisible()) {
                game.pinsDownInFrame++;
            }
            if (!game.pinRow1Col2.isVisible()) {
                game.pinsDownInFrame++;
            }
            if (!game.pinRow1Col1.isVisible()) {
                game.pinsDownInFrame++;
            }

            // Second sub-throw only counts pins NOT already recorded this frame
            if (game.throwCount % 2 == 0) {
                // Pins stay hidden between the two balls of a frame, so the count above also holds
                // the first ball's pins, and pinsDown still holds the first ball's score here.
                // Example: 6 down on the first ball and 9 hidden now, so this ball scores 9 - 6 =
                // 3.
                game.pinsDown = game.pinsDownInFrame - game.pinsDown;
            }
            else {
                game.pinsDown = game.pinsDownInFrame;
            }

            // Pin sound for 1-9 pins
            if (game.pinsDown > 0 && game.pinsDown < 10 && game.soundSetting == 2 && game.pinSound != null) {
                try {
                    game.pinSound.start();
                }
                catch (MediaException e) {
                }
            }

            // Tile values: 0 and the pin count, or 1 and 10 for ten pins
            if (game.pinsDown < 10) {
                p1 = 0;
                p2 = game.pinsDown;
            }
            else {
                p1 = 1;
                p2 = 10;
            }
            // Zero pins also puts 10 in the right slot and is told apart from ten pins by the 0 in
            // the left slot. This check runs after the one above and overrides it.
            if (game.pinsDown == 0) {
                p1 = 0;
                p2 = 10;
            } // gutter ball

            // Strike on first sub-throw: record X immediately, add bonus to frame
            if (game.throwCount % 2 == 1 && game.pinsDown == 10) {
                if (game.soundSetting == 2 && game.strikeSound != null) {
                    try {
                        game.strikeSound.start();
                    }
                    catch (MediaException e) {
                    }
                }
                game.strikeSprite.setVisible(true);
                // A strike scores 20 in total: the ten pins plus this flat bonus. The bonus does
                // not depend on later balls.
                game.pinsDown += 10; // award 10 bonus pins for the strike
                p1 = 2;
                p2 = 10;
            } // p1=2 means "X" tile

            game.totalScore += game.pinsDown;

            // Write p1 and p2 into the correct score board tiles based on throw number
            // Layout: 10 columns x 5 rows; row 4 holds the total score
            switch (game.throwCount) {
                case 1:
                    game.scoreBoard.setCell(0, 0, p1);
                    game.scoreBoard.setCell(1, 0, p2);
                    break; // frame 1
                case 2:
                    game.scoreBoard.setCell(0, 1, p1);
                    game.scoreBoard.setCell(1, 1, p2);
                    break; // frame 1, second ball
                case 3:
                    game.scoreBoard.setCell(2, 0, p1);
                    game.scoreBoard.setCell(3, 0, p2);
                    break; // frame 2
                case 4:
                    game.scoreBoard.setCell(2, 1, p1);
                    game.scoreBoard.setCell(3, 1, p2);
                    break;
                case 5:
                    game.scoreBoard.setCell(4, 0, p1);
                    game.scoreBoard.setCell(5, 0, p2);
                    break; // frame 3
                case 6:
                    game.scoreBoard.setCell(4, 1, p1);
                    game.scoreBoard.setCell(5, 1, p2);
                    break;
                case 7:
                    game.scoreBoard.setCell(6, 0, p1);
                    game.scoreBoard.setCell(7, 0, p2);
                    break; // frame 4
                case 8:
                    game.scoreBoard.setCell(6, 1, p1);
                    game.scoreBoard.setCell(7, 1, p2);
                    break;
                case 9:
                    game.scoreBoard.setCell(8, 0, p1);
                    game.scoreBoard.setCell(9, 0, p2);
                    break; // frame 5
                case 10:
                    game.scoreBoard.setCell(8, 1, p1);
                    game.scoreBoard.setCell(9, 1, p2);
                    break;
                case 11:
                    game.scoreBoard.setCell(0, 2, p1);
                    game.scoreBoard.setCell(1, 2, p2);
                    break; // frame 6
                case 12:
                    game.scoreBoard.setCell(0, 3, p1);
                    game.scoreBoard.setCell(1, 3, p2);
                    break;
                case 13:
                    game.scoreBoard.setCell(2, 2, p1);
                    game.scoreBoard.setCell(3, 2, p2);
                    break; // frame 7
                case 14:
                    game.scoreBoard.setCell(2, 3, p1);
                    game.scoreBoard.setCell(3, 3, p2);
                    break;
                case 15:
                    game.scoreBoard.setCell(4, 2, p1);
                    game.scoreBoard.setCell(5, 2, p2);
                    break; // frame 8
                case 16:
                    game.scoreBoard.setCell(4, 3, p1);
                    game.scoreBoard.setCell(5, 3, p2);
                    break;
                case 17:
                    game.scoreBoard.setCell(6, 2, p1);
                    game.scoreBoard.setCell(7, 2, p2);
                    break; // frame 9
                case 18:
                    game.scoreBoard.setCell(6, 3, p1);
                    game.scoreBoard.setCell(7, 3, p2);
                    break;
                case 19:                           // frame 10, first ball only
                    game.scoreBoard.setCell(8, 2, p1);
                    game.scoreBoard.setCell(9, 2, p2);
                    // A strike on the tenth frame's first ball ends the game here, because the
                    // extra increment below moves throwCount to 20 and no further throw is
                    // allowed.
                    if (game.strikeSprite.isVisible()) {
                        // Split the total into hundreds, tens and units. Example: 105 gives 1, 0,
                        // 5. Each frame adds at most 20, so the total never exceeds 200 and three
                        // cells are enough.
                        int r1 = game.totalScore / 100;
                        int r2 = game.totalScore / 10 - r1 * 10;
                        int r3 = game.totalScore - r1 * 100 - r2 * 10;
                        // TiledLayer leaves a cell with index 0 empty, so a zero that has a
                        // nonzero digit before it is written as tile 10 instead. Leading zeros
                        // stay empty. Example: 105 is written as 1, 10, 5 and 90 as 0, 9, 10.
                        if (r2 == 0 && r1 != 0) {
                            r2 = 10;
                        }
                        // This check runs after r2 may have become 10, so 100 is written as 1, 10,
                        // 10.
                        if (r3 == 0 && r2 != 0) {
                            r3 = 10;
                        }
                        // A total of 0 still shows one digit, in the units cell.
                        if (r1 == 0 && r2 == 0 && r3 == 0) {
                            r3 = 10;
                        }
                        game.scoreBoard.setCell(5, 4, r1); // total score digits
                        game.scoreBoard.setCell(6, 4, r2);
                        game.scoreBoard.setCell(7, 4, r3);
                        game.lastFrameDone = true;
                    }
                    break;
                case 20:                           // frame 10, second ball
                    game.scoreBoard.setCell(8, 3, p1);
                    game.scoreBoard.setCell(9, 3, p2);
                    // Uses the same digit split and zero handling as case 19.
                    int r1 = game.totalScore / 100;
                    int r2 = game.totalScore / 10 - r1 * 10;
                    int r3 = game.totalScore - r1 * 100 - r2 * 10;
                    if (r2 == 0 && r1 != 0) {
                        r2 = 10;
                    }
                    if (r3 == 0 && r2 != 0) {
                        r3 = 10;
                    }
                    if (r1 == 0 && r2 == 0 && r3 == 0) {
                        r3 = 10;
                    }
                    game.scoreBoard.setCell(5, 4, r1);
                    game.scoreBoard.setCell(6, 4, r2);
                    game.scoreBoard.setCell(7, 4, r3);
                    game.lastFrameDone = true;
                    break;
            }

            // A strike skips the second ball of the frame
            if (game.strikeSprite.isVisible()) {
                game.throwCount++;
            }

            // Cleared so the next call counts hidden pins from zero. pinsDown is kept for the
            // second ball's subtraction.
            game.pinsDownInFrame = 0;
        }

        // ─────────────────────────────────────────────────────────────────────
        // prepareThrow()
        // Calculates the step pattern needed to move the ball from its start
        // position to targetX/targetY.
        //
        // The ball moves 2 pixels per frame along the longer axis and takes a
        // 2-pixel step on the shorter axis every shortStepInterval frames.
        // ─────────────────────────────────────────────────────────────────────
        void prepareThrow() {
            // This method runs for each throw and again after a limiter hit. Each call restarts
            // the step pattern from zero.
            game.stepCount = 0;
            game.stepDx = 0;
            game.stepDy = 0;
            game.shortStepInterval = 0;
            // Deltas are measured from ballStartX/Y. After a limiter hit these still hold the
            // point captured before the throw.
            game.deltaX = Math.abs(game.targetX - game.ballStartX);
            game.deltaY = Math.abs(game.targetY - game.ballStartY);
            game.minDelta = Math.min(game.deltaX, game.deltaY);

            // minDelta is 0 when aimX is 0, so the division is skipped in that case.
            if (game.minDelta > 0) {
                // Steps on the longer axis per step on the shorter axis
                game.shortStepInterval = Math.max(game.deltaX, game.deltaY) / game.minDelta;
            }
            // shortStepInterval must be at least 1 so that stepCount, which is 1 after its first
            // increment, can reach it.
            if (game.shortStepInterval == 0) {
                game.shortStepInterval = 1;
            }

            game.ballInFlight = true;
        }

        // ─────────────────────────────────────────────────────────────────────
        // updateBall()
        // Called every frame while ballInFlight is true.
        // Moves the ball 2 pixels along the longer axis, stepping the shorter
        // axis every shortStepInterval frames, then handles misses, pin hits and the
        // return of the ball.
        // ─────────────────────────────────────────────────────────────────────

        void updateBall() {
            // Longer axis = Y (vertical travel is greater)
            if (game.deltaX < game.deltaY) {
                // stepCount counts passes since the last X step. The X step fires on every
                // shortStepInterval-th pass.
                game.stepCount++;

                // Step along Y every frame
                if (game.ballSprite.getRefPixelY() != game.targetY) {
                    // Direction comes from the target compared with the start point captured
                    // before the throw, not from the current position.
                    if (game.targetY > game.ballStartY) {
                        game.stepDy = 2;
                    } // move down
                    else if (game.targetY < game.ballStartY) {
                        game.stepDy = -2;
                    } // move up
                    else {
                        game.stepDy = 0;
                    }
                }

                // X stays still on every pass except the catch-up pass below.
                game.stepDx = 0;

                // When step count reaches shortStepInterval, fire the X move to catch up
                if (game.stepCount == game.shortStepInterval) {
                    if (game.ballSprite.getRefPixelX() != game.targetX) {
                        if (game.targetX > game.ballStartX) {
                            game.stepDx = 2;
                        } // move right
                        else if (game.targetX < game.ballStartX) {
                            game.stepDx = -2;
                        } // move left
                        else {
                            game.stepDx = 0;
                        }
                    }

                    game.stepCount = 0;
                }
            }

            // Longer axis = X (horizontal travel is greater)
            if (game.deltaX > game.deltaY) {
                game.stepCount++;

                // Set X step
                if (game.ballSprite.getRefPixelX() != game.targetX) {
                    if (game.targetX > game.ballStartX) {
                        game.stepDx = 2;
                    }
                    else if (game.targetX < game.ballStartX) {
                        game.stepDx = -2;
                    }
                    else {
                        game.stepDx = 0;
                    }
                }

                game.stepDy = 0;

                // When step count reaches shortStepInterval, catch up on Y axis
                if (game.stepCount == game.shortStepInterval) {
                    if (game.ballSprite.getRefPixelY() != game.targetY) {
                        if (game.targetY > game.ballStartY) {
                            game.stepDy = 2;
                        }
                        else if (game.targetY < game.ballStartY) {
                            game.stepDy = -2;
                        }
                        else {
                            game.stepDy = 0;
                        }
                    }

                    game.stepCount = 0;
                }
            }

            // Equal distances: move on both axes every frame
            if (game.deltaX == game.deltaY) {
                // Equal deltas move both axes on every pass with no step counting. If both deltas
                // are 0, the ball does not move.
                if (game.targetX > game.ballStartX) {
                    game.stepDx = 2;
                }
                else if (game.targetX < game.ballStartX) {
                    game.stepDx = -2;
                }
                else {
                    game.stepDx = 0;
                }

                if (game.targetY > game.ballStartY) {
                    game.stepDy = 2;
                }
                else if (game.targetY < game.ballStartY) {
                    game.stepDy = -2;
                }
                else {
                    game.stepDy = 0;
                }
            }

            // Apply the calculated step to the ball sprite
            game.ballSprite.move(game.stepDx, game.stepDy);

            // Collision with the limiter means the throw is a miss
            if (game.ballSprite.collidesWith(game.limiterSprite, true) && !game.ballMissed) {
                if (game.soundSetting == 2 && game.missSound != null) {
                    try {
                        game.missSound.start();
                    }
                    catch (MediaException e) {
                    }
                }
                game.ballMissed = true;

                // Send the missed ball diagonally up the lane
                int dirX = 1;
                int dirY = 1;
                // Left of centre, the target is 500px right and 1000px up; right of centre, it is
                // 500px left and 1000px up. Exactly at centerX both stay 1, which gives a target
                // 50px right and 50px down.
                if (game.ballSprite.getRefPixelX() < game.centerX) {
                    dirX = 10;
                    dirY = -20;
                }
                if (game.ballSprite.getRefPixelX() > game.centerX) {
                    dirX = -10;
                    dirY = -20;
                }

                // Set a far-away target so the ball slides off the lane visually
                game.targetX = game.ballSprite.getRefPixelX() + dirX * 50;
                game.targetY = game.ballSprite.getRefPixelY() + dirY * 50;
                game.ballSprite.setFrame(1); // switch to the miss frame
                prepareThrow();
            }

            // Check pin collisions while ball is still on the lane
            if (!game.ballMissed) {
                checkPinCollisions();
            }

            // Once the ball reaches the pins, start the fall timer
            if (game.ballSprite.getRefPixelY() < game.centerY - 40 && game.ballFallTimer < 40) {
                game.ballFallTimer++;
            }

            // On the first frame of the fall: hide the ball and show table + score
            if (game.ballFallTimer == 1) {
                game.ballSprite.setVisible(false);
                // This branch runs only on the first timer pass, so scoring happens once per
                // throw. The ball is hidden just before, so no pin can fall after this count.
                updateScore();
                game.tableSprite.setVisible(true);
                game.scoreBoard.setVisible(true);
            }

            // After a pause, reset the ball back to the throw position
            if (game.ballFallTimer == 50) {
                // throwLocked stays true here, so FIRE cannot launch until renderGame() counts the
                // timer from 60 to 100.
                game.throwLocked = true;
                game.ballInFlight = false;
                game.ballSprite.setRefPixelPosition(game.centerX - 2, game.centerY + 70);
                game.ballSprite.setVisible(true);
                game.ballSprite.setFrame(0); // return to normal frame
                game.ballMissed = false;

                // After the second ball of a frame reset all pins
                if (game.throwCount % 2 == 0) {
                    // Pins come back only after an even throw. That is either a frame's second
                    // ball or a strike, which has already moved throwCount to even.
                    showAllPins();
                }

                game.tableSprite.setVisible(false);
                game.scoreBoard.setVisible(false);
                // 60 lies outside the 1, 40 and 50 checks, and renderGame() counts upward from
                // here.
                game.ballFallTimer = 60; // cool-down so this branch doesn't fire again
            }
        }

        // ─────────────────────────────────────────────────────────────────────
        // resetToTitle()
        // Leaves the finished game and restarts the intro at the promo step,
        // which then leads to the main menu.
        // ─────────────────────────────────────────────────────────────────────
        void resetToTitle() {
            game.floorTiles.setVisible(true);
            // screenMode 0 with phase 2 re-enters the intro at the promo step. Phases 3 and 4 then
            // lead to the menu and leave phase at 4, which the Play Game start check needs. The
            // floor, made visible above, covers the lane behind the menu text.
            game.screenMode = 0;
            game.menuCursor = 2;
            game.keyCooldown = 0;
            game.frameCounter = 0;
            game.keyLocked = false;
            game.phase = 2;
        }

        // ─────────────────────────────────────────────────────────────────────
        // handleThrowInput(g)
        // Called every frame while phase == 10.
        // ─────────────────────────────────────────────────────────────────────
        private void handleThrowInput(Graphics g) {
            // Keys are polled on every loop pass, so a held key changes aimX once per pass. LEFT
            // wins when both are held.
            int keys = getKeyStates();

            // Left/right adjusts aimX (clamped between -20 and +20)
            if ((keys & LEFT_PRESSED) != 0) {
                if (game.aimX > -20) {
                    game.aimX--;
                }
            }
            else if ((keys & RIGHT_PRESSED) != 0) {
                if (game.aimX < 20) {
                    game.aimX++;
                }
            }

            // Any FIRE hides the strike popup. updateScore() reads its visibility as the only
            // strike flag, so it must be cleared before the next throw is scored.
            if ((keys & FIRE_PRESSED) != 0) {
                game.strikeSprite.setVisible(false); // clear strike popup

                // FIRE while the ball is ready: launch the ball
                if (game.throwLocked == false && game.lastFrameDone == false) {
                    if (game.soundSetting == 2 && game.ballSound != null) {
                        try {
                            game.ballSound.start();
                        }
                        catch (MediaException e) {
                        }
                    }
                    // throwCount is counted at launch, so updateScore() sees this throw's number.
                    game.throwCount++;
                    // Setting this at once keeps a held FIRE from launching again on the next
                    // pass.
                    game.throwLocked = true;
                    prepareThrow(); // calculate step sizes and begin movement
                }

                // FIRE while ball is at the pins: fast-forward the fall timer
                if (game.ballFallTimer == 40) {
                    if (game.lastFrameDone == false) {
                        game.ballFallTimer = 50;
                    }
                } // skip pause

                // After the last ball, FIRE acts only once endTimer has reached 100.
                if (game.lastFrameDone == true && game.endTimer == 100) {
                    resetToTitle();
                    // 200 takes the timer out of the 100 check and the count-up until newGame()
                    // sets it back to 0.
                    game.endTimer = 200; // cool-down
                }
            }
        }

        // ─────────────────────────────────────────────────────────────────────
        // renderGame(g)
        // Called every frame while phase == 10. Draws the game scene.
        // ─────────────────────────────────────────────────────────────────────

        private void renderGame(Graphics g) {
            // Dark background filling the whole canvas
            g.setColor(0x202025);
            g.fillRect(0, 0, getWidth(), getHeight());

            // Animate ball toward target while in flight
            if (game.ballInFlight == true) {
                updateBall();
            }

            // Count up after fall to trigger the return-to-hand reset
            if (game.ballFallTimer >= 60) {
                // The timer counts from 60 to 100, which is 40 passes, before the ball is ready
                // again.
                game.ballFallTimer++;
            }
            if (game.ballFallTimer == 100) {
                // FIRE launches a throw only while throwLocked is false.
                game.ballFallTimer = 0;
                game.throwLocked = false;
            }

            // Short delay at game start before ball is ready
            if (game.startDelay > 0) {
                game.startDelay--;
            }
            // startDelay is 1 once, 49 passes after newGame(), and that pass makes the first ball
            // ready. It then stays at 0.
            if (game.startDelay == 1) {
                game.throwLocked = false;
            }

            // After the last ball count up to 100; FIRE then returns to the menu
            if (game.lastFrameDone == true) {
                // The timer stops at 100, and FIRE returns to the menu only at exactly that value.
                if (game.endTimer < 100) {
                    game.endTimer++;
                }
            }
            // endTimer is 1 only on the first pass after the last ball is scored, so the end sound
            // plays once.
            if (game.endTimer == 1) {
                if (game.soundSetting == 2 && game.gameSound != null) {
                    try {
                        game.gameSound.start();
                    }
                    catch (MediaException e) {
                    }
                }
            }

            // Draw all layered sprites (floor, score board, pins, ball)
            game.layers.paint(g, game.centerX - 88, game.centerY - 88);

            // While the ball is at rest, draw aim line and oscillate ball left/right
            if (game.aiming == false && game.ballInFlight == false) {
                // This block runs on every pass the ball is not moving, so FIRE always launches
                // with the latest position and target.
                g.setColor(0x178919);

                // Aim line drawn from ball to projected target (for visual reference only)
                g.drawLine(game.ballSprite.getRefPixelX(), game.ballSprite.getRefPixelY(), game.ballSprite.getRefPixelX() + game.aimX, game.ballSprite.getRefPixelY() + game.aimY);

                // Snapshot ball position for prepareThrow()
                game.ballStartX = game.ballSprite.getRefPixelX();
                game.ballStartY = game.ballSprite.getRefPixelY();

                // Project target point far up the lane based on aimX
                game.targetX = (game.ballSprite.getRefPixelX() + game.aimX * 50);

                // Example: aimX -4 sets a target 200px left and 1000px up. The aim line uses the
                // same ratio at 1/50 scale.
                game.targetY = (game.ballSprite.getRefPixelY() + game.aimY * 50);

                // Slide ball left and right by 2px every 2 frames
                game.moveCounter++;
                // Every second pass the ball moves 2px, between centerX - 45 and centerX + 40. The
                // direction flips on the pass that finds the edge, and the ball does not move on
                // that pass.
                if (game.moveCounter == 2) {
                    if (game.movingRight == true) {
                        if (game.ballStartX < game.centerX + 40) {
                            game.ballSprite.move(2, 0);
                        }
                        else {
                            game.movingRight = false;
                        }
                    }
                    else if (game.ballStartX > game.centerX - 45) {
                        game.ballSprite.move(-2, 0);
                    }
                    else {
                        game.movingRight = true;
                    }
                }

                if (game.moveCounter == 2) {
                    game.moveCounter = 0;
                }

            }

            flushGraphics(); // push the completed frame to the display
        }

        /**
         * Each accepted press sets keyCooldown to 1, which blocks every later check in the same
         * pass and in the next 18 passes.
         */
        private void handleMenuInput() {
            int keys = getKeyStates();

            // ── Title menu navigation ─────────────────────────────────────────────
            if (game.screenMode == 1) {
                // FIRE: activate the highlighted menu item
                if ((keys & FIRE_PRESSED) != 0) {
                    // Cursor values are 2 Play, 3 Sound, 4 How to Play, 5 About and 6 Exit. Each
                    // branch sets keyCooldown to 1, so the checks below it do nothing in this
                    // pass.
                    if (game.menuCursor == 2 && game.keyCooldown == 0) {
                        game.menuCursor = 7; // move past all items (hides cursor)
                        game.screenMode = 2; // advance to game mode
                        game.keyCooldown = 1;
                        game.keyLocked = true;
                    }
                    if (game.menuCursor == 3 && game.keyCooldown == 0) {
                        // Toggles between 2 (on) and 1 (off).
                        if (game.soundSetting < 2) {
                            game.soundSetting++;
                        }
                        else {
                            game.soundSetting = 1;
                        }
                        game.keyCooldown = 1;
                        game.keyLocked = true;
                    }

                    if (game.menuCursor == 4 && game.keyCooldown == 0) {
                        game.screenMode = 3; // show how-to-play
                        game.keyCooldown = 1;
                        game.keyLocked = true;
                    }
                    if (game.menuCursor == 5 && game.keyCooldown == 0) {
                        game.screenMode = 4; // show about screen
                        game.keyCooldown = 1;
                        game.keyLocked = true;
                    }
                    if (game.menuCursor == 6 && game.keyCooldown == 0) {
                        game.notifyDestroyed();
                        // destroyApp() sets stopped, which ends run() after this pass.
                        game.destroyApp(false);
                    }
                }

                // UP: move cursor up (clamp at menu item 2 = Play Game)
                if ((keys & UP_PRESSED) != 0 && game.menuCursor > 2 && game.keyCooldown == 0) {
                    game.menuCursor--;
                    game.keyCooldown = 1;
                    game.keyLocked = true;
                }

                // DOWN: move cursor down (clamp at menu item 6 = Exit)
                if ((keys & DOWN_PRESSED) != 0 && game.menuCursor < 6 && game.keyCooldown == 0) {
                    game.menuCursor++;
                    game.keyCooldown = 1;
                    game.keyLocked = true;
                }
            }

            // ── About / How-To-Play screens: FIRE returns to menu ─────────────────
            if (game.screenMode == 4 || game.screenMode == 3) {
                // The cooldown check also keeps the FIRE that opened this screen in the block
                // above from closing it in the same pass.
                if (game.keyCooldown == 0) {
                    if ((keys & FIRE_PRESSED) != 0) {
                        game.screenMode = 1; // back to title menu
                        game.keyCooldown = 1;
                        game.keyLocked = true;
                    }
                }
            }

            // ── Key debounce ──────────────────────────────────────────────────────
            if (game.keyLocked == true) {
                // The counter moves only while locked, and reaching 20 frees input again.
                game.keyCooldown++;
            }
            if (game.keyCooldown == 20) {
                game.keyCooldown = 0;
                game.keyLocked = false;
            }
        }

        // ─────────────────────────────────────────────────────────────────────
        // newGame()
        // Resets all ball/pin/score state and begins a fresh game.
        // Called once when screenMode is 2 (FIRE on "Play Game").
        // ─────────────────────────────────────────────────────────────────────
        void newGame() {
            // The floor layer sits above every game layer in the stack, so this method hides it to
            // uncover the lane, pins and ball. resetToTitle() shows it again.
            game.aiming = false;
            game.ballInFlight = false;
            game.ballMissed = false;
            game.endTimer = 0;

            game.aimY = -20;
            game.aimX = 0;
            game.moveCounter = 0;
            game.throwCount = 0;
            game.ballFallTimer = 0;
            game.startDelay = 50;
            // pinsDown needs no reset here, because a frame's first ball always overwrites it.
            game.pinsDownInFrame = 0;
            game.totalScore = 0;
            // The first ball stays locked until renderGame() counts startDelay down to 1.
            game.throwLocked = true;

            showAllPins();

            // Clear every score tile by re-writing index 0 one at a time
            int j = 0;
            // Example: i = 37 gives column 7, row 3.
            for (int i = 0; i < 50; i++) {
                j = i % 10; // column
                int k = (i - j) / 10; // row
                game.scoreBoard.setCell(j, k, 0); // tile 0 = blank tile
            }

            game.ballSprite.setRefPixelPosition(game.centerX - 2, game.centerY + 70);
            game.ballSprite.setVisible(true);
            game.ballSprite.setFrame(0);
            game.tableSprite.setVisible(false);
            game.scoreBoard.setVisible(false);
            game.floorTiles.setVisible(false);
            game.lastFrameDone = false;
        }

        // ─────────────────────────────────────────────────────────────────────
        // renderCurrentScreen(g)
        // The central draw dispatcher — called every frame while phase < 10.
        // It handles three different responsibilities in sequence:
        //
        // 1. Intro animation (screenMode==0, phase 0-4):
        //    Shows logo → promo image → main menu.
        //
        // 2. Menu (screenMode==1):
        //    Draws the menu text.
        //
        // 3. Game trigger (screenMode==2, phase==4):
        //    Calls newGame() once, starts gameSound, sets phase to 10.
        //    Phase 10 causes run() to switch to renderGame() every frame.
        // ─────────────────────────────────────────────────────────────────────
        private void renderCurrentScreen(Graphics g) {
            // Dark fill — drawn first so every screen starts with a clean background
            g.setColor(0x202025);
            g.fillRect(0, 0, getWidth(), getHeight());

            // Fill the 176x176 play area
            g.setColor(0x1F205D);
            g.fillRect(game.centerX - 88, game.centerY - 88, 176, 176);

            // Draw the LayerManager over the background
            if (game.screenMode > 0) {
                // This paint is skipped in the intro. Mode 0 paints the layers once at the end
                // instead, after the promo square is filled.
                game.layers.paint(g, game.centerX - 88, game.centerY - 88);
            }

            // ── Screen mode 0: intro animation ───────────────────────────────
            if (game.screenMode == 0) {
                // Phase 0: first time only — build all sprites and sounds
                if (game.phase == 0) {
                    // initScreen() must run first, because createSprites() reads centerX/centerY
                    // and appends to the LayerManager that initScreen() creates.
                    initScreen(g);
                    createSprites();
                    game.loadSounds();
                    // Phases fall through within one pass, so phase 1 also runs its first count in
                    // this call.
                    game.phase = 1;
                }

                // Phase 1: show logo for 100 frames, present image from frame 50
                if (game.phase == 1) {
                    game.logoSprite.setVisible(true);
                    game.frameCounter++;
                    if (game.frameCounter == 50) {
                        game.presentSprite.setVisible(true);
                    }
                    if (game.frameCounter == 100) {
                        game.frameCounter = 0;
                        game.logoSprite.setVisible(false);
                        game.presentSprite.setVisible(false);
                        game.phase = 2;
                    }
                }

                // Phase 2: show promo image for 100 frames then hide it
                if (game.phase == 2) {
                    // The square uses the play-area colour still set above.
                    g.fillRect(game.centerX - 64, game.centerY - 64, 128, 128); // square behind promo
                    game.promoSprite.setVisible(true);
                    game.frameCounter++;
                    if (game.frameCounter == 100) {
                        game.frameCounter = 0;
                        game.promoSprite.setVisible(false);
                        game.phase = 3;
                    }
                }

                // Phase 3: remove intro sprites from the layer manager
                if (game.phase == 3) {
                    if (game.logoSprite != null) {
                        game.layers.remove(game.logoSprite);
                    }
                    if (game.presentSprite != null) {
                        game.layers.remove(game.presentSprite);
                    }
                    game.phase = 4;
                }

                // Phase 4: advance to the main title menu
                if (game.phase == 4) {
                    game.screenMode = 1;
                }
            }

            // ── Screen mode 1: title menu ─────────────────────────────────────
            if (game.screenMode == 1) {
                drawMenu(g);
            }

            // ── Screen mode 2: ONE-TIME game start ────────────────────────────
            // This block runs exactly once because it immediately sets phase=10,
            // after which run() switches to the game loop.
            if (game.screenMode == 2 && game.phase == 4) {
                // phase is always 4 while the menu is up, because screenMode 1 is reached only
                // through phase 4. Setting phase to 10 below stops this method from being called.
                newGame();
                if (game.soundSetting == 2 && game.gameSound != null) {
                    try {
                        game.gameSound.start();
                    }
                    catch (MediaException e) {
                    }
                }
                game.phase = 10; // hand off to the game loop
            }

            // ── Screen mode 3: how to play ────────────────────────────────────
            if (game.screenMode == 3) {
                drawHowToPlay(g);
            }

            // ── Screen mode 4: about ──────────────────────────────────────────
            if (game.screenMode == 4) {
                drawPresentation(g);
            }

            // Reset the view window after any drawing above
            game.layers.setViewWindow(game.centerX - 88, game.centerY - 88, 176, 176);

            // Draw the LayerManager again for mode 0 (intro sprites render on top)
            if (game.screenMode == 0) {
                // Painted after the fills, so the intro images appear over the promo square.
                game.layers.paint(g, game.centerX - 88, game.centerY - 88);
            }

            flushGraphics(); // push the completed frame to the display
        }

        // ─────────────────────────────────────────────────────────────────────
        // createFloor()
        // Builds the background as an 8x8 grid of tile images, every cell
        // using tile 1.
        // ─────────────────────────────────────────────────────────────────────
        void createFloor() throws IOException {
            // 8 columns x 8 rows, 22x22 pixel tiles, filled left-to-right, top-to-bottom
            game.floorTiles = new TiledLayer(8, 8, Image.createImage("/tile.png"), 22, 22);

            // There are 64 entries, one per cell of the 8x8 grid, and 8 x 22px = 176px matches the
            // view window. TiledLayer treats 0 as an empty cell, so 1 selects the first tile of
            // tile.png.
            int[] floorMap = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,};

            // Write each value into the correct cell (col, row); j = column, k = row
            int j = 0, k = 0;
            // Example: i = 13 gives column 5, row 1.
            for (int i = 0; i < floorMap.length; i++) {
                j = i % 8; // column 0-7
                k = (i - j) / 8; // row 0-7
                game.floorTiles.setCell(j, k, floorMap[i]);
            }

            // Top-left corner of the tile layer aligned with the play area's top-left
            game.floorTiles.setPosition(game.centerX - 88, game.centerY - 88);
        }
        // ─────────────────────────────────────────────────────────────────────
        // createScoreBoard()
        // Builds the 10x5 tile grid that shows bowling scores.
        // Frames 1-5 occupy rows 0-1, frames 6-10 rows 2-3, two columns each.
        // Row 4 holds the total score.
        // All cells start at 0 (blank tile).
        // ─────────────────────────────────────────────────────────────────────

        void createScoreBoard() throws IOException {
            // 10 columns, 5 rows, 12x16 pixel tiles
            game.scoreBoard = new TiledLayer(10, 5, Image.createImage("/number.png"), 12, 16);

            // Tile values up to 10 are written later, so number.png must hold at least 10 tiles of
            // 12x16. TiledLayer.setCell throws for an index above the tile count.
            int j = 0, k = 0;
            for (int i = 0; i < 50; i++) {
                j = i % 10; // column 0-9
                k = (i - j) / 10; // row 0-4
                game.scoreBoard.setCell(j, k, 0); // 0 = blank tile
            }

            // Place the score board near the screen centre
            game.scoreBoard.setPosition(game.centerX - 62, game.centerY - 15);
        }

    }
} // end of class bowling
