package de.o33.smf.mulitline.module;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.impl.SimpleLog;

/** A debug level log that keeps the messages logged to it. */
class RecordingLog extends SimpleLog {

    final List<String> lines = new ArrayList<>();

    RecordingLog() {
        super("test");
        // SimpleLog calls log only for enabled levels, so debug messages are recorded only at this
        // level.
        setLevel(LOG_LEVEL_DEBUG);
    }

    @Override
    protected void log(int type, Object message, Throwable t) {
        lines.add(String.valueOf(message));
        super.log(type, message, t);
    }
}
