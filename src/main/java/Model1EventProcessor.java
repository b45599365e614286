/*
 * Runs three nested state machines named A1, A2 and A3 on an event-processing runtime, with A1 as
 * the root and A3 and A2 run inside A1's TagReceiving and Play states. Each event enters process,
 * which picks a per-machine processor by name. That processor looks for a transition from the
 * current state, fires listener notifications and calls output actions on the shared object o1,
 * moves a Top configuration on to its first real state, and then forwards the same event to a
 * nested machine if the new state holds one. Guards read input actions from o1, and each input
 * action is read at most once per lookup. A static entry point builds the engine with one lazily
 * created controlled object and event provider, attaches a logger, an exception handler and an
 * optional debugger, and starts it; setControlledObjectsMap must run before any event, because it
 * hands o1 to each machine.
 */
import com.evelopers.common.exception.CommonException;
import com.evelopers.common.exception.SystemException;
import com.evelopers.unimod.core.stateworks.Event;
import com.evelopers.unimod.debug.app.AppDebugger;
import com.evelopers.unimod.debug.protocol.JavaSpecificMessageCoder;
import com.evelopers.unimod.runtime.AbstractEventProcessor;
import com.evelopers.unimod.runtime.ControlledObject;
import com.evelopers.unimod.runtime.ControlledObjectsManager;
import com.evelopers.unimod.runtime.ControlledObjectsMap;
import com.evelopers.unimod.runtime.EventProcessorException;
import com.evelopers.unimod.runtime.EventProvider;
import com.evelopers.unimod.runtime.EventProvidersManager;
import com.evelopers.unimod.runtime.ExceptionHandler;
import com.evelopers.unimod.runtime.ModelEngine;
import com.evelopers.unimod.runtime.ModelStructure;
import com.evelopers.unimod.runtime.QueuedHandler;
import com.evelopers.unimod.runtime.StateMachineConfig;
import com.evelopers.unimod.runtime.StateMachineConfigManager;
import com.evelopers.unimod.runtime.StateMachinePath;
import com.evelopers.unimod.runtime.StrictHandler;
import com.evelopers.unimod.runtime.config.DistinguishConfigManager;
import com.evelopers.unimod.runtime.context.StateMachineContext;
import com.evelopers.unimod.runtime.logger.SimpleLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.ifmo.slotmachine.SMControlledObj;
import ru.ifmo.slotmachine.SMEventProvider;

/**
 * Supplies the model structure and routes the runtime's process and stabilization calls to one of
 * three inner processors, chosen by machine name. The inner processors use this instance's
 * inherited fire methods, so every notification goes to the listeners registered on this
 * processor.
 */
public class Model1EventProcessor extends AbstractEventProcessor {

    /**
     * The model structure and the three machine processors are built by field initializers. The o1
     * fields stay null until setControlledObjectsMap runs.
     */
    public Model1EventProcessor() {
        super();
    }

    /**
     * One structure per processor instance, returned unchanged by getModelStructure.
     */
    private ModelStructure modelStructure = new Model1ModelStructure();

    /**
     * Integer codes that the switches use for machine names. decodeStateMachine maps names to
     * these codes and returns -1 for any other name, so the values only need to be distinct and
     * must not be -1.
     */
    private static final int A2 = 1;
    private static final int A1 = 2;
    private static final int A3 = 3;

    /**
     * Describes the machine tree to the runtime: A1 is the root, every machine starts from Top,
     * and only s2 of A2 and A3 counts as final.
     */
    private class Model1ModelStructure implements ModelStructure {

        /**
         * Keyed by machine name. Each machine gets its own DistinguishConfigManager instance.
         */
        private Map configManagers = new HashMap();

        private Model1ModelStructure() {
            configManagers.put("A2", new DistinguishConfigManager());
            configManagers.put("A1", new DistinguishConfigManager());
            configManagers.put("A3", new DistinguishConfigManager());
        }

        /**
         * Only A1 is a root. A2 and A3 are reached only through A1's executeSubmachines, with
         * paths extended by the state that holds them.
         */
        public StateMachinePath getRootPath() throws EventProcessorException {
            return new StateMachinePath("A1");
        }

        /**
         * HashMap.get returns null for any name other than A1, A2 or A3. This lookup does not
         * throw, unlike getTopConfig and isFinal.
         */
        public StateMachineConfigManager getConfigManager(String stateMachine) throws EventProcessorException {
            return (StateMachineConfigManager)configManagers.get(stateMachine);
        }

        /**
         * Each known machine starts from "Top", which its transiteToStableState later replaces
         * with the first real state. A name that decodes to -1 reaches the default branch and
         * throws.
         */
        public StateMachineConfig getTopConfig(String stateMachine) throws EventProcessorException {
            int sm = decodeStateMachine(stateMachine);
            switch (sm) {
                case A2:
                    return new StateMachineConfig("Top");
                case A1:
                    return new StateMachineConfig("Top");
                case A3:
                    return new StateMachineConfig("Top");
                default:
                    throw new EventProcessorException("Unknown state machine [" + stateMachine + "]");
            }
        }

        /**
         * A1 has no final state, so it always returns false. Only s2 is final in A2 and in A3.
         */
        public boolean isFinal(String stateMachine, StateMachineConfig config) throws EventProcessorException {
            int sm = decodeStateMachine(stateMachine);
            switch (sm) {
                case A2:
                    // decodeState returns -1 for an unknown or null state name, and -1 falls into
                    // the inner default branch. Only an unknown machine name throws here; an
                    // unknown state name returns false.
                    int state = _A2.decodeState(config.getActiveState());
                    switch (state) {
                        case A2EventProcessor.s2:
                            return true;
                        default:
                            return false;
                    }
                case A1:
                    return false;
                case A3:
                    // Reuses the local declared in the A2 case, since all cases of a switch share
                    // one scope.
                    state = _A3.decodeState(config.getActiveState());
                    switch (state) {
                        case A3EventProcessor.s2:
                            return true;
                        default:
                            return false;
                    }
                default:
                    throw new EventProcessorException("Unknown state machine [" + stateMachine + "]");
            }
        }
    }

