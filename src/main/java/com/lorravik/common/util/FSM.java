/*
 * Tracks the current state of a finite state machine defined by a start state, a list of states
 * and a transition table mapping each state to the states it may move to. All three constructors
 * funnel into initialize, after Jackson parses JSON text or a JSON file, or directly from a map
 * already in that shape. goTo moves only along an edge listed for the current state, and
 * nextPossible reports those edges.
 */
package com.lorravik.common.util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

    public class FSM  {
        private String current_state ;
        private Map<String,Set<String>> stm ;
        private Set<String> states ;
        private static final Logger LOG = LoggerFactory.getLogger(FSM.class);

        /**
         * Missing keys are logged as errors rather than thrown, and the matching field stays null.
         */
        private void initialize( Map<String, Object> fsm){
            current_state = null ;
            stm = null;
            states = null ;
            if ( fsm.containsKey("start"))
                current_state = (String)fsm.get("start");
            else
                LOG.error("No start state defined for FSM");

            if ( fsm.containsKey("states")) {
                states = new HashSet<String>((List<String>) fsm.get("states"));
            }
            else
                LOG.error("No state list given for FSM");
            if ( fsm.containsKey("stm")){
                // Each array of destinations becomes a HashSet, so duplicate destinations collapse
                // and contains checks are quick.
                Map<String,List<String>> stm_string = (Map<String,List<String>>)fsm.get("stm");
                stm   = new HashMap<String,Set<String>>();
                for(Map.Entry<String,List<String>> entry : stm_string.entrySet())
                    stm.put(entry.getKey(),new HashSet<String>(entry.getValue()));
            }
            else
                LOG.error("State transition matrix not specified for FSM");
            LOG.debug("==========================");
            LOG.debug("Start:"+current_state);
            LOG.debug("State List:"+ "(("+ states.size() + "))" + states);
            LOG.debug("STM:"+"(("+ stm.size() + "))" + stm);
            LOG.debug("==============================");
        }

        public FSM(String json_str){
            // json_str is a string file representation of the STM
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(factory);
            try{
                TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String,Object>>() { };
                // Jackson turns JSON objects into maps and arrays into lists, the shape initialize
                // casts to; parse and cast failures are both rethrown as IllegalArgumentException
                // keeping the cause.
                HashMap<String, Object> oo = (HashMap<String, Object>) mapper.readValue(json_str,typeRef);
                initialize(oo);
            } catch ( Exception ee) {throw new IllegalArgumentException("Exception occured: "+ee.getMessage(), ee);}
        }


        public FSM( java.io.File from){
            // from is a json file representation of the STM
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(factory);
            try{
                TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String,Object>>() { };
                HashMap<String, Object> oo = (HashMap<String, Object>) mapper.readValue(from,typeRef);
                initialize(oo);
            } catch ( Exception ee) {throw new IllegalArgumentException("Exception occured: "+ee.getMessage(), ee);}
        }

        /**
         * The map needs the same keys as the JSON form: start, states and stm.
         */
        public FSM( Map<String, Object> stm) {
            //stm is a  state transition matrix  json. So no need to read file.
            initialize(stm);
        }

        /**
         * Returns the set held in the table itself, so a caller who changes it changes the
         * permitted moves; an unknown state gives null, not an empty set.
         */
        public Set<String> nextPossible(String from){
            if (stm.containsKey(from))
                return stm.get(from);
            else
                return null;
        }

        public Set<String> nextPossible(){return nextPossible(current_state);}

        /**
         * On false the current state is unchanged; a current state without a row in the table,
         * such as a missing start, permits no move.
         */
        public boolean goTo(String dest){
            if (stm.containsKey(current_state)) {
                Set<String> possible = stm.get(current_state);
                if (possible.contains(dest)) {
                    LOG.debug("State changed from " + current_state + " to " + dest);
                    current_state = dest;
                    return true;
                }
            }
            LOG.warn("Transision from " + current_state + " to " + dest + " *not* permitted");
            return false;
        }

        public String currentState(){return current_state;}
    }
