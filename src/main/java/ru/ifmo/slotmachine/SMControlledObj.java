package ru.ifmo.slotmachine;

import com.evelopers.unimod.runtime.ControlledObject;
import com.evelopers.unimod.runtime.context.StateMachineContext;

import java.util.Arrays;
import java.util.Random;

/**
 * The slot machine (o1): the credit, the bank of the payout hopper, the three reels, the bet and
 * the win. The input actions x1..x4 answer the state machines' guards; each output action
 * z2..z9 changes the machine and prints one line for the player.
 */
public class SMControlledObj implements ControlledObject {

    /**
     * The context parameter that carries the value of the coin inserted with e3.
     */
    public static final String COIN = "coin";

    /**
     * The bank starts full at 10 coins and z9 refills it to 10, so a won bet of 1 (a win of 10)
     * can empty it exactly.
     */
    private static final int FULL_BANK = 10;
    /**
     * Each reel shows 1 to 4. All three match with odds 4 in 64, or 1 in 16.
     */
    private static final int SYMBOLS = 4;
    private static final int WIN_PER_COIN_BET = 10;

    private final Random random = new Random();
    private final int[] reels = new int[3];
    private int credit = 0;
    private int bank = FULL_BANK;
    private int bet = 0;
    private int win = 0;
    private int owed = 0;

    /**
     * The coins in the bank.
     */
    public int x1(StateMachineContext context) {
        return bank;
    }

    /**
     * The win still owed.
     */
    public int x2(StateMachineContext context) {
        return owed;
    }

    /**
     * The value of the coin just inserted: above 0 a true coin, 0 or less a false one.
     */
    public int x3(StateMachineContext context) {
        // Unboxing throws if the context has no Integer under COIN.
        return (Integer)context.getParameter(COIN);
    }

    /**
     * This game's win.
     */
    public int x4(StateMachineContext context) {
        return win;
    }

    /**
     * The coin is added as x3 gives it. With 1 and then 2 the credit goes 1, then 3.
     */
    public void z2(StateMachineContext context) {
        credit += x3(context);
        System.out.println("Coin accepted: credit " + credit);
    }

    /**
     * The credit becomes the bet, and the reels spin. All three on one symbol win ten times the
     * bet.
     */
    public void z3(StateMachineContext context) {
        // The whole credit becomes one bet, so a bet of 0 wins 0 even on three matching reels. For
        // example, a bet of 2 on [3, 3, 3] wins 20.
        bet = credit;
        credit = 0;
        for (int i = 0; i < reels.length; i++) {
            reels[i] = random.nextInt(SYMBOLS) + 1;
        }
        win = (reels[0] == reels[1] && reels[1] == reels[2]) ? WIN_PER_COIN_BET * bet : 0;
        // owed starts at the full win and z7 counts it down. z8 clears win and bet but leaves owed
        // as it is.
        owed = win;
        System.out.println("Reels spin: " + Arrays.toString(reels) + ", bet " + bet + ", win " + win);
    }

    public void z4(StateMachineContext context) {
        System.out.println("Fault: the machine is out of order");
    }

    public void z5(StateMachineContext context) {
        System.out.println("Credit returned: " + credit + " coins");
        credit = 0;
    }

    public void z6(StateMachineContext context) {
        System.out.println("Error: the bank has " + bank + " coins and cannot pay the " + owed + " owed");
    }

    public void z7(StateMachineContext context) {
        // Pays one coin per call, so a win of 10 takes ten calls and the bank goes from 10 to 0.
        bank--;
        owed--;
        System.out.println("Paid 1 coin: owed " + owed + ", bank " + bank);
    }

    public void z8(StateMachineContext context) {
        bet = 0;
        win = 0;
        System.out.println("Game over: credit " + credit + ", bank " + bank);
    }

    public void z9(StateMachineContext context) {
        // The bank is reset to full whatever it held. owed is left as it is.
        bank = FULL_BANK;
        System.out.println("Service: the bank is refilled to " + bank);
    }
}
