// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a typed command line through it and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node found in the tree by name, which after a merge is the earlier node;
        // Brigadier's register returns the newly built node instead.
        return root.getLiteral(node.getName());
    }

    /** Runs a command line (no leading '/', words separated by single spaces) for the given source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Failure failure = new Failure();
        Match<S> match = walk(root, new StringReader(input), new LinkedHashMap<>(), failure);
        if (match == null) {
            // The message carries all of the input before the failure, while Brigadier's shows at
            // most the last ten characters.
            throw new CommandSyntaxException(failure.message + " at position " + failure.position + ": "
                    + input.substring(0, failure.position) + "<--[HERE]");
        }
        return match.node.getCommand().run(new CommandContext<>(source, match.arguments));
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /** The failure that got furthest into the input; the first one wins a tie. */
    private static final class Failure {
        private int position = -1;
        private String message;

        private void record(int position, String message) {
            if (position > this.position) {
                this.position = position;
                this.message = message;
            }
        }
    }

    // The reader stands at the start of the next word, or at the end of the input.
    private Match<S> walk(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, Failure failure) {
        int start = reader.getCursor();
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                failure.record(start, "Incomplete command");
                return null;
            }
            return new Match<>(node, arguments);
        }
        if (node.getChildren().isEmpty()) {
            failure.record(start, "Unexpected trailing text '" + reader.getRemaining() + "'");
            return null;
        }

        String word = reader.readUntilSpace();
        LiteralCommandNode<S> literal = node.getLiteral(word);
        if (literal != null) {
            Match<S> match = descend(literal, reader, arguments, failure);
            if (match != null) {
                return match;
            }
        }
        // Argument children are tried even when a matching literal's branch failed, while
        // Brigadier tries arguments only when no literal matches the word.
        for (ArgumentCommandNode<S, ?> argument : node.getArguments()) {
            reader.setCursor(start);
            Object value;
            try {
                value = argument.parse(reader);
            } catch (CommandSyntaxException e) {
                failure.record(start, e.getMessage());
                continue;
            }
            Map<String, Object> withValue = new LinkedHashMap<>(arguments);
            withValue.put(argument.getName(), value);
            Match<S> match = descend(argument, reader, withValue, failure);
            if (match != null) {
                return match;
            }
        }
        failure.record(start, word.isEmpty() ? "Unexpected extra space" : "Unknown word '" + word + "'");
        return null;
    }

    // Steps past the single space that ends the word just read, then continues at the child.
    private Match<S> descend(CommandNode<S> child, StringReader reader, Map<String, Object> arguments, Failure failure) {
        int end = reader.getCursor();
        if (reader.canRead()) {
            if (reader.peek() != ' ') {
                failure.record(end, "Expected a space after '" + child.getName() + "', found '"
                        + reader.readUntilSpace() + "'");
                return null;
            }
            reader.skip();
            if (!reader.canRead()) {
                failure.record(reader.getCursor(), "Expected more input after the space");
                return null;
            }
        }
        return walk(child, reader, arguments, failure);
    }
}
