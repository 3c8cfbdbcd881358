// Stand-in for Brigadier's CommandNode: a node of the command tree with literal and argument children and an optional command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class CommandNode<S> {
    private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
    private final Map<String, ArgumentCommandNode<S, ?>> arguments = new LinkedHashMap<>();
    private Command<S> command;

    protected CommandNode(Command<S> command) {
        this.command = command;
    }

    public abstract String getName();

    public Command<S> getCommand() {
        return command;
    }

    /** Literal children first, then argument children, each in the order they were added. */
    public Collection<CommandNode<S>> getChildren() {
        List<CommandNode<S>> children = new ArrayList<>(literals.values());
        children.addAll(arguments.values());
        return children;
    }

    public LiteralCommandNode<S> getLiteral(String word) {
        return literals.get(word);
    }

    public Collection<ArgumentCommandNode<S, ?>> getArguments() {
        return arguments.values();
    }

    /** Adds a child; a child with the same name as an existing one is merged into it. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing;
        if (node instanceof LiteralCommandNode<S> literal) {
            existing = literals.putIfAbsent(literal.getName(), literal);
        } else if (node instanceof ArgumentCommandNode<S, ?> argument) {
            existing = arguments.putIfAbsent(argument.getName(), argument);
        } else {
            throw new IllegalArgumentException("Cannot add a root node as a child");
        }
        if (existing != null) {
            if (node.command != null) {
                existing.command = node.command;
            }
            for (CommandNode<S> child : node.getChildren()) {
                existing.addChild(child);
            }
        }
    }
}
