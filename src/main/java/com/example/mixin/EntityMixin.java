/*
 * Makes managed Mannequin NPCs count as AI-driven and movement-simulating: at the head of two
 * Entity queries, any Mannequin that Playersnpcmod.isManagedNpc accepts gets true, while every
 * other entity falls through to vanilla logic.
 */
package com.example.mixin;

import com.example.Playersnpcmod;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Mannequin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityMixin {
    @Inject(method = "isEffectiveAi", at = @At("HEAD"), cancellable = true)
    private void playersnpcmod$allowActions(CallbackInfoReturnable<Boolean> cir) {
        // The cast to Object is needed because the mixin class itself is not typed as Mannequin.
        if ((Object)this instanceof Mannequin mannequin && Playersnpcmod.isManagedNpc(mannequin)) {
            // Setting a return value on a cancellable HEAD injection skips the vanilla body.
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "canSimulateMovement", at = @At("HEAD"), cancellable = true)
    private void playersnpcmod$allowSimulatedMovement(CallbackInfoReturnable<Boolean> cir) {
        if ((Object)this instanceof Mannequin mannequin && Playersnpcmod.isManagedNpc(mannequin)) {
            cir.setReturnValue(true);
        }
    }
}
