/*
 * Collects the event type strings that ad callbacks carry; a listener matches them with equals
 * against its type argument, as AdActivity does with CLOSE to finish itself.
 */
package com.ellevio.man;

public class AdEvent {
    public static class Type {

        /**
         * Skip
         */
        public static final String SKIP = "skip";
        /**
         * Click
         */
        public static final String CLICK = "click";
        /**
         * Close
         */
        public static final String CLOSE = "close";
        /**
         * End
         */
        public static final String ENDED = "ended";
        /**
         * EndCard Start
         */
        public static final String ENDCARD_START = "endcard_start";
        /**
         * EndCard Close
         */
        public static final String ENDCARD_CLOSE = "endcard_close";

        /**
         * The remaining types carry no description; their values are exactly the names shown, and
         * matching them with equals is case-sensitive.
         */
        public static final String DESTROY = "destroy";
        public static final String IMP = "imp";
        public static final String START = "start";
        public static final String FIRSTQ = "firstQ";
        public static final String MIDQ = "midQ";
        public static final String THIRDQ = "thirdQ";
        public static final String COMPLETE = "complete";

        public static final String OBJSHOW = "objshow";
        public static final String OBJHIDE = "objhide";



    }
}
