import javax.microedition.lcdui.Graphics;

/**
 * An animation: frames of one size played at a fixed frame time, each drawn around an anchor
 * point, with named rectangles. The shared data comes from SpriteLoader; every playing instance
 * keeps its own frame, timer and loop count; each play ends by wrapping to frame 0, the last one
 * finished there. The art is a placeholder: a frame is a filled
 * rectangle of the definition's colour, or nothing where the colour is -1.
 */
public final class Sprite {
    private final int width;
    private final int height;
    private final int frameCount;
    private final int frameTime;
    private final int color;
    private final int anchorX;
    private final int anchorY;
    private final Rect[] rects;
    private int frame;
    private int time;
    // 1 or more plays left, -1 forever, 0 stopped
    private int loops;
    private int speed = 1;
    private boolean finished;

    Sprite(int width, int height, int frameCount, int frameTime, int color, int anchorX, int anchorY, Rect[] rects) {
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
        this.frameTime = frameTime;
        this.color = color;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.rects = rects;
        this.loops = -1;
    }

    /**
     * A playing instance over the frames of data; null data gives an empty sprite that draws
     * nothing and counts as finished.
     */
    public Sprite(Sprite data, boolean loop) {
        // Null data gives zero frames and colour -1, so nothing draws; the frame time of 1 keeps
        // it non-zero.
        this(data == null ? 0 : data.width, data == null ? 0 : data.height, data == null ? 0 : data.frameCount,
                data == null ? 1 : data.frameTime, data == null ? -1 : data.color, data == null ? 0 : data.anchorX,
                data == null ? 0 : data.anchorY, data == null ? null : data.rects);
        // A looping instance gets -1 plays, which means forever; otherwise it gets one play.
        play(0, loop ? -1 : 1, false);
    }

    /**
     * A new playback of the same frames, played once from the first frame.
     */
    public Sprite copy() {
        return new Sprite(this, false);
    }

    /**
     * Restarts at frame 0 with the given play count; the first and last arguments are ignored.
     * With zero frames the sprite is finished at once.
     */
    public void play(int animation, int loops, boolean unused) {
        this.loops = loops;
        frame = 0;
        time = 0;
        finished = frameCount == 0;
    }

    public void update(int dt) {
        if (loops == 0 || finished) {
            return;
        }
        // Speed scales the elapsed time. With frameTime 100, dt 250 and speed 1, the loop steps
        // two frames and keeps 50 ms.
        time += dt * speed;
        while (time >= frameTime && !finished) {
            time -= frameTime;
            if (frame < frameCount - 1) {
                frame++;
            } else if (loops == -1) {
                frame = 0;
            } else {
                frame = 0;
                // A counted play ends on frame 0. With 3 frames and 2 plays it shows 0,1,2,0,1,2
                // and finishes on 0.
                finished = --loops == 0;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Jumps to a frame and plays on from there; the last frame parks a counted play.
     */
    public void setFrame(int frame) {
        // Clamped into 0..frameCount-1; with no frames this gives 0.
        this.frame = Math.max(0, Math.min(frame, frameCount - 1));
        time = 0;
        finished = frameCount == 0;
    }

    public int getCurrentFrame() {
        return frame;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getDuration() {
        return frameCount * frameTime;
    }

    public void setTimer(int ms) {
        if (frameCount > 0) {
            // Maps an absolute time into the cycle. With frameTime 100, 4 frames and ms 650 this
            // gives frame 2, 50 ms in. The play count and finished are left as they are.
            frame = ms / frameTime % frameCount;
            time = ms % frameTime;
        }
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPivot() {
        return anchorY;
    }

    public Rect getRect(int index) {
        if (rects == null || index >= rects.length) {
            return null;
        }
        return rects[index];
    }

    public void draw(Graphics g, int x, int y) {
        // Every frame is the same rectangle, so the time passed does not change the picture.
        drawAtTime(g, x, y, frame * frameTime);
    }

    /**
     * Draws the frame shown at time t of a play, without changing the playback.
     */
    public void drawAtTime(Graphics g, int x, int y, int t) {
        if (frameCount == 0 || color == -1) {
            return;
        }
        g.setColor(color);
        // The anchor lands on (x, y): anchor (8, 16) drawn at (100, 100) fills from (92, 84).
        g.fillRect(x - anchorX, y - anchorY, width, height);
    }

    public void release() {
        // A zero play count keeps update idle until play is called again.
        loops = 0;
        finished = true;
    }
}
