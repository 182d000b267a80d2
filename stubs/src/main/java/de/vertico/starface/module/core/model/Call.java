// Stand-in for the STARFACE call model: a call, as far as this module reads it.
package de.vertico.starface.module.core.model;

public class Call {

    private final CallLeg caller;

    public Call(CallLeg caller) {
        this.caller = caller;
    }

    public CallLeg getCaller() {
        return caller;
    }
}
