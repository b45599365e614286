/*
 * Runs the engine in this JVM and compares what o1 prints for each event. System.out is swapped
 * for a buffer, and any SystemException fails the test. send returns the trimmed output of one
 * event, or an empty string where nothing was printed. Because it reads the buffer right after
 * handle, the tests rely on handle processing the event before it returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evelopers.unimod.core.stateworks.Event;
import com.evelopers.unimod.runtime.ModelEngine;
import com.evelopers.unimod.runtime.context.StateMachineContextImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ifmo.slotmachine.SMControlledObj;

/**
 * The machine's jobs, through the engine that Model1EventProcessor.createModelEngine joins,
 * with each event handed to it as the console hands it. Checks what o1 prints.
 */
public class SlotMachineTest {

    /**
     * A game wins with chance 1/16, since reels two and three each match reel one with chance 1/4.
     * So 1000 losses in a row have chance (15/16)^1000, about 10^-28.
     */
    private static final int MAX_GAMES = 1000;

    private final PrintStream systemOut = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ModelEngine engine;

    @Before
    public void setUp() throws Exception {
        System.setOut(new PrintStream(out, true));
        engine = Model1EventProcessor.createModelEngine(false);
        engine.getEventProcessor().addExceptionHandler((context, e) -> fail(e.getChainedMessage()));
    }

    @After
    public void tearDown() {
        System.setOut(systemOut);
    }

    /**
     * Hands the event with a coin's value, as the console does, and returns what o1 printed.
     */
    private String send(String event, int coin) {
        // Clearing the buffer first keeps only this event's output.
        out.reset();
        engine.getEventManager().handle(new Event(event), new StateMachineContextImpl(Collections.singletonMap(SMControlledObj.COIN, coin)));
        return out.toString().trim();
    }

    private String send(String event) {
        return send(event, 1);
    }

    /**
     * Plays games of the given bet until one is won; returns what its e7 printed.
     */
    private String playUntilWin(int bet) {
        // One game: the bet goes in as one coin, e2 spins the reels, then three e6 and an e7. A
        // lost game's spin line ends in win 0, and its e7 must leave no credit.
        for (int game = 0; game < MAX_GAMES; game++) {
            send("e3", bet);
            String reels = send("e2");
            send("e6");
            send("e6");
            send("e6");
            String result = send("e7");
            if (!reels.endsWith("win 0")) {
                return result;
            }
            assertTrue(result, result.startsWith("Game over: credit 0"));
        }
        // fail always throws, so this return only meets Java's rule that the method returns a
        // value.
        fail("no win in " + MAX_GAMES + " games");
        return null;
    }

    @Test
    public void trueCoinsAreCreditedAndFalseOnesRefused() {
        assertEquals("Coin accepted: credit 1", send("e3"));
        assertEquals("Coin accepted: credit 3", send("e3", 2));
        assertEquals("", send("e3", 0));
        assertEquals("Coin accepted: credit 4", send("e3"));
    }

    @Test
    public void cancelGivesTheCreditBack() {
        send("e3", 2);
        assertEquals("Credit returned: 2 coins", send("e4"));
        assertEquals("Coin accepted: credit 1", send("e3"));
    }

    @Test
    public void aWonGameIsPaidCoinByCoin() {
        // Bet 1 wins 10 from a full bank of 10. The e7 that ended playUntilWin paid the first
        // coin, leaving 9 owed and 9 in the bank, and both then fall together to 0.
        assertEquals("Paid 1 coin: owed 9, bank 9", playUntilWin(1));
        for (int owed = 8; owed >= 0; owed--) {
            assertEquals("Paid 1 coin: owed " + owed + ", bank " + owed, send("e5"));
        }
        assertEquals("Game over: credit 0, bank 0", send("e5"));
        assertEquals("Coin accepted: credit 1", send("e3"));
    }

    @Test
    public void anEmptyBankStopsThePayoutUntilService() {
        // Bet 2 wins 20. After ten coins are paid the bank is 0 with 10 still owed, so the next e5
        // reports the error.
        assertEquals("Paid 1 coin: owed 19, bank 9", playUntilWin(2));
        for (int i = 0; i < 9; i++) {
            send("e5");
        }
        assertEquals("Error: the bank has 0 coins and cannot pay the 10 owed", send("e5"));
        assertEquals("Credit returned: 0 coins", send("e4"));
        // With the bank still empty, the next won game reports the error instead of paying. Coins
        // are then refused until e8 refills the bank.
        assertEquals("Error: the bank has 0 coins and cannot pay the 10 owed", playUntilWin(1));
        assertEquals("", send("e3"));
        assertEquals("Service: the bank is refilled to 10", send("e8"));
        assertEquals("Coin accepted: credit 1", send("e3"));
    }

    @Test
    public void aFaultStopsTheMachine() {
        assertEquals("Fault: the machine is out of order", send("e9"));
        assertEquals("", send("e3"));
        send("e8");
        send("e3");
        assertEquals("Fault: the machine is out of order", send("e9"));
    }

    @Test
    public void onlyO1IsAControlledObject() {
        Model1EventProcessor.ObjectsManager objectsManager = new Model1EventProcessor.ObjectsManager();
        assertTrue(objectsManager.getControlledObjectsManager().getControlledObject("o1") instanceof SMControlledObj);
        try {
            objectsManager.getControlledObjectsManager().getControlledObject("o2");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
