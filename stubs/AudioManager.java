/**
 * Stand-in for the online score submission service, which is not part of this game: it takes the
 * score and keeps nothing.
 */
public final class AudioManager {
    private static final AudioManager instance = new AudioManager();

    static AudioManager getInstance() {
        return instance;
    }

    void submitScore(int score) {
    }
}
