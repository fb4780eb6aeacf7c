import javax.microedition.media.Player;

/**
 * Room for the game's sound players. Nothing in the game plays a sound, so no sound file is loaded
 * and the slots stay empty until one is.
 */
public final class SoundManager {

    private Player[] players;

    public void init(byte count) {
        players = new Player[count];
    }

    /**
     * Closes and drops each player held from index from on.
     */
    public void close(byte from) {
        for (int i = from; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
