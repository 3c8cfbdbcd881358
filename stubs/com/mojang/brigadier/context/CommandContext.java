// Stand-in for Brigadier's CommandContext: the source and the parsed arguments handed to a running command.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No argument named '" + name + "' on this command");
        }
        // A primitive class such as int.class is rejected here, whereas Brigadier maps it to its
        // wrapper class first.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName()
                    + ", not a " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }
}
