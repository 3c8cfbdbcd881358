// Stand-in for the game's saved-data storage: one JSON file per entry under the world's data folder,
// read on first use and written back with its codec when changed.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {
    private final Path dataFolder;
    private final Map<Identifier, Entry<?>> loaded = new LinkedHashMap<>();

    public SavedDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private record Entry<T extends SavedData>(SavedDataType<T> type, T data) {
    }

    private Path file(Identifier id) {
        return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    /** The loaded entry; else the one saved in the world folder; else a new default, which is kept. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> entry = loaded.get(type.id());
        if (entry == null) {
            entry = new Entry<>(type, read(type));
            loaded.put(type.id(), entry);
        }
        return (T) entry.data();
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type.id());
        if (Files.exists(file)) {
            try {
                return type.codec().decode(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)));
            } catch (IOException | RuntimeException error) {
                System.err.println("Could not read saved data " + type.id() + ": " + error.getMessage());
            }
        }
        return type.constructor().get();
    }

    /** Writes every changed entry with its codec. */
    public void save() throws IOException {
        for (Entry<?> entry : loaded.values()) {
            if (entry.data().isDirty()) {
                write(entry);
                entry.data().setDirty(false);
            }
        }
    }

    private <T extends SavedData> void write(Entry<T> entry) throws IOException {
        Path file = file(entry.type().id());
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(entry.type().codec().encode(entry.data())), StandardCharsets.UTF_8);
    }
}
