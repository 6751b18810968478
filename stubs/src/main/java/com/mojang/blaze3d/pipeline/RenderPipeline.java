// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {}
