/*
 * Runs the start-up subscription check against a local HTTP server and checks its state, the
 * credits kept in record store "p", and the status screen text. A paid answer stores credits, and
 * a later start uses them without the server. An unpaid answer, no server or a non-200 status
 * leaves the game at the check.
 */
import java.util.concurrent.CountDownLatch;

import org.microemu.MIDletBridge;
import org.junit.Test;

import static org.junit.Assert.*;

public class SubscriptionTest extends Phone {
    static final int SERVER_DENIED = 3, CONNECTION_ERROR = 4, PERMITTED = 6;

    static int credits() throws Exception {
        // Credits are read from record 1 of "p" as an int at offset 0, through the game's own
        // readInt.
        return (Integer) call(game(), "readInt", record("p"), 0);
    }

    static int check() {
        // subscriptionState is static, so it is read from the game's class.
        return (Integer) get(game().getClass(), "subscriptionState");
    }

    @Test
    public void paidAnswerGrantsCreditsThenStoredCreditsNeedNoServer() throws Exception {
        start(paid());
        await("the check to pass", () -> check() == PERMITTED);
        assertEquals(4, credits());
        awaitState(SPLASH);

        server.stop(0);
        restart();
        await("the check to pass", () -> check() == PERMITTED);
        // The start with the server stopped lowers the stored credits from 4 to 3, one for this
        // start.
        assertEquals(3, credits());
        awaitState(SPLASH);
    }

    @Test
    public void unpaidAnswerStopsAtTheCheck() throws Exception {
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        // The handler signals when the game asks and holds its answer until released, so the
        // waiting screen can be read during the request.
        start(serve(exchange -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
            }
            // The base SubscriptionServer answers "01", which is not the paid "00".
            new SubscriptionServer().handle(exchange);
        }));
        asked.await();
        assertEquals("\u8eab\u4efd\u78ba\u8a8d\u4e2d...|", status());
        answer.countDown();
        await("the answer", () -> check() == SERVER_DENIED);
        assertEquals("subscription.|Please check your|", status());
        // Four seconds later the game is still on the check screen, so an unpaid answer never
        // moves on to the splash.
        Thread.sleep(4000);
        assertEquals(CHECK, num("screenState"));
        try {
            // Opening "p" without creating it must fail, because an unpaid answer stores no
            // credits.
            record("p");
            fail("credits were stored");
        } catch (Exception expected) {
        }
        MIDletBridge.getMIDletAccess().destroyApp(true);
        await("the game thread to end", () -> gameThreads() == 0);
    }

    @Test
    public void noServerIsAConnectionError() throws Exception {
        String url = serve(exchange -> exchange.close());
        // Stopping the server leaves a URL on a closed port, so the connection itself fails.
        server.stop(0);
        start(url);
        await("the connection error", () -> check() == CONNECTION_ERROR);
        assertEquals("Error.|Connection|", status());
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    @Test
    public void statusOtherThan200IsAConnectionError() throws Exception {
        start(serve(exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }));
        await("the connection error", () -> check() == CONNECTION_ERROR);
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }
}