    /**
     * Builds the engine with an event queue, logs every processor event through SimpleLogger, and
     * logs failures at fatal level. It starts the debugger only for a positive port, and always
     * before the engine itself.
     */
    public static void run(final int debuggerPort, final boolean debuggerSuspend)
        throws InterruptedException, EventProcessorException, CommonException, IOException 
    {
        // true selects QueuedHandler in createModelEngine.
        ModelEngine engine = createModelEngine(true);
        final Log log = LogFactory.getLog(Model1EventProcessor.class);
        engine.getEventProcessor().addEventProcessorListener(new SimpleLogger(log));
        // The handler logs the chained message together with the root exception and does nothing
        // more with the failure.
        engine.getEventProcessor().addExceptionHandler(
        	new ExceptionHandler() {
                public void handleException(StateMachineContext context, SystemException e) {
                    log.fatal(e.getChainedMessage(), e.getRootException());
                }
            }
	    );
        // main passes -1 when no port is given, so the debugger is skipped by default. A port of 0
        // skips it as well.
        if (debuggerPort > 0) {
            final AppDebugger d = new AppDebugger( 
                debuggerPort, 
                debuggerSuspend, 
                new JavaSpecificMessageCoder(), 
                engine 
	        );
	        // The debugger is started before engine.start, so it is already running when the
	        // engine begins.
	        d.start();
	    }
        engine.start();
    }

    public static void main(String[] args) throws Exception {
        // NumberUtils.stringToInt returns the default -1 when the property is missing or is not a
        // number.
        final int debuggerPort = NumberUtils.stringToInt(System.getProperty("debugger.port"), -1);
        // BooleanUtils.toBoolean gives false for a missing property and true for "true", "yes" or
        // "on" in any case.
        final boolean debuggerSuspend = BooleanUtils.toBoolean(System.getProperty("debugger.suspend"));
        run(debuggerPort, debuggerSuspend);
    }

    /**
     * Each call makes a new ObjectsManager and a new processor, so separate engines share neither
     * o1 nor p1. useEventQueue picks QueuedHandler when true and StrictHandler when false.
     */
    public static ModelEngine createModelEngine(final boolean useEventQueue) throws CommonException {
        final ObjectsManager objectsManager = new ObjectsManager();
        return ModelEngine.createStandAlone(
            (useEventQueue ? new QueuedHandler() : new StrictHandler()), 
       	    new Model1EventProcessor(), 
            objectsManager.getControlledObjectsManager(), 
            objectsManager.getEventProvidersManager());
    }

    /**
     * Holds at most one controlled object and one event provider. Each is created on its first
     * request and returned on every later request. The two inner managers read and write these
     * outer fields.
     */
    public static class ObjectsManager {
        
        /**
         * Null until getControlledObject("o1") is first called, or getEventProvider("p1") for p1.
         */
        private SMControlledObj o1 = null;
        private SMEventProvider p1 = null;

        /**
         * The managers are inner (non-static) classes so they can reach o1 and p1 of this
         * ObjectsManager.
         */
        private ControlledObjectsManager controlledObjectsManager = new ControlledObjectsManagerImpl();
        private EventProvidersManager eventProvidersManager = new EventProvidersManagerImpl();

        public ControlledObjectsManager getControlledObjectsManager() {
            return controlledObjectsManager;
        }
        
        public EventProvidersManager getEventProvidersManager() {
            return eventProvidersManager;
        }
        
        private class ControlledObjectsManagerImpl implements ControlledObjectsManager { 
            /**
             * Nothing is prepared at init. o1 is created on demand in getControlledObject instead.
             */
            public void init(ModelEngine engine) throws CommonException {
            }

            public void dispose() {
            }
            
            /**
             * Only "o1" is known, and every call for it returns the same instance.
             * StringUtils.equals is null-safe, so a null name falls to the else branch and throws
             * IllegalArgumentException like any other unknown name.
             */
            public ControlledObject getControlledObject(String coName) {
                if (StringUtils.equals(coName, "o1")) {
                    if (o1 == null) {
                        o1 = new SMControlledObj();
                    }
                    return o1; 
                }
                else {
                    throw new IllegalArgumentException("Controlled object with name [" + coName + "] wasn't found");
                }
            }
        }
        
        private class EventProvidersManagerImpl implements EventProvidersManager {
            
            /**
             * Providers held without a name. dispose disposes them in list order, after p1.
             */
            private List nonameEventProviders = new ArrayList();
            
            /**
             * getEventProvider creates p1 if it does not exist yet, so init always hands the
             * engine to a real provider.
             */
            public void init(ModelEngine engine) throws CommonException {
                EventProvider ep = getEventProvider("p1");
	            ep.init(engine);
            }
            
            /**
             * p1 is disposed first, then each listed provider in order. Because getEventProvider
             * creates p1 when absent, this path never sees a null p1.
             */
            public void dispose() {
                EventProvider ep = getEventProvider("p1");
	            ep.dispose();
                for (Iterator i = nonameEventProviders.iterator(); i.hasNext();) {
                    ep = (EventProvider)i.next();
                    ep.dispose();
                }
            }
            
            /**
             * Uses the same lazy pattern as getControlledObject. Any name other than "p1",
             * including null, throws IllegalArgumentException.
             */
            public EventProvider getEventProvider(String epName) {
                if (StringUtils.equals(epName, "p1")) {
                    if (p1 == null) {
                        p1 = new SMEventProvider();
                    }
                    return p1;
                }
                else {
                    throw new IllegalArgumentException("Event provider with name [" + epName + "] wasn't found");
                }
            }
        }
    }

    /**
     * Returns -1 for null or any other name, because the literal's equals is false for both. Every
     * switch over the result sends -1 to its default branch, which throws.
     */
    private int decodeStateMachine(String sm) {
        if ("A2".equals(sm))
            return A2;
        else if ("A1".equals(sm))
            return A1;
        else if ("A3".equals(sm))
            return A3;
        else
            return -1;
    }

