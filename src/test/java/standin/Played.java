/*
 * Test fixture that pairs the fake daemon with a started game. Tests open it in try-with-resources
 * so both are torn down even when an assertion fails. start builds the two argument lists, starts
 * the daemon first and then the game, and returns only once her entity exists.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Test fixture: the daemon on 127.0.0.1:3000 and a game whose companion has come after the Hello. */
final class Played implements AutoCloseable {
    final KoaDaemon koa;
    final Game game;

    private Played(KoaDaemon koa, Game game) {
        this.koa = koa;
        this.game = game;
    }

    /** Starts the daemon (named Rin) and the game in {@code dir} with {@code gameArgs}, then waits for her. */
    static Played start(Path dir, String... gameArgs) throws Exception {
        return start(dir, List.of(), gameArgs);
    }

    /** The same, with more daemon options (e.g. {@code --goals FILE}). */
    static Played start(Path dir, List<String> koaArgs, String... gameArgs) throws Exception {
        // A mutable copy is made, since List.of is immutable and the extra daemon options are
        // appended after the fixed port and name.
        List<String> options = new ArrayList<>(List.of("--port", "3000", "--name", "Rin"));
        options.addAll(koaArgs);
        KoaDaemon koa = KoaDaemon.start(options.toArray(new String[0]));
        // The game gets --dir and the directory first, followed by the caller's arguments
        // unchanged.
        String[] args = new String[gameArgs.length + 2];
        args[0] = "--dir";
        args[1] = dir.toString();
        System.arraycopy(gameArgs, 0, args, 2, gameArgs.length);
        Game game;
        try {
            game = Game.start(args);
        } catch (RuntimeException e) {
            // If the game fails to start, the daemon that is already running is stopped before the
            // error is rethrown.
            koa.stop();
            throw e;
        }
        Played p = new Played(koa, game);
        assertTrue(game.tickUntil(() -> game.companion() != null, 400), "no companion after the hello");
        return p;
    }

    @Override
    public void close() {
        try {
            game.stop();
        } finally {
            koa.stop();
        }
    }
}
