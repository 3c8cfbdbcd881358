// Stand-in for Brigadier's ArgumentCommandNode: a named node whose value is parsed by an argument type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command) {
        super(command);
        this.name = name;
        this.type = type;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    /**
     * Returns the value, while Brigadier's node records it in a context builder and returns
     * nothing.
     */
    public T parse(StringReader reader) throws CommandSyntaxException {
        return type.parse(reader);
    }

    @Override
    public String getName() {
        return name;
    }
}