    public ModelStructure getModelStructure() {
        return modelStructure;
    }

    /**
     * The base class receives the map first. Then each machine processor caches the same "o1"
     * object. Until this runs, every o1 field is null, and the first output or input action would
     * fail.
     */
    public void setControlledObjectsMap(ControlledObjectsMap controlledObjectsMap) {
        super.setControlledObjectsMap(controlledObjectsMap);
        _A2.init(controlledObjectsMap);
        _A1.init(controlledObjectsMap);
        _A3.init(controlledObjectsMap);
    }

    /**
     * Dispatches one event to the processor of the machine named by path and returns its new
     * configuration. Exceptions from o1's actions or from the processors leave this method as
     * SystemException.
     */
    protected StateMachineConfig process(
        Event event, 
        StateMachineContext context, 
        StateMachinePath path, 
        StateMachineConfig config
    ) throws SystemException {
        // The path's machine name picks the processor. Nested paths built in A1's
        // executeSubmachines name A2 or A3 here.
        int sm = decodeStateMachine(path.getStateMachine());
        try {
            switch (sm) {
                case A2:
                    return _A2.process(event, context, path, config);
                case A1:
                    return _A1.process(event, context, path, config);
                case A3:
                    return _A3.process(event, context, path, config);
                default:
                    // An unknown machine name makes an EventProcessorException, which then goes
                    // through the catch below like any other failure.
                    throw new EventProcessorException("Unknown state machine [" + path.getStateMachine() + "]");
            }
        } catch (Exception e) {
            // A SystemException is rethrown unchanged, so it keeps its own type and message
            // instead of being wrapped a second time. Every other exception is wrapped.
            if (e instanceof SystemException) {
                throw (SystemException)e;
            }
            throw new SystemException(e);
        }
    }

    /**
     * Uses the same name-based dispatch and exception wrapping as process, but for moving a
     * configuration from Top to its first stable state.
     */
    protected StateMachineConfig transiteToStableState(
        StateMachineContext context, 
        StateMachinePath path, 
        StateMachineConfig config
    ) throws SystemException {
        int sm = decodeStateMachine(path.getStateMachine());
        try {
            switch (sm) {
                case A2:
                    return _A2.transiteToStableState(context, path, config);
                case A1:
                    return _A1.transiteToStableState(context, path, config);
                case A3:
                    return _A3.transiteToStableState(context, path, config);
                default:
                    throw new EventProcessorException("Unknown state machine [" + path.getStateMachine() + "]");
            }
        } catch (Exception e) {
            if (e instanceof SystemException) {
                throw (SystemException)e;
            }
            throw new SystemException(e);
        }
    }

    private A2EventProcessor _A2 = new A2EventProcessor();
    /**
     * Machine A2 follows one chain: Stopped on e2 calls z3 and goes to Rotation, then three e6
     * events lead through StoppingFirst and StoppingSecond to s2. For example, from Rotation the
     * events e6, e6, e6 end in s2, which isFinal reports as final.
     */
    private class A2EventProcessor {
        /**
         * Codes for decodeState. An unknown or null name gives -1, which no case matches.
         */
        private static final int Top = 1;
        private static final int s1 = 2;
        private static final int s2 = 3;
        private static final int Stopped = 4;
        private static final int Rotation = 5;
        private static final int StoppingFirst = 6;
        private static final int StoppingSecond = 7;
        
        /**
         * A2 reacts only to e2 and e6. Other event names decode to -1 and leave every state
         * unchanged.
         */
        private static final int e2 = 1;
        private static final int e6 = 2;

        private int decodeState(String state) {
            if ("Top".equals(state))
                return Top;
            else if ("s1".equals(state))
                return s1;
            else if ("s2".equals(state))
                return s2;
            else if ("Stopped".equals(state))
                return Stopped;
            else if ("Rotation".equals(state))
                return Rotation;
            else if ("StoppingFirst".equals(state))
                return StoppingFirst;
            else if ("StoppingSecond".equals(state))
                return StoppingSecond;
            else
                return -1;
        }

        private int decodeEvent(String event) {
            if ("e2".equals(event))
                return e2;
            else if ("e6".equals(event))
                return e6;
            else
                return -1;
        }

        /**
         * Set by init from the controlled objects map. It is the same object that A1 and A3 use.
         */
        private SMControlledObj o1;

        private void init(ControlledObjectsMap controlledObjectsMap) {
            o1 = (SMControlledObj)controlledObjectsMap.getControlledObject("o1");
        }

        /**
         * Steps run in this order: transition, then stabilization, then nested machines.
         * lookForTransition throws for Top, so the incoming config must already be stable;
         * transiteToStableState then returns any non-Top result unchanged.
         */
        private StateMachineConfig process(
            Event event, 
            StateMachineContext context, 
    	    StateMachinePath path, 
    	    StateMachineConfig config
        ) throws Exception {
            config = lookForTransition(event, context, path, config);
            config = transiteToStableState(context, path, config);
            executeSubmachines(event, context, path, config);
            return config;
        }

        private void executeSubmachines(
            Event event, 
            StateMachineContext context, 
            StateMachinePath path, 
            StateMachineConfig config
        ) throws Exception {
            // No A2 state holds a nested machine, so every known state except Top returns at once.
            // Top or an unknown name throws.
            int s = decodeState(config.getActiveState());
            switch (s) {
                case s1:
                    return;
                case Stopped:
                    return;
                case Rotation:
                    return;
                case StoppingFirst:
                    return;
                case StoppingSecond:
                    return;
                case s2:
                    return;
                default:
                    throw new EventProcessorException("State with name [" + config.getActiveState() + "] is unknown for state machine [A2]");
            }
        }

