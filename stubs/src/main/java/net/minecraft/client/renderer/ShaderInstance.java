// Stand-in for Minecraft's ShaderInstance: a shader program (none are loaded here).
package net.minecraft.client.renderer;

public class ShaderInstance {
}
