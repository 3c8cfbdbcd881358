// Stand-in for the game's ServerLevel: the server's world, with its players, saved data and
// registries, ticking every entity once a game tick.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level {
    private final SavedDataStorage dataStorage;
    private final RegistryAccess registryAccess;

    public ServerLevel(long seed, Path worldFolder, RegistryAccess registryAccess) {
        super(seed);
        this.dataStorage = new SavedDataStorage(worldFolder.resolve("data"));
        this.registryAccess = registryAccess;
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    /** Particles are drawn only by clients, and the stand-in host draws no world, so none are sent. */
    public <T extends ParticleOptions> void sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
    }

    /** Advances the clock and ticks every entity present at the start of the tick; removed ones leave. */
    public void tick() {
        gameTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
    }
}