        /**
         * Only Top changes here. The listener sees s1 entered, the unconditional s1-to-Stopped
         * transition with no event, and then Stopped entered. Every other state passes through
         * unchanged.
         */
        private StateMachineConfig transiteToStableState(
            StateMachineContext context, 
            StateMachinePath path, 
            StateMachineConfig config
        ) throws Exception {
            int s = decodeState(config.getActiveState());
            switch (s) {
                case Top:
                    fireComeToState(context, path, "s1");
                    // Transition texts follow source#target#event#guard. Here the event field is
                    // empty because the transition fires on NO_EVENT, and the guard is "true".
                    fireTransitionFound(context, path, "s1", Event.NO_EVENT, "s1#Stopped##true");
                    fireComeToState(context, path, "Stopped");
                    return new StateMachineConfig("Stopped");
                default:
                    return config;
            }
        }

        private StateMachineConfig lookForTransition(
            Event event, 
            StateMachineContext context, 
            StateMachinePath path, 
            StateMachineConfig config
        ) throws Exception {

            BitSet calculatedInputActions = new BitSet(0);
            
            // An unknown event decodes to -1 and reaches an inner default branch, which returns
            // the config unchanged and fires no notification.
            int s = decodeState(config.getActiveState());
            int e = decodeEvent(event.getName());
            switch (s) {
                // On this transition the come-to-state notification for Rotation is fired before
                // z3 runs, so listeners see the new state before the output action.
                case Stopped:
                    switch (e) {
                        case e2:
                            
                            fireTransitionCandidate(context, path, "Stopped", event, "Stopped#Rotation#e2#true");
                            fireTransitionFound(context, path, "Stopped", event, "Stopped#Rotation#e2#true");
                            fireComeToState(context, path, "Rotation");
                                
                            fireBeforeOutputActionExecution(context, path, "Stopped#Rotation#e2#true", "o1.z3");
                            o1.z3(context);
                            fireAfterOutputActionExecution(context, path, "Stopped#Rotation#e2#true", "o1.z3");
                                
                            // Returning a new config is how the state changes; nothing in this
                            // class stores it.
                            return new StateMachineConfig("Rotation");
                        default:
                            return config;
                    }
                
                // Rotation moves to StoppingFirst on e6 with no output action, so o1 is not
                // called.
                case Rotation:
                    switch (e) {
                        case e6:
                            
                            fireTransitionCandidate(context, path, "Rotation", event, "Rotation#StoppingFirst#e6#true");
                            fireTransitionFound(context, path, "Rotation", event, "Rotation#StoppingFirst#e6#true");
                            fireComeToState(context, path, "StoppingFirst");
                                
                            return new StateMachineConfig("StoppingFirst");
                        default:
                            return config;
                    }
                
                // Same pattern as Rotation: e6 moves on to StoppingSecond with no action.
                case StoppingFirst:
                    switch (e) {
                        case e6:
                            
                            fireTransitionCandidate(context, path, "StoppingFirst", event, "StoppingFirst#StoppingSecond#e6#true");
                            fireTransitionFound(context, path, "StoppingFirst", event, "StoppingFirst#StoppingSecond#e6#true");
                            fireComeToState(context, path, "StoppingSecond");
                                
                            return new StateMachineConfig("StoppingSecond");
                        default:
                            return config;
                    }
                
                // The third e6 in the chain reaches s2. No further case exists for s2.
                case StoppingSecond:
                    switch (e) {
                        case e6:
                            
                            fireTransitionCandidate(context, path, "StoppingSecond", event, "StoppingSecond#s2#e6#true");
                            fireTransitionFound(context, path, "StoppingSecond", event, "StoppingSecond#s2#e6#true");
                            fireComeToState(context, path, "s2");
                                
                            return new StateMachineConfig("s2");
                        default:
                            return config;
                    }
               // Top, s1 and s2 have no case here. An event arriving while A2 is in any of them
               // throws instead of being ignored.
               default:
                    throw new EventProcessorException("Incorrect stable state [" + config.getActiveState() + "] in state machine [A2]");
            }
        }
    }
    private A1EventProcessor _A1 = new A1EventProcessor();
    /**
     * Root machine A1. Waiting goes to TagReceiving on e3 and to Error on e9. TagReceiving goes to
     * Play on e2. In Play, e7 chooses Error, Waiting or givingWin from o1's x4 and x1. givingWin
     * on e5 chooses Error, Waiting or itself from x2 and x1. Error returns to Waiting on e4 or e8.
     */
    private class A1EventProcessor {
        private static final int Top = 1;
        private static final int Error = 2;
        private static final int Waiting = 3;
        private static final int TagReceiving = 4;
        private static final int Play = 5;
        private static final int givingWin = 6;
        private static final int s1 = 7;
        
        /**
         * Codes for the seven events A1 reacts to. Any other name decodes to -1 and is ignored in
         * every state.
         */
        private static final int e4 = 1;
        private static final int e2 = 2;
        private static final int e9 = 3;
        private static final int e7 = 4;
        private static final int e5 = 5;
        private static final int e3 = 6;
        private static final int e8 = 7;

        private int decodeState(String state) {
            if ("Top".equals(state))
                return Top;
            else if ("Error".equals(state))
                return Error;
            else if ("Waiting".equals(state))
                return Waiting;
            else if ("TagReceiving".equals(state))
                return TagReceiving;
            else if ("Play".equals(state))
                return Play;
            else if ("givingWin".equals(state))
                return givingWin;
            else if ("s1".equals(state))
                return s1;
            else
                return -1;
        }

        private int decodeEvent(String event) {
            if ("e4".equals(event))
                return e4;
            else if ("e2".equals(event))
                return e2;
            else if ("e9".equals(event))
                return e9;
            else if ("e7".equals(event))
                return e7;
            else if ("e5".equals(event))
                return e5;
            else if ("e3".equals(event))
                return e3;
            else if ("e8".equals(event))
                return e8;
            else
                return -1;
        }

        /**
         * Set by init to the shared controlled object, which carries both the output actions z*
         * and the input actions x*.
         */
        private SMControlledObj o1;

        private void init(ControlledObjectsMap controlledObjectsMap) {
            o1 = (SMControlledObj)controlledObjectsMap.getControlledObject("o1");
        }

