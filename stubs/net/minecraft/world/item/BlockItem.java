// Stand-in for the game's BlockItem: the item form of a block, which places it when used on a block face.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPos target = context.getClickedPos().relative(context.getClickedFace());
        if (!context.getLevel().isEmptyBlock(target)) {
            return InteractionResult.FAIL;
        }
        context.getLevel().setBlock(target, block.defaultBlockState(), 3);
        if (context.getPlayer() == null || !context.getPlayer().isCreative()) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
