// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    interface Texture { Identifier texturePath(); }
}
