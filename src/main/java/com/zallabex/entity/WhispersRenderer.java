package com.zallabex.entity;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zallabex.ZallaBex;
import com.zallabex.client.SkinShape;
import com.zallabex.client.WhispersModel;
import com.zallabex.mixin.client.HttpTextureInvoker;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.HttpTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Matrix4f;

/**
 * Renders a companion with a player model and a skin loaded from the game
 * directory: the local player's own companion uses `koamc/companion.png`,
 * other players' companions use `koamc/friends/<appearance-id>.png`. When
 * no file exists the vanilla default skin is shown.
 */
public class WhispersRenderer extends MobRenderer<WhispersEntity, PlayerModel<WhispersEntity>> {

    /** Look key of the local player's own companion. */
    private static final String OWN_LOOK = "";
    /** Look key of another player's companion without an appearance id. */
    private static final String NO_LOOK = "#none";

    /**
     * A missing or unreadable skin file is looked for again at most once per this many
     * milliseconds, so the disk is not hit every frame.
     */
    private static final long MISSING_RECHECK_MS = 5000;

    /** Cached skin resolution for one look key. */
    private static final class Look {
        volatile ResourceLocation texture;
        volatile boolean slim;
        volatile long recheckAt;
        volatile boolean told;
    }

    /**
     * Shared by all renderer instances. Loads and reloads lock on this map, but reads in
     * resolveLook do not, which is why the Look fields are volatile.
     */
    private static final Map<String, Look> LOOKS = new ConcurrentHashMap<>();

    private final PlayerModel<WhispersEntity> wideModel;
    private final PlayerModel<WhispersEntity> slimModel;

