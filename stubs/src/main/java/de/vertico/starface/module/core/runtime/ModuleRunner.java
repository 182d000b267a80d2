// Stand-in for the STARFACE host: the module runtime, reduced to running one module function.
// Its main takes the function's simple name in de.o33.smf.mulitline.module, then name=value pairs that
// set its @InputVar fields; it runs the function and prints each @OutputVar as name=value. With the
// system property starface.callLegId the function runs inside a call whose caller has that call leg id.
package de.vertico.starface.module.core.runtime;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.vertico.starface.StarfaceDataSource;
import de.vertico.starface.module.core.model.Call;
import de.vertico.starface.module.core.model.CallLeg;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

public class ModuleRunner implements IAGIRuntimeEnvironment, IComponentProvider {

    private final Log log;
    private final Call call;
    private final Map<Class<?>, Object> components = new HashMap<>();

    /** @param callLegId the caller's call leg id, or null to run outside a call */
    public ModuleRunner(Log log, UUID callLegId) {
        this.log = log;
        this.call = callLegId == null ? null : new Call(new CallLeg(callLegId));
        components.put(StarfaceDataSource.class, new StarfaceDataSource());
        components.put(ExecutorComponent.class, new ExecutorComponent());
        components.put(ModuleBusinessObject.class, new ModuleBusinessObject(log));
    }

    @Override
    public Log getLog() {
        return log;
    }

    @Override
    public IComponentProvider provider() {
        return this;
    }

    @Override
    public Call getModelCall() {
        return call;
    }

    @Override
    public <T> T fetch(Class<T> type) {
        return type.cast(components.get(type));
    }

    public static void main(String[] args) throws Exception {
        SimpleLog log = new SimpleLog(args[0]);
        log.setLevel(SimpleLog.LOG_LEVEL_DEBUG);
        String callLegId = System.getProperty("starface.callLegId");
        ModuleRunner runtime = new ModuleRunner(log, callLegId == null ? null : UUID.fromString(callLegId));

        IBaseExecutable function = (IBaseExecutable) Class.forName("de.o33.smf.mulitline.module." + args[0])
                .getConstructor().newInstance();
        for (String input : Arrays.copyOfRange(args, 1, args.length)) {
            Field field = function.getClass().getField(StringUtils.substringBefore(input, "="));
            if (!field.isAnnotationPresent(InputVar.class)) {
                throw new IllegalArgumentException(field.getName() + " is no input of " + args[0]);
            }
            String value = StringUtils.substringAfter(input, "=");
            field.set(function, field.getType() == int.class ? Integer.valueOf(value)
                    : field.getType() == boolean.class ? (Object) Boolean.valueOf(value) : value);
        }
        function.execute(runtime);
        for (Field field : function.getClass().getFields()) {
            if (field.isAnnotationPresent(OutputVar.class)) {
                System.out.println(field.getName() + "=" + field.get(function));
            }
        }
    }
}
