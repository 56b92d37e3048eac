/*
 * Supplies scripted device behaviour for simulated terminal operations. A static initializer
 * builds one unmodifiable map per operation, keyed by transaction amount. Each value is a chain
 * made by sequence from status, delay, signature, error and result steps, and the maps are
 * collected into SCRIPTS in a fixed order. simulate checks the context currency, takes the map for
 * the operation index, and picks the chain for the current amount, falling back to the null-keyed
 * entry. The context comes from setSimulationContext and is read on every simulate call, while the
 * chains are built once and shared by every caller.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.eft.DeviceState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.braberix.headstart.pc.simulator.DelaySimulation.delay;
import static com.braberix.headstart.pc.simulator.DeviceStatusSimulation.status;
import static com.braberix.headstart.pc.simulator.ExceptionSimulation.error;
import static com.braberix.headstart.pc.simulator.FinancialResultSimulation.result;
import static com.braberix.headstart.pc.simulator.SignatureVerificationSimulation.signature;
import static com.braberix.headstart.pc.simulator.Simulation.sequence;

public class Mped400SimulatorProvider implements SimulationProvider {
    /**
     * These amounts pick a special script instead of the fallback, but only in the maps that hold
     * them as keys. 1000 declines sale and refund, 1500 declines saleVoid and refundVoid, 2000
     * cancels sale and refund, and 3000 adds a signature step to sale only. A refund of 3000, for
     * example, finds no key and runs the refund fallback.
     */
    private static final int AMOUNT_DECLINE = 1000;
    private static final int AMOUNT_VOID_DECLINE = 1500;
    private static final int AMOUNT_USER_CANCEL = 2000;
    private static final int AMOUNT_SIGNATURE = 3000;

    /**
     * Millisecond lengths of the delay steps. The sale fallback holds 2000 + 3000 + 3 × 1000 +
     * 2000 = 10000 ms of delay, while startDay and endDay hold only 1000 ms each.
     */
    private static final long BUREAU_EXCHANGE_DELAY = 1000;
    private static final long INSERTING_CARD_DELAY = 2000;
    private static final long PIN_INPUT_DELAY = 3000;

    /**
     * Per-operation script tables, each assigned an unmodifiable wrapper in the static block.
     * HashMap is used because it accepts the null key that marks the fallback entry.
     */
    static Map<Integer, Simulation> financialInitialization;
    static Map<Integer, Simulation> sale;
    static Map<Integer, Simulation> saleVoid;
    static Map<Integer, Simulation> refund;
    static Map<Integer, Simulation> refundVoid;
    static Map<Integer, Simulation> startDay;
    static Map<Integer, Simulation> endDay;

    /**
     * Currency codes accepted by simulate, compared by exact string equality. They are numeric
     * codes, so a context currency of "0840" passes and "USD" does not;
     * ISO4217Converter.abbr2Code("USD") gives "0840".
     */
    private static final String[] CURRENCIES = {
            "0840", // USD
            "0978", // EUR
            "0826", // GBP
            "0710"  // ZAR
    };

    static {
        // Financial initialization has only a fallback entry, so every amount runs this chain:
        // three 1000 ms pauses between statuses 0x20 and 0x23, then result (0x1, 0x3).
        Map<Integer, Simulation> fiMap = new HashMap<>();
        // All four statuses here pass cancelAllowed false, and the result comes last because
        // FinancialResultSimulation refuses any following step.
        fiMap.put(null,                                                                                     // null operation result means - fallback handler
                sequence(
                        status(0x20, DeviceState.getState(0x20), false),                           // status 'IDLE'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x21, DeviceState.getState(0x21), false),                           // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x22, DeviceState.getState(0x22), false),                           // status 'downloading TMS parameters...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                           // status 'display application menu'
                        result(0x1, 0x3)));                                                                 // final result: 'device initialized' - may not be returned!
        // The unmodifiable view keeps users of the static field from adding or removing rules; the
        // chains inside remain shared objects.
        financialInitialization = Collections.unmodifiableMap(fiMap);

        //
        // Sale logic with embedded decline rules
        //
        Map<Integer, Simulation> saleMap = new HashMap<>();
        // Sale fallback: the card-stage statuses 0x14, 0x15, 0x16 and the final 0x1B pass
        // cancelAllowed true, while 0x19 and the exchange statuses 0x20 to 0x23 pass false. Any
        // amount other than 1000, 2000 or 3000 lands here and ends in result (0x1, 0x1).
        saleMap.put(null,                                                                                     // null operation result means - fallback handler
                sequence(
                        status(0x14, DeviceState.getState(0x14), true),                                        // State 'STATE_WAITING_FOR_CARD' (0x0014)
                        delay(INSERTING_CARD_DELAY),
                        status(0x15, DeviceState.getState(0x15), true),                                        // State 'STATE_CARD_INSERTED' (0x0015)
                        status(0x16, DeviceState.getState(0x16), true),                                        // State 'STATE_CARD_VALIDATED' (0x0016)
                        status(0x19, DeviceState.getState(0x19), false),                                       // State (0x0019)
                        delay(PIN_INPUT_DELAY),
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x22, DeviceState.getState(0x22), false),                                       // status 'downloading TMS parameters...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        status(0x1B, DeviceState.getState(0x1B), true),                                        // State 'STATE_REMOVE_CARD' (0x001B)
                        delay(INSERTING_CARD_DELAY),
                        result(0x1, 0x1)));                                                                    // result
        // Same steps and delays as the sale fallback; only the final result differs, with
        // financial status 0x2 instead of 0x1.
        saleMap.put(AMOUNT_DECLINE,                                                                            // decline rule
                sequence(
                        status(0x14, DeviceState.getState(0x14), true),                                        // State. (0x0014)
                        delay(INSERTING_CARD_DELAY),
                        status(0x15, DeviceState.getState(0x15), true),                                        // State.  (0x0015)
                        status(0x16, DeviceState.getState(0x16), true),                                        // State.  (0x0016)
                        status(0x19, DeviceState.getState(0x19), false),                                       // State. (0x0019)
                        delay(PIN_INPUT_DELAY),
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x22, DeviceState.getState(0x22), false),                                       // status 'downloading TMS parameters...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        status(0x1B, DeviceState.getState(0x1B), true),                                        // State 'STATE_REMOVE_CARD' (0x001B)
                        delay(INSERTING_CARD_DELAY),
                        result(0x1, 0x2)));                                                                     // decline
        // Stops after the PIN pause and goes straight to result (0x12, 0x2) without the exchange
        // statuses, so its delays total 2000 + 3000 = 5000 ms.
        saleMap.put(AMOUNT_USER_CANCEL,                                                                        // user cancel simulated by amount
                sequence(
                        status(0x14, DeviceState.getState(0x14), true),                                        // State. (0x0014)
                        delay(INSERTING_CARD_DELAY),
                        status(0x15, DeviceState.getState(0x15), true),                                        // State.  (0x0015)
                        status(0x16, DeviceState.getState(0x16), true),                                        // State.  (0x0016)
                        status(0x19, DeviceState.getState(0x19), false),                                       // State. (0x0019)
                        delay(PIN_INPUT_DELAY),
                        result(0x12, 0x2)));                                                                   // final operation status 'User cancelled' - may not be returned
        // Signature path: status 0x18 replaces 0x19 and there is no PIN pause. A
        // SignatureVerificationSimulation step sits between status 0x1F and the remove-card status
        // 0x1B. Delays total 2000 + 3 × 1000 + 2000 = 7000 ms.
        saleMap.put(AMOUNT_SIGNATURE,                                                                          // signature rule
                sequence(
                        status(0x14, DeviceState.getState(0x14), true),                                        // State. (0x0014)
                        delay(INSERTING_CARD_DELAY),
                        status(0x15, DeviceState.getState(0x15), true),                                        // State. (0x0015)
                        status(0x16, DeviceState.getState(0x16), true),                                        // State. (0x0016)
                        status(0x18, DeviceState.getState(0x18), true),                                        // State. (0x0018)
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x22, DeviceState.getState(0x22), false),                                       // status 'downloading TMS parameters...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        status(0x1F, DeviceState.getState(0x1F), false),                                       // State. (0x001F)
                        signature(),
                        status(0x1B, DeviceState.getState(0x1B), true),                                        // State 'STATE_REMOVE_CARD' (0x001B)
                        delay(INSERTING_CARD_DELAY),
                        result(0x1, 0x1)));                                                                    // result
        // Sale holds four entries, the most of any map: fallback, decline, cancel and signature.
        sale = Collections.unmodifiableMap(saleMap);
        //
        // SaleVoid logic with embedded decline rules
        //
        Map<Integer, Simulation> saleVoidMap = new HashMap<>();
        // Void scripts skip every card status and run only the exchange statuses 0x20 to 0x23 with
        // three 1000 ms pauses; every amount other than 1500 is approved.
        saleVoidMap.put(null,                                                                                  // null operation result means - fallback handler
                sequence(
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x22, DeviceState.getState(0x22), false),                                       // status 'downloading TMS parameters...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        result(0x1, 0x1)));                                                                    // final result 'approved'
        // Matches the saleVoid fallback step for step, except for financial status 0x2 in the
        // result.
        saleVoidMap.put(AMOUNT_VOID_DECLINE,                                                                   // decline rule
                sequence(
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x22, DeviceState.getState(0x22), false),                                       // status 'downloading TMS parameters...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        result(0x1, 0x2)));                                                                    // final result 'declined'
        saleVoid = Collections.unmodifiableMap(saleVoidMap);
        //
        // Refund logic with embedded decline rules
        //
        Map<Integer, Simulation> refundMap = new HashMap<>();
        // The refund fallback follows the sale fallback but without status 0x19 and the PIN pause,
        // so its delays total 2000 + 3000 + 2000 = 7000 ms.
        refundMap.put(null,                                                                                     // null operation result means - fallback handler
                sequence(
                        status(0x14, DeviceState.getState(0x14), true),                                        // State. (0x0014)
                        delay(INSERTING_CARD_DELAY),
                        status(0x15, DeviceState.getState(0x15), true),                                        // State.  (0x0015)
                        status(0x16, DeviceState.getState(0x16), true),                                        // State.  (0x0016)
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x22, DeviceState.getState(0x22), false),                                       // status 'downloading TMS parameters...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        status(0x1B, DeviceState.getState(0x1B), true),                                        // State 'STATE_REMOVE_CARD' (0x001B)
                        delay(INSERTING_CARD_DELAY),
                        result(0x1, 0x1)));                                                                     // result
        // Differs from the refund fallback only in the final financial status, 0x2.
        refundMap.put(AMOUNT_DECLINE,                                                                           // decline rule
                sequence(
                        status(0x14, DeviceState.getState(0x14), true),                                        // State. (0x0014)
                        delay(INSERTING_CARD_DELAY),
                        status(0x15, DeviceState.getState(0x15), true),                                        // State.  (0x0015)
                        status(0x16, DeviceState.getState(0x16), true),                                        // State.  (0x0016)
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x22, DeviceState.getState(0x22), false),                                       // status 'downloading TMS parameters...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        status(0x1B, DeviceState.getState(0x1B), true),                                        // State 'STATE_REMOVE_CARD' (0x001B)
                        delay(INSERTING_CARD_DELAY),
                        result(0x1, 0x2)));                                                                     // decline
        // Unlike the sale cancel rule, this chain ends with an ExceptionSimulation carrying 0x12
        // and has no FinancialResultSimulation step.
        refundMap.put(AMOUNT_USER_CANCEL,                                                                       // user cancel simulated by amount
                sequence(
                        status(0x14, DeviceState.getState(0x14), true),                                        // State. (0x0014)
                        delay(INSERTING_CARD_DELAY),
                        status(0x15, DeviceState.getState(0x15), true),                                        // State.  (0x0015)
                        status(0x16, DeviceState.getState(0x16), true),                                        // State.  (0x0016)
                        error(0x12)                                                                            // user cancelled at this point
                ));
        refund = Collections.unmodifiableMap(refundMap);
        //
        // RefundVoid logic with embedded decline rules
        //
        Map<Integer, Simulation> refundVoidMap = new HashMap<>();
        // Same structure as the saleVoid fallback: three exchange pauses, then an approved result
        // (0x1, 0x1).
        refundVoidMap.put(null,                                                                                 // null operation result means - fallback handler
                sequence(
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x22, DeviceState.getState(0x22), false),                                       // status 'downloading TMS parameters...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        result(0x1, 0x1)));                                                                    // final operation result: 'approved'
        // Declines refundVoid only for amount 1500; an amount of 1000 finds no key here and is
        // approved through the fallback.
        refundVoidMap.put(AMOUNT_VOID_DECLINE,                                                                 // decline rule
                sequence(
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x22, DeviceState.getState(0x22), false),                                       // status 'downloading TMS parameters...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        result(0x1, 0x2)));                                                                    // final result 'declined'
        refundVoid = Collections.unmodifiableMap(refundVoidMap);

        Map<Integer, Simulation> sdMap = new HashMap<>();
        // Start of day has only a fallback entry. Status 0x22 is absent, and the single 1000 ms
        // pause falls between 0x21 and 0x23.
        sdMap.put(null,
                sequence(
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        result(0x1, 0x4)));                                                                    // final result
        startDay = Collections.unmodifiableMap(sdMap);

        Map<Integer, Simulation> edMap = new HashMap<>();
        // End of day repeats the start-of-day steps as separate objects, with the same result
        // (0x1, 0x4).
        edMap.put(null,
                sequence(
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        delay(BUREAU_EXCHANGE_DELAY),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        result(0x1, 0x4)));                                                                    // final result 'end of day success'
        endDay = Collections.unmodifiableMap(edMap);

        // The add order fixes the operation indexes that simulate accepts: 0 financial
        // initialization, 1 sale, 2 saleVoid, 3 refund, 4 refundVoid, 5 startDay, 6 endDay.
        // Inserting or reordering entries here shifts every index that callers pass.
        List<Map<Integer, Simulation>> operations = new ArrayList<>();

        operations.add(financialInitialization);
        operations.add(sale);
        operations.add(saleVoid);
        operations.add(refund);
        operations.add(refundVoid);
        operations.add(startDay);
        operations.add(endDay);

        // An unmodifiable list keeps the index mapping fixed after class initialization.
        SCRIPTS = Collections.unmodifiableList(operations);

    }

    /**
     * Declared without an initializer, so the value assigned in the static block above is kept and
     * not reset.
     */
    static List<Map<Integer, Simulation>> SCRIPTS;

    /**
     * Starts with a default context so simulate can run before setSimulationContext is called; its
     * currency and amount are read on each call.
     */
    private SimulationContext ctx = new SimulationContext.DefaultSimulationContext();

    /**
     * Reports the simple name of the runtime class.
     */
    @Override
    public String name() {
        return this.getClass().getSimpleName();
    }

    /**
     * Returns the head of a shared chain, which callers walk through next(). For operation 1,
     * amount 1000 returns the decline chain and amount 1234 returns the fallback. The currency
     * check runs first, so an unsupported currency yields error 0xC whatever the operation index.
     */
    @Override
    public Simulation simulate(int operationIndex) {
        if (!isCurrencyAllowed(ctx.getCurrency())) {
            // Returns a fresh, lone ExceptionSimulation with no next step in place of any script.
            return error(0xC);
        }
        // An index outside 0 to 6 makes List.get throw IndexOutOfBoundsException.
        Map<Integer, Simulation> operations = SCRIPTS.get(operationIndex);
        // The amount is used directly as the map key, so only an exact match with one of the rule
        // amounts picks a special script.
        Simulation simulation = operations.get(ctx.getAmount());
        if (null == simulation) { // operation-specific fallback handler because there is no simulation for this amount
            // Every map built above has a null-keyed entry, so after this lookup simulation is
            // never null.
            simulation = operations.get(null);
        }
        return simulation;
    }

    /**
     * Replaces the context that later simulate calls read currency and amount from; a null context
     * makes the next simulate call fail on getCurrency.
     */
    @Override
    public void setSimulationContext(SimulationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Linear scan of CURRENCIES using String.equals; a null currency matches nothing and is
     * rejected.
     */
    private boolean isCurrencyAllowed(String currency) {
        for (int i = 0; i < CURRENCIES.length; i++) {
            if (CURRENCIES[i].equals(currency)) {
                return true;
            }
        }
        return false;
    }
}
