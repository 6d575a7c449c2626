/*
 * Groups the state gathered for a vertex and fragment shader pair: one ShaderInterface per stage,
 * the blocks assigned to each stage, and a shared set of names.
 */
package app.render;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.util.Array;

import java.util.HashSet;

public final class ShaderLayout
{
    /**
     * A single set serves both stages, so a name recorded while handling either stage is visible
     * to the other.
     */
    public final HashSet<String>	names;
    public final ShaderInterface	vertexInterface;
    public final ShaderInterface	fragmentInterface;

    public final Array<Block>		vertexBlocks;
    public final Array<Block>		fragmentBlocks;

    public ShaderLayout()
    {
        names				= new HashSet<String>();

        vertexInterface		= new ShaderInterface();
        fragmentInterface	= new ShaderInterface();

        vertexBlocks		= new Array<Block>();
        fragmentBlocks		= new Array<Block>();
    }
}