        /**
         * The nested machine runs after A1's own transition. So the event that moves A1 into
         * TagReceiving (e3) or Play (e2) is also forwarded to A3 or A2 within the same call.
         */
        private StateMachineConfig process(
            Event event, 
            StateMachineContext context, 
    	    StateMachinePath path, 
    	    StateMachineConfig config
        ) throws Exception {
            config = lookForTransition(event, context, path, config);
            config = transiteToStableState(context, path, config);
            executeSubmachines(event, context, path, config);
            return config;
        }

        private void executeSubmachines(
            Event event, 
            StateMachineContext context, 
            StateMachinePath path, 
            StateMachineConfig config
        ) throws Exception {
            // Only TagReceiving and Play hold nested machines. The other known states return at
            // once, and Top or an unknown name throws.
            int s = decodeState(config.getActiveState());
            switch (s) {
                case Error:
                    return;
                case Waiting:
                    return;
                case TagReceiving:
                    // The before and after notifications bracket the nested run. If the nested
                    // call throws, the after notification is not fired.
                    fireBeforeSubmachineExecution(context, event, path, "TagReceiving", "A3");
                    // Qualified with Model1EventProcessor.this because the inner class's own
                    // process method would otherwise hide the inherited three-argument one. The
                    // path is extended by the holding state and the nested machine's name.
                    Model1EventProcessor.this.process(event, context, new StateMachinePath(path, "TagReceiving", "A3"));
                    fireAfterSubmachineExecution(context, event, path, "TagReceiving", "A3");
                    return;
                case Play:
                    fireBeforeSubmachineExecution(context, event, path, "Play", "A2");
                    // Same pattern as TagReceiving, but Play runs A2 under a path extended by
                    // "Play" and "A2".
                    Model1EventProcessor.this.process(event, context, new StateMachinePath(path, "Play", "A2"));
                    fireAfterSubmachineExecution(context, event, path, "Play", "A2");
                    return;
                case givingWin:
                    return;
                case s1:
                    return;
                default:
                    throw new EventProcessorException("State with name [" + config.getActiveState() + "] is unknown for state machine [A1]");
            }
        }

        /**
         * Top enters s1 and passes straight to Waiting with no event. Every other state comes back
         * unchanged.
         */
        private StateMachineConfig transiteToStableState(
            StateMachineContext context, 
            StateMachinePath path, 
            StateMachineConfig config
        ) throws Exception {
            int s = decodeState(config.getActiveState());
            switch (s) {
                case Top:
                    fireComeToState(context, path, "s1");
                    fireTransitionFound(context, path, "s1", Event.NO_EVENT, "s1#Waiting##true");
                    fireComeToState(context, path, "Waiting");
                    return new StateMachineConfig("Waiting");
                default:
                    return config;
            }
        }

