// Stand-in for Minecraft's EntityType: a kind of entity with its default size.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Mannequin> MANNEQUIN = Builder.<Mannequin>of(Mannequin::new, MobCategory.MISC)
            .sized(0.6F, 1.8F).eyeHeight(1.62F).build(null);
    /** Players are built by the server, never by their type. */
    public static final EntityType<Player> PLAYER = Builder.<Player>of((type, level) -> null, MobCategory.MISC)
            .sized(0.6F, 1.8F).eyeHeight(1.62F).build(null);

    private final EntityDimensions dimensions;

    private EntityType(EntityDimensions dimensions) {
        this.dimensions = dimensions;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /**
     * Only the size matters to this stand-in: the key, tracking, saving and summoning settings
     * are accepted and dropped, and the game creates its entities with new.
     */
    public static class Builder<T extends Entity> {
        private EntityDimensions dimensions = EntityDimensions.fixed(0.6F, 1.8F);

        private Builder() {
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>();
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.fixed(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public Builder<T> noSave() {
            return this;
        }

        public Builder<T> noSummon() {
            return this;
        }

        public Builder<T> noLootTable() {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(dimensions);
        }
    }
}
