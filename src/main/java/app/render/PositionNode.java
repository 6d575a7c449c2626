/*
 * Vertex-stage graph node that computes gl_Position from the compiler's position variable,
 * optionally offset by the xyz of its one input. getBlock lists the uniforms, variables,
 * declarations and gl_Position output the vertex code needs, with this node as the block's
 * LazyCode. getCode later emits the matching GLSL. Both methods make the same choices from
 * skipTransform, separateMatrices and whether the input is present, so the uniforms listed in
 * getBlock are the ones the generated code references.
 */
package app.render;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public final class PositionNode extends GraphNode implements LazyCode
{
    /**
     * When true, the position goes to gl_Position without any matrix multiply, and no matrix
     * uniforms are requested.
     */
    private boolean	skipTransform;
    /**
     * Takes effect only when an offset input is present and skipTransform is false. The offset is
     * then added after the modelview transform instead of to the object-space position.
     */
    private boolean	separateMatrices;

    public PositionNode(GraphNode graphNode, boolean skipTransform, boolean separateMatrices)
    {
        super(null);

        this.skipTransform		= skipTransform;
        this.separateMatrices	= separateMatrices;

        this.setInputs(new GraphInput[]{new GraphInput("(positionModifier)")});

        connect(0, graphNode);
    }

    @Override
    public final ShaderScope getResultScope()
    {
        return ShaderScope.Vertex;
    }
    @Override
    public final ShaderScope getBestScope()
    {
        return getResultScope();
    }
    @Override
    public final Block getBlock(com.ixledex.material.graph.compiler.Compiler compiler, ShaderScope shaderScope)
    {
        CodeBlock	codeBlock;
        String		source;
        Block		blocks;
        Variable	posVar;
        Variable	destVar;

        // A null name is treated as no offset input, both here and in getCode.
        source	= compiler.getInputVariableName(this, 0, true);

        blocks	= new Block();

        posVar	= compiler.positionVar;
        destVar	= compiler.getOrCreateVariable(blocks, ShaderType.vec4, ShaderPrecision.HIGHP);

        codeBlock		= new CodeBlock(this);

        if (!skipTransform)
        {
            // Example: with separateMatrices true but no input, the combined modelviewProj matrix
            // is requested, matching getCode, which splits the matrices only when a modifier
            // exists.
            if (separateMatrices && source != null)
            {
                codeBlock.uniforms.put(ShaderUniform.BuiltIn.modelviewMatrix.name(),	null);
                codeBlock.uniforms.put(ShaderUniform.BuiltIn.projMatrix.name(),			null);
            }
            else
            {
                codeBlock.uniforms.put(ShaderUniform.BuiltIn.modelviewProjMatrix.name(), null);
            }
        }

        if (source != null)
        {
            codeBlock.variables.add(source);
        }

        codeBlock.variables.add(posVar.name);
        codeBlock.declarations.add(destVar.name);
        codeBlock.outputs.add(new Output(ShaderType.vec4, destVar.precision, -1, "gl_Position", null));

        blocks.vertex	= codeBlock;

        return blocks;
    }
    @Override
    public final String getCode(com.ixledex.material.graph.compiler.Compiler compiler, Block block, ShaderScope shaderScope)
    {
        ShaderType	offsetType;
        Variable	offset;
        Variable	posVar;
        Variable	destVar;

        String		modifier;

        modifier	= null;

        offset	= compiler.getInputVariable(this, 0, true);

        if (offset != null)
        {
            // Float and vec2 to vec4 inputs are all converted to vec3; any other type throws
            // WrongInputTypeException.
            switch (offset.type)
            {
                case Float:
                case vec2:
                case vec3:
                case vec4:
                    offsetType	= ShaderType.vec3;
                    break;

                default:
                    throw new WrongInputTypeException(this, 0);
            }

            modifier	= compiler.impliciteConversion(offsetType, offset);
        }

        posVar	= compiler.positionVar;
        destVar	= compiler.getOrCreateVariable(block, ShaderType.vec4, ShaderPrecision.HIGHP);

        // Example: with offset o, this emits dest = pos, then gl_Position = projMatrix *
        // (modelviewMatrix * dest + vec4(o, 0.0)). The 0.0 leaves the transformed w unchanged.
        if (!skipTransform && separateMatrices && modifier != null)
        {
            return "\t" + destVar.declaration() + " = " + posVar + ";\n\tgl_Position = " + ShaderUniform.BuiltIn.projMatrix + " * (" + ShaderUniform.BuiltIn.modelviewMatrix + " * " + destVar + " + vec4(" + modifier + ", 0.0));\n";
        }
        // Otherwise any offset is added to dest.xyz before transforming. gl_Position is dest
        // multiplied by modelviewProj, or with skipTransform dest is used as it is.
        return "\t" + destVar.declaration() + " = " + posVar + ";\n" + ((modifier != null) ? "\t" + destVar + ".xyz += " + modifier + ";\n" : "") + "\tgl_Position = " + (skipTransform ? "" : (ShaderUniform.BuiltIn.modelviewProjMatrix + " * ")) + destVar + ";\n";
    }
}