        private StateMachineConfig lookForTransition(
            Event event, 
            StateMachineContext context, 
            StateMachinePath path, 
            StateMachineConfig config
        ) throws Exception {

            // Values of o1's input actions for this lookup. They stay 0 until read, and are read
            // only when the bit set says the action has not been calculated yet.
            int o1_x1 = 0;
            int o1_x4 = 0;
            int o1_x2 = 0;
            
            // Bit indexes in calculatedInputActions, one per input action.
            final int _o1_x1 = 0, _o1_x4 = 1, _o1_x2 = 2;
            // A new bit set on each call, so a cached value lasts for one lookup only. The next
            // event reads o1 again.
            BitSet calculatedInputActions = new BitSet(3);
            
            int s = decodeState(config.getActiveState());
            int e = decodeEvent(event.getName());
            switch (s) {
                // Both e4 and e8 lead back to Waiting, calling z5 or z9. Here the output action
                // runs before the come-to-state notification, the reverse of A2's Stopped
                // transition.
                case Error:
                    switch (e) {
                        case e4:
                            
                            fireTransitionCandidate(context, path, "Error", event, "Error#Waiting#e4#true");
                            fireTransitionFound(context, path, "Error", event, "Error#Waiting#e4#true");
                                
                            fireBeforeOutputActionExecution(context, path, "Error#Waiting#e4#true", "o1.z5");
                            o1.z5(context);
                            fireAfterOutputActionExecution(context, path, "Error#Waiting#e4#true", "o1.z5");
                                
                            fireComeToState(context, path, "Waiting");
                                
                            return new StateMachineConfig("Waiting");
                        case e8:
                            
                            fireTransitionCandidate(context, path, "Error", event, "Error#Waiting#e8#true");
                            fireTransitionFound(context, path, "Error", event, "Error#Waiting#e8#true");
                                
                            fireBeforeOutputActionExecution(context, path, "Error#Waiting#e8#true", "o1.z9");
                            o1.z9(context);
                            fireAfterOutputActionExecution(context, path, "Error#Waiting#e8#true", "o1.z9");
                                
                            fireComeToState(context, path, "Waiting");
                                
                            return new StateMachineConfig("Waiting");
                        default:
                            return config;
                    }
                
                // e9 calls z4 and goes to Error. e3 goes to TagReceiving without an action, and
                // executeSubmachines then runs A3.
                case Waiting:
                    switch (e) {
                        case e9:
                            
                            fireTransitionCandidate(context, path, "Waiting", event, "Waiting#Error#e9#true");
                            fireTransitionFound(context, path, "Waiting", event, "Waiting#Error#e9#true");
                                
                            fireBeforeOutputActionExecution(context, path, "Waiting#Error#e9#true", "o1.z4");
                            o1.z4(context);
                            fireAfterOutputActionExecution(context, path, "Waiting#Error#e9#true", "o1.z4");
                                
                            fireComeToState(context, path, "Error");
                                
                            return new StateMachineConfig("Error");
                        case e3:
                            
                            fireTransitionCandidate(context, path, "Waiting", event, "Waiting#TagReceiving#e3#true");
                            fireTransitionFound(context, path, "Waiting", event, "Waiting#TagReceiving#e3#true");
                            fireComeToState(context, path, "TagReceiving");
                                
                            return new StateMachineConfig("TagReceiving");
                        default:
                            return config;
                    }
                
                // e4 calls z5 and returns to Waiting. e2 enters Play, where A2 then runs. e9 calls
                // z4 and goes to Error.
                case TagReceiving:
                    switch (e) {
                        case e4:
                            
                            fireTransitionCandidate(context, path, "TagReceiving", event, "TagReceiving#Waiting#e4#true");
                            fireTransitionFound(context, path, "TagReceiving", event, "TagReceiving#Waiting#e4#true");
                                
                            fireBeforeOutputActionExecution(context, path, "TagReceiving#Waiting#e4#true", "o1.z5");
                            o1.z5(context);
                            fireAfterOutputActionExecution(context, path, "TagReceiving#Waiting#e4#true", "o1.z5");
                                
                            fireComeToState(context, path, "Waiting");
                                
                            return new StateMachineConfig("Waiting");
                        case e2:
                            
                            fireTransitionCandidate(context, path, "TagReceiving", event, "TagReceiving#Play#e2#true");
                            fireTransitionFound(context, path, "TagReceiving", event, "TagReceiving#Play#e2#true");
                            fireComeToState(context, path, "Play");
                                
                            return new StateMachineConfig("Play");
                        case e9:
                            
                            fireTransitionCandidate(context, path, "TagReceiving", event, "TagReceiving#Error#e9#true");
                            fireTransitionFound(context, path, "TagReceiving", event, "TagReceiving#Error#e9#true");
                                
                            fireBeforeOutputActionExecution(context, path, "TagReceiving#Error#e9#true", "o1.z4");
                            o1.z4(context);
                            fireAfterOutputActionExecution(context, path, "TagReceiving#Error#e9#true", "o1.z4");
                                
                            fireComeToState(context, path, "Error");
                                
                            return new StateMachineConfig("Error");
                        default:
                            return config;
                    }
                
                // The three e7 guards are tested in order and the first that holds wins. For
                // example, x4=2, x1=0 calls z6 and goes to Error; x4=0 calls z8 and goes to
                // Waiting; x4=3, x1=5 calls z7 and goes to givingWin.
                case Play:
                    switch (e) {
                        case e7:
                            
                            fireTransitionCandidate(context, path, "Play", event, "Play#Error#e7#o1.x4 > 0 && o1.x1 <= 0");
                            // x1 is read before x4, although the guard text names x4 first. Both
                            // are read before the first test, so o1 always sees x1 then x4 on e7.
                            if (!isInputActionCalculated(calculatedInputActions, _o1_x1)) {
                                fireBeforeInputActionExecution(context, path, "Play#Error#e7#o1.x4 > 0 && o1.x1 <= 0", "o1.x1");
                                o1_x1 = o1.x1(context);
                                fireAfterInputActionExecution(context, path, "Play#Error#e7#o1.x4 > 0 && o1.x1 <= 0", "o1.x1", new Integer(o1_x1));
                            }
                            if (!isInputActionCalculated(calculatedInputActions, _o1_x4)) {
                                fireBeforeInputActionExecution(context, path, "Play#Error#e7#o1.x4 > 0 && o1.x1 <= 0", "o1.x4");
                                o1_x4 = o1.x4(context);
                                fireAfterInputActionExecution(context, path, "Play#Error#e7#o1.x4 > 0 && o1.x1 <= 0", "o1.x4", new Integer(o1_x4));
                            }
                             
                            // Both values come from the reads above. The later guards reuse them,
                            // so each input action is read at most once.
                            if (o1_x4 > 0 && o1_x1 <= 0) {
                                fireTransitionFound(context, path, "Play", event, "Play#Error#e7#o1.x4 > 0 && o1.x1 <= 0");
                                    
                                fireBeforeOutputActionExecution(context, path, "Play#Error#e7#o1.x4 > 0 && o1.x1 <= 0", "o1.z6");
                                o1.z6(context);
                                fireAfterOutputActionExecution(context, path, "Play#Error#e7#o1.x4 > 0 && o1.x1 <= 0", "o1.z6");
                                    
                                fireComeToState(context, path, "Error");
                                    
                                return new StateMachineConfig("Error");
                            }
                            
                            // No new read happens here, because o1_x4 already holds the value
                            // cached above.
                            fireTransitionCandidate(context, path, "Play", event, "Play#Waiting#e7#o1.x4<=0");
                            if (o1_x4 <= 0) {
                                fireTransitionFound(context, path, "Play", event, "Play#Waiting#e7#o1.x4<=0");
                                    
                                fireBeforeOutputActionExecution(context, path, "Play#Waiting#e7#o1.x4<=0", "o1.z8");
                                o1.z8(context);
                                fireAfterOutputActionExecution(context, path, "Play#Waiting#e7#o1.x4<=0", "o1.z8");
                                    
                                fireComeToState(context, path, "Waiting");
                                    
                                return new StateMachineConfig("Waiting");
                            }
                            
                            // Reaching this test means the two guards above failed, so x4 > 0 and
                            // x1 > 0, and this guard holds whenever it is tested.
                            fireTransitionCandidate(context, path, "Play", event, "Play#givingWin#e7#o1.x4 >0 && o1.x1>0");
                            if (o1_x4 > 0 && o1_x1 > 0) {
                                fireTransitionFound(context, path, "Play", event, "Play#givingWin#e7#o1.x4 >0 && o1.x1>0");
                                    
                                fireBeforeOutputActionExecution(context, path, "Play#givingWin#e7#o1.x4 >0 && o1.x1>0", "o1.z7");
                                o1.z7(context);
                                fireAfterOutputActionExecution(context, path, "Play#givingWin#e7#o1.x4 >0 && o1.x1>0", "o1.z7");
                                    
                                fireComeToState(context, path, "givingWin");
                                    
                                return new StateMachineConfig("givingWin");
                            }
                            
                            return config;
                        default:
                            return config;
                    }
                
                // On e5 the guards use x2 where Play's guards use x4. For example, x2=1, x1=0
                // calls z6 and goes to Error; x2=0 calls z8 and goes to Waiting; x2=1, x1=4 calls
                // z7 and stays in givingWin.
                case givingWin:
                    switch (e) {
                        case e5:
                            
                            fireTransitionCandidate(context, path, "givingWin", event, "givingWin#Error#e5#o1.x2>0 && o1.x1 <= 0");
                            // x1 is read before x2. Both are read before the first guard is
                            // tested.
                            if (!isInputActionCalculated(calculatedInputActions, _o1_x1)) {
                                fireBeforeInputActionExecution(context, path, "givingWin#Error#e5#o1.x2>0 && o1.x1 <= 0", "o1.x1");
                                o1_x1 = o1.x1(context);
                                fireAfterInputActionExecution(context, path, "givingWin#Error#e5#o1.x2>0 && o1.x1 <= 0", "o1.x1", new Integer(o1_x1));
                            }
                            if (!isInputActionCalculated(calculatedInputActions, _o1_x2)) {
                                fireBeforeInputActionExecution(context, path, "givingWin#Error#e5#o1.x2>0 && o1.x1 <= 0", "o1.x2");
                                o1_x2 = o1.x2(context);
                                fireAfterInputActionExecution(context, path, "givingWin#Error#e5#o1.x2>0 && o1.x1 <= 0", "o1.x2", new Integer(o1_x2));
                            }
    
                            if (o1_x2 > 0 && o1_x1 <= 0) {
                                fireTransitionFound(context, path, "givingWin", event, "givingWin#Error#e5#o1.x2>0 && o1.x1 <= 0");
                                    
                                fireBeforeOutputActionExecution(context, path, "givingWin#Error#e5#o1.x2>0 && o1.x1 <= 0", "o1.z6");
                                o1.z6(context);
                                fireAfterOutputActionExecution(context, path, "givingWin#Error#e5#o1.x2>0 && o1.x1 <= 0", "o1.z6");
                                    
                                fireComeToState(context, path, "Error");
                                    
                                return new StateMachineConfig("Error");
                            }
                            
                            fireTransitionCandidate(context, path, "givingWin", event, "givingWin#Waiting#e5#o1.x2 <= 0");
                            if (o1_x2 <= 0) {
                                fireTransitionFound(context, path, "givingWin", event, "givingWin#Waiting#e5#o1.x2 <= 0");
                                    
                                fireBeforeOutputActionExecution(context, path, "givingWin#Waiting#e5#o1.x2 <= 0", "o1.z8");
                                o1.z8(context);
                                fireAfterOutputActionExecution(context, path, "givingWin#Waiting#e5#o1.x2 <= 0", "o1.z8");
                                    
                                fireComeToState(context, path, "Waiting");
                                    
                                return new StateMachineConfig("Waiting");
                            }
                            
                            fireTransitionCandidate(context, path, "givingWin", event, "givingWin#givingWin#e5#o1.x2 > 0 && o1.x1>0");
                            // A self-transition. z7 runs again, and a new config naming givingWin
                            // is returned, with come-to-state fired again.
                            if (o1_x2 > 0 && o1_x1 > 0) {
                                fireTransitionFound(context, path, "givingWin", event, "givingWin#givingWin#e5#o1.x2 > 0 && o1.x1>0");
                                    
                                fireBeforeOutputActionExecution(context, path, "givingWin#givingWin#e5#o1.x2 > 0 && o1.x1>0", "o1.z7");
                                o1.z7(context);
                                fireAfterOutputActionExecution(context, path, "givingWin#givingWin#e5#o1.x2 > 0 && o1.x1>0", "o1.z7");
                                    
                                fireComeToState(context, path, "givingWin");
                                    
                                return new StateMachineConfig("givingWin");
                            }
                            
                            return config;
                        default:
                            return config;
                    }
               // Top and s1 have no case here, so events are valid only once A1 has been
               // stabilized into Waiting or a later state.
               default:
                    throw new EventProcessorException("Incorrect stable state [" + config.getActiveState() + "] in state machine [A1]");
            }
        }
    }
    private A3EventProcessor _A3 = new A3EventProcessor();
    /**
     * Machine A3 reacts only to e3, in Empty and in TrueCoinReceived. Whenever x3 > 0, e3 calls z2
     * and leads to TrueCoinReceived; otherwise it leads to s2 without an output action.
     */
    private class A3EventProcessor {
        /**
         * Codes for decodeState. An unknown or null name gives -1, which no case matches.
         */
        private static final int Top = 1;
        private static final int s2 = 2;
        private static final int Empty = 3;
        private static final int TrueCoinReceived = 4;
        private static final int s1 = 5;
        
