// Stand-in for the game's SavedDataType: a saved-data entry's id, its default and its codec.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/** The data-fixer type is kept for the callers' sake; the stand-in upgrades no old data. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
}
