/*
 * Holds the uniforms, varyings and attributes of one shader stage, with linear lookups by name
 * over each list. addVarying keeps varying names distinct by refusing null and any name already
 * present. replaceVarying swaps an entry in place, so its position in the list is kept.
 */
package app.render;

import com.ixledex.material.graph.compiler.Attribute;
import com.ixledex.material.graph.compiler.Uniform;
import com.ixledex.material.graph.compiler.Varying;
import com.ixledex.util.Array;

import java.util.Collections;

public final class ShaderInterface
{
    public final Array<Uniform>		uniforms;
    public final Array<Varying>		varyings;
    public final Array<Attribute>	attributes;

    public ShaderInterface()
    {
        uniforms		= new Array<Uniform>(0);
        varyings		= new Array<Varying>(0);
        attributes		= new Array<Attribute>(0);
    }

    /**
     * Returns the first uniform whose name equals the argument, or null when none matches;
     * findAttribute works the same way.
     */
    public final Uniform findUniform(String name)
    {
        for (Uniform u : uniforms)
        {
            if (u.name.equals(name))
            {
                return u;
            }
        }

        return null;
    }

    public final boolean hasVarying(String name)
    {
        for (Varying v : varyings)
        {
            if (v.name.equals(name))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing when no varying has the given name.
     */
    public final void replaceVarying(String name, Varying varying)
    {
        for (int i=0; i<varyings.size(); ++i)
        {
            if (varyings.get(i).name.equals(name))
            {
                varyings.set(i, varying);
                return;
            }
        }
    }

    /**
     * Returns false for null or a name already present; otherwise it returns the result of
     * Array.add.
     */
    public final boolean addVarying(Varying varying)
    {
        if (varying == null || hasVarying(varying.name))
        {
            return false;
        }

        return varyings.add(varying);
    }

    public final Attribute findAttribute(String name)
    {
        for (Attribute a : attributes)
        {
            if (a.name.equals(name))
            {
                return a;
            }
        }

        return null;
    }

    /**
     * Sorts each list in its elements' natural order, so Uniform, Varying and Attribute must
     * implement Comparable.
     */
    public final void sortAll()
    {
        Collections.sort(uniforms);
        Collections.sort(varyings);
        Collections.sort(attributes);
    }
}
