/*
 * Runs a client-side orbit camera for round participants who are not hunters. tick switches it on
 * when those conditions hold, forces third-person-back and restores the earlier camera type when
 * they stop holding. Each tick the zoom eases toward a scroll-set target, and either a free camera
 * moves from the movement keys or the camera copies the player's rotation while the player walks.
 * The static yaw and pitch are shared with mouse input, which orbits the camera on its own until
 * movement keys make the player adopt that rotation. Freecam changes are reported to the server,
 * and in freecam the view can cycle through living hunters.
 */
package me.dranevex.camocraft.client.camera;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.ModelRotationManager;
import me.dranevex.camocraft.net.MechaPayloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class RoundCamera {
	/**
	 * Zoom limits, in the same units as the camera distance; ZOOM_STEP is the change per scroll
	 * unit.
	 */
	private static final float DEFAULT_DISTANCE = 4.0F;
	private static final float MIN_DISTANCE = 1.35F;
	private static final float MAX_DISTANCE = 12.0F;
	private static final float ZOOM_STEP = 0.8F;

	public static boolean active;
	public static boolean freecam;
	public static float yaw;
	public static float pitch = 12.0F;
	public static float distance = DEFAULT_DISTANCE;
	/**
	 * Distance from the previous tick, so interpolatedDistance can blend between ticks at render
	 * time.
	 */
	private static float distanceOld = DEFAULT_DISTANCE;
	/**
	 * Set by scrolling; tick eases distance toward it.
	 */
	private static float targetDistance = DEFAULT_DISTANCE;
	public static Vec3 freePosition = Vec3.ZERO;
	public static Vec3 freePositionOld = Vec3.ZERO;
	/**
	 * Kept as a UUID and looked up again on each use, so a hunter who dies or leaves is dropped.
	 */
	private static UUID spectatedHunter;
	/**
	 * Key states from the previous end tick, used to detect fresh presses while turning a frozen
	 * block.
	 */
	private static boolean frozenBlockLeftWasDown;
	private static boolean frozenBlockRightWasDown;
	/**
	 * Camera type from before activation; null when there is nothing to restore.
	 */
	private static CameraType previousCameraType;
	/**
	 * True while movement keys are held outside freecam; the camera then mirrors the player's
	 * rotation.
	 */
	private static boolean followingPlayer;

	private RoundCamera() {
	}

	public static void tick(Minecraft minecraft) {
		boolean shouldBeActive = minecraft.player != null
				&& ClientGameState.roundActive()
				&& ClientGameState.isSelfParticipant()
				&& !ClientGameState.isSelfHunter();
		if (shouldBeActive && !active) {
			active = true;
			previousCameraType = minecraft.options.getCameraType();
			minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			yaw = minecraft.player.getYRot();
			// Softens the player's pitch: looking down 40 degrees gives 40 * 0.35 + 12 = 26.
			pitch = Mth.clamp(minecraft.player.getXRot() * 0.35F + 12.0F, -70.0F, 70.0F);
			distance = DEFAULT_DISTANCE;
			distanceOld = DEFAULT_DISTANCE;
			targetDistance = DEFAULT_DISTANCE;
		} else if (!shouldBeActive && active) {
			active = false;
			if (freecam) {
				syncFreecamState(false);
			}
			freecam = false;
			spectatedHunter = null;
			followingPlayer = false;
			if (previousCameraType != null) {
				minecraft.options.setCameraType(previousCameraType);
				previousCameraType = null;
			}
		}

		if (!active || minecraft.player == null) {
			return;
		}

		// Forced back every tick in case the camera type was changed elsewhere.
		if (minecraft.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
			minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		}

		distanceOld = distance;
		// Covers 35% of the remaining gap per tick, e.g. 4.0 toward 5.6 gives 4.56, then snaps to
		// the target once within 0.002.
		distance = Mth.lerp(0.35F, distance, targetDistance);
		if (Math.abs(distance - targetDistance) < 0.002F) {
			distance = targetDistance;
		}

		updateFollowState(minecraft);

		if (freecam) {
			// Saved before moving so interpolatedFreePosition can blend across the tick.
			freePositionOld = freePosition;
			tickFreecam(minecraft);
		} else if (followingPlayer) {
			yaw = minecraft.player.getYRot();
			pitch = minecraft.player.getXRot();
		}
	}

	public static void endTick(Minecraft minecraft) {
		if (minecraft.player == null || !precisionTurning(minecraft)) {
			frozenBlockLeftWasDown = false;
			frozenBlockRightWasDown = false;
			return;
		}
		boolean leftDown = minecraft.options.keyLeft.isDown();
		boolean rightDown = minecraft.options.keyRight.isDown();
		// For a frozen block only new presses count, and pressing both in the same tick does
		// nothing; left steps +1, right -1.
		if (isFrozenBlockTurn(minecraft)) {
			boolean leftPressed = leftDown && !frozenBlockLeftWasDown;
			boolean rightPressed = rightDown && !frozenBlockRightWasDown;
			frozenBlockLeftWasDown = leftDown;
			frozenBlockRightWasDown = rightDown;
			if (leftPressed != rightPressed) {
				ModelRotationManager.rotateFrozenBlockStep(leftPressed ? 1 : -1);
			}
			return;
		}

		frozenBlockLeftWasDown = false;
		frozenBlockRightWasDown = false;
		// -1, 0 or 1; holding both keys cancels out, and the player turns 3 degrees per tick with
		// head and body kept aligned.
		float turn = (leftDown ? -1.0F : 0.0F) + (rightDown ? 1.0F : 0.0F);
		if (turn == 0.0F) {
			return;
		}
		ModelRotationManager.clearLocalAndSend();
		float nextYaw = minecraft.player.getYRot() + turn * 3.0F;
		minecraft.player.setYRot(nextYaw);
		minecraft.player.yHeadRot = nextYaw;
		minecraft.player.yBodyRot = nextYaw;
	}

	public static boolean canToggleFreecam() {
		return active && ClientGameState.isSelfParticipant() && !ClientGameState.isSelfHunter();
	}

	public static void toggleFreecam(Minecraft minecraft) {
		if (!canToggleFreecam() || minecraft.player == null) {
			return;
		}
		// The server is told before the local camera is set up.
		freecam = !freecam;
		syncFreecamState(freecam);
		if (freecam) {
			followingPlayer = false;
			spectatedHunter = null;
			// Freecam starts where the rendered camera already is, so the view does not jump.
			freePosition = minecraft.gameRenderer.getMainCamera().position();
			freePositionOld = freePosition;
			yaw = minecraft.gameRenderer.getMainCamera().yRot();
			pitch = minecraft.gameRenderer.getMainCamera().xRot();
			minecraft.mouseHandler.grabMouse();
		} else {
			spectatedHunter = null;
			yaw = minecraft.player.getYRot();
			pitch = minecraft.player.getXRot();
			// Re-evaluated so held movement keys make the camera follow right away.
			updateFollowState(minecraft);
		}
	}

	public static boolean usesCustomCamera() {
		Minecraft minecraft = Minecraft.getInstance();
		return active
				&& minecraft.player != null
				&& ClientGameState.isSelfParticipant()
				&& !ClientGameState.isSelfHunter();
	}

	public static void mouseTurn(LocalPlayer player, double dx, double dy) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!usesCustomCamera()) {
			return;
		}
		updateFollowState(minecraft);
		if (precisionTurning(minecraft)) {
			return;
		}
		// While spectating a hunter, the mouse does not move the view.
		if (freecam && spectatedHunter != null) {
			return;
		}
		if (followingPlayer) {
			// When following, the mouse turns the player as usual and the camera copies the
			// result.
			player.turn(dx, dy);
			yaw = player.getYRot();
			pitch = player.getXRot();
		} else {
			// Orbit at 0.15 degrees per mouse unit, with pitch kept within ±89.
			yaw += (float) (dx * 0.15);
			pitch = Mth.clamp(pitch + (float) (dy * 0.15), -89.0F, 89.0F);
		}
	}

	/**
	 * Attack held outside freecam; in block mode this applies only when the player uses a frozen
	 * block hitbox.
	 */
	public static boolean precisionTurning(Minecraft minecraft) {
		return active
				&& !freecam
				&& !ClientGameState.isSelfHunter()
				&& minecraft.options.keyAttack.isDown()
				&& (!ClientGameState.isBlockMode() || isFrozenBlockTurn(minecraft));
	}

	private static boolean isFrozenBlockTurn(Minecraft minecraft) {
		return minecraft.player != null
				&& ClientGameState.isBlockMode()
				&& ClientGameState.usesFrozenBlockHitbox(minecraft.player.getUUID());
	}

	public static boolean suppressPlayerMovement(Minecraft minecraft) {
		return freecam || precisionTurning(minecraft);
	}

	public static boolean followsPlayer() {
		return followingPlayer;
	}

	public static boolean handleScroll(double horizontal, double vertical) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.screen != null || !usesCustomCamera()) {
			return false;
		}
		if (!freecam) {
			// Vertical scroll wins; horizontal is used negated when vertical is zero. Scrolling up
			// 1 from 4.0 gives 3.2, clamped to 1.35..12. The event counts as handled even in
			// freecam, where zoom is ignored.
			double amount = vertical != 0.0 ? vertical : -horizontal;
			targetDistance = Mth.clamp(targetDistance - (float) amount * ZOOM_STEP, MIN_DISTANCE, MAX_DISTANCE);
		}
		return true;
	}

	public static float interpolatedDistance(float partialTick) {
		return Mth.lerp(partialTick, distanceOld, distance);
	}

	public static boolean blocksCameraType(CameraType cameraType) {
		return active && cameraType != CameraType.THIRD_PERSON_BACK;
	}

	public static Vec3 interpolatedFreePosition(float partialTick) {
		return freePositionOld.lerp(freePosition, partialTick);
	}

	public static void cycleSpectatedHunter(Minecraft minecraft, int direction) {
		if (!freecam) {
			return;
		}
		List<AbstractClientPlayer> hunters = availableHunters(minecraft);
		if (hunters.isEmpty()) {
			spectatedHunter = null;
			return;
		}

		// Any negative direction steps backward; anything else steps forward.
		int step = direction < 0 ? -1 : 1;
		if (spectatedHunter == null) {
			// With no current hunter, backward starts at the last one and forward at the first.
			spectatedHunter = (step < 0 ? hunters.getLast() : hunters.getFirst()).getUUID();
			return;
		}

		for (int i = 0; i < hunters.size(); i++) {
			if (hunters.get(i).getUUID().equals(spectatedHunter)) {
				// Wraps around: with 3 hunters, stepping back from index 0 gives index 2.
				int next = Math.floorMod(i + step, hunters.size());
				spectatedHunter = hunters.get(next).getUUID();
				return;
			}
		}
		// The stored hunter is no longer listed, so cycling restarts from an end.
		spectatedHunter = (step < 0 ? hunters.getLast() : hunters.getFirst()).getUUID();
	}

	public static AbstractClientPlayer getSpectatedHunter(Minecraft minecraft) {
		if (!freecam || spectatedHunter == null) {
			return null;
		}
		for (AbstractClientPlayer player : availableHunters(minecraft)) {
			if (player.getUUID().equals(spectatedHunter)) {
				return player;
			}
		}
		// Clears the stale UUID so later calls skip the search.
		spectatedHunter = null;
		return null;
	}

	private static boolean hasMovementInput(Minecraft minecraft) {
		return minecraft.options.keyUp.isDown()
				|| minecraft.options.keyDown.isDown()
				|| minecraft.options.keyLeft.isDown()
				|| minecraft.options.keyRight.isDown();
	}

	/**
	 * Following needs a held movement key, no open screen, and the player neither frozen nor
	 * precision turning nor in freecam.
	 */
	private static boolean shouldFollowPlayer(Minecraft minecraft) {
		return active
				&& !freecam
				&& !precisionTurning(minecraft)
				&& !ClientGameState.isSelfFrozen()
				&& minecraft.screen == null
				&& hasMovementInput(minecraft);
	}

	private static void updateFollowState(Minecraft minecraft) {
		if (minecraft.player == null) {
			followingPlayer = false;
			return;
		}
		boolean shouldFollow = shouldFollowPlayer(minecraft);
		// Only transitions are acted on. When following starts, the player takes the camera's
		// rotation, including the previous-frame values, so rendering does not blend from the old
		// facing.
		if (shouldFollow == followingPlayer) {
			return;
		}
		if (shouldFollow) {
			followingPlayer = true;
			minecraft.player.setYRot(yaw);
			minecraft.player.setXRot(pitch);
			minecraft.player.yRotO = yaw;
			minecraft.player.xRotO = pitch;
			ModelRotationManager.clearLocalAndSend();
		} else {
			// When following stops, the camera takes over the player's current rotation and
			// orbiting continues from there.
			yaw = minecraft.player.getYRot();
			pitch = minecraft.player.getXRot();
			followingPlayer = false;
		}
	}

	private static void tickFreecam(Minecraft minecraft) {
		// Spectating a hunter holds the free position still.
		if (minecraft.player == null || minecraft.level == null || getSpectatedHunter(minecraft) != null) {
			return;
		}

		double forward = (minecraft.options.keyUp.isDown() ? 1.0 : 0.0)
				- (minecraft.options.keyDown.isDown() ? 1.0 : 0.0);
		double strafe = (minecraft.options.keyRight.isDown() ? 1.0 : 0.0)
				- (minecraft.options.keyLeft.isDown() ? 1.0 : 0.0);
		double vertical = (minecraft.options.keyJump.isDown() ? 1.0 : 0.0)
				- (minecraft.options.keyShift.isDown() ? 1.0 : 0.0);
		if (forward == 0.0 && strafe == 0.0 && vertical == 0.0) {
			return;
		}

		double yawRad = Math.toRadians(yaw);
		// Horizontal facing from yaw: yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0); right is the
		// cross product with up.
		Vec3 look = new Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
		Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
		if (right.lengthSqr() > 1.0E-8) {
			right = right.normalize();
		}
		Vec3 desired = look.scale(forward).add(right.scale(strafe)).add(0.0, vertical, 0.0);
		// Normalized only when longer than 1, so diagonals are not faster. It then moves 0.32 per
		// tick, or 0.65 while sprinting.
		if (desired.lengthSqr() > 1.0) {
			desired = desired.normalize();
		}
		boolean sprinting = minecraft.options.keySprint.isDown();
		double speed = sprinting ? 0.65 : 0.32;
		desired = desired.scale(speed);

		freePosition = freePosition.add(desired);
		// Keep the free camera inside the world border around the map center and within build height.
		double radius = Math.max(1.0, minecraft.level.getWorldBorder().getSize() * 0.5 - 1.0);
		freePosition = new Vec3(
				Mth.clamp(freePosition.x, ClientGameState.mapCenter.x - radius, ClientGameState.mapCenter.x + radius),
				Mth.clamp(freePosition.y, minecraft.level.getMinY() + 0.5, minecraft.level.getMaxY() - 0.5),
				Mth.clamp(freePosition.z, ClientGameState.mapCenter.z - radius, ClientGameState.mapCenter.z + radius)
		);
	}

	/**
	 * Unlike deactivation in tick, this also clears the key edge state and the zoom.
	 */
	public static void reset() {
		Minecraft minecraft = Minecraft.getInstance();
		active = false;
		if (freecam) {
			syncFreecamState(false);
		}
		if (previousCameraType != null) {
			minecraft.options.setCameraType(previousCameraType);
		}
		freecam = false;
		spectatedHunter = null;
		followingPlayer = false;
		frozenBlockLeftWasDown = false;
		frozenBlockRightWasDown = false;
		previousCameraType = null;
		distance = DEFAULT_DISTANCE;
		distanceOld = DEFAULT_DISTANCE;
		targetDistance = DEFAULT_DISTANCE;
	}

	private static void syncFreecamState(boolean enabled) {
		// Skipped if the server has not registered the payload.
		if (ClientPlayNetworking.canSend(MechaPayloads.FreecamStateC2S.TYPE)) {
			ClientPlayNetworking.send(new MechaPayloads.FreecamStateC2S(enabled));
		}
	}

	private static List<AbstractClientPlayer> availableHunters(Minecraft minecraft) {
		List<AbstractClientPlayer> result = new ArrayList<>();
		if (minecraft.level == null) {
			return result;
		}
		for (AbstractClientPlayer player : minecraft.level.players()) {
			// Only players listed as hunters who are still alive.
			if (ClientGameState.hunters.contains(player.getUUID()) && player.isAlive()) {
				result.add(player);
			}
		}
		// Sorted by name, ignoring case, so the cycling order stays stable between calls.
		result.sort(Comparator.comparing(Player::getScoreboardName, String.CASE_INSENSITIVE_ORDER));
		return result;
	}
}
