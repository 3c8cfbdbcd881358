// Stand-in for Brigadier's DoubleArgumentType: a decimal number within [min, max].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double min;
    private final double max;

    private DoubleArgumentType(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double value = reader.readDouble();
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