        /**
         * Any event other than e3 decodes to -1 and leaves A3's state unchanged.
         */
        private static final int e3 = 1;

        private int decodeState(String state) {
            if ("Top".equals(state))
                return Top;
            else if ("s2".equals(state))
                return s2;
            else if ("Empty".equals(state))
                return Empty;
            else if ("TrueCoinReceived".equals(state))
                return TrueCoinReceived;
            else if ("s1".equals(state))
                return s1;
            else
                return -1;
        }

        private int decodeEvent(String event) {
            if ("e3".equals(event))
                return e3;
            else
                return -1;
        }

        /**
         * Set by init. It is the same object A1 and A2 use, so x3 and z2 act on state that is
         * shared with them.
         */
        private SMControlledObj o1;

        private void init(ControlledObjectsMap controlledObjectsMap) {
            o1 = (SMControlledObj)controlledObjectsMap.getControlledObject("o1");
        }

        /**
         * Steps run in this order: transition, then stabilization, then nested machines. The
         * incoming config must already be stable, because lookForTransition throws for Top.
         */
        private StateMachineConfig process(
            Event event, 
            StateMachineContext context, 
    	    StateMachinePath path, 
    	    StateMachineConfig config
        ) throws Exception {
            config = lookForTransition(event, context, path, config);
            config = transiteToStableState(context, path, config);
            executeSubmachines(event, context, path, config);
            return config;
        }

