/*
 * Draws and drives every screen apart from the board itself: texts read a line each from a UTF-8
 * resource, the menu screens with their cursor, the soft-key labels, the loading screen and the
 * message box. It also keeps one saved game in a record store. Key handlers move the cursor item,
 * switch screen ids through setScreen, or hand control back by setting canvas.state, where 3 means
 * these screens and 4 the board. boardSize and boardShape are shared with the canvas and with the
 * save. readSave consumes those two ints before loadGame reads the rest of the record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The panel around the board: the texts, the menu screens, the soft-key labels, the loading
// screen, the end-of-game box and the saved game.
public final class Panel {

    /**
     * Record store holding the single saved game; saveGame writes its record 1 and readSave reads
     * it.
     */
    private static final String SAVE_STORE = "mahjong";
    private static final int BACKGROUND = 0xF0E0B0;
    private static final int HIGHLIGHT = 0xE68000;
    // Indices of the texts the screens use; screen titles stand at the screen ids
    private static final int SELECT = 1;
    private static final int BACK = 2;
    private static final int HINT = 3;
    private static final int MENU = 4;
    private static final int YES = 5;
    private static final int LOADING = 7;
    private static final int SCORE = 8;
    private static final int CONTINUE = 9;
    private static final int NEW_GAME = 10;
    private static final int HELP = 11;
    private static final int EXIT = 12;
    private static final int RESUME = 16;
    private static final int RESTART = 19;
    private static final int MAIN_MENU = 20;
    private static final int NEW_GAME_QUESTION = 25;
    private static final int HELP_TEXT = 28;

    /**
     * One small system font for every text; its height, kept in lineHeight, sets all spacing on
     * the screens.
     */
    private final TCanvas canvas;
    private final Font font;
    // Board size 0..2 and shape 0..4; the board number is boardSize * 5 + boardShape
    public int boardSize;
    public int boardShape;
    /**
     * One slot per line of texts.txt; slots past the file's last line stay empty strings.
     */
    public String[] texts = new String[112];
    public int lineHeight;
    /**
     * Screen id, meaningful while canvas.state is 3; it is also the index of the screen's title
     * text.
     */
    public byte screen;
    /**
     * False only while startBoard is dealing a board.
     */
    public boolean boardReady = true;
    public String message = "";
    public boolean messageOnBoard;
    /**
     * Either this or hasSavedGame puts Continue on the main menu and makes New game ask first on
     * screen 18.
     */
    public boolean gameInMemory;
    public boolean hasSavedGame;
    public boolean continueSaved;
    public boolean solveAllowed;
    /**
     * Text index of screen 15's title, used in place of texts[15]; New game resets it to 15.
     */
    public int chooserHeading = 15;
    // Text indices of the current menu's items, and the one under the cursor
    private int[] items = new int[0];
    private int item;

    /**
     * Texts load first so every screen has them. A readable record 1 then sets hasSavedGame and
     * also puts the saved size and shape into the chooser. Any failure, such as no store yet,
     * leaves hasSavedGame false.
     */
    public Panel(TCanvas canvas) {
        this.canvas = canvas;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineHeight = this.font.getHeight();
        this.loadTexts();
        // Only the exact value "true" enables it; a missing property gives null, which equals
        // rejects.
        this.solveAllowed = "true".equals(canvas.midlet.getAppProperty("Solve"));
        try {
            this.readSave();
            this.hasSavedGame = true;
        } catch (Exception e) {
            ;
        }
    }

    // One text a line of a UTF-8 resource
    private final void loadTexts() {
        // Empty defaults first, so a short file or a failed read leaves "" rather than null in
        // every slot.
        for (int index = 0; index < this.texts.length; ++index) {
            this.texts[index] = "";
        }

        try {
            InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream("/texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int index = 0;
            int read;
            // Each '\n' ends a text and reading stops after 112 texts; '\r' is dropped, so CRLF
            // files give the same texts.
            while ((read = reader.read()) != -1 && index < this.texts.length) {
                if (read == '\n') {
                    this.texts[index++] = line.toString();
                    line.setLength(0);
                } else if (read != '\r') {
                    line.append((char) read);
                }
            }

            reader.close();
        } catch (Exception e) {
            ;
        }
    }

    // The line of text that starts at start, up to the next '\n'
    private static String lineAt(String text, int start) {
        int end = text.indexOf('\n', start);
        return end < 0 ? text.substring(start) : text.substring(start, end);
    }

    /**
     * Widest line in pixels. The loop runs while start <= length, so "ab\n" measures "ab" at 0,
     * then "" at 3, and stops at 4. An empty text measures one empty line and gives 0.
     */
    public final int textWidth(String text) {
        int widest = 0;
        for (int start = 0; start <= text.length(); ) {
            String line = lineAt(text, start);
            widest = Math.max(widest, this.font.stringWidth(line));
            start += line.length() + 1;
        }

        return widest;
    }

    public final void drawText(Graphics g, int x, int y, String text, int maxY) {
        g.setFont(this.font);
        g.setColor(0);
        // Stops before a line whose bottom would pass maxY, so long texts are cut off rather than
        // drawn over what lies below.
        for (int start = 0; start <= text.length() && y + this.lineHeight <= maxY; y += this.lineHeight) {
            String line = lineAt(text, start);
            g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
            start += line.length() + 1;
        }
    }

    private final void drawCentered(Graphics g, String text, int y) {
        // Minus binds before >>, so x is half the free width: a 100-pixel text on a 176-pixel
        // screen starts at 38. The bottom limit keeps the soft-key row free.
        this.drawText(g, this.canvas.screenWidth - this.textWidth(text) >> 1, y, text, this.canvas.screenHeight - this.lineHeight);
    }

    private final void drawSoftKeys(Graphics g, String left, String right) {
        g.setFont(this.font);
        g.setColor(0);
        g.drawString(left, 2, this.canvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, this.canvas.screenWidth - 2, this.canvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private final void clear(Graphics g) {
        // Resets the clip first, so the fill covers the whole screen whatever clip the last paint
        // left.
        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
    }

    /**
     * Always puts the cursor back on the first item. The main menu has 4 items with a game in
     * memory or saved and 3 without. Screens without a list get an empty array, which makes up and
     * down do nothing.
     */
    public final void setScreen(byte screen) {
        this.screen = screen;
        this.item = 0;
        if (screen == 17) {
            this.items = this.gameInMemory || this.hasSavedGame ? new int[] { CONTINUE, NEW_GAME, HELP, EXIT } : new int[] { NEW_GAME, HELP, EXIT };
        } else if (screen == 13) {
            this.items = new int[] { RESUME, RESTART, MAIN_MENU };
        } else if (screen == 15) {
            // The size row and the board row
            this.items = new int[2];
        } else {
            this.items = new int[0];
        }
    }

    public final void showScreen(byte screen) {
        this.canvas.state = 3;
        this.setScreen(screen);
    }

    private final String itemText(int index) {
        if (this.screen == 15) {
            // Row 0 shows text 43 plus the size, row 1 text 53 plus the board number: size 1 and
            // shape 2 give texts 44 and 60.
            return "< " + this.texts[index == 0 ? 43 + this.boardSize : 53 + this.boardSize * 5 + this.boardShape] + " >";
        }

        return this.texts[this.items[index]];
    }

    // Consecutive texts from start up to the first empty one, a line each
    private final String lines(int start) {
        // Relies on an empty text after the block, which is what stops the loop.
        StringBuffer text = new StringBuffer(this.texts[start]);
        while (this.texts[++start].length() > 0) {
            text.append('\n').append(this.texts[start]);
        }

        return text.toString();
    }

    private final String body() {
        String score = this.texts[SCORE] + " " + this.canvas.score;
        switch (this.screen) {
            case 14:
                // Screen 14 stacks the message, text 21 or 22 depending on canvas.won, and the
                // score.
                return this.message + "\n" + this.texts[this.canvas.won ? 21 : 22] + "\n" + score;
            case 18:
                return this.lines(NEW_GAME_QUESTION);
            case 21:
            case 22:
                return score;
            case 24:
                return this.lines(HELP_TEXT);
            default:
                return "";
        }
    }

    public final void paintScreen(Graphics g) {
        this.clear(g);
        this.drawCentered(g, this.texts[this.screen == 15 ? this.chooserHeading : this.screen], this.lineHeight >> 1);
        // Items start two lines down and stand one and a half lines apart: with lineHeight 14,
        // item 1 sits at 28 + 21 = 49.
        int top = this.lineHeight << 1;
        for (int index = 0; index < this.items.length; ++index) {
            int y = top + index * this.lineHeight * 3 / 2;
            if (index == this.item) {
                g.setColor(HIGHLIGHT);
                g.fillRect(0, y, this.canvas.screenWidth, this.lineHeight);
            }

            this.drawCentered(g, this.itemText(index), y);
        }

        // Drawn at the same top as the items. Every screen with a body has no items, and the menu
        // screens have an empty body.
        this.drawCentered(g, this.body(), top);
        // Screen 18 labels the left key Yes, screens with items label it Select, and other screens
        // leave it blank. The main menu has no Back label.
        String left = this.screen == 18 ? this.texts[YES] : this.items.length > 0 ? this.texts[SELECT] : "";
        this.drawSoftKeys(g, left, this.screen == 17 ? "" : this.texts[BACK]);
    }

    public final void paintLoading(Graphics g) {
        this.clear(g);
        this.drawCentered(g, this.texts[LOADING], this.canvas.centerY - (this.lineHeight >> 1));
    }

    public final void paintOverBoard(Graphics g) {
        this.drawSoftKeys(g, this.texts[HINT], this.texts[MENU]);
        if (this.message.length() > 0) {
            this.drawCentered(g, this.message, this.canvas.centerY);
        }
    }

    public final void showMessage(String text, boolean onBoard) {
        this.message = text;
        // A boxed message replaces the board with screen 14 only while the board shows (state 4);
        // otherwise the text is just stored.
        if (!onBoard && this.canvas.state == 4) {
            this.showScreen((byte) 14);
        }
    }

    public final void clearMessage() {
        this.message = "";
    }

    public final void select() {
        switch (this.screen) {
            case 13:
            case 17:
                // Passes the text index, not the position, because Continue is item 0 on one main
                // menu and missing on the other.
                this.choose(this.items[this.item]);
                break;
            case 15:
                // A start from the chooser is a fresh board; only Continue sets continueSaved.
                this.continueSaved = false;
                this.startBoard(false);
                break;
            case 21:
            case 22:
                this.setScreen((byte) 17);
        }
    }

    private final void choose(int text) {
        switch (text) {
            case CONTINUE:
                if (this.gameInMemory) {
                    this.canvas.resume();
                } else {
                    try {
                        // The saved board, whatever the chooser shows now
                        this.readSave();
                        // Reached only after readSave succeeded; a failed read leaves the main
                        // menu as it was.
                        this.continueSaved = true;
                        this.startBoard(false);
                    } catch (Exception e) {
                        ;
                    }
                }
                break;
            case NEW_GAME:
                this.chooserHeading = 15;
                // With a game in memory or saved, the question screen 18 comes first; otherwise it
                // goes straight to the chooser.
                this.setScreen((byte) (this.gameInMemory || this.hasSavedGame ? 18 : 15));
                break;
            case HELP:
                this.setScreen((byte) 24);
                break;
            case EXIT:
                this.canvas.state = 1;
                break;
            case RESUME:
                this.canvas.resume();
                break;
            case RESTART:
                this.startBoard(true);
                break;
            case MAIN_MENU:
                this.setScreen((byte) 17);
        }
    }

    // Shows the loading screen while the board is dealt
    private final void startBoard(boolean restart) {
        this.boardReady = false;
        this.canvas.state = 4;
        // serviceRepaints blocks until the requested paint is done, so that paint happens before
        // the deal below starts on this thread.
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        if (restart) {
            this.canvas.restart();
        } else {
            this.canvas.startGame();
        }

        this.boardReady = true;
    }

    public final void back() {
        // Pause goes back to the board; the chooser, the question and the score screens go to the
        // main menu. The main menu, screen 14 and help ignore it.
        switch (this.screen) {
            case 13:
                this.canvas.resume();
                break;
            case 15:
            case 18:
            case 21:
            case 22:
                this.setScreen((byte) 17);
        }
    }

    public final void up() {
        this.moveItem(-1);
    }

    public final void down() {
        this.moveItem(1);
    }

    private final void moveItem(int step) {
        if (this.items.length > 0) {
            // Adding the length before % keeps the index non-negative: item 0 of 3 with step -1
            // gives (0 - 1 + 3) % 3 = 2.
            this.item = (this.item + step + this.items.length) % this.items.length;
        }
    }

    public final void left() {
        this.changeRow(-1);
    }

    public final void right() {
        this.changeRow(1);
    }

    // Changes the chooser's size or board, wrapping around
    private final void changeRow(int step) {
        if (this.screen == 15) {
            if (this.item == 0) {
                this.boardSize = (this.boardSize + step + 3) % 3;
            } else {
                this.boardShape = (this.boardShape + step + 5) % 5;
            }
        }
    }

    // Leaves a text screen
    public final void leaveTextScreen() {
        if (this.screen == 14) {
            // Returns to the board with message still set; paintOverBoard draws any non-empty
            // message.
            this.canvas.state = 4;
        } else if (this.screen == 24) {
            this.setScreen((byte) 17);
        }
    }

    /**
     * Record layout, in DataOutput's big-endian form: size, shape, score, savedScore, undoA,
     * undoB, typeA and typeB as ints; played time as a long; then the move count and that many
     * moves. readSave and loadGame read in this same order, so the three must change together.
     */
    public final void saveGame() {
        TCanvas game = this.canvas;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.boardSize);
            out.writeInt(this.boardShape);
            out.writeInt(game.score);
            out.writeInt(game.savedScore);
            out.writeInt(game.undoA);
            out.writeInt(game.undoB);
            out.writeInt(game.typeA);
            out.writeInt(game.typeB);
            // Played milliseconds: up to the running pause when pauseStart is non-zero, otherwise
            // up to now.
            out.writeLong((game.pauseStart != 0L ? game.pauseStart : System.currentTimeMillis()) - game.startTime);
            out.writeInt(game.moveStack.size());
            for (int index = 0; index < game.moveStack.size(); ++index) {
                out.writeInt(((Integer) game.moveStack.elementAt(index)).intValue());
            }

            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            // A new store's first record gets id 1, so later saves overwrite it in place;
            // deleteSavedGame removes the whole store, and the next save adds the record again.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            this.hasSavedGame = true;
        } catch (Exception e) {
            ;
        }
    }

    // Opens the saved game, sets the board it was played on and returns the rest of it
    private final DataInputStream readSave() throws Exception {
        // Passing false means a missing store throws, which is how the constructor and Continue
        // tell that nothing is saved.
        RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            this.boardSize = in.readInt();
            this.boardShape = in.readInt();
            return in;
        } finally {
            store.closeRecordStore();
        }
    }

    public final void loadGame() {
        TCanvas game = this.canvas;
        try {
            DataInputStream in = this.readSave();
            game.score = in.readInt();
            game.savedScore = in.readInt();
            game.undoA = in.readInt();
            game.undoB = in.readInt();
            game.typeA = in.readInt();
            game.typeB = in.readInt();
            // Moves the start back by the saved played time so the clock runs on: 90000 ms saved,
            // read at time T, gives startTime T - 90000.
            game.startTime = System.currentTimeMillis() - in.readLong();
            for (int count = in.readInt(); count > 0; --count) {
                game.moveStack.addElement(new Integer(in.readInt()));
            }
        } catch (Exception e) {
            ;
        }

        this.continueSaved = false;
    }

    public final void deleteSavedGame() {
        try {
            RecordStore.deleteRecordStore(SAVE_STORE);
        } catch (Exception e) {
            ;
        }

        // With both flags false, the next main menu drops Continue and New game goes straight to
        // the chooser.
        this.hasSavedGame = this.gameInMemory = false;
    }
}
