/*
 * Registers the mod's content and wires server events to its game logic. Static fields register a
 * chunk ticket type, a whistle sound, two items and two entity types when the class is
 * initialized. onInitialize then hooks the creative tab, commands, server ticks, shutdown, player
 * death, respawn, join and disconnect, plus eight client-to-server packet receivers. Every event
 * and receiver looks up GameManager.get(server) and hands it the player and the packet fields, so
 * the rules themselves live in that class.
 */
package me.dranevex.camocraft;

import me.dranevex.camocraft.command.MechaCommands;
import me.dranevex.camocraft.entity.BlockAvatarEntity;
import me.dranevex.camocraft.entity.PaintballEntity;
import me.dranevex.camocraft.game.GameManager;
import me.dranevex.camocraft.game.RoundInteractionRules;
import me.dranevex.camocraft.item.PaintGunItem;
import me.dranevex.camocraft.net.MechaPayloads;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

public class CamoCraft implements ModInitializer {
	public static final String MOD_ID = "camocraft";

	/**
	 * Registered during class initialization, which happens before onInitialize runs; the
	 * constructor arguments are passed as they stand.
	 */
	public static final TicketType CLONE_CHUNK_TICKET = Registry.register(BuiltInRegistries.TICKET_TYPE,
			id("clone_chunk"), new TicketType(0L, 10));

	public static final SoundEvent WHISTLE_SOUND = Registry.register(BuiltInRegistries.SOUND_EVENT,
			id("whistle"), SoundEvent.createVariableRangeEvent(id("whistle")));

	public static final ResourceKey<Item> PAINT_GUN_KEY = ResourceKey.create(Registries.ITEM, id("paint_gun"));
	/**
	 * stacksTo(1) keeps each paint gun in its own slot; the same key goes to setId and to the
	 * registry so the item's id matches its registered name.
	 */
	public static final Item PAINT_GUN = Registry.register(BuiltInRegistries.ITEM, PAINT_GUN_KEY,
			new PaintGunItem(new Item.Properties().setId(PAINT_GUN_KEY).stacksTo(1)));

	public static final ResourceKey<Item> PAINTBALL_ITEM_KEY = ResourceKey.create(Registries.ITEM, id("paintball"));
	/**
	 * A plain Item with no behaviour of its own, and unlike the paint gun it is not added to any
	 * creative tab here.
	 */
	public static final Item PAINTBALL_ITEM = Registry.register(BuiltInRegistries.ITEM, PAINTBALL_ITEM_KEY,
			new Item(new Item.Properties().setId(PAINTBALL_ITEM_KEY)));

	/**
	 * A 0.25-block hitbox; updateInterval(1) sends position updates every tick, and noSave keeps
	 * paintballs out of saved chunks, so none outlive an unload or restart.
	 */
	public static final EntityType<PaintballEntity> PAINTBALL = Registry.register(BuiltInRegistries.ENTITY_TYPE,
			id("paintball"),
			EntityType.Builder.<PaintballEntity>of(PaintballEntity::new, MobCategory.MISC)
					.sized(0.25f, 0.25f)
					.clientTrackingRange(32)
					.updateInterval(1)
					.noSave()
					.build(ResourceKey.create(Registries.ENTITY_TYPE, id("paintball"))));

	/**
	 * noSummon blocks creating avatars with the summon command, so they appear only when this
	 * mod's code spawns them; like paintballs they are never saved.
	 */
	public static final EntityType<BlockAvatarEntity> BLOCK_AVATAR = Registry.register(BuiltInRegistries.ENTITY_TYPE,
			id("block_avatar"),
			EntityType.Builder.<BlockAvatarEntity>of(BlockAvatarEntity::new, MobCategory.MISC)
					.sized(1.0f, 1.0f)
					.clientTrackingRange(32)
					.updateInterval(1)
					.noSummon()
					.noSave()
					.noLootTable()
					.build(ResourceKey.create(Registries.ENTITY_TYPE, id("block_avatar"))));

	/**
	 * Puts a path under this mod's namespace, e.g. id("paint_gun") gives camocraft:paint_gun.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	@Override
	public void onInitialize() {
		// Runs first, ahead of the packet receivers below that use the MechaPayloads types.
		MechaPayloads.register();
		RoundInteractionRules.register();

		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COMBAT).register(output -> {
			output.accept(PAINT_GUN);
		});

		// Commands
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> MechaCommands.register(dispatcher));

		// Server lifecycle
		ServerTickEvents.END_SERVER_TICK.register(server -> GameManager.get(server).tick());
		ServerLifecycleEvents.SERVER_STOPPING.register(GameManager::serverStopping);

		// Player death and respawn
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			// AFTER_DEATH fires for every living entity, so only players are forwarded.
			if (entity instanceof ServerPlayer player) {
				GameManager.get(player.level().getServer()).onPlayerDeath(player);
			}
		});
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			// Both the old and the new player object are forwarded, and the alive flag is ignored,
			// so a respawn after death and one that keeps the player alive reach the same handler.
			GameManager.get(newPlayer.level().getServer()).onPlayerRespawn(oldPlayer, newPlayer);
		});

		// Player join/disconnect
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			GameManager.get(server).onPlayerJoin(handler.getPlayer());
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			GameManager.get(server).onPlayerDisconnect(handler.getPlayer());
		});

		// Networking receivers (server-side)
		ServerPlayNetworking.registerGlobalReceiver(MechaPayloads.SetPoseC2S.TYPE, (payload, context) -> {
			GameManager.get(context.server()).handleSetPose(context.player(), payload.poseId());
		});
		ServerPlayNetworking.registerGlobalReceiver(MechaPayloads.SetModelRotationC2S.TYPE, (payload, context) -> {
			GameManager.get(context.server()).handleSetModelRotation(context.player(), payload.rotationTenths());
		});
		ServerPlayNetworking.registerGlobalReceiver(MechaPayloads.UploadSkinC2S.TYPE, (payload, context) -> {
			GameManager.get(context.server()).handleSkinUpload(context.player(), payload.data());
		});
		ServerPlayNetworking.registerGlobalReceiver(MechaPayloads.WhistleC2S.TYPE, (payload, context) -> {
			GameManager.get(context.server()).handleWhistle(context.player());
		});
		ServerPlayNetworking.registerGlobalReceiver(MechaPayloads.PlaceCloneC2S.TYPE, (payload, context) -> {
			// Only the rotation travels in the packet; the clone's placement otherwise depends on
			// the server's view of the player.
			GameManager.get(context.server()).handlePlaceClone(context.player(), payload.visualRotationTenths());
		});
		ServerPlayNetworking.registerGlobalReceiver(MechaPayloads.UseInvisibilityC2S.TYPE, (payload, context) -> {
			GameManager.get(context.server()).handleUseInvisibility(context.player());
		});
		ServerPlayNetworking.registerGlobalReceiver(MechaPayloads.FreecamStateC2S.TYPE, (payload, context) -> {
			GameManager.get(context.server()).handleFreecamState(context.player(), payload.active());
		});
		ServerPlayNetworking.registerGlobalReceiver(MechaPayloads.ToggleHunterCrawlC2S.TYPE, (payload, context) -> {
			GameManager.get(context.server()).handleToggleHunterCrawl(context.player(), payload.crawling());
		});

	}
}
