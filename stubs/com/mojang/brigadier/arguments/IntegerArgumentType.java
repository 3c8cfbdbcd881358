// Stand-in for Brigadier's IntegerArgumentType: a whole number within [min, max].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        String text = reader.getString().substring(start, reader.getCursor());
        // A value out of range leaves the cursor after the number here, while Brigadier moves it
        // back to the start first.
        if (value < min) {
            throw new CommandSyntaxException(text + " is below the minimum " + min);
        }
        if (value > max) {
            throw new CommandSyntaxException(text + " is above the maximum " + max);
        }
        return value;
    }
}
