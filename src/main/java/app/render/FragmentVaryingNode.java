/*
 * Graph node that carries its single input's value from the vertex stage to the fragment stage
 * through a generated varying. getBlock returns a block with two parts. The vertex part writes the
 * input into the varying, and the fragment part declares a variable for the input and reads the
 * varying into it. The varying is registered early without a type or precision, and these are
 * filled in only when the vertex code is generated.
 */
package app.render;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;

public final class FragmentVaryingNode extends GraphNode
{
    public FragmentVaryingNode(GraphNode graphNode)
    {
        super(null);

        this.setInputs(new GraphInput[]{new GraphInput(null)});

        connect(0, graphNode);
    }

    @Override
    public final ShaderScope getResultScope()
    {
        return ShaderScope.Fragment;
    }
    @Override
    public final ShaderScope getBestScope()
    {
        return getResultScope();
    }
    @Override
    public final Block getBlock(com.ixledex.material.graph.compiler.Compiler compiler, ShaderScope shaderScope)
    {
        // Only fragment scope is accepted; any other scope throws WrongShaderScopeException.
        if (shaderScope != getResultScope())
        {
            throw new WrongShaderScopeException(this);
        }

        Block		block;
        CodeBlock	vertCode;
        CodeBlock	fragCode;

        String		source;
        String		varyingName;

        source			= compiler.getInputVariableName(this, 0, false);

        varyingName		= compiler.createVaryingName();

        // The type and precision are null for now, because the input variable is only inspected
        // when the vertex code's getCode runs and calls setVarying again.
        compiler.setVarying(varyingName, null, null, -1);

        block			= new Block();

        vertCode		= new CodeBlock(new LazyCode()
        {
            @Override
            public final String getCode(com.ixledex.material.graph.compiler.Compiler compiler, Block block, ShaderScope shaderScope)
            {
                Variable variable = compiler.getInputVariable(FragmentVaryingNode.this, 0, false);

                compiler.setVarying(varyingName, variable.type, variable.precision, -1);

                return "\t" + varyingName + " = " + variable.name + ";\n";
            }
        });

        // The vertex part depends on the input's variable and produces the varying, while the
        // fragment part depends on the varying and declares the input's variable name. The same
        // name therefore holds the value in the fragment stage.
        vertCode.variables.add(source);
        vertCode.varyings.add(varyingName);

        fragCode		= new CodeBlock(new LazyCode()
        {
            @Override
            public final String getCode(com.ixledex.material.graph.compiler.Compiler compiler, Block block, ShaderScope shaderScope)
            {
                Variable variable = compiler.getInputVariable(FragmentVaryingNode.this, 0, false);

                // Emits a declaration of the input variable, initialised from the varying.
                return "\t" + variable.declaration() + " = " + varyingName + ";\n";
            }
        });
        fragCode.variables.add(varyingName);
        fragCode.declarations.add(source);

        block.vertex	= vertCode;
        block.fragment	= fragCode;

        return block;
    }
}
