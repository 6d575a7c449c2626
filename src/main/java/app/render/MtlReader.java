/*
 * Parses a text .mtl material library line by line into a model's materials, branching on the
 * first whitespace token of each line. Values for the current material collect in a
 * MaterialBuilder. Each newmtl line and the end of input flush that builder into the model with
 * applyTo, which finds or creates the material by name and then clears the builder. Texture lines
 * become Map objects whose textures are resolved through the settings field and the model's asset
 * manager, so settings must be assigned before read meets any map line.
 */
package app.render;

import com.ixledex.io.ParserUtils;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Reads .mtl material libraries into the materials of a model.
 */
public final class MtlReader
    {
    
    /**
     * Must be non-null before read reaches a map line, since createMap and the bump branch call
     * its textureName.
     */
    public ModelReaderSettings settings;

    public MtlReader() {}

    /**
     * Reads until readLine returns null, and blank lines yield no tokens and are passed over. A
     * keyword missing its values makes nextToken throw NoSuchElementException.
     */
    public final void read(Model model, BufferedReader mtlParser) throws IOException
    {
        final AssetManager assets = model.assets;
        MaterialBuilder materialBuilder = new MaterialBuilder();
        String line;
        while (((line = mtlParser.readLine()) != null))
        {
            final StringTokenizer tokens = new StringTokenizer(line);
            if (tokens.hasMoreElements())
            {
                final String token = tokens.nextToken();
                // Matched by prefix, and the previous material's builder is flushed first; on the
                // first newmtl its name is still null, so applyTo only resets it.
                if (token.startsWith("newmtl"))
                {
                    materialBuilder.applyTo(model);
                    materialBuilder.name = ModelReaderSettings.materialName(tokens.nextToken());
                }
                else if (token.startsWith("#"))
                {
                    // comment
                }
                else if (token.equals("Tf"))
                {
                    // Tf values are parsed, so three numbers must be present, but the color is not
                    // kept.
                    parseColor(tokens);
                }
                else if (token.equals("Ka"))
                {
                    materialBuilder.ambientColor = parseColor(tokens);
                }
                else if (token.equals("Kd"))
                {
                    materialBuilder.diffuseColor = parseColor(tokens);
                }
                else if (token.equals("Ks"))
                {
                    materialBuilder.specularColor = parseColor(tokens);
                }
                else if (token.equals("illum"))
                {
                    materialBuilder.illumination = ParserUtils.parseInt(tokens.nextToken());
                }
                else if (token.equals("Ns"))
                {
                    materialBuilder.shininess = ParserUtils.parseFloat(tokens.nextToken());
                }
                else if (token.equals("Tr"))
                {
                    materialBuilder.transparency = ParserUtils.parseFloat(tokens.nextToken());
                }
                else if (token.equals("d"))
                {
                    materialBuilder.dissolve = ParserUtils.parseFloat(tokens.nextToken());
                }
                else if (token.equalsIgnoreCase("map_Kd"))
                {
                    // Map lines keep the rest of the line after the keyword, so a path containing
                    // spaces stays whole.
                    materialBuilder.maps.put(createMap(removeKeyword(line, token), assets, Map.MapType.Diffuse));
                }
                else if (token.equalsIgnoreCase("map_Kd2"))
                {
                    materialBuilder.maps.put(createMap(removeKeyword(line, token), assets, Map.MapType.Diffuse2));
                }
                else if (token.equals("map_bump") || token.equals("bump"))
                {
                    // bump also seeds a Height map from the same file when none is set yet. The
                    // clone is taken before the normal map is given a new texture, so the height
                    // map keeps the plain texture name while the normal map gets the name with the
                    // #DOT3# suffix.
                    final Map normalMap = createMap(removeKeyword(line, token), assets, Map.MapType.Normal);
                    if (materialBuilder.maps.get(Map.MapType.Height) == null)
                    {
                        final Map heightMap = normalMap.clone();
                        heightMap.type = Map.MapType.Height;
                        materialBuilder.maps.put(heightMap);
                    }
                    normalMap.setTexture(assets, settings.textureName(normalMap.getTextureName() + "#DOT3#"));
                    materialBuilder.maps.put(normalMap);
                }
                else if (token.equals("map_normal"))
                {
                    materialBuilder.maps.put(createMap(removeKeyword(line, token), assets, Map.MapType.Normal));
                }
                else if (token.equalsIgnoreCase("map_Ks"))
                {
                    materialBuilder.maps.put(createMap(removeKeyword(line, token), assets, Map.MapType.Specular));
                }
                else if (token.equals("map_height"))
                {
                    materialBuilder.maps.put(createMap(removeKeyword(line, token), assets, Map.MapType.Height));
                }
                else if (token.equals("refl"))
                {
                    materialBuilder.maps.put(createMap(removeKeyword(line, token), assets, Map.MapType.Reflect));
                }
                else if (token.equals("refract"))
                {
                    materialBuilder.maps.put(createMap(removeKeyword(line, token), assets, Map.MapType.Refract));
                }
                else if (token.equals("map_opacity"))
                {
                    materialBuilder.maps.put(createMap(removeKeyword(line, token), assets, Map.MapType.Opacity));
                }
            }
        }
        materialBuilder.applyTo(model);
    }

    /**
     * Builds a map of the given type and assigns it the texture found in the asset manager under
     * the settings-adjusted name.
     */
    private final Map createMap(String name, AssetManager assets, Map.MapType type)
    {
        final Map map = new Map(type);
        map.setTexture(assets, settings.textureName(name));
        return map;
    }

    private final static Color3 parseColor(StringTokenizer tokens)
    {
        return new Color3(ParserUtils.parseFloat(tokens.nextToken()), ParserUtils.parseFloat(tokens.nextToken()), ParserUtils.parseFloat(tokens.nextToken()));
    }

    /**
     * replaceFirst treats the keyword as a regular expression; the keywords passed here contain
     * only letters, digits and underscores, so they match literally.
     */
    private final static String removeKeyword(String line, String keyword)
    {
        return line.replaceFirst(keyword, "").trim();
    }

    /**
     * Holds one material's parsed values; -1 and null mean not given, so applyTo leaves those
     * surface properties untouched.
     */
    static final class MaterialBuilder
    {
		String name;
		int illumination;
		Color3 ambientColor;
		Color3 diffuseColor;
		Color3 specularColor;
		float transparency;
		float dissolve;
		float shininess;
		MapList maps;

		MaterialBuilder()
        {
             reset();
        }
    
		private void reset()
        {
            name = null;
            illumination = -1;
            ambientColor = null;
            diffuseColor = null;
            specularColor = null;
            transparency = -1.f;
            dissolve = -1.f;
            shininess = -1.f;
            // A fresh MapList on every reset, so maps from one material never carry over to the
            // next.
            maps = new MapList();
        }
    
        final void applyTo(Model model)
        {
            if (name != null)
            {
                MaterialStandard material = null;
                // Linear search by exact name; an existing material is updated in place rather
                // than added twice.
                for (int i = 0; i < model.getNumMaterials(); i++)
                {
                    final MaterialStandard check = model.getMaterial(i);
                    if (check.getName().equals(name))
                    {
                        material = check;
                        break;
                    }
                }
                if (material == null)
                {
                    material = new MaterialStandard(name);
                    model.addMaterial(material);
                }

                final SurfaceStandard surface = material.getSurfaceDefault();

                // Ambient and diffuse apply when illum is absent or from 1 to 9, while specular
                // and shininess need absent or 2 to 9. So illum 1 with a Ks line keeps the
                // surface's specular, and illum 0 skips all colors.
                if ((illumination == -1) || (illumination > 0 && illumination <= 9))
                {
                    if (ambientColor != null)
                        surface.ambient.set(ambientColor);
                }
                if ((illumination == -1) || (illumination > 0 && illumination <= 9))
                {
                    if (diffuseColor != null)
                        surface.diffuse.set(diffuseColor.r, diffuseColor.g, diffuseColor.b);
                }
                if ((illumination == -1) || (illumination >= 2 && illumination <= 9))
                {
                    if (specularColor != null)
                        surface.specular.set(specularColor);
                    if (shininess > 0)
                        surface.setShininess(shininess);
                }
                // d takes precedence over Tr, and either is turned into transparency as 1 minus
                // the value, so d 0.8 gives 0.2. A value of 0 for either counts as not given.
                if (dissolve > 0)
                {
                    surface.setTransparency(1.f - dissolve);
                }
                else if (transparency > 0)
                {
                    surface.setTransparency(1.f - transparency);
                }
                // Maps are added one by one to the default surface's own map list.
                for (Map map : maps)
                {
                    surface.getMapList().put(map);
                }
            }
            // Reset runs even when no name was set, so values read before the first newmtl are
            // discarded.
            reset();
        }
    }
}
