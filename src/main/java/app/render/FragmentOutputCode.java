/*
 * Generates the fragment shader's final colour writes. getCode converts each input node's output
 * to a vec4 expression, skipping predefined GL outputs, and tracks the highest precision among
 * them. It then calls createOutput, which replaces the fragment block's outputs with a single
 * declared output. The expressions are assigned to that output, or to consecutive elements of an
 * output array when there are several.
 */
package app.render;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.PredefinedGLOutput;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.util.Array;

public final class FragmentOutputCode implements LazyCode
{
    public final GraphNode[]	inputNodes;

    public FragmentOutputCode(GraphNode[] inputNodes)
    {
        this.inputNodes	= inputNodes;
    }

    @Override
    public final String getCode(com.ixledex.material.graph.compiler.Compiler compiler, Block block, ShaderScope shaderScope)
    {
        Variable		outputVar;

        String			assignent;
        String			name;

        Output			output;

        Array			array;
        array	= new Array(inputNodes.length);

        // Starts at LOWP so that every input's precision can only raise it.
        ShaderPrecision highestPrecision	= ShaderPrecision.LOWP;

        for (int i=0; i<inputNodes.length; ++i)
        {
            if (!(inputNodes[i] instanceof PredefinedGLOutput))
            {
                // outputVar is captured inside the call so that its precision can feed the running
                // maximum on the next line.
                array.add(compiler.impliciteConversion(ShaderType.vec4, outputVar = compiler.getOutputVariable(inputNodes[i])));

                highestPrecision	= ShaderPrecision.max(highestPrecision, outputVar.precision);
            }
        }

        output		= createOutput(block.fragment, compiler.getGlslVersion(), highestPrecision, array.size());

        assignent	= "";

        // Example: three inputs at GLSL 130 produce FragData[0] to FragData[2], and the debug
        // branch writes only FragData[0].
        if (array.size() > 1)
        {
            for (int i=0; i<array.size(); ++i)
            {
                assignent	+="\t" + output.name + "[" + i + "] = " + (String)array.get(i) + ";\n";
            }

            name		= output.name + "[0]";
        }
        else
        {
            assignent	= "\t" + output.name + " = " + (String)array.get(0) + ";\n";

            name		= output.name;
        }

        // When IXLEDEX_FRAGCOLOR_DEBUG is defined, the generated shader ignores the computed
        // values and writes the debug value.
        return "#ifdef IXLEDEX_FRAGCOLOR_DEBUG\n\t" + name + " = IXLEDEX_FRAGCOLOR_VALUE;\n#else\n" + assignent + "#endif\n";
    }

    /**
     * Clears the block's outputs before adding the new one, so the block ends with exactly this
     * one output even if it is called again.
     */
    public final Output createOutput(CodeBlock block, int glslVersion, ShaderPrecision highestPrecision, int numOutputs)
    {
        String	name;
        String	nameArr;
        Output	output;

        // GLSL 130 and later write the declared outputs FragColor or FragData, while earlier
        // versions write the built-ins gl_FragColor or gl_FragData.
        name		= (glslVersion >= 130) ? "FragColor" : "gl_FragColor";
        nameArr		= (glslVersion >= 130) ? "FragData" : "gl_FragData";

        block.outputs.clear();

        if (numOutputs > 1)
        {
            // The array case passes numOutputs as the third argument, where the single-output case
            // passes -1.
            output	= new Output(ShaderType.vec4, highestPrecision, numOutputs, nameArr, null);
        }
        else
        {
            output	= new Output(ShaderType.vec4, highestPrecision, -1, name, null);
        }

        block.outputs.add(output);

        return output;
    }
}
