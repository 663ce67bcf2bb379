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
public final class d {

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

    private final TCanvas canvas;
    private final Font font;
    // Board size 0..2 and layout 0..4; the board number is a * 5 + b
    public int a;
    public int b;
    public String[] a_14 = new String[112];
    public int e_4;
    public byte d_2;
    public boolean e_2 = true;
    public String a_5 = "";
    public boolean c_3;
    public boolean l_3;
    public boolean d;
    public boolean b_4;
    public boolean a_3;
    public int c_4 = 15;
    // Text indices of the current menu's items, and the one under the cursor
    private int[] items = new int[0];
    private int item;

    public d(TCanvas canvas) {
        this.canvas = canvas;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.e_4 = this.font.getHeight();
        this.loadTexts();
        this.a_3 = "true".equals(canvas.midlet.getAppProperty("Solve"));
        try {
            this.readSave();
            this.d = true;
        } catch (Exception e) {
            ;
        }
    }

    // One text a line of a UTF-8 resource
    private final void loadTexts() {
        for (int index = 0; index < this.a_14.length; ++index) {
            this.a_14[index] = "";
        }

        try {
            InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream("/texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int index = 0;
            int read;
            while ((read = reader.read()) != -1 && index < this.a_14.length) {
                if (read == '\n') {
                    this.a_14[index++] = line.toString();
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

    public final int a_7(String text) {
        int widest = 0;
        for (int start = 0; start <= text.length(); ) {
            String line = lineAt(text, start);
            widest = Math.max(widest, this.font.stringWidth(line));
            start += line.length() + 1;
        }

        return widest;
    }

    public final void a(Graphics g, int x, int y, String text, int maxY) {
        g.setFont(this.font);
        g.setColor(0);
        for (int start = 0; start <= text.length() && y + this.e_4 <= maxY; y += this.e_4) {
            String line = lineAt(text, start);
            g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
            start += line.length() + 1;
        }
    }

    private final void drawCentered(Graphics g, String text, int y) {
        this.a(g, this.canvas.screenWidth - this.a_7(text) >> 1, y, text, this.canvas.screenHeight - this.e_4);
    }

    private final void drawSoftKeys(Graphics g, String left, String right) {
        g.setFont(this.font);
        g.setColor(0);
        g.drawString(left, 2, this.canvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, this.canvas.screenWidth - 2, this.canvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private final void clear(Graphics g) {
        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
    }

    public final void a(byte screen) {
        this.d_2 = screen;
        this.item = 0;
        if (screen == 17) {
            this.items = this.l_3 || this.d ? new int[] { CONTINUE, NEW_GAME, HELP, EXIT } : new int[] { NEW_GAME, HELP, EXIT };
        } else if (screen == 13) {
            this.items = new int[] { RESUME, RESTART, MAIN_MENU };
        } else if (screen == 15) {
            // The size row and the board row
            this.items = new int[2];
        } else {
            this.items = new int[0];
        }
    }

    public final void b(byte screen) {
        this.canvas.state = 3;
        this.a(screen);
    }

    private final String itemText(int index) {
        if (this.d_2 == 15) {
            return "< " + this.a_14[index == 0 ? 43 + this.a : 53 + this.a * 5 + this.b] + " >";
        }

        return this.a_14[this.items[index]];
    }

    // Consecutive texts from start up to the first empty one, a line each
    private final String lines(int start) {
        StringBuffer text = new StringBuffer(this.a_14[start]);
        while (this.a_14[++start].length() > 0) {
            text.append('\n').append(this.a_14[start]);
        }

        return text.toString();
    }

    private final String body() {
        String score = this.a_14[SCORE] + " " + this.canvas.score;
        switch (this.d_2) {
            case 14:
                return this.a_5 + "\n" + this.a_14[this.canvas.won ? 21 : 22] + "\n" + score;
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

    public final void a(Graphics g) {
        this.clear(g);
        this.drawCentered(g, this.a_14[this.d_2 == 15 ? this.c_4 : this.d_2], this.e_4 >> 1);
        int top = this.e_4 << 1;
        for (int index = 0; index < this.items.length; ++index) {
            int y = top + index * this.e_4 * 3 / 2;
            if (index == this.item) {
                g.setColor(HIGHLIGHT);
                g.fillRect(0, y, this.canvas.screenWidth, this.e_4);
            }

            this.drawCentered(g, this.itemText(index), y);
        }

        this.drawCentered(g, this.body(), top);
        String left = this.d_2 == 18 ? this.a_14[YES] : this.items.length > 0 ? this.a_14[SELECT] : "";
        this.drawSoftKeys(g, left, this.d_2 == 17 ? "" : this.a_14[BACK]);
    }

    public final void c(Graphics g) {
        this.clear(g);
        this.drawCentered(g, this.a_14[LOADING], this.canvas.centerY - (this.e_4 >> 1));
    }

    public final void b(Graphics g) {
        this.drawSoftKeys(g, this.a_14[HINT], this.a_14[MENU]);
        if (this.a_5.length() > 0) {
            this.drawCentered(g, this.a_5, this.canvas.centerY);
        }
    }

    public final void a(String text, boolean flag) {
        this.a_5 = text;
        if (!flag && this.canvas.state == 4) {
            this.b((byte) 14);
        }
    }

    public final void e() {
        this.a_5 = "";
    }

    // Select
    public final void g() {
        switch (this.d_2) {
            case 13:
            case 17:
                this.choose(this.items[this.item]);
                break;
            case 15:
                this.b_4 = false;
                this.startBoard(false);
                break;
            case 21:
            case 22:
                this.a((byte) 17);
        }
    }

    private final void choose(int text) {
        switch (text) {
            case CONTINUE:
                if (this.l_3) {
                    this.canvas.resume();
                } else {
                    try {
                        // The saved board, whatever the chooser shows now
                        this.readSave();
                        this.b_4 = true;
                        this.startBoard(false);
                    } catch (Exception e) {
                        ;
                    }
                }
                break;
            case NEW_GAME:
                this.c_4 = 15;
                this.a((byte) (this.l_3 || this.d ? 18 : 15));
                break;
            case HELP:
                this.a((byte) 24);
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
                this.a((byte) 17);
        }
    }

    // Shows the loading screen while the board is dealt
    private final void startBoard(boolean restart) {
        this.e_2 = false;
        this.canvas.state = 4;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        if (restart) {
            this.canvas.restart();
        } else {
            this.canvas.startGame();
        }

        this.e_2 = true;
    }

    // Back
    public final void h() {
        switch (this.d_2) {
            case 13:
                this.canvas.resume();
                break;
            case 15:
            case 18:
            case 21:
            case 22:
                this.a((byte) 17);
        }
    }

    // Up
    public final void i() {
        this.moveItem(-1);
    }

    // Down
    public final void j() {
        this.moveItem(1);
    }

    private final void moveItem(int step) {
        if (this.items.length > 0) {
            this.item = (this.item + step + this.items.length) % this.items.length;
        }
    }

    // Left
    public final void k() {
        this.changeRow(-1);
    }

    // Right
    public final void l() {
        this.changeRow(1);
    }

    // Changes the chooser's size or board, wrapping around
    private final void changeRow(int step) {
        if (this.d_2 == 15) {
            if (this.item == 0) {
                this.a = (this.a + step + 3) % 3;
            } else {
                this.b = (this.b + step + 5) % 5;
            }
        }
    }

    // Leaves a text screen
    public final void f() {
        if (this.d_2 == 14) {
            this.canvas.state = 4;
        } else if (this.d_2 == 24) {
            this.a((byte) 17);
        }
    }

    public final void o() {
        TCanvas game = this.canvas;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.a);
            out.writeInt(this.b);
            out.writeInt(game.score);
            out.writeInt(game.savedScore);
            out.writeInt(game.undoA);
            out.writeInt(game.undoB);
            out.writeInt(game.typeA);
            out.writeInt(game.typeB);
            out.writeLong((game.pauseStart != 0L ? game.pauseStart : System.currentTimeMillis()) - game.startTime);
            out.writeInt(game.moveStack.size());
            for (int index = 0; index < game.moveStack.size(); ++index) {
                out.writeInt(((Integer) game.moveStack.elementAt(index)).intValue());
            }

            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            this.d = true;
        } catch (Exception e) {
            ;
        }
    }

    // Opens the saved game, sets the board it was played on and returns the rest of it
    private final DataInputStream readSave() throws Exception {
        RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            this.a = in.readInt();
            this.b = in.readInt();
            return in;
        } finally {
            store.closeRecordStore();
        }
    }

    public final void d() {
        TCanvas game = this.canvas;
        try {
            DataInputStream in = this.readSave();
            game.score = in.readInt();
            game.savedScore = in.readInt();
            game.undoA = in.readInt();
            game.undoB = in.readInt();
            game.typeA = in.readInt();
            game.typeB = in.readInt();
            game.startTime = System.currentTimeMillis() - in.readLong();
            for (int count = in.readInt(); count > 0; --count) {
                game.moveStack.addElement(new Integer(in.readInt()));
            }
        } catch (Exception e) {
            ;
        }

        this.b_4 = false;
    }

    public final void m() {
        try {
            RecordStore.deleteRecordStore(SAVE_STORE);
        } catch (Exception e) {
            ;
        }

        this.d = this.l_3 = false;
    }
}
