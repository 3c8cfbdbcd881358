// Stand-in for Brigadier's ArgumentBuilder: collects a node's command and children, then builds the node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Collection;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    // Holds the built children so that two children with one name merge, as in the dispatcher.
    private final RootCommandNode<S> children = new RootCommandNode<>();
    private Command<S> command;

    public T then(ArgumentBuilder<S, ?> argument) {
        children.addChild(argument.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getArguments() {
        return children.getChildren();
    }

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    protected <N extends CommandNode<S>> N addChildrenTo(N node) {
        for (CommandNode<S> child : getArguments()) {
            node.addChild(child);
        }
        return node;
    }
}
