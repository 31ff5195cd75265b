// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: an entity id and its velocity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double xa;
    private final double ya;
    private final double za;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        Vec3 motion = entity.getDeltaMovement();
        this.id = entity.getId();
        // Velocity is kept exact; Minecraft clamps each axis to ±3.9 in 1/8000 steps.
        this.xa = motion.x;
        this.ya = motion.y;
        this.za = motion.z;
    }

    public int getId() { return id; }
    public double getXa() { return xa; }
    public double getYa() { return ya; }
    public double getZa() { return za; }
}
