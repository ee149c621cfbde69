/*
 * Plays one of seven preloaded animations over a cleared screen, picked by
 * GameScreen2.unlockCount. reset must run first, since it builds the sprite array and sets phase
 * 0; setActive then picks the sprite and sets phase 1. Each advance call moves phase 1 to 2 and
 * seeds the sprite clock, keeps the clock running in phase 2, and in phase 3 returns 2 once and
 * goes idle. render clears to black and draws a bottom panel and the chosen sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class ArtifactAnimator {
    /**
     * 0 idle, 1 activated, 2 playing; advance never sets 3, which arrives only through setState
     * and makes the next advance return 2.
     */
    private int phase = 0;
    private int timer;
    private int index;
    private int originX;
    private Sprite[] sprites;
    private boolean looping;

    public final void reset() {
        this.phase = 0;
        this.sprites = new Sprite[7];
        this.sprites[0] = SpriteLoader.getAnimation(327725);
        this.sprites[0].play(0, 1, false);
        this.sprites[1] = SpriteLoader.getAnimation(327699);
        this.sprites[1].play(0, 1, false);
        this.sprites[2] = SpriteLoader.getAnimation(327701);
        this.sprites[2].play(0, 1, false);
        this.sprites[3] = SpriteLoader.getAnimation(327704);
        this.sprites[3].play(0, 1, false);
        this.sprites[4] = SpriteLoader.getAnimation(327721);
        this.sprites[4].play(0, 1, false);
        this.sprites[5] = SpriteLoader.getAnimation(327718);
        this.sprites[5].play(0, 1, false);
        this.sprites[6] = SpriteLoader.getAnimation(327697);
        this.sprites[6].play(0, 1, false);
        // Half the screen height kept with 7 fractional bits; render shifts it back for the
        // sprite's vertical position, e.g. height 320 gives 160 << 7 = 20480, drawn at 160.
        this.originX = (Screen.getHeight() >> 1) << 7;
    }

    public final void setActive(boolean finishImmediately) {
        this.looping = finishImmediately;
        this.phase = 1;
        // Index reads unlockCount directly. A value above 6 would go past the seven sprites, so
        // advance and render skip it.
        this.index = GameScreen2.unlockCount;
        // With looping the clock starts at 5000, inside the band phase 2 repeats; otherwise it
        // starts at 0 and passes through the first 5000 once.
        if (this.looping) {
            this.timer = 5000;
        } else {
            this.timer = 0;
        }
        System.out.println(new StringBuffer().append("artifact count = ")
                .append(this.index).toString());
    }

    public final int advance(int dt) {
        if (this.phase == 0) {
            return 0;
        }
        if (GameScreen2.unlockCount > 6) {
            return 0;
        }
        // Phase 1 re-seeds the clock the same way setActive does and pushes it to the sprite once
        // before play begins.
        if (this.phase == 1) {
            if (this.looping) {
                this.timer = 5000;
            } else {
                this.timer = 0;
            }
            this.sprites[this.index].setTimer(this.timer);
            this.phase = 2;
        } else if (this.phase == 2) {
            this.timer += dt;
            // Wraps back by 5000, so after the first pass the clock cycles through 5000..9999;
            // e.g. 9900 plus dt 200 is 10100, which becomes 5100.
            if (this.timer >= 10000) {
                this.timer -= 5000;
            }
            if (this.timer >= 5000) {
            }
        } else if (this.phase == 3) {
            this.phase = 0;
            return 2;
        }
        return 0;
    }

    public final int getState() {
        return this.phase;
    }

    public final void setState(int phase) {
        this.phase = phase;
    }

    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
        // Drawn while playing, or in any phase when looping was requested; the black clear happens
        // either way.
        if ((this.phase == 2 || this.looping) && this.index <= 6) {
            int screenW = Screen.getWidth();
            Container.drawPanel(g, 0,
                    Screen.getHeight() - this.sprites[this.index].getHeight(),
                    screenW, this.sprites[this.index].getHeight(),
                    4424191, 10354645, 4);
            // The clock is pushed right before drawing so the frame shown follows timer.
            this.sprites[this.index].setTimer(this.timer);
            this.sprites[this.index].draw(g, screenW >> 1, this.originX >> 7);
        }
    }
}