        private void executeSubmachines(
            Event event, 
            StateMachineContext context, 
            StateMachinePath path, 
            StateMachineConfig config
        ) throws Exception {
            // A3 holds no nested machines. Every known state except Top returns, and Top or an
            // unknown name throws.
            int s = decodeState(config.getActiveState());
            switch (s) {
                case s2:
                    return;
                case Empty:
                    return;
                case TrueCoinReceived:
                    return;
                case s1:
                    return;
                default:
                    throw new EventProcessorException("State with name [" + config.getActiveState() + "] is unknown for state machine [A3]");
            }
        }

        /**
         * Top enters s1 and passes straight to Empty with no event. Every other state comes back
         * unchanged.
         */
        private StateMachineConfig transiteToStableState(
            StateMachineContext context, 
            StateMachinePath path, 
            StateMachineConfig config
        ) throws Exception {
            int s = decodeState(config.getActiveState());
            switch (s) {
                case Top:
                    fireComeToState(context, path, "s1");
                    fireTransitionFound(context, path, "s1", Event.NO_EVENT, "s1#Empty##true");
                    fireComeToState(context, path, "Empty");
                    return new StateMachineConfig("Empty");
                default:
                    return config;
            }
        }

        private StateMachineConfig lookForTransition(
            Event event, 
            StateMachineContext context, 
            StateMachinePath path, 
            StateMachineConfig config
        ) throws Exception {

            // Cached value of x3. It is 0 until read below.
            int o1_x3 = 0;
            
            final int _o1_x3 = 0;
            // A new bit set on each call, so x3 is read once per event.
            BitSet calculatedInputActions = new BitSet(1);
            
            int s = decodeState(config.getActiveState());
            int e = decodeEvent(event.getName());
            switch (s) {
                // For example, x3=0 goes straight to s2 with no output action, while x3=2 calls z2
                // and goes to TrueCoinReceived.
                case Empty:
                    switch (e) {
                        case e3:
                            
                            fireTransitionCandidate(context, path, "Empty", event, "Empty#s2#e3#o1.x3 <= 0");
                            if (!isInputActionCalculated(calculatedInputActions, _o1_x3)) {
                                fireBeforeInputActionExecution(context, path, "Empty#s2#e3#o1.x3 <= 0", "o1.x3");
                                o1_x3 = o1.x3(context);
                                fireAfterInputActionExecution(context, path, "Empty#s2#e3#o1.x3 <= 0", "o1.x3", new Integer(o1_x3));
                            }

                            if (o1_x3 <= 0) {
                                fireTransitionFound(context, path, "Empty", event, "Empty#s2#e3#o1.x3 <= 0");
                                fireComeToState(context, path, "s2");
                                return new StateMachineConfig("s2");
                            }
                            
                            // This test reuses the cached x3 and is reached only when x3 > 0.
                            fireTransitionCandidate(context, path, "Empty", event, "Empty#TrueCoinReceived#e3#o1.x3>0");
                            if (o1_x3 > 0) {
                                fireTransitionFound(context, path, "Empty", event, "Empty#TrueCoinReceived#e3#o1.x3>0");
                                    
                                fireBeforeOutputActionExecution(context, path, "Empty#TrueCoinReceived#e3#o1.x3>0", "o1.z2");
                                o1.z2(context);
                                fireAfterOutputActionExecution(context, path, "Empty#TrueCoinReceived#e3#o1.x3>0", "o1.z2");
                                    
                                fireComeToState(context, path, "TrueCoinReceived");
                                    
                                return new StateMachineConfig("TrueCoinReceived");
                            }
                            
                            return config;
                        default:
                            return config;
                    }
                
                // Uses the same guards as Empty. x3 > 0 calls z2 again and stays in
                // TrueCoinReceived, while x3 <= 0 goes to s2.
                case TrueCoinReceived:
                    switch (e) {
                        case e3:
                            
                            fireTransitionCandidate(context, path, "TrueCoinReceived", event, "TrueCoinReceived#s2#e3#o1.x3 <= 0");
                            if (!isInputActionCalculated(calculatedInputActions, _o1_x3)) {
                                fireBeforeInputActionExecution(context, path, "TrueCoinReceived#s2#e3#o1.x3 <= 0", "o1.x3");
                                o1_x3 = o1.x3(context);
                                fireAfterInputActionExecution(context, path, "TrueCoinReceived#s2#e3#o1.x3 <= 0", "o1.x3", new Integer(o1_x3));
                            }
        
                            if (o1_x3 <= 0) {
                                fireTransitionFound(context, path, "TrueCoinReceived", event, "TrueCoinReceived#s2#e3#o1.x3 <= 0");
                                fireComeToState(context, path, "s2");
                                return new StateMachineConfig("s2");
                            }
                            
                            fireTransitionCandidate(context, path, "TrueCoinReceived", event, "TrueCoinReceived#TrueCoinReceived#e3#o1.x3>0");
                            if (o1_x3 > 0) {
                                fireTransitionFound(context, path, "TrueCoinReceived", event, "TrueCoinReceived#TrueCoinReceived#e3#o1.x3>0");
                                    
                                fireBeforeOutputActionExecution(context, path, "TrueCoinReceived#TrueCoinReceived#e3#o1.x3>0", "o1.z2");
                                o1.z2(context);
                                fireAfterOutputActionExecution(context, path, "TrueCoinReceived#TrueCoinReceived#e3#o1.x3>0", "o1.z2");
                                    
                                fireComeToState(context, path, "TrueCoinReceived");
                                    
                                return new StateMachineConfig("TrueCoinReceived");
                            }
                            
                            return config;
                        default:
                            return config;
                    }
               // Top, s1 and s2 have no case here. An event arriving while A3 is in any of them
               // throws.
               default:
                    throw new EventProcessorException("Incorrect stable state [" + config.getActiveState() + "] in state machine [A3]");
            }
        }
    }
    /**
     * Test-and-set on one bit. It returns whether bit k was already set and sets it in every case.
     * For example, on a new set the first call with k=0 returns false and sets bit 0, and a second
     * call returns true, so the caller reads the input action only once.
     */
    private static boolean isInputActionCalculated(BitSet calculatedInputActions, int k) {
        boolean b = calculatedInputActions.get(k);
        if (!b) {
            calculatedInputActions.set(k);
        }
        return b;
    }

}
