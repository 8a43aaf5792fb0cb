/*
 * Loads the font from "/f" and, from "/s", the script bytes, the text bytes and the text offsets
 * into the engine, then the sprites, and starts track 0. Each update drains the queued keys,
 * turning four of them into menu moves through GameEngine.navigate and two into page turns of
 * textBox, advances the animation and waits out the tick timer. renderFrame draws the current
 * entry's text page, then that entry's links below it with the selected one on a blue bar, then
 * both sprites. onAction is the engine's callback for chosen links and opened screens.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: reads the font and the script, runs the script menu on the keys and draws the
 * current entry's text, a page at a time, with its links below and two animated sprites, and plays
 * the music.
 */
public final class Game extends GameEngine {
    public BitmapFont font;
    public byte[] texts;
    public short[] offsets;
    public PagedText textBox = new PagedText();
    public Animation animation = new Animation();
    public SpriteAnimation sprite = new SpriteAnimation();
    // The script entry whose text textBox was last laid out for.
    private int shownEntry = -1;

    public Game(Skeletor midlet) {
        super(midlet);
        this.font = new BitmapFont("/f");
        try {
            // The three arrays must be read in this order from one stream, which is closed before
            // Sprites.load points dataStream at "/i".
            GameEngine.dataStream = GameEngine.openResource("/s");
            GameEngine.scriptData = GameEngine.readByteArray();
            this.texts = GameEngine.readByteArray();
            // One offset per script entry plus one, so entry n's text is segment n.
            this.offsets = GameEngine.readShortArray();
            GameEngine.dataStream.close();
            GameEngine.initState();
            Sprites.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both stand near the bottom of the 320x240 screen, drawn from their bottom centre.
        this.animation.reset();
        this.sprite.posX = 220;
        this.sprite.posY = 230;
        this.sprite.start(0);
        MusicPlayer.init();
        MusicPlayer.play(0, -1);
    }

    public void update() throws Exception {
        GameEngine.setTimer(16);
        int key;
        // A key of -66 ends the loop, so every key queued since the last tick is handled before
        // the animation steps.
        while ((key = GameEngine.popKey()) != -66) {
            switch (key) {
                case 10:
                    GameEngine.navigate(0);
                    break;
                case 11:
                    GameEngine.navigate(1);
                    break;
                case 18:
                    GameEngine.navigate(2);
                    break;
                case 15:
                    GameEngine.navigate(3);
                    break;
                // Page turns stop at the first and last page rather than wrapping.
                case 12:
                    if (this.textBox.pageIndex > 0) {
                        this.textBox.pageIndex--;
                    }
                    break;
                case 13:
                    if (this.textBox.pageIndex < this.textBox.pageCount - 1) {
                        this.textBox.pageIndex++;
                    }
                    break;
            }
        }
        this.animation.advance();
        GameEngine.flushRepaint();
        while (!GameEngine.isTimerExpired()) {
            Thread.sleep(1);
        }
    }

    public void renderFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        int entry = GameEngine.textEntry;
        int y = 10;
        if (entry != -1) {
            // Layout runs only when the entry changes, not every frame; offsets[entry + 1] is
            // where this entry's text ends.
            if (entry != this.shownEntry) {
                this.textBox.layout(this.font, this.texts, this.offsets[entry], this.offsets[entry + 1],
                        GameEngine.screenWidth - 20, 150);
                this.shownEntry = entry;
            }
            this.textBox.drawPage(g, 10, y);
            // Links start one blank line below the tallest page rather than the current one, so
            // they stay put as pages turn.
            y += this.textBox.fitHeight() + this.font.lineHeight;
        }
        for (int i = 0; i < GameEngine.linkCount; i++) {
            if (i == GameEngine.linkIndex) {
                // The bar starts 2 pixels above the text and is one line high.
                g.setColor(0x3050C0);
                g.fillRect(0, y - 2, GameEngine.screenWidth, this.font.lineHeight);
            }
            this.font.drawSegment(g, this.texts, this.offsets, GameEngine.linkList[i], GameEngine.screenWidth >> 1, y,
                    Graphics.TOP | Graphics.HCENTER);
            y += this.font.lineHeight;
        }
        Sprites.drawFrame(g, Sprites.animFrames, this.animation.frameId, 100, 230, 0, 0);
        this.sprite.draw(g);
    }

    public void onAction(int action, boolean isTransition) {
        if (isTransition) {
            // A labelled screen opened: its label starts the sprite's overlay effect.
            this.sprite.colorIndex = GameEngine.randomInt(Sprites.overlayColors.length);
            this.sprite.start(action);
        } else if (action == 0) {
            MusicPlayer.stop();
            GameEngine.exitRequested = true;
            GameEngine.midlet.notifyDestroyed();
        } else if (action == 1) {
            // Any state but track 0 playing, stopped (-1) included, switches to track 0.
            MusicPlayer.play(MusicPlayer.currentId == 0 ? 1 : 0, -1);
        } else if (action >= 2) {
            // Mode 0 keeps a return entry, so tryBackward can come back to this screen, unlike
            // mode 2.
            GameEngine.triggerLink(action, 0);
        }
    }
}
