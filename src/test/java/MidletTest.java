import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;

/** Base of the tests that run the real MIDlet: each has a time limit and ends its game. */
public abstract class MidletTest {
    /**
     * Ninety seconds bound a hung MIDlet; stopGame ends each game even after a failure.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(90);
    Game game;

    @After
    public void stopGame() {
        if (null != game) {
            game.stop();
        }
    }
}