    public WhispersRenderer(EntityRendererProvider.Context context) {
        super(context, new WhispersModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        // The model given to super becomes the wide model, and render swaps the model field
        // between the two each frame.
        wideModel = model;
        slimModel = new WhispersModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // armor and held items, the same layers the player renderer uses
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    /** Bind an additional layer to this renderer. */
    public void attachExternalLayer(
            net.minecraft.client.renderer.entity.layers.RenderLayer<WhispersEntity, PlayerModel<WhispersEntity>> layer) {
        addLayer(layer);
    }

    @Override
    public ResourceLocation getTextureLocation(WhispersEntity entity) {
        Look look = resolveLook(entity);
        return look.texture != null ? look.texture : DefaultPlayerSkin.getDefaultTexture();
    }

    /** Drops every cached look, so all of them are resolved again on next use. */
    public static void forgetLooks() {
        LOOKS.clear();
    }

    /**
     * Forces every look except the NO_LOOK placeholder to be reloaded on its
     * next use instead of waiting for the 5-second re-check timer.
     */
    public static void reloadLooks() {
        synchronized (LOOKS) {
            for (Look look : LOOKS.values()) {
                // Only resolveLook's NO_LOOK branch sets Long.MAX_VALUE, so that value marks the
                // placeholder.
                if (look.recheckAt == Long.MAX_VALUE) {
                    continue; // the NO_LOOK placeholder never loads a file
                }
                look.texture = null;
                // A value of 1 is already in the past, so the next use reloads at once. Because it
                // is not 0, that reload counts as a re-check and logs nothing when the file is
                // absent.
                look.recheckAt = 1;
            }
        }
    }

    @Override
    public void render(WhispersEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        // An invisible companion returns before the model swap, and nothing is drawn, name tag
        // included.
        if (entity.isInvisible()) {
            return;
        }
        // slim or wide arms follow the resolved skin
        model = resolveLook(entity).slim ? slimModel : wideModel;
        // with gesture 4 while mounted on a player, the riding pose is suppressed for this frame
        boolean suppressRiding = entity.getGesture() == 4
                && entity.getVehicle() instanceof Player;
        if (suppressRiding) {
            entity.renderSuppressRiding = true;
        }
        // The finally clears the flag even if rendering throws, so suppression never leaks into a
        // later frame.
        try {
            renderInner(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        } finally {
            entity.renderSuppressRiding = false;
        }
    }

    private void renderInner(WhispersEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        PlayerModel<WhispersEntity> model = getModel();
        if (entity.isVehicle()) {
            // something rides this entity: both arms stay empty
            model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
            model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
            super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }
        boolean eating = entity.getEatingTicks() > 0;
        HumanoidModel.ArmPose offArmPose =
                entity.getOffhandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        // eating raises the main arm to the mouth with the horn pose
        HumanoidModel.ArmPose mainArmPose;
        if (eating) {
            mainArmPose = HumanoidModel.ArmPose.TOOT_HORN;
        } else if (entity.isUsingItem() && entity.getMainHandItem().getItem() instanceof CrossbowItem) {
            mainArmPose = HumanoidModel.ArmPose.CROSSBOW_CHARGE;
        } else if (entity.isUsingItem() && entity.getMainHandItem().getItem() instanceof BowItem) {
            mainArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            // With a bow drawn, the off arm is emptied so that BOW_AND_ARROW can pose both arms.
            offArmPose = HumanoidModel.ArmPose.EMPTY;
        } else {
            mainArmPose = entity.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        }
        // The main pose goes to the entity's main arm, so a left-handed companion has its poses
        // mirrored.
        if (entity.getMainArm() == HumanoidArm.RIGHT) {
            model.rightArmPose = mainArmPose;
            model.leftArmPose = offArmPose;
        } else {
            model.rightArmPose = offArmPose;
            model.leftArmPose = mainArmPose;
        }
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /** Own companion (or unknown owner) uses OWN_LOOK; others use their appearance id, or NO_LOOK. */
    private static String lookOf(WhispersEntity entity) {
        UUID owner = entity.ownerId();
        Player me = Minecraft.getInstance().player;
        // With an unknown owner, or no local player yet, the companion is treated as the player's
        // own and uses companion.png.
        if (owner == null || me == null || owner.equals(me.getUUID())) {
            return OWN_LOOK;
        }
        String id = WhispersEntity.cleanLook(entity.appearanceId());
        return id.isEmpty() ? NO_LOOK : id;
    }

    private static Look resolveLook(WhispersEntity entity) {
        String key = lookOf(entity);
        Look look = LOOKS.get(key);
        long now = System.currentTimeMillis();
        // This is the lock-free fast path. It applies when a texture is loaded or the re-check
        // time has not come yet.
        if (look != null && (look.texture != null || now < look.recheckAt)) {
            return look;
        }
        synchronized (LOOKS) {
            look = LOOKS.computeIfAbsent(key, k -> new Look());
            // Check again under the lock, because another thread may have loaded or re-timed this
            // look since the fast path.
            if (look.texture == null && now >= look.recheckAt) {
                if (NO_LOOK.equals(key)) {
                    look.recheckAt = Long.MAX_VALUE; // never loaded
                    return look;
                }
                // A new Look starts with recheckAt at 0, so only the very first attempt for a key
                // logs that its file is missing.
                boolean firstLook = look.recheckAt == 0;
                look.texture = load(key, look, firstLook);
                // This is set on success too. That is harmless, because a non-null texture skips
                // every later re-check.
                look.recheckAt = now + MISSING_RECHECK_MS;
                // The chat notice goes out at most once per key until forgetLooks drops the entry.
                // It is marked sent even when tellNoLook returns early with no local player.
                if (look.texture == null && !key.isEmpty() && !look.told) {
                    look.told = true;
                    tellNoLook(entity);
                }
            }
            return look;
        }
    }

    /** Owner skin `companion.png`, or the `koamc/friends/<key>.png` look pack anywhere else. */
    private static Path fileFor(String key) {
        Path root = FMLPaths.GAMEDIR.get().resolve("koamc");
        return key.isEmpty() ? root.resolve("companion.png") : root.resolve("friends").resolve(key + ".png");
    }

    private static ResourceLocation load(String key, Look look, boolean firstLook) {
        String id = key.isEmpty() ? "companion_override" : "companion_look/" + key;
        Path file = null;
        try {
            file = fileFor(key);
            if (Files.exists(file)) {
                NativeImage img = NativeImage.read(new ByteArrayInputStream(Files.readAllBytes(file)));
                String size = img.getWidth() + "x" + img.getHeight();
                // Slimness is read before asVanillaSkin, which may rewrite the pixels that
                // SkinShape inspects.
                boolean slim = SkinShape.isSlim(pixels(img)); // raw pixels, before legacy-skin conversion
                img = asVanillaSkin(img);
                ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("zallabex", "textures/entity/" + id);
                Minecraft.getInstance().getTextureManager().register(loc, new DynamicTexture(img));
                // slim changes only on a successful load, so a failed reload keeps the previous
                // arm shape.
                look.slim = slim;
                ZallaBex.LOGGER.info("[Whispers] loaded skin from {} ({}, {} arms)", file, size,
                        slim ? "slim" : "wide");
                return loc;
            }
            if (!firstLook) {
                return null; // stay quiet on timer re-checks
            }
            if (key.isEmpty()) {
                ZallaBex.LOGGER.info("[Whispers] no companion.png at {}, falling back to vanilla default skin."
                        + " Drop a 64x64 PNG there to customize.", file);
            } else {
                ZallaBex.LOGGER.info("[Whispers] no look pack for appearance {} at {}; default skin until it is"
                        + " imported", key, file);
            }
        } catch (Exception e) {
            // Unlike the missing-file message, this warning is logged on every timed re-check
            // while the file stays unreadable.
            ZallaBex.LOGGER.warn("[Whispers] skin {} unreadable, falling back to vanilla default skin: {}",
                    file, e.getMessage());
        }
        return null;
    }

    /**
     * Runs 64x32 and 64x64 skins through vanilla's own HttpTexture legacy
     * skin processing; other sizes pass through unchanged. The helper
     * texture never enters TextureManager, so it is closed at once.
     */
    private static NativeImage asVanillaSkin(NativeImage img) {
        if (img.getWidth() != 64 || (img.getHeight() != 32 && img.getHeight() != 64)) {
            return img;
        }
        // The HttpTexture only lends its legacy-skin conversion. It is never registered, so
        // try-with-resources closes it.
        try (HttpTexture steps = new HttpTexture(null, "koamc companion skin",
                DefaultPlayerSkin.getDefaultTexture(), true, null)) {
            return ((HttpTextureInvoker) steps).koamc$processLegacySkin(img);
        }
    }

    /** NativeImage pixels in the RGBA bit order {@link SkinShape} consumes. */
    private static SkinShape.Image pixels(NativeImage img) {
        return new SkinShape.Image() {
            @Override
            public int width() {
                return img.getWidth();
            }

            @Override
            public int height() {
                return img.getHeight();
            }

            @Override
            public int get(int x, int y) {
                return img.getPixelRGBA(x, y);
            }
        };
    }

    private static void tellNoLook(WhispersEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        UUID owner = entity.ownerId();
        PlayerInfo info = owner == null || mc.getConnection() == null
                ? null : mc.getConnection().getPlayerInfo(owner);
        Component who = info != null
                ? Component.literal(info.getProfile().getName()) : Component.translatable("zallabex.party.a_friend");
        mc.player.displayClientMessage(Component.translatable("zallabex.party.no_look", who), false);
    }

    /** Wrap width of the name tag, in font pixels. */
    private static final int BUBBLE_MAX_WIDTH = 160;

    /**
     * Draws the name wrapped at BUBBLE_MAX_WIDTH, each line centered on its
     * own, with the last line at the name tag anchor.
     */
    @Override
    protected void renderNameTag(WhispersEntity entity, Component displayName, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, float partialTick) {
        double distSqr = this.entityRenderDispatcher.distanceToSqr(entity);
        // 4096 is 64 squared, so tags beyond 64 blocks are not drawn.
        if (distSqr > 4096.0) {
            return;
        }
        Vec3 attach = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getYRot());
        if (attach == null) {
            return;
        }
        Font font = getFont();
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.split(displayName, BUBBLE_MAX_WIDTH);
        if (lines.isEmpty()) {
            return;
        }
        // A companion that is not discrete gets a see-through pass. This keeps the tag visible
        // behind blocks.
        boolean seeThrough = !entity.isDiscrete();
        float bgOpacity = Minecraft.getInstance().options.getBackgroundOpacity(0.25f);
        // Only the alpha byte is set, giving a black background. For example, the 0.25 default
        // gives (int) 63.75 = 63 in the top byte.
        int bgColor = (int) (bgOpacity * 255.0f) << 24;
        int lineHeight = font.lineHeight + 1;
        poseStack.pushPose();
        poseStack.translate(attach.x, attach.y + 0.5, attach.z);
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // The negative y scale flips text upright, so smaller y values draw higher on screen.
        poseStack.scale(0.025f, -0.025f, 0.025f);
        Matrix4f matrix = poseStack.last().pose();
        // For 3 lines with a 9-pixel font, lineHeight is 10 and topY is -20. Lines then draw at
        // -20, -10 and 0, so the last one sits on the anchor.
        int topY = -(lines.size() - 1) * lineHeight; // bottom line sits just over the name tag anchor
        for (int i = 0; i < lines.size(); i++) {
            net.minecraft.util.FormattedCharSequence line = lines.get(i);
            float lineX = -font.width(line) / 2.0f;
            float lineY = topY + i * lineHeight;
            // The first pass is half-transparent and carries the background, and in see-through
            // mode it shows through walls.
            font.drawInBatch(line, lineX, lineY, 0x80FFFFFF, false,
                    matrix, buffer, seeThrough ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL,
                    bgColor, packedLight);
            if (seeThrough) {
                // The second pass redraws the text opaque with no background and at full
                // brightness. This covers the part of the text that is not hidden behind blocks.
                font.drawInBatch(line, lineX, lineY, 0xFFFFFFFF, false,
                        matrix, buffer, Font.DisplayMode.NORMAL, 0, 15728880);
            }
        }
        poseStack.popPose();
    }
}
