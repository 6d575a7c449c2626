/*
 * Writes a model's materials as text lines to a stream, in the keyword layout of the Wavefront MTL
 * format. For each material it writes a newmtl block: fixed illumination model 2, an optional Tr
 * line, Ka, Kd and Ks colors, Ns shininess, then one line for each textured map. Map types reach
 * their keywords through a lazily built table from enum ordinal to a small code. Codes without a
 * case, and types the table leaves at 0, write nothing. The writer is closed even when a write
 * fails.
 */
package app.render;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.Model;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.obj.ObjWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

public final class ObjMaterialWriter {
    public static void writeMaterials(ModelWriterSettings cfg, Model model, Stream streamFile) throws IOException {
        // OutputStreamWriter without a charset uses the platform default encoding for the names
        // written.
        final BufferedWriter mtlWriter = new BufferedWriter(new OutputStreamWriter(streamFile.openOut()));
        try {
            cfg.fireStreamAccess_(streamFile);

            // Locale.US forces a dot as the decimal separator whatever the default locale, so %f
            // prints 0.5 as 0.500000.
            final Locale locale = Locale.US;

            for (int i = 0; i < model.getNumMaterials(); ++i) {
                final MaterialStandard material = model.getMaterial(i);
                final SurfaceStandard surface = material.getSurfaceDefault();

                mtlWriter.write(String.format(locale, "%s %s", "newmtl", ObjWriter.formatMaterialName(material)));
                mtlWriter.newLine();

                mtlWriter.write(String.format(locale, "%s 2", "illum"));
                mtlWriter.newLine();

                // Tr is written only for a nonzero transparency, as its complement. For example,
                // 0.25 prints as Tr 0.750000.
                if (surface.getTransparency() != 0f) {
                    mtlWriter.write(String.format(locale, "%s %f", "Tr", (1f-surface.getTransparency())));
                    mtlWriter.newLine();
                }

                // Ambient, diffuse and specular colors are each written as three %f components
                // from the default surface.
                mtlWriter.write(String.format(locale, "%s %f %f %f", "Ka", surface.ambient.r, surface.ambient.g, surface.ambient.b));
                mtlWriter.newLine();

                mtlWriter.write(String.format(locale, "%s %f %f %f", "Kd", surface.diffuse.r, surface.diffuse.g, surface.diffuse.b));
                mtlWriter.newLine();

                mtlWriter.write(String.format(locale, "%s %f %f %f", "Ks", surface.specular.r, surface.specular.g, surface.specular.b));
                mtlWriter.newLine();

                // Ns takes the shininess value as it is, with no rescaling.
                mtlWriter.write(String.format(locale, "%s %f", "Ns", surface.getShininess()));
                mtlWriter.newLine();

                for (Map map : surface.getMapList()) {
                    final String texFilename = map.getTextureName();
                    // Maps without a texture name are skipped entirely.
                    if (texFilename == null) {
                        continue;
                    }

                    // The table is indexed by ordinal, so it must cover every MapType value, which
                    // getTypeIndexMap sizes it to do.
                    switch (getTypeIndexMap()[map.type.ordinal()]) {
                        case 1:
                            mtlWriter.write(String.format(locale, "%s %s", "map_Kd", texFilename));
                            mtlWriter.newLine();
                            break;

                        case 3:
                            mtlWriter.write(String.format(locale, "%s %s", "map_bump", texFilename));
                            mtlWriter.newLine();
                            break;

                        case 8:
                            mtlWriter.write(String.format(locale, "%s %s", "map_Ks", texFilename));
                            mtlWriter.newLine();
                            break;

                        case 2:
                            mtlWriter.write(String.format(locale, "%s %s", "map_Kd2", texFilename));
                            mtlWriter.newLine();
                            break;

                        case 4:
                            mtlWriter.write(String.format(locale, "%s %s", "map_height", texFilename));
                            mtlWriter.newLine();
                            break;

                        case 5:
                            mtlWriter.write(String.format(locale, "%s %s", "map_opacity", texFilename));
                            mtlWriter.newLine();
                            break;

                        case 6:
                            mtlWriter.write(String.format(locale, "%s %s", "refl", texFilename));
                            mtlWriter.newLine();
                            break;

                        case 7:
                            mtlWriter.write(String.format(locale, "%s %s", "refract", texFilename));
                            mtlWriter.newLine();
                            break;
                    }
                }

                // A blank line separates consecutive material blocks.
                mtlWriter.newLine();
            }
        }
        finally {
            // Closing the buffered writer flushes it and closes the underlying output stream.
            mtlWriter.close();
        }
    }

    /**
     * Cached after the first call to getTypeIndexMap. Until then it is null.
     */
    private static int[] typeIndexMap = null;

    private static int[] getTypeIndexMap() {
        if (typeIndexMap != null) {
            return typeIndexMap;
        }

        // Slots for types not assigned below stay 0, which matches no case.
        int[] indexMap = new int[Map.MapType.values().length];
        // Each assignment is guarded on its own. If a constant is absent from MapType at run time,
        // a NoSuchFieldError leaves only that slot at 0 and the rest still get filled.
        try {
            indexMap[Map.MapType.Diffuse.ordinal()] = 1;
        }
        catch (NoSuchFieldError localNoSuchFieldError1) {
        }
        try {
            indexMap[Map.MapType.Diffuse2.ordinal()] = 2;
        }
        catch (NoSuchFieldError localNoSuchFieldError2) {
        }
        try {
            // Emission gets code 9 and Lightmap gets code 10, but the switch has no case for
            // either, so those maps write nothing.
            indexMap[Map.MapType.Emission.ordinal()] = 9;
        }
        catch (NoSuchFieldError localNoSuchFieldError3) {
        }
        try {
            indexMap[Map.MapType.Height.ordinal()] = 4;
        }
        catch (NoSuchFieldError localNoSuchFieldError4) {
        }
        try {
            indexMap[Map.MapType.Lightmap.ordinal()] = 10;
        }
        catch (NoSuchFieldError localNoSuchFieldError5) {
        }
        try {
            indexMap[Map.MapType.Normal.ordinal()] = 3;
        }
        catch (NoSuchFieldError localNoSuchFieldError6) {
        }
        try {
            indexMap[Map.MapType.Opacity.ordinal()] = 5;
        }
        catch (NoSuchFieldError localNoSuchFieldError7) {
        }
        try {
            indexMap[Map.MapType.Reflect.ordinal()] = 6;
        }
        catch (NoSuchFieldError localNoSuchFieldError8) {
        }
        try {
            indexMap[Map.MapType.Refract.ordinal()] = 7;
        }
        catch (NoSuchFieldError localNoSuchFieldError9) {
        }
        try {
            indexMap[Map.MapType.Specular.ordinal()] = 8;
        }
        catch (NoSuchFieldError localNoSuchFieldError10) {
        }

        // Publishes the finished table, so later calls reuse it instead of rebuilding it.
        return typeIndexMap = indexMap;
    }
}
