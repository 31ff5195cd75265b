// Stand-in for Minecraft's CommandSourceStack: who runs a command (player or not), where, on which server.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final MinecraftServer server;
    @Nullable private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, MinecraftServer server,
                              @Nullable Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.level = level;
        this.server = server;
        this.entity = entity;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored; Minecraft also sends the message to operators when it is true.
        if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }
    }
}
