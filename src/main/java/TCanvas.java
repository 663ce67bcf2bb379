/*
 * Runs a mahjong solitaire game on a full-screen MIDP GameCanvas. The thread running run() fades a
 * splash image and builds the board. It then loops about every 10 ms: it reads the latest key,
 * advances timed animations and repaints, until state becomes 1. Tiles live in a 5×15×19
 * layer/row/column array and are addressed by positions packed as layer << 16 | row << 8 | column;
 * selections and undo records also carry the tile value in the top byte. findPairs rebuilds the
 * list of free matching pairs after each change, while selectTile, hint, undo and solveAll edit
 * the array and the move stack. Panel draws the menus and reads and writes the public fields, and
 * pausing the clock relies on markTime and accumulateTime being called in pairs.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class TCanvas extends GameCanvas implements Runnable {

    /**
     * Screen mode shared by the game thread and the canvas callbacks: 1 ends the run loop, 2 shows
     * the splash fade, 3 shows a Panel screen, 4 shows the board, 5 marks the canvas as hidden.
     */
    public volatile byte state;
    public byte previousState;
    /**
     * Key to handle on the next loop pass; zeroed once handled, and refilled from pendingKey when
     * a held key repeats.
     */
    private int keyCode;
    /**
     * Last handled key, kept so a held key can repeat; branches that zero it (select, back, undo
     * and so on) never repeat.
     */
    private int pendingKey;
    private int gameAction;
    public boolean keyRepeat;
    public MrMahjong3 midlet;
    public Panel panel;
    /**
     * Press time starts the 600 ms repeat delay; keyHandledTime spaces repeats at least 150 ms
     * apart.
     */
    private long keyDownTime;
    private long keyHandledTime;
    /**
     * key1 selects in menus or asks for a hint on the board; key2 goes back in menus or requests a
     * pause on the board.
     */
    private int key1;
    private int key2;
    /**
     * Gray level used for the splash background fill.
     */
    private short fadeLevel;
    public boolean pauseRequested;
    public boolean resetRequested;
    /**
     * Set when pendingText must be shown by the game thread on its next pass.
     */
    private boolean messagePending;
    private boolean painted;
    private Image background;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    private String pendingText;
    public long pauseStart;
    private byte layerOffsetY;
    private byte layerOffsetX;
    private RandomNumbers rng;
    /**
     * One generator seed per board mode; reset picks the entry at boardSize * 5 + boardShape.
     */
    public static final char[] seeds = { 7, 1913, 42, 31337, 512, 2718, 16180, 99, 4444, 12345, 808, 60001, 271, 9001, 3141 };
    // Tile values: type + 1 in the low bits, 0x100 marks a highlighted tile
    private int[][][] tiles;
    /**
     * Copies still to deal of each of the 42 tile types, filled from the slot count in loadLevel
     * and decremented per dealt slot.
     */
    private byte[] tileCounts;
    // Pairs of packed positions (layer << 16 | row << 8 | column)
    private Vector pairs;
    /**
     * Positions of removed tiles, two per match in removal order; entries from selectTile also
     * carry the tile value in the top byte, which the replay in reset masks off.
     */
    public Stack moveStack;
    /**
     * Offset into pairs of the next hint; always even, and set back to 0 by findPairs.
     */
    private int hintIndex;
    private int hintA;
    private int hintB;
    /**
     * Counts hint flash ticks; the run loop stops the flashing once it passes 5.
     */
    private byte blinkCount;
    /**
     * Nonzero after a hint until the next successful match, which then earns no points and no time
     * bonus.
     */
    public byte hintFlag;
    private boolean hintActive;
    /**
     * True from a select press until release; blocks repeated selection while held and picks the
     * pressed cursor frame.
     */
    private boolean selectHeld;
    /**
     * Set after a removal animation or an undo so the run loop recomputes pairs on its next pass.
     */
    private boolean refreshPending;
    /**
     * Makes the next recordMove skip the multiplier after a hint-assisted match.
     */
    private boolean skipBonus;
    /**
     * Number of dealt tiles; the game is won when removedCount reaches it.
     */
    private int tileTotal;
    private int removedCount;
    private int availablePairs;
    /**
     * Number of 3-byte slot records in the level file; 44, 88 and 144 are the sizes that have a
     * tile set and a time limit.
     */
    public int levelCode;
    public int score;
    /**
     * Score before the latest scored match, restored by undo.
     */
    public int savedScore;
    public int extraScore;
    /**
     * Multiplier and base points of the latest scored match, drawn as the floating bonus above the
     * cursor.
     */
    private int bonusMultiplier;
    private int bonusPoints;
    private int cursorLayer;
    private int cursorRow;
    private int cursorCol;
    /**
     * Selected tiles as value << 24 | packed position, 0 when nothing is selected.
     */
    private int selectedA;
    private int selectedB;
    /**
     * Last matched pair with the tile value in the top byte; cleared by undo, so only the latest
     * match can be taken back.
     */
    public int undoA;
    public int undoB;
    /**
     * Stored values (type + 1) of the last matched pair, shown in the HUD and put back on the
     * board by undo.
     */
    public int typeA;
    public int typeB;
    /**
     * Pair being removed; its tiles are zeroed when blinkPhase finishes.
     */
    private int blinkA;
    private int blinkB;
    /**
     * Removal animation: blinkPhase steps through three board frames, then blinkPhaseB through
     * three HUD frames, one step per 60 ms tick.
     */
    private byte blinkPhase;
    private byte blinkPhaseB;
    /**
     * Pixels the bonus number has risen above the cursor; 0 or less hides it.
     */
    private byte animTicks;
    /**
     * Bounding box of occupied grid cells over all layers; the cursor wraps inside it.
     */
    private int minRow;
    private int maxRow;
    private int minCol;
    private int maxCol;
    private int barWidth;
    /**
     * Round length in ms for the board size; the time bar empties over it.
     */
    private int timeLimit;
    /**
     * Time of the last timed step, shared by the info-box timeout, the hint flashes and the
     * removal animation.
     */
    private long lastTickTime;
    public long elapsedTime;
    /**
     * Shifted by pauses, match bonuses and undo so that now minus startTime is the play time shown
     * on the clock.
     */
    public long startTime;
    public boolean won;
    /**
     * showInfo shows the opening info box and freezes the clock; showPanel shows the HUD in
     * compact layout; compactLayout means the board did not fit below the HUD panel.
     */
    private boolean showInfo;
    private boolean showPanel;
    private boolean compactLayout;
    /**
     * Screen position of grid cell (0, 0) on layer 0.
     */
    private int originX;
    private int originY;
    public long lastMatchTime;
    /**
     * A tile covers two grid steps each way, so stepX and stepY are (tile size − layer offset) /
     * 2: tileWidth 24 with layerOffsetX 2 gives stepX 11.
     */
    public int tileWidth;
    public int stepX;
    public int tileHeight;
    public int stepY;
    /**
     * HUD points from hud.txt: 0 tiles left, 1 available pairs, 2 score, 3 clock, 4 and 5 last
     * matched tiles, 6 and 7 opposite corners of the time bar.
     */
    private int[][] layout;
    private Image tileImage;
    private Image tileSelectedImage;
    private Image tileBlinkImage;
    private Image panelImage;
    private Image digitsImage;
    private Image cursorImage;

    public TCanvas(MrMahjong3 midlet) {
        // Passing false keeps key events coming to keyPressed and keyReleased, which all input
        // handling here relies on.
        super(false);
        this.state = 2;
        // Default layer offsets, replaced by the last hud.txt entry when it parses.
        this.layerOffsetY = 4;
        this.layerOffsetX = 2;
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        this.midlet = midlet;
        // If the splash cannot be loaded, background stays null.
        try {
            this.background = Image.createImage("/splash.png");
        } catch (Exception e) {
            ;
        }

        // getAppProperty returns null for an absent property, so parseInt throws and both defaults
        // apply.
        try {
            this.key1 = Integer.parseInt(midlet.getAppProperty("Key1"));
            this.key2 = Integer.parseInt(midlet.getAppProperty("Key2"));
        } catch (Exception e) {
            this.key1 = -6;
            this.key2 = -7;
        }

    }

    public final void run() {
        // Fade the splash screen in, hold it, then fade it out
        try {
            short level = 0;

            // The level goes 0, 15, …, 255 with a repaint every 60 ms (18 frames). Reaching 270
            // triggers a one-second hold, then the level steps back from 255 to 0, and −15 ends
            // the fade.
            while (true) {
                this.fadeLevel = level;
                if (this.fadeLevel > 255) {
                    Thread.sleep(1000L);

                    level = 255;
                    while (true) {
                        this.fadeLevel = level;
                        if (this.fadeLevel < 0) {
                            break;
                        }
                        this.repaint();
                        Thread.sleep(60L);
                        level = (short) (this.fadeLevel - 15);
                    }
                    break;
                }

                this.repaint();
                Thread.sleep(60L);
                level = this.fadeLevel;
                level += 15;
            }
        } catch (Exception e) {
            ;
        }

        // Board structures are created only after the fade; loadLayout must run before any
        // loadLevel, which reads layout for the time bar width.
        System.gc();
        this.rng = new RandomNumbers();
        this.pairs = new Vector();
        this.moveStack = new Stack();
        this.tileCounts = new byte[42];
        // 5 layers by 15 rows by 19 columns; every loop bound and packed position in the class
        // assumes these sizes.
        this.tiles = new int[5][15][19];
        this.loadLayout();
        this.panel = new Panel(this);
        this.panel.showScreen((byte) 17);

        // In state 5 the body does nothing until showNotify restores the previous state.
        while (this.state != 1) {
            try {
                if (this.state != 5) {
                    this.handleKeys();
                    // Messages queued by setMessage or showNotify are handed to Panel here, on the
                    // game thread.
                    if (this.messagePending) {
                        this.messagePending = false;
                        this.panel.showMessage(this.pendingText, this.panel.messageOnBoard);
                        this.pendingText = "";
                    }

                    // At most one branch runs per pass, checked in this order; each timed branch
                    // measures from lastTickTime and refreshes it.
                    if (this.state == 4 && this.panel.boardReady) {
                        // Set by findPairs when the board is cleared or no pair is left.
                        if (this.resetRequested) {
                            this.resetRequested = false;
                            this.panel.hasSavedGame = false;
                            this.panel.chooserHeading = 23;
                            this.panel.showScreen((byte) 15);
                        } else if (this.showInfo && System.currentTimeMillis() - this.lastTickTime > 2500L) {
                            this.showPanel = this.showInfo = false;
                            this.accumulateTime();
                        } else if (this.pauseRequested) {
                            this.pauseRequested = false;
                            this.panel.saveGame();
                            this.panel.clearMessage();
                            this.panel.showScreen((byte) 13);
                        } else if (this.refreshPending) {
                            this.findPairs();
                            this.refreshPending = false;
                        } else if (this.hintActive && System.currentTimeMillis() - this.lastTickTime > 300L) {
                            // Checked before incrementing, so blink sees counts 1 to 6: odd counts
                            // highlight and even ones clear. That gives three flashes 300 ms
                            // apart, ending unhighlighted, and the seventh tick stops the hint.
                            if (this.blinkCount++ > 5) {
                                this.hintActive = false;
                            } else {
                                this.blink();
                            }

                            this.lastTickTime = System.currentTimeMillis();
                        } else if (this.blinkPhase != 0 && System.currentTimeMillis() - this.lastTickTime > 60L) {
                            ++this.animTicks;
                            // Checked before incrementing: phases 1, 2 and 3 each last one 60 ms
                            // tick, and the third tick zeroes both tiles and starts the HUD phase.
                            if (this.blinkPhase++ > 2) {
                                this.blinkPhase = 0;
                                this.blinkPhaseB = 1;
                                this.tiles[(this.blinkA & 0xff0000) >> 16][(this.blinkA & 0xff00) >> 8][this.blinkA & 255] = 0;
                                this.tiles[(this.blinkB & 0xff0000) >> 16][(this.blinkB & 0xff00) >> 8][this.blinkB & 255] = 0;
                            }

                            this.lastTickTime = System.currentTimeMillis();
                        } else if (this.blinkPhaseB != 0 && System.currentTimeMillis() - this.lastTickTime > 60L) {
                            ++this.animTicks;
                            // Same three-tick count; afterwards the floating number is hidden and
                            // pairs are recomputed on the next pass.
                            if (this.blinkPhaseB++ > 2) {
                                this.blinkPhaseB = 0;
                                this.animTicks = 0;
                                this.refreshPending = true;
                            }

                            this.lastTickTime = System.currentTimeMillis();
                        }
                    }

                    // Repaints and waits for the paint every pass, so drawing keeps step with this
                    // loop.
                    this.painted = false;
                    this.repaint();
                    this.serviceRepaints();
                    Thread.sleep(10L);
                }
            } catch (Exception e) {
                ;
            }
        }

        // Reached only after state is set to 1.
        this.midlet.notifyDestroyed();
    }

    // Reads "x,y;" entries for the HUD positions, followed by the layer offsets
    private final void loadLayout() {
        DataInputStream stream = null;

        try {
            this.layout = new int[8][2];
            stream = new DataInputStream(this.getClass().getResourceAsStream("/hud.txt"));
            StringBuffer buffer = new StringBuffer();
            int entry = 0;

            // Nine entries are read: eight HUD points, then the layer offsets as x,y.
            while (entry < 9) {
                byte readByte;
                // ';' closes an entry with its y value, and the byte after it is skipped.
                if ((readByte = stream.readByte()) == 59) {
                    if (entry < 8) {
                        this.layout[entry][1] = Integer.parseInt(buffer.toString());
                    } else {
                        this.layerOffsetY = (byte) Integer.parseInt(buffer.toString());
                    }

                    buffer.delete(0, buffer.length());
                    ++entry;
                    stream.skipBytes(1);
                } else if (readByte == 44) {
                    if (entry < 8) {
                        this.layout[entry][0] = Integer.parseInt(buffer.toString());
                    } else {
                        this.layerOffsetX = (byte) Integer.parseInt(buffer.toString());
                    }

                    buffer.delete(0, buffer.length());
                } else if (readByte != 13 && readByte != 10) {
                    buffer.append((char) readByte);
                }
            }
        } catch (Exception e) {
            // A short or malformed file leaves the remaining entries at 0 and the default offsets
            // in place.
            ;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    ;
                }
            }

        }

    }

    /**
     * Chooses what to draw from state; states 1 and 5 draw nothing, and painted is set after every
     * call.
     */
    public final void paint(Graphics g) {
        if (this.state == 4) {
            if (this.panel.boardReady) {
                this.drawBoard(g);
                this.panel.paintOverBoard(g);
                if (this.showInfo) {
                    this.drawInfo(g);
                }
            } else {
                this.panel.paintLoading(g);
            }
        } else if (this.state == 3) {
            this.panel.paintScreen(g);
        } else if (this.state == 2) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(this.fadeLevel, this.fadeLevel, this.fadeLevel);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // Anchor 3 is HCENTER | VCENTER, so the splash is centred over a gray fill of the
            // current fade level.
            g.drawImage(this.background, this.centerX, this.centerY, 3);
        }

        this.painted = true;
    }

    /**
     * While the info box is open, any key just closes it and restarts the clock. Otherwise the key
     * is stored for handleKeys, except on Panel screen 24, where a press clears the message and
     * leaves the text screen.
     */
    public final void keyPressed(int keyCode) {
        this.showPanel = false;
        if (this.showInfo) {
            this.showPanel = this.showInfo = false;
            this.accumulateTime();
        } else if (this.state != 3 || this.panel.screen != 24) {
            this.keyDownTime = System.currentTimeMillis();
            this.keyCode = keyCode;
            this.gameAction = 0;
            // key1 and key2 keep game action 0, so they never also count as a direction or fire;
            // getGameAction may throw for codes it does not know.
            if (keyCode != this.key1 && keyCode != this.key2) {
                try {
                    this.gameAction = this.getGameAction(keyCode);
                } catch (Exception e) {
                    ;
                }

            }
        } else {
            this.panel.clearMessage();
            this.panel.leaveTextScreen();
        }
    }

    /**
     * Clears all held-key state, which stops repeating. On Panel screen 14 it is the release that
     * leaves the text screen, and releasing '0' on the board hides the HUD that '0' showed.
     */
    public final void keyReleased(int keyCode) {
        this.keyCode = this.pendingKey = this.gameAction = 0;
        this.keyRepeat = false;
        this.selectHeld = false;
        this.keyDownTime = this.keyHandledTime = 0L;
        if (this.state == 3 && this.panel.screen == 14) {
            this.panel.clearMessage();
            this.panel.leaveTextScreen();
        } else if (this.state == 4 && !this.showInfo && keyCode == 48) {
            this.showPanel = false;
        }

    }

    /**
     * Remembers the state and the message, stops the clock and parks the loop in state 5; a second
     * call while hidden changes nothing.
     */
    public final void hideNotify() {
        if (this.state != 5) {
            this.previousState = this.state;
            this.pendingText = this.panel.message;
            this.state = 5;
            this.panel.clearMessage();
            this.markTime();
        }

    }

    /**
     * Restores the state, re-queues the remembered message and adds the hidden time to startTime.
     */
    public final void showNotify() {
        if (this.state == 5) {
            this.messagePending = true;
            this.state = this.previousState;
            this.accumulateTime();
        }

    }

    /**
     * Turns the stored key into one action per call, using key codes and MIDP game actions (UP 1,
     * LEFT 2, RIGHT 5, DOWN 6, FIRE 8).
     */
    private final void handleKeys() {
        // After a key has been held 600 ms, the last handled key is fed back each pass, limited to
        // one action every 150 ms.
        if (this.pendingKey != 0 && System.currentTimeMillis() - this.keyDownTime > 600L) {
            this.keyRepeat = true;
            this.keyCode = this.pendingKey;
        }

        if (this.keyCode != 0 && (!this.keyRepeat || System.currentTimeMillis() - this.keyHandledTime >= 150L)) {
            // Everything but key1, fire and '5' is dispatched here; those three reach the select
            // branch at the end. Codes 50, 56, 52 and 54 are the characters '2', '8', '4' and '6',
            // each paired with a direction.
            if (this.keyCode != this.key1 && this.gameAction != 8 && this.keyCode != 53) {
                // In menus key2 goes back; on the board it stops the clock at once and leaves the
                // pause to the run loop.
                if (this.keyCode == this.key2) {
                    if (this.state == 3) {
                        this.panel.back();
                    } else if (!this.pauseRequested) {
                        this.markTime();
                        this.messagePending = false;
                        this.pauseRequested = true;
                    }

                    this.keyCode = this.pendingKey = 0;
                } else if (this.keyCode != 50 && this.gameAction != 1) {
                    if (this.keyCode != 56 && this.gameAction != 6) {
                        if (this.keyCode != 52 && this.gameAction != 2) {
                            if (this.keyCode != 54 && this.gameAction != 5) {
                                if (this.state == 4) {
                                    // '*' undoes and '#' solves the rest of the board, but only
                                    // when allowed and no removal is animating. '0' shows the HUD
                                    // in compact layout until the key is released.
                                    if (this.keyCode == '*') {
                                        this.pendingKey = this.keyCode = 0;
                                        this.undo();
                                    } else if (this.keyCode == '#') {
                                        this.pendingKey = this.keyCode = 0;
                                        if (this.panel.solveAllowed && !this.refreshPending && this.blinkPhase == 0 && this.blinkPhaseB == 0) {
                                            this.solveAll();
                                        }
                                    } else if (this.keyCode == '0') {
                                        this.pendingKey = this.keyCode = 0;
                                        this.showPanel = true;
                                    }
                                }
                            } else if (this.state == 3) {
                                this.panel.right();
                            } else {
                                this.moveCursor(3);
                            }
                        } else if (this.state == 3) {
                            this.panel.left();
                        } else {
                            this.moveCursor(2);
                        }
                    } else if (this.state == 3) {
                        this.panel.down();
                    } else {
                        this.moveCursor(1);
                    }
                } else if (this.state == 3) {
                    this.panel.up();
                } else {
                    this.moveCursor(0);
                }
            } else if (this.state == 3) {
                // On Panel screen 18, key1 deletes the saved game and moves to screen 15; other
                // select presses go to Panel.select.
                if (this.panel.screen == 18 && this.keyCode == this.key1) {
                    this.panel.setScreen((byte) 15);
                    this.panel.deleteSavedGame();
                } else {
                    this.panel.select();
                }

                this.pendingKey = this.keyCode = 0;
            } else if (this.state == 4 && this.keyCode == this.key1) {
                this.pendingKey = this.keyCode = 0;
                this.hint();
            } else if (this.state == 4 && this.gameAction == 8 || this.keyCode == 53) {
                this.pendingKey = this.keyCode = 0;
                if (!this.selectHeld) {
                    this.selectHeld = true;
                    this.selectTile();
                }
            }

            // The handled key becomes pendingKey for repeat; branches that zeroed keyCode leave
            // nothing to repeat.
            this.keyHandledTime = System.currentTimeMillis();
            this.pendingKey = this.keyCode;
            this.keyCode = 0;
        }
    }

    /**
     * Queues text for the game thread, while onBoard goes to panel at once.
     */
    public final void setMessage(String text, boolean onBoard) {
        this.pendingText = text;
        this.panel.messageOnBoard = onBoard;
        this.messagePending = true;
    }

    /**
     * Frees the images before loadLevel loads them again, clears all per-game state, deals the
     * board and replays a saved game if asked. It ends with the clock stopped and the info box up,
     * so play time starts when the box closes.
     */
    private void reset() {
        this.background = null;
        this.tileImage = null;
        this.tileSelectedImage = null;
        this.tileBlinkImage = null;
        this.panelImage = null;
        this.digitsImage = null;
        this.cursorImage = null;
        System.gc();
        this.lastMatchTime = this.elapsedTime = 0L;
        this.refreshPending = this.won = this.hintActive = this.selectHeld = false;
        this.showPanel = this.showInfo = true;
        this.hintFlag = 0;
        this.extraScore = this.savedScore = this.score = this.typeB = this.typeA = this.selectedB = this.selectedA = this.undoB = this.undoA = 0;
        this.blinkPhaseB = this.blinkPhase = this.animTicks = 0;
        this.removedCount = 0;
        this.startTime = this.pauseStart = 0L;
        // Mode picks both the seed and the level resource named by its number.
        int mode = this.panel.boardSize * 5 + this.panel.boardShape;
        this.moveStack.removeAllElements();
        this.rng.setSeed(seeds[mode]);
        this.loadLevel(mode);
        this.startTime = System.currentTimeMillis();
        this.markTime();
        // The replay only clears positions, so the saved moves must belong to the board just dealt
        // for this mode.
        if (this.panel.continueSaved) {
            this.panel.loadGame();
            this.markTime();
            int size = this.moveStack.size();

            for (int index = 0; index < size; ++index) {
                // The top byte may hold a tile value; only the three position bytes are used.
                int key = ((Integer) this.moveStack.elementAt(index)).intValue();
                this.tiles[(key & 0xff0000) >> 16][(key & 0xff00) >> 8][key & 255] = 0;
                ++this.removedCount;
            }
        }

        this.findPairs();
        // A restored start time that is negative or in the future is discarded.
        if (this.startTime < 0L || this.startTime > System.currentTimeMillis()) {
            this.startTime = this.pauseStart = 0L;
        }

    }

    /**
     * Deals a fresh board, saves at once so a saved game exists, and switches to the board.
     */
    public final void startGame() {
        this.panel.gameInMemory = true;
        this.setMessage("", true);
        this.reset();
        this.panel.saveGame();
        System.gc();
        this.lastTickTime = System.currentTimeMillis();
        this.state = 4;
    }

    /**
     * Saves, then shows screen 21 if every tile is gone or 22 if no pair is left. Otherwise it
     * restarts the clock and returns to the board.
     */
    public final void resume() {
        this.panel.saveGame();
        if (this.removedCount == this.tileTotal) {
            this.panel.showScreen((byte) 21);
        } else if (this.availablePairs == 0) {
            this.panel.showScreen((byte) 22);
        } else {
            this.setMessage("", true);
            this.accumulateTime();
            this.state = 4;
        }

    }

    /**
     * startGame performs its own reset and save, so the board left in play is the one it deals.
     */
    public final void restart() {
        this.reset();
        this.startGame();
    }

    /**
     * Loads the images and the level file for the mode, deals random tile types onto its slots,
     * and works out the board's screen placement and time limit. Returns false only when the slot
     * count has no tile set, which happens before any slot is dealt.
     */
    private final boolean loadLevel(int level) {
        this.minRow = 14;
        this.minCol = 18;
        this.maxCol = 0;
        this.maxRow = 0;
        int minX = this.screenWidth;
        int maxX = 0;
        int minY = this.screenHeight;
        int maxY = 0;

        try {
            this.tileImage = Image.createImage("/tn.png");
            this.tileSelectedImage = Image.createImage("/ts.png");
            this.tileBlinkImage = Image.createImage("/td.png");
            this.panelImage = Image.createImage("/panel.png");
            this.digitsImage = Image.createImage("/digits.png");
            this.cursorImage = Image.createImage("/cur.png");
            this.background = Image.createImage("/" + this.panel.boardShape + ".png");
        } catch (Exception e) {
            ;
        }

        // The tile sheet is 14 columns by 3 rows, one cell for each of the 42 types.
        this.tileWidth = this.tileImage.getWidth() / 14;
        this.tileHeight = this.tileImage.getHeight() / 3;
        // Shift binds after the subtraction: tileWidth 24 and layerOffsetX 2 give (24 − 2) >> 1 =
        // 11, so tiles two columns apart sit 22 pixels apart.
        this.stepX = this.tileWidth - this.layerOffsetX >> 1;
        this.stepY = this.tileHeight - this.layerOffsetY >> 1;

        for (int layer = 0; layer < 5; ++layer) {
            for (int row = 0; row < 15; ++row) {
                for (int column = 0; column < 19; ++column) {
                    this.tiles[layer][row][column] = 0;
                }
            }
        }

        for (int type = 0; type < 42; ++type) {
            this.tileCounts[type] = 0;
        }

        try {
            byte[] entry = new byte[3];
            // The level resource is named by the mode number alone.
            InputStream stream = this.getClass().getResourceAsStream("/" + level + "");
            int count = 0;

            // Each 3-byte record holds the layer, row and column of one tile slot
            while (true) {
                // Holds the number of records read so far, so at end of file it is the slot total.
                this.levelCode = count;
                if (stream.read(entry) == -1) {
                    stream.close();

                    // The tile set depends on the number of slots in the layout
                    for (int type = 0; type < 42; ++type) {
                        switch (this.levelCode) {
                            // 44 slots: types 0–17 twice each (36) plus types 34–41 once each (8).
                            case 44:
                                if (type < 9) {
                                    this.tileCounts[type] = 2;
                                } else if (type > 8 && type < 18) {
                                    this.tileCounts[type] = 2;
                                } else if (type > 33) {
                                    this.tileCounts[type] = 1;
                                }
                                break;
                            // 88 slots: types 0–8 and 18–26 four times each (72) plus types 34–41
                            // twice each (16).
                            case 88:
                                if (type < 9) {
                                    this.tileCounts[type] = 4;
                                } else if (type > 17 && type < 27) {
                                    this.tileCounts[type] = 4;
                                } else if (type > 33) {
                                    this.tileCounts[type] = 2;
                                }
                                break;
                            // 144 slots: types 0–33 four times each (136) plus types 34–41 once
                            // each (8).
                            case 144:
                                if (type < 34) {
                                    this.tileCounts[type] = 4;
                                } else {
                                    this.tileCounts[type] = 1;
                                }
                                break;
                            default:
                                return false;
                        }
                    }

                    this.tileTotal = 0;

                    // Slots are dealt in layer, row, column order. Stored values are type + 1, so
                    // a dealt type 0 equals the slot marker 1, but only in cells already passed.
                    for (int layer = 0; layer < 5; ++layer) {
                        for (int row = 0; row < 15; ++row) {
                            for (int column = 0; column < 19; ++column) {
                                if (this.tiles[layer][row][column] == 1) {
                                    byte randomType;
                                    // Draws until it finds a type with copies left; the counts add
                                    // up to the record count, which is at least the number of
                                    // marked slots, so a type is always left.
                                    do {
                                        randomType = (byte) (Math.abs(this.rng.nextInt()) % 42);
                                    } while (this.tileCounts[randomType] == 0);

                                    --this.tileCounts[randomType];
                                    this.tiles[layer][row][column] = randomType + 1;
                                    // The first dealt tile, lowest in layer then row then column,
                                    // becomes the cursor.
                                    if (this.tileTotal == 0) {
                                        this.cursorRow = row;
                                        this.cursorCol = column;
                                        this.cursorLayer = layer;
                                    }

                                    ++this.tileTotal;
                                    this.minRow = Math.min(this.minRow, row);
                                    this.maxRow = Math.max(this.maxRow, row);
                                    this.minCol = Math.min(this.minCol, column);
                                    this.maxCol = Math.max(this.maxCol, column);
                                    // Pixel bounds use drawTile's placement formula without the
                                    // origin.
                                    minX = Math.min(minX, column * this.stepX + layer * this.layerOffsetX);
                                    maxX = Math.max(maxX, column * this.stepX + layer * this.layerOffsetX + this.tileWidth);
                                    minY = Math.min(minY, row * this.stepY - layer * this.layerOffsetY);
                                    maxY = Math.max(maxY, row * this.stepY - layer * this.layerOffsetY + this.tileHeight);
                                } else {
                                    this.tiles[layer][row][column] = 0;
                                }
                            }
                        }
                    }
                    break;
                }

                this.tiles[entry[0]][entry[1]][entry[2]] = 1;
                count = this.levelCode + 1;
            }
        } catch (Exception e) {
            ;
        }

        int panelHeight = this.panelImage.getHeight();
        int boardWidth = maxX - minX;
        int boardHeight = maxY - Math.abs(minY);
        // Centres the board horizontally and in the space under the HUD panel: screen height 320,
        // panel 40 and board 200 give originY 40 + 40 = 80.
        this.originX = this.screenWidth - boardWidth >> 1;
        this.originY = panelHeight + (this.screenHeight - panelHeight - boardHeight >> 1);
        // With no gap left under the panel, the board is centred on the whole screen and the HUD
        // is drawn only on demand; panel 40 and board 280 on 320 give 40, so originY becomes 20.
        if (this.originY <= panelHeight) {
            this.compactLayout = true;
            this.originY = this.screenHeight - boardHeight >> 1;
        }

        this.barWidth = this.layout[7][0] - this.layout[6][0];
        // Three, six or ten minutes by slot count.
        switch (this.levelCode) {
            case 44:
                this.timeLimit = 180000;
                break;
            case 88:
                this.timeLimit = 360000;
                break;
            case 144:
                this.timeLimit = 600000;
        }

        return true;
    }

    /**
     * Draws one tile clipped to its cell of a sprite sheet; highlighted tiles use the selected
     * sheet, or the blink sheet while a removal runs.
     */
    private final void drawTile(Graphics g, int layer, int row, int column) {
        int selected = (this.tiles[layer][row][column] & 256) == 0 ? 0 : 1;
        // Sheet index: the stored value less one, with the highlight bit removed.
        int type = (this.tiles[layer][row][column] & ~256) - 1;
        int left = this.originX + column * this.stepX + layer * this.layerOffsetX;
        int top = this.originY + row * this.stepY - layer * this.layerOffsetY;
        // While blinkPhase runs, every highlighted tile shows blink frame blinkPhase − 1, that is
        // 0, 1, then 2.
        if (this.blinkPhase != 0 && selected != 0) {
            g.setClip(left, top, this.tileWidth, this.tileHeight);
            g.drawImage(this.tileBlinkImage, left - (this.blinkPhase - 1) * this.tileWidth, top, 20);
        } else {
            if (layer + 1 < 5 && (this.tiles[layer + 1][row][column] & ~256) - 1 == 0) {
                return;
            }

            // Sheet cell: column type % 14, row type / 14, so type 17 is column 3, row 1.
            int offsetX = type % 14 * this.tileWidth;
            int offsetY = type / 14 * this.tileHeight;
            g.setClip(left, top, this.tileWidth, this.tileHeight);
            // Anchor 20 is TOP | LEFT; shifting the whole sheet by the cell offset under a
            // tile-sized clip draws just that cell.
            g.drawImage(selected != 0 ? this.tileSelectedImage : this.tileImage, left - offsetX, top - offsetY, 20);
        }

    }

    /**
     * Paints the background, the tiles layer by layer, the cursor and the floating bonus, then the
     * HUD when visible; elapsedTime is updated on every paint.
     */
    private final void drawBoard(Graphics g) {
        int backgroundY = !this.compactLayout ? this.panelImage.getHeight() : 0;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.background, 0, backgroundY, 20);

        // Each layer is drawn along diagonals so that overlapping tiles stack correctly
        for (int layer = 0; layer < 5; ++layer) {
            // Diagonals are taken in decreasing column − row order, 18 down to −14 across both
            // loops, each walked from its lower-right end up and left; layers go from bottom to
            // top.
            for (int start = 0; start < 15; ++start) {
                int row = start;
                for (int column = 18; column >= 0 && row >= 0; --column, --row) {
                    if (this.tiles[layer][row][column] != 0) {
                        this.drawTile(g, layer, row, column);
                    }
                }
            }

            for (int start = 17; start >= 0; --start) {
                int column = start;
                for (int row = 14; row >= 0 && column >= 0; --row, --column) {
                    if (this.tiles[layer][row][column] != 0) {
                        this.drawTile(g, layer, row, column);
                    }
                }
            }
        }

        // Cursor sheet frames: 0 on an empty or blocked position, 1 on a free tile, 2 while select
        // is held.
        int cursorWidth = this.cursorImage.getWidth() / 3;
        int cursorX = this.originX + this.cursorCol * this.stepX + this.cursorLayer * this.layerOffsetX;
        // The cursor is drawn one grid step below the tile's top edge.
        int cursorY = this.originY + (this.cursorRow + 1) * this.stepY - this.cursorLayer * this.layerOffsetY;
        int frame;
        if (this.selectHeld) {
            frame = 2;
        } else {
            frame = this.tiles[this.cursorLayer][this.cursorRow][this.cursorCol] != 0 && this.isFree(this.cursorLayer, this.cursorRow, this.cursorCol) ? 1 : 0;
        }

        g.setClip(cursorX, cursorY, cursorWidth, this.cursorImage.getHeight());
        g.drawImage(this.cursorImage, cursorX - frame * cursorWidth, cursorY, 20);
        // The bonus rises one pixel per animation tick; a hint-assisted match starts animTicks at
        // −10, and it never turns positive before the animation clears it.
        if (this.animTicks > 0) {
            int digitCount = 0;

            // Counts decimal digits (21 gives 2), so the bonus has no leading zeros.
            for (int value = this.bonusPoints; value >= 1; value /= 10) {
                ++digitCount;
            }

            int numberY = cursorY - this.animTicks;
            this.drawNumber(g, cursorX, numberY, this.bonusPoints, digitCount);
            if (this.bonusMultiplier > 1) {
                // Multiplication sign followed by the multiplier digit
                int digitWidth = this.digitsImage.getWidth() / 12;
                int digitHeight = this.digitsImage.getHeight();
                // Cell 11 of the digit sheet is drawn right after the points, then cell
                // bonusMultiplier after that.
                int multiplierX = cursorX + digitWidth * digitCount;
                g.setClip(multiplierX, numberY, digitWidth, digitHeight);
                g.drawImage(this.digitsImage, multiplierX - digitWidth * 11, numberY, 20);
                g.setClip(multiplierX + digitWidth, numberY, digitWidth, digitHeight);
                g.drawImage(this.digitsImage, multiplierX + digitWidth - this.bonusMultiplier * digitWidth, numberY, 20);
            }
        }

        // While the info box is open, the clock shows the time at pauseStart, so it does not
        // advance.
        this.elapsedTime = (this.showInfo ? this.pauseStart : System.currentTimeMillis()) - this.startTime;
        // In compact layout the HUD appears only while showPanel is set.
        if (!this.compactLayout || this.showPanel) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.panelImage, 0, 0, 20);
            // The bar shrinks in proportion: barWidth 100, limit 180000 and 45000 ms elapsed give
            // used 25 and a 75-pixel bar. From the limit on, no bar is drawn; the product is
            // computed in long, since elapsedTime is a long.
            if (this.elapsedTime < this.timeLimit) {
                int used = (int) (this.elapsedTime * this.barWidth / this.timeLimit);
                g.setColor(236, 163, 62);
                g.fillRect(this.layout[6][0], this.layout[6][1], this.barWidth - used, this.layout[7][1] - this.layout[6][1]);
            }

            // Fields: tiles left (3 digits), available pairs (2), score (5), then minutes and
            // seconds (2 each).
            this.drawNumber(g, this.layout[0][0], this.layout[0][1], this.tileTotal - this.removedCount, 3);
            this.drawNumber(g, this.layout[1][0], this.layout[1][1], this.availablePairs, 2);
            this.drawNumber(g, this.layout[2][0], this.layout[2][1], this.score, 5);
            int clockX = this.layout[3][0];
            int clockY = this.layout[3][1];
            int digitWidth = this.drawNumber(g, clockX, clockY, (int) (this.elapsedTime / 60000L), 2);
            // The separator in cell 10 shows on even seconds, so it blinks once a second.
            if ((int) (this.elapsedTime % 60000L / 1000L) % 2 == 0) {
                // Blinking separator between minutes and seconds
                g.setClip(clockX + digitWidth * 2, clockY, digitWidth, this.digitsImage.getHeight());
                g.drawImage(this.digitsImage, clockX + digitWidth * 2 - digitWidth * 10, clockY, 20);
            }

            this.drawNumber(g, clockX + digitWidth * 3, clockY, (int) (this.elapsedTime % 60000L / 1000L), 2);
            int tileX;
            int tileY;
            // When idle, the last matched pair is shown; during the HUD phase of a removal, the
            // blink frames run in reverse, 2, 1, 0.
            if (this.blinkPhase == 0 && this.blinkPhaseB == 0) {
                if (this.typeA != 0 && this.typeB != 0) {
                    tileX = this.layout[4][0];
                    tileY = this.layout[4][1];
                    g.setClip(tileX, tileY, this.tileWidth, this.tileHeight);
                    int offsetX = (this.typeA - 1) % 14 * this.tileWidth;
                    int offsetY = (this.typeA - 1) / 14 * this.tileHeight;
                    g.drawImage(this.tileImage, tileX - offsetX, tileY - offsetY, 20);
                    tileX = this.layout[5][0];
                    tileY = this.layout[5][1];
                    g.setClip(tileX, tileY, this.tileWidth, this.tileHeight);
                    offsetX = (this.typeB - 1) % 14 * this.tileWidth;
                    offsetY = (this.typeB - 1) / 14 * this.tileHeight;
                    g.drawImage(this.tileImage, tileX - offsetX, tileY - offsetY, 20);
                }
            } else if (this.blinkPhaseB != 0) {
                tileX = this.layout[4][0];
                tileY = this.layout[4][1];
                g.setClip(tileX, tileY, this.tileWidth, this.tileHeight);
                g.drawImage(this.tileBlinkImage, tileX - (3 - this.blinkPhaseB) * this.tileWidth, tileY, 20);
                tileX = this.layout[5][0];
                tileY = this.layout[5][1];
                g.setClip(tileX, tileY, this.tileWidth, this.tileHeight);
                g.drawImage(this.tileBlinkImage, tileX - (3 - this.blinkPhaseB) * this.tileWidth, tileY, 20);
            }
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Draws value right-aligned in a fixed number of digits, starting at the rightmost cell and
     * moving left; value % modulus / divisor picks out each digit. 347 in 5 digits draws 7, 4, 3,
     * 0, 0 to read 00347, and digits beyond the field are dropped. Returns the digit width for the
     * caller's layout.
     */
    private final int drawNumber(Graphics g, int x, int y, int value, int digits) {
        int modulus = 10;
        int divisor = 1;
        int digitWidth = this.digitsImage.getWidth() / 12;
        int digitHeight = this.digitsImage.getHeight();
        x += digitWidth * (digits - 1);

        for (int index = 0; index < digits; ++index) {
            g.setClip(x, y, digitWidth, digitHeight);
            g.drawImage(this.digitsImage, x - value % modulus / divisor * digitWidth, y, 20);
            x -= digitWidth;
            divisor = modulus;
            modulus *= 10;
        }

        return digitWidth;
    }

    /**
     * Draws the mode description box: a board size line and a mode line, plus a third line in
     * compact layout. The box is two line heights tall, or four in compact layout, centred
     * horizontally with its top at a quarter of the screen height, filled and edged in two
     * colours.
     */
    private final void drawInfo(Graphics g) {
        String text = this.panel.texts[43 + this.panel.boardSize] + "\n" + this.panel.texts[53 + this.panel.boardSize * 5 + this.panel.boardShape];
        if (this.compactLayout) {
            text = text + "\n" + this.panel.texts[111];
        }

        int width = this.panel.textWidth(text) + 2;
        int height = !this.compactLayout ? this.panel.lineHeight << 1 : this.panel.lineHeight << 2;
        int left = this.centerX - (width >> 1);
        int top = this.centerY >> 1;
        g.setColor(15106048);
        g.fillRect(left, top, width, height);
        g.setColor(16755782);
        g.drawLine(left, top, left, top + height);
        g.drawLine(left, top, left + width, top);
        g.setColor(12544256);
        g.drawLine(left, top + height, left + width, top + height);
        g.drawLine(left + width, top, left + width, top + height);
        this.panel.drawText(g, left + 2, top, text, this.screenHeight);
    }

    /**
     * Stops the play clock by recording when the pause began.
     */
    private void markTime() {
        this.pauseStart = System.currentTimeMillis();
    }

    /**
     * Restarts it: a 4000 ms pause moves startTime 4000 ms later, so the elapsed time is
     * unchanged. pauseStart must have been set by markTime first.
     */
    private void accumulateTime() {
        this.startTime += System.currentTimeMillis() - this.pauseStart;
        this.pauseStart = 0L;
    }

    /**
     * Free means occupied, open on at least one side and not covered. A tile spans two grid cells
     * each way, so a side neighbour sits two columns away and may be shifted one row, which is why
     * rows row − 1 to row + 1 are checked.
     */
    private final boolean isFree(int layer, int row, int column) {
        if ((this.tiles[layer][row][column] & ~256) == 0) {
            return false;
        }

        // A tile needs a free left or right side
        if (column > 1 && column < 17) {
            // Tiles in columns 0, 1, 17 and 18 skip the side test and count as open sideways.
            boolean leftFree = (row <= 0 || this.tiles[layer][row - 1][column - 2] == 0) && this.tiles[layer][row][column - 2] == 0 && (row >= 14 || this.tiles[layer][row + 1][column - 2] == 0);
            boolean rightFree = (row <= 0 || this.tiles[layer][row - 1][column + 2] == 0) && this.tiles[layer][row][column + 2] == 0 && (row >= 14 || this.tiles[layer][row + 1][column + 2] == 0);
            if (!leftFree && !rightFree) {
                return false;
            }
        }

        // ...and nothing overlapping it on the layers above
        while (layer < 4) {
            // Any tile in the 3×3 cells around the position on any higher layer blocks it, not
            // just one on the layer directly above.
            ++layer;

            for (int aboveRow = row - 1; aboveRow <= row + 1; ++aboveRow) {
                for (int aboveColumn = column - 1; aboveColumn <= column + 1; ++aboveColumn) {
                    if (aboveRow >= 0 && aboveColumn >= 0 && aboveRow < 15 && aboveColumn < 19 && this.tiles[layer][aboveRow][aboveColumn] != 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Compares stored values (type + 1) without the highlight bit: any two of 35–38 match, any two
     * of 39 or more match, and all other values must be equal.
     */
    private static boolean canPair(int tileA, int tileB) {
        tileA = tileA & ~256;
        tileB = tileB & ~256;
        if (tileA >= 35 && tileA < 39 && tileB >= 35 && tileB < 39) {
            return true;
        } else if (tileA >= 39 && tileB >= 39) {
            return true;
        } else {
            return tileA == tileB;
        }
    }

    /**
     * Returns the first value of the band holding tile: 1–9, 10–18, 19–27, 28–31, 32–34, 35–38 or
     * 39 and up; values 12 and 15 both give 10.
     */
    private static int group(int tile) {
        if ((tile = tile & ~256) < 10) {
            return 1;
        } else if (tile < 19) {
            return 10;
        } else if (tile < 28) {
            return 19;
        } else if (tile < 32) {
            return 28;
        } else if (tile < 35) {
            return 32;
        } else {
            return tile < 39 ? 35 : 39;
        }
    }

    /**
     * Rebuilds pairs from scratch by comparing every free tile with every other free tile, keeping
     * each unordered pair once. Then it flags the end of the game for the run loop: won when every
     * tile is gone, lost when nothing can be matched.
     */
    private final void findPairs() {
        this.availablePairs = 0;
        this.hintIndex = 0;
        this.pairs.removeAllElements();

        for (int layer = 4; layer >= 0; --layer) {
            for (int row = 0; row < 15; ++row) {
                for (int column = 0; column < 19; ++column) {
                    if (this.tiles[layer][row][column] != 0 && this.isFree(layer, row, column)) {
                        this.collectPairs(layer, row, column);
                    }
                }
            }
        }

        String message;
        if (this.removedCount == this.tileTotal) {
            this.resetRequested = this.won = true;
            message = "";
        } else {
            // Pairs remain, so play goes on and no message is queued.
            if (this.availablePairs != 0) {
                return;
            }

            this.resetRequested = true;
            this.won = false;
            message = "";
        }

        this.setMessage(message, false);
    }

    /**
     * Linear search of the stored pairs; (a, b) and (b, a) are the same pair, so each is counted
     * once in availablePairs.
     */
    private final void addPair(int first, int second) {
        int size = this.pairs.size();

        for (int index = 0; index < size; index += 2) {
            int existingFirst = ((Integer) this.pairs.elementAt(index)).intValue();
            int existingSecond = ((Integer) this.pairs.elementAt(index + 1)).intValue();
            if (existingFirst == first && existingSecond == second || existingFirst == second && existingSecond == first) {
                return;
            }
        }

        this.pairs.addElement(new Integer(first));
        this.pairs.addElement(new Integer(second));
        ++this.availablePairs;
    }

    /**
     * Pairs the free tile at (layer, row, column) with every other free tile that canPair accepts,
     * scanning layers from the top down.
     */
    private final void collectPairs(int layer, int row, int column) {
        int key = (255 & layer) << 16 | (255 & row) << 8 | 255 & column;

        for (int otherLayer = 4; otherLayer >= 0; --otherLayer) {
            for (int otherRow = 0; otherRow < 15; ++otherRow) {
                for (int otherColumn = 0; otherColumn < 19; ++otherColumn) {
                    if (this.tiles[otherLayer][otherRow][otherColumn] != 0 && (otherLayer != layer || otherRow != row || otherColumn != column) && this.isFree(otherLayer, otherRow, otherColumn) && canPair(this.tiles[otherLayer][otherRow][otherColumn], this.tiles[layer][row][column])) {
                        this.addPair(key, (255 & otherLayer) << 16 | (255 & otherRow) << 8 | 255 & otherColumn);
                    }
                }
            }
        }

    }

    /**
     * Handles select on the cursor cell. Any hint highlight is cleared first, and nothing happens
     * during a removal or on a blocked cell. Selecting a highlighted tile again drops the
     * selection, and a second tile either makes a match or clears both highlights.
     */
    private final void selectTile() {
        if (this.hintActive) {
            this.tiles[(this.hintA & 0xff0000) >> 16][(this.hintA & 0xff00) >> 8][this.hintA & 255] &= ~256;
            this.tiles[(this.hintB & 0xff0000) >> 16][(this.hintB & 0xff00) >> 8][this.hintB & 255] &= ~256;
            this.hintActive = false;
        }

        if (this.blinkPhase == 0 && this.blinkPhaseB == 0) {
            if (this.isFree(this.cursorLayer, this.cursorRow, this.cursorCol)) {
                if ((this.tiles[this.cursorLayer][this.cursorRow][this.cursorCol] & 256) != 0) {
                    this.tiles[this.cursorLayer][this.cursorRow][this.cursorCol] &= ~256;
                    this.selectedB = this.selectedA = 0;
                } else {
                    this.tiles[this.cursorLayer][this.cursorRow][this.cursorCol] |= 256;
                    // Selection packs the tile type into the top byte above the position
                    if (this.selectedA == 0) {
                        // Value 17 at layer 1, row 4, column 6 packs to 0x11010406; the value byte
                        // keeps it nonzero even at position 0, 0, 0.
                        this.selectedA = ((this.tiles[this.cursorLayer][this.cursorRow][this.cursorCol] & ~256 & 255) << 24 | (255 & this.cursorLayer) << 16 | (255 & this.cursorRow) << 8 | 255 & this.cursorCol);
                    } else {
                        this.selectedB = ((this.tiles[this.cursorLayer][this.cursorRow][this.cursorCol] & ~256 & 255) << 24 | (255 & this.cursorLayer) << 16 | (255 & this.cursorRow) << 8 | 255 & this.cursorCol);
                    }

                    if (this.selectedA != 0 && this.selectedB != 0) {
                        // On a match both positions go onto moveStack and count as removed at
                        // once, while the tiles stay on the board until the animation zeroes them.
                        if (canPair((this.selectedA & 0xff000000) >> 24, (this.selectedB & 0xff000000) >> 24)) {
                            this.typeA = this.tiles[(this.selectedA & 0xff0000) >> 16][(this.selectedA & 0xff00) >> 8][this.selectedA & 255] & ~256;
                            this.typeB = this.tiles[(this.selectedB & 0xff0000) >> 16][(this.selectedB & 0xff00) >> 8][this.selectedB & 255] & ~256;
                            this.moveStack.push(new Integer(this.selectedA));
                            this.moveStack.push(new Integer(this.selectedB));
                            this.removedCount += 2;
                            // An unassisted match takes 5 s off the clock, never past the current
                            // time, and is scored by recordMove. recordMove must run before undoA
                            // is overwritten, because it compares with the previous pair.
                            if (this.hintFlag == 0) {
                                this.startTime = this.startTime + 5000L < System.currentTimeMillis() ? this.startTime + 5000L : System.currentTimeMillis();
                                this.recordMove();
                            }

                            this.blinkA = this.selectedA;
                            this.blinkB = this.selectedB;
                            this.undoA = this.selectedA;
                            this.undoB = this.selectedB;
                            this.selectedB = this.selectedA = 0;
                            this.lastTickTime = System.currentTimeMillis();
                            this.blinkPhase = 1;
                            this.showPanel = true;
                            if (this.hintFlag == 0) {
                                this.animTicks = 1;
                            } else {
                                // After a hint the match earns nothing: −10 keeps the floating
                                // number hidden for the whole animation, and skipBonus denies the
                                // next match its multiplier.
                                this.animTicks = -10;
                                this.skipBonus = true;
                                this.hintFlag = 0;
                            }

                        } else {
                            // Not a match: both highlights are cleared.
                            this.tiles[(this.selectedA & 0xff0000) >> 16][(this.selectedA & 0xff00) >> 8][this.selectedA & 255] &= ~256;
                            this.tiles[(this.selectedB & 0xff0000) >> 16][(this.selectedB & 0xff00) >> 8][this.selectedB & 255] &= ~256;
                            this.selectedB = this.selectedA = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Highlights the next pair in pairs, cycling: with 3 pairs (6 entries), hintIndex goes 0, 2,
     * 4, then back to 0. Any selection and any older hint are cleared first, then the run loop
     * flashes the pair. hintFlag leaves the next match unscored.
     */
    private void hint() {
        if (!this.refreshPending && this.blinkPhase == 0 && this.blinkPhaseB == 0) {
            if (this.availablePairs > 0) {
                this.hintFlag = 1;
                if (this.selectedA != 0) {
                    this.tiles[(this.selectedA & 0xff0000) >> 16][(this.selectedA & 0xff00) >> 8][this.selectedA & 255] &= ~256;
                    this.selectedA = 0;
                }

                if (this.selectedB != 0) {
                    this.tiles[(this.selectedB & 0xff0000) >> 16][(this.selectedB & 0xff00) >> 8][this.selectedB & 255] &= ~256;
                    this.selectedB = 0;
                }

                if (this.hintActive) {
                    this.tiles[(this.hintA & 0xff0000) >> 16][(this.hintA & 0xff00) >> 8][this.hintA & 255] &= ~256;
                    this.tiles[(this.hintB & 0xff0000) >> 16][(this.hintB & 0xff00) >> 8][this.hintB & 255] &= ~256;
                    this.hintActive = false;
                }

                this.hintA = ((Integer) this.pairs.elementAt(this.hintIndex)).intValue();
                this.hintB = ((Integer) this.pairs.elementAt(this.hintIndex + 1)).intValue();
                this.hintIndex += 2;
                if (this.hintIndex > this.pairs.size() - 2) {
                    this.hintIndex = 0;
                }

                this.hintActive = true;
                this.blinkCount = 0;
                this.lastTickTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Odd counts set the highlight bit on both hint tiles; even counts clear it.
     */
    private void blink() {
        if (this.blinkCount % 2 != 0) {
            this.tiles[(this.hintA & 0xff0000) >> 16][(this.hintA & 0xff00) >> 8][this.hintA & 255] |= 256;
            this.tiles[(this.hintB & 0xff0000) >> 16][(this.hintB & 0xff00) >> 8][this.hintB & 255] |= 256;
        } else {
            this.tiles[(this.hintA & 0xff0000) >> 16][(this.hintA & 0xff00) >> 8][this.hintA & 255] &= ~256;
            this.tiles[(this.hintB & 0xff0000) >> 16][(this.hintB & 0xff00) >> 8][this.hintB & 255] &= ~256;
        }

    }

    /**
     * Takes back only the latest match; undoA is zeroed afterwards, so a second undo does nothing
     * until another match is made. It needs at least one removed pair and no board blink phase
     * running.
     */
    private void undo() {
        if (this.removedCount >= 2 && this.blinkPhase == 0) {
            if (this.undoA != 0) {
                if (this.hintActive) {
                    this.tiles[(this.hintA & 0xff0000) >> 16][(this.hintA & 0xff00) >> 8][this.hintA & 255] &= ~256;
                    this.tiles[(this.hintB & 0xff0000) >> 16][(this.hintB & 0xff00) >> 8][this.hintB & 255] &= ~256;
                    this.hintActive = false;
                }

                // Restores both stored values with the highlight bit set; the hint flashing
                // started below toggles that bit and ends with it clear.
                this.tiles[(this.undoA & 0xff0000) >> 16][(this.undoA & 0xff00) >> 8][this.undoA & 255] = this.typeA | 256;
                this.tiles[(this.undoB & 0xff0000) >> 16][(this.undoB & 0xff00) >> 8][this.undoB & 255] = this.typeB | 256;
                this.moveStack.pop();
                this.moveStack.pop();
                this.removedCount -= 2;
                // The score returns to its value before the last recordMove, and startTime moves
                // back 5 s, adding that time to the clock.
                this.score = this.savedScore;
                this.hintB = this.undoB;
                this.hintA = this.undoA;
                this.typeB = this.undoB = 0;
                this.typeA = this.undoA = 0;
                this.startTime -= 5000L;
                this.hintActive = true;
                // Pairs are recomputed on the next run-loop pass.
                this.refreshPending = true;
                this.blinkCount = 0;
                this.lastTickTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Scores the match whose first value is in typeA, against the previous match held in undoA's
     * top byte. From the second match on (removedCount already counts this one), unless skipBonus
     * is set, the multiplier is ×5 for the same match class, ×3 for the same band, ×2 within 8 s
     * of the last match, and ×1 otherwise.
     */
    private final void recordMove() {
        this.savedScore = this.score;
        this.bonusMultiplier = 1;
        long now = System.currentTimeMillis();
        if (!this.skipBonus && this.removedCount >= 4) {
            // Compare with the previously matched pair
            int previousType = (this.undoA & 0xff000000) >> 24;
            if (canPair(previousType, this.typeA)) {
                this.bonusMultiplier = 5;
            } else if (group(previousType) == group(this.typeA)) {
                this.bonusMultiplier = 3;
            } else if (now - this.lastMatchTime <= 8000L) {
                this.bonusMultiplier = 2;
            }
        }

        // Base points by value: 1–9 score 1–9, 10–18 score 11–19, 19–27 score 21–29, 28–31 score
        // 80, 32–34 score 100, and 35 and up score 50. Value 12 after a value-15 match is in the
        // same band, so it scores 13 × 3 = 39.
        if (this.typeA < 10) {
            this.bonusPoints = this.typeA;
        } else if (this.typeA < 19) {
            this.bonusPoints = 11 + (this.typeA - 10);
        } else if (this.typeA < 28) {
            this.bonusPoints = 21 + (this.typeA - 19);
        } else if (this.typeA < 32) {
            this.bonusPoints = 80;
        } else if (this.typeA < 35) {
            this.bonusPoints = 100;
        } else {
            this.bonusPoints = 50;
        }

        this.score += this.bonusPoints * this.bonusMultiplier;
        this.lastMatchTime = System.currentTimeMillis();
        this.skipBonus = false;
    }

    /**
     * Steps in direction 0 up, 1 down, 2 left or 3 right, wrapping inside the occupied bounds. It
     * then searches from layer 4 down for a layer where the cursor cell or one of its four
     * neighbours is free.
     */
    private final boolean moveCursor(int direction) {
        switch (direction) {
            case 0:
                --this.cursorRow;
                if (this.cursorRow < this.minRow) {
                    this.cursorRow = this.maxRow;
                }
                break;
            case 1:
                ++this.cursorRow;
                if (this.cursorRow > this.maxRow) {
                    this.cursorRow = this.minRow;
                }
                break;
            case 2:
                --this.cursorCol;
                if (this.cursorCol < this.minCol) {
                    this.cursorCol = this.maxCol;
                }
                break;
            case 3:
                ++this.cursorCol;
                if (this.cursorCol > this.maxCol) {
                    this.cursorCol = this.minCol;
                }
        }

        int savedCol = this.cursorCol;
        int savedRow = this.cursorRow;
        int savedLayer = this.cursorLayer;
        this.cursorLayer = 5;

        // Search from the top layer for a free tile at or next to the cursor
        while (this.cursorLayer-- > 0) {
            // On success only cursorLayer changes; row and column stay at the stepped cell even
            // when the free tile found was a neighbour.
            if (this.isFree(this.cursorLayer, this.cursorRow, this.cursorCol)) {
                return true;
            }

            if (this.cursorCol > this.minCol && this.isFree(this.cursorLayer, this.cursorRow, this.cursorCol - 1)) {
                return true;
            }

            if (this.cursorCol < this.maxCol && this.isFree(this.cursorLayer, this.cursorRow, this.cursorCol + 1)) {
                return true;
            }

            if (this.cursorRow > this.minRow && this.isFree(this.cursorLayer, this.cursorRow - 1, this.cursorCol)) {
                return true;
            }

            if (this.cursorRow < this.maxRow && this.isFree(this.cursorLayer, this.cursorRow + 1, this.cursorCol)) {
                return true;
            }
        }

        // No free tile near the new cell: the step is cancelled and the old position restored.
        this.cursorLayer = savedLayer;
        this.cursorRow = savedRow;
        this.cursorCol = savedCol;
        return false;
    }

    /**
     * Plays the board out automatically on the game thread. It drops any selection, then
     * repeatedly takes the first pair, shows it highlighted, scores it like an unassisted match,
     * removes it and recomputes pairs. It stops when findPairs leaves no pairs, which has also set
     * resetRequested for the run loop.
     */
    private void solveAll() {
        if (this.selectedA != 0) {
            this.tiles[(this.selectedA & 0xff0000) >> 16][(this.selectedA & 0xff00) >> 8][this.selectedA & 255] &= ~256;
            this.selectedA = 0;
        }

        if (this.selectedB != 0) {
            this.tiles[(this.selectedB & 0xff0000) >> 16][(this.selectedB & 0xff00) >> 8][this.selectedB & 255] &= ~256;
            this.selectedB = 0;
        }

        while (this.availablePairs > 0) {
            int first = ((Integer) this.pairs.elementAt(0)).intValue();
            int second = ((Integer) this.pairs.elementAt(1)).intValue();
            this.tiles[(first & 0xff0000) >> 16][(first & 0xff00) >> 8][first & 255] |= 256;
            this.tiles[(second & 0xff0000) >> 16][(second & 0xff00) >> 8][second & 255] |= 256;
            // repaint followed by serviceRepaints paints at once, since the run loop is blocked
            // inside this method.
            this.repaint();
            this.serviceRepaints();
            this.moveStack.push(new Integer(first));
            this.moveStack.push(new Integer(second));
            this.removedCount += 2;
            this.typeA = this.tiles[(first & 0xff0000) >> 16][(first & 0xff00) >> 8][first & 255] & ~256;
            this.typeB = this.tiles[(second & 0xff0000) >> 16][(second & 0xff00) >> 8][second & 255] & ~256;
            this.startTime = this.startTime + 5000L < System.currentTimeMillis() ? this.startTime + 5000L : System.currentTimeMillis();
            // recordMove runs while both tiles are still on the board; they are zeroed only
            // afterwards.
            this.recordMove();
            this.tiles[(first & 0xff0000) >> 16][(first & 0xff00) >> 8][first & 255] = 0;
            this.tiles[(second & 0xff0000) >> 16][(second & 0xff00) >> 8][second & 255] = 0;
            this.findPairs();
            this.repaint();
            this.serviceRepaints();
        }

    }
}
