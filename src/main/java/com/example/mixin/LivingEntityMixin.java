/*
 * Lets managed Mannequin NPCs move and act: isImmobile is forced false for them, and after each
 * vanilla tick and death the entity and its ServerLevel are handed to Playersnpcmod for AI and
 * loot scattering.
 */
package com.example.mixin;

import com.example.Playersnpcmod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
    @Inject(method = "isImmobile", at = @At("HEAD"), cancellable = true)
    private void playersnpcmod$allowMovement(CallbackInfoReturnable<Boolean> cir) {
        if ((Object)this instanceof Mannequin mannequin && Playersnpcmod.isManagedNpc(mannequin)) {
            // Returning false here skips the vanilla check entirely for managed NPCs.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void playersnpcmod$tickNpcAi(CallbackInfo ci) {
        // The ServerLevel pattern keeps the AI tick off client copies, and the TAIL placement runs
        // it after vanilla tick updates.
        if ((Object)this instanceof Mannequin mannequin && mannequin.level() instanceof ServerLevel serverLevel
            && Playersnpcmod.isManagedNpc(mannequin)) {
            Playersnpcmod.tickNpcAi(serverLevel, mannequin);
        }
    }

    @Inject(method = "die", at = @At("TAIL"))
    private void playersnpcmod$scatterDeathLoot(DamageSource damageSource, CallbackInfo ci) {
        // The TAIL placement means vanilla death handling has finished before loot is scattered,
        // and client-side deaths are skipped.
        if ((Object)this instanceof Mannequin mannequin && mannequin.level() instanceof ServerLevel serverLevel
            && Playersnpcmod.isManagedNpc(mannequin)) {
            Playersnpcmod.scatterDeathLoot(serverLevel, mannequin);
        }
    }
}
