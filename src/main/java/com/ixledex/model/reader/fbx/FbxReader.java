/*
 * Parses a binary FBX stream into a Model by walking it as a flat series of node records, then
 * handing everything collected to FbxSceneReader.buildScene. read opens a ByteInputStream over
 * settings.stream and discards a fixed-size prefix. It then loops, and each pass reads one record
 * header and the node name, dispatches on that name through nodeTypeSwitchTable, and skips
 * whatever bytes the handler left unread. The handlers share state on one FbxSceneReader:
 * currentType for the enclosing section, nodeType for the last owner node opened, pendingType and
 * depth for the current layer sub-node, pendingFlag, and lists of created objects that later
 * records fill through the getLast* accessors. So a data record only lands on the right object
 * when it follows the record that created that object; isSupported picks the reader by extension
 * and checkCount bounds element counts by the bytes left in a record.
 */
package com.ixledex.model.reader.fbx;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

import app.render.FbxSceneReader;

/**
 * Keeps no fields of its own; each call to read builds a fresh FbxSceneReader, so parsing state
 * never carries over from one read to the next.
 */
public final class FbxReader implements IModelReader {
    
    /**
     * Fills model in place. The name and asset path are set before any parsing, the byte stream is
     * closed in the finally block even when a handler throws, and buildScene and postProcess run
     * only after the record loop ends normally, so a malformed file leaves the model named but
     * with no scene built by this call.
     */
    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        Stream stream = settings.stream;
        
        model.name = settings.getId();
        // Registers the stream location against the model's asset set before any bytes are
        // consumed.
        settings.registerPath(model.assets, stream.getLocation());
        
        // Holds all parse state for this one call: section and owner markers, the object lists and
        // the per-record header and byte counter.
        FbxSceneReader context = new FbxSceneReader();
        ByteInputStream byteStream;
        (byteStream = new ByteInputStream(stream)).open();
        
        settings.fireStreamAccess_(stream);
        
        context.settings = settings;
        // useSkeleton gates the animation, skin and morph-target handlers below; with
        // settings.animated false those records are still recognised by name but their data is
        // left unread and skipped at the end of the record.
        context.useSkeleton = settings.animated;
        
        try {
            // The first 18 bytes are read as a string and dropped, and the next 9 are read through
            // the context with the result unused; nothing in either is compared, so any prefix of
            // that length is accepted.
            byteStream.readString(18);
            context.readBytes(byteStream, 9);
            int statusWord;
            // Each pass handles exactly one record. The loop keeps no stack: which object a record
            // belongs to comes only from the context fields that earlier records set.
            for (;;) {
                // bytesRead restarts at zero for each record, so nodeEnd and the skip at the
                // bottom of the pass are measured from the start of this record's header.
                context.bytesRead = 0;
                FbxSceneReader.Header startPart1 = context.header;
                
                boolean hasNode;
                int encoding = context.readByte(byteStream);
                startPart1.encoding = (byte) encoding;
                // A first byte of -1 ends parsing at once, without reading the rest of a header.
                if (encoding == -1) {
                    hasNode = false;
                } else {
                    // Masked to 0..255 so the byte counts as unsigned; flag and kind stay signed
                    // bytes until kind is masked below.
                    startPart1.length = context.readByte(byteStream) & 255;
                    startPart1.flag = (byte)context.readByte(byteStream);
                    // One header byte between flag and offset is consumed and ignored.
                    context.readByte(byteStream);
                    
                    // offset becomes the node's property count (valueCount) and count the byte
                    // span that follows the name (nodeEnd); both are plain signed ints with no
                    // check at this point.
                    startPart1.offset = context.readInt(byteStream);
                    startPart1.count = context.readInt(byteStream);
                    startPart1.kind = (byte)context.readByte(byteStream);
                    
                    // Parsing also stops on one exact header combination: encoding -6, length 188,
                    // a non-zero flag and a negative count. Every other header is handled as a
                    // node.
                    hasNode = !(startPart1.encoding == -6 && startPart1.length == 188 && startPart1.flag != 0
                            && startPart1.count < 0);
                }
                
                if (hasNode) {
                    int length;
                    // kind, read unsigned, is the length of the node name. A zero length reads no
                    // name, dispatches nothing and skips nothing, so the next pass starts right
                    // after the header.
                    if ((length = context.header.kind & 0xFF) > 0) {
                        // The name becomes a NodeType whose ordinal indexes nodeTypeSwitchTable;
                        // the case labels below are values from that table, not ordinals.
                        FbxSceneReader.NodeType nodeType = FbxSceneReader.NodeType.fromString(context.readString(byteStream, length));
                        
                        // Taken after the name has been read, so the span counts from here.
                        // Example: with bytesRead at 20 after the name and a count of 100, the
                        // record ends at 120, and any unread remainder is skipped at the bottom.
                        int nodeEnd = context.bytesRead + context.header.count;
                        FbxSceneReader.NodeType node = nodeType;
                        // input and r are the same stream and context under shorter names, and
                        // offset is computed the same way as nodeEnd, so both mark the end of this
                        // record. Handlers pass offset to readNamedNodeProperties and compare it
                        // with bytesRead as their limit.
                        ByteInputStream input = byteStream;
                        FbxSceneReader r = context;
                        int valueCount = context.header.offset;
                        int offset = r.bytesRead + r.header.count;
                        
                        // Many cases first set nodeType to this node and reset pendingType to
                        // IGNORE. That opens a new owner object and drops any layer sub-node state
                        // left from the previous one, so later data records stop matching the old
                        // owner.
                        switch (FbxSceneReader.nodeTypeSwitchTable()[node.ordinal()]) {
                        // Switches the section to Objects, which the object-creating cases below
                        // require through isType; no data is read, so the whole span is skipped.
                        case 2:
                            r.currentType = FbxSceneReader.NodeType.Objects;
                            break;
                        // When isType reports Objects, this creates a ModelNode and reads its
                        // named properties up to the record end. When it reports Takes, an
                        // AnimationNode is added to the newest AnimationStack, but only while a
                        // Take is open and skeletons are on. In any other section nothing is read.
                        case 6:
                            if (r.isType(FbxSceneReader.NodeType.Objects)) {
                                r.nodeType = node;
                                r.pendingType = FbxSceneReader.NodeType.IGNORE;
                                r.modelNodes.add(new FbxSceneReader.ModelNode());
                                r.readNamedNodeProperties(input, offset, r.getLastModelNode());
                            } else if (r.isType(FbxSceneReader.NodeType.Takes)) {
                                if (r.nodeType == FbxSceneReader.NodeType.Take && r.useSkeleton) {
                                    r.getLastAnimationStack().nodes.add(new FbxSceneReader.AnimationNode());
                                    // Case 45 and the key cases fetch the channel again through
                                    // getLastAnimationChannel, so their records must come after
                                    // this one.
                                    r.readNamedNodeProperties(input, offset, r.getLastAnimationChannel());
                                }
                            }
                            break;
                        // Opens a GeometryNode in the Objects section; the mesh array cases
                        // further down act only while nodeType is Model or Geometry.
                        case 4:
                            if (r.isType(FbxSceneReader.NodeType.Objects)) {
                                r.nodeType = node;
                                r.pendingType = FbxSceneReader.NodeType.IGNORE;
                                r.geometries.add(new FbxSceneReader.GeometryNode());
                                r.readNamedNodeProperties(input, offset, r.getLastGeometry());
                            }
                            break;
                        // The MaterialNode opened here is what the property handler fills when the
                        // current owner's table value is 49.
                        case 49:
                            if (r.isType(FbxSceneReader.NodeType.Objects)) {
                                r.nodeType = node;
                                r.pendingType = FbxSceneReader.NodeType.IGNORE;
                                
                                r.materials.add(new FbxSceneReader.MaterialNode());
                                r.readNamedNodeProperties(input, offset, r.getLastMaterial());
                            }
                            break;
                        // Only moves nodeType and clears pendingType; no object is created, so
                        // handlers that test nodeType for Model, Geometry, Video or Texture ignore
                        // records until another owner opens.
                        case 66:
                            if (r.isType(FbxSceneReader.NodeType.Objects)) {
                                r.nodeType = node;
                                r.pendingType = FbxSceneReader.NodeType.IGNORE;
                            }
                            break;
                        // EmbeddedTexture objects are filled later by the handlers that test
                        // nodeType against Video: content, filename and relative filename.
                        case 50:
                            if (r.isType(FbxSceneReader.NodeType.Objects)) {
                                r.nodeType = node;
                                r.pendingType = FbxSceneReader.NodeType.IGNORE;
                                
                                r.embeddedTextures.add(new FbxSceneReader.EmbeddedTexture());
                                r.readNamedNodeProperties(input, offset, r.getLastEmbeddedTexture());
                            }
                            break;
                        // The TextureMap opened here receives filename and relativeFilename from
                        // later records while nodeType is Texture.
                        case 51:
                            if (r.isType(FbxSceneReader.NodeType.Objects)) {
                                r.nodeType = node;
                                r.pendingType = FbxSceneReader.NodeType.IGNORE;
                                
                                r.textureMaps.add(new FbxSceneReader.TextureMap());
                                r.readNamedNodeProperties(input, offset, r.getLastTextureMap());
                            }
                            break;
                        // Section switches only; Connections is what cases 58 and 59 require, and
                        // neither case reads any data.
                        case 56:
                            r.currentType = FbxSceneReader.NodeType.Relations;
                            break;
                        case 57:
                            r.currentType = FbxSceneReader.NodeType.Connections;
                            break;
                        case 67:
                            // Only the first property is read, as a byte array for the newest
                            // EmbeddedTexture; with no properties the content field keeps whatever
                            // it held.
                            if (r.nodeType == FbxSceneReader.NodeType.Video) {
                                if (valueCount > 0) {
                                    r.getLastEmbeddedTexture().content = (byte[]) r.readProperty(input);
                                }
                            }
                            break;
                        // Unlike the Objects-only cases, this one checks no section and always
                        // sets nodeType, even with skeletons off; only creating the
                        // AnimationCurveNode depends on useSkeleton.
                        case 61:
                            r.nodeType = node;
                            r.pendingType = FbxSceneReader.NodeType.IGNORE;
                            
                            if (r.useSkeleton) {
                                r.animationCurveNodes.add(new FbxSceneReader.AnimationCurveNode());
                                r.readNamedNodeProperties(input, offset, (FbxSceneReader.AnimationCurveNode) r.animationCurveNodes.get(r.animationCurveNodes.size() - 1));
                            }
                            break;
                        // Needs an open Take, skeletons on and an existing channel. The new
                        // CurveBinding is filled and pushed onto axes before its slot is worked
                        // out, so the size used for parentIndex already includes it.
                        case 45: {
                            FbxSceneReader.AnimationNode channel;
                            if (r.nodeType == FbxSceneReader.NodeType.Take && r.useSkeleton
                                    && (channel = r.getLastAnimationChannel()) != null) {
                                FbxSceneReader.CurveBinding keyValue = new FbxSceneReader.CurveBinding();
                                
                                r.readNamedNodeProperties(input, offset, keyValue);
                                
                                channel.axes.push(keyValue);
                                
                                // the enclosing T/R/S node picks the row, the axis picks the column
                                int axisIndex = channel.getAxisIndex();
                                int row;
                                if (!channel.axes.isEmpty() && axisIndex >= 0) {
                                    // Worked example: with four entries on axes after the push and
                                    // getAxisIndex returning 1, parentIndex is 4 - 2 - 1 = 1; if
                                    // that entry is named "R", row is 1 and the binding goes to
                                    // bindings[1][1].
                                    int parentIndex = channel.axes.size() - 2 - axisIndex;
                                    String name;
                                    row = (name = channel.axes.get(parentIndex).getName()).equals("T") ? 0
                                            : name.equals("R") ? 1 : name.equals("S") ? 2 : -1;
                                } else {
                                    row = -1;
                                }
                                
                                int column = channel.getAxisIndex();
                                // A name other than T, R or S, or a negative axis index, gives row
                                // -1. Such a binding stays on axes but is not placed in bindings.
                                if (row >= 0 && column >= 0) {
                                    // A second binding for the same row and column aborts the
                                    // whole read with an unchecked exception, which leaves read
                                    // after the finally has closed the stream.
                                    if (channel.bindings[row][column] != null) {
                                        throw new RuntimeException();
                                    }
                                    
                                    channel.bindings[row][column] = keyValue;
                                }
                            }
                            break;
                        }
                        case 42:
                            r.currentType = FbxSceneReader.NodeType.Takes;
                            break;
                        // Inside Takes, nodeType is set even with skeletons off; only creating the
                        // AnimationStack and reading its properties is gated by useSkeleton.
                        case 44:
                            if (r.isType(FbxSceneReader.NodeType.Takes)) {
                                r.nodeType = node;
                                r.pendingType = FbxSceneReader.NodeType.IGNORE;
                                
                                if (r.useSkeleton) {
                                    r.animationStacks.add(new FbxSceneReader.AnimationStack());
                                    r.readNamedNodeProperties(input, offset, r.getLastAnimationStack());
                                }
                            }
                            break;
                        case 1:
                            // The first property must be an Integer or the cast throws
                            // ClassCastException. pendingFlag is true when it is below 6000; while
                            // it is true, the layer-data cases accept arrays without a matching
                            // pendingType, and cases 5 and 34 act at all.
                            r.pendingFlag = ((Integer) r.readProperty(input))
                                    .intValue() < 6000;
                            break;
                        case 16:
                            // Colour index array: taken under pendingFlag or an open
                            // LayerElementColor sub-node, only for a Model or Geometry owner, and
                            // only the first one per geometry. Later arrays are never read and are
                            // skipped with the record.
                            if (r.pendingFlag || r.pendingType == FbxSceneReader.NodeType.LayerElementColor) {
                                if (r.nodeType == FbxSceneReader.NodeType.Model
                                        || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                    FbxSceneReader.GeometryNode geometry = r.getCurrentGeometry();
                                    if (geometry.colorIndices == null) {
                                        geometry.colorIndices = r.readIntArray(input, valueCount);
                                    }
                                }
                            }
                            break;
                        case 35:
                            // pendingType becomes Shape after the properties are read. That sends
                            // the following normals, colours, UVs, indices and positions to this
                            // morph target rather than to the geometry, with the limits noted at
                            // each of those cases.
                            if (r.useSkeleton) {
                                if (r.nodeType == FbxSceneReader.NodeType.Model
                                        || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                    r.getCurrentGeometry().morphTargets.add(new FbxSceneReader.MorphTarget());
                                    r.readNamedNodeProperties(input, offset, r.getLastLayerElement());
                                    r.pendingType = FbxSceneReader.NodeType.Shape;
                                }
                            }
                            break;
                        case 19:
                            // Opens a layer sub-node. depth is the layer index from the first
                            // property, or 0 when there are none, and it keys the UV maps.
                            // Example: a first property of 1 sends the next UV array to uvSets
                            // under key 1.
                            if (valueCount > 0) {
                                r.depth = (Integer) r.readProperty(input);
                                r.pendingType = node;
                            } else {
                                r.depth = 0;
                                r.pendingType = node;
                            }
                            break;
                        case 26:
                            // Material index array, with the same gate as the colour indices; the
                            // first array per geometry wins and later ones are skipped.
                            if (r.pendingFlag || r.pendingType == FbxSceneReader.NodeType.LayerElementMaterial) {
                                if (r.nodeType == FbxSceneReader.NodeType.Model
                                        || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                    FbxSceneReader.GeometryNode geometry = r.getCurrentGeometry();
                                    if (geometry.materialIndices == null) {
                                        geometry.materialIndices = r.readIntArray(input, valueCount);
                                    }
                                }
                            }
                            break;
                        case 31:
                            // Only records which sub-node is open. depth stays at the last value
                            // case 19 stored, so these sub-nodes share its layer index.
                            r.pendingType = node;
                            break;
                        case 30:
                            if (r.pendingFlag || r.pendingType == FbxSceneReader.NodeType.LayerElementTexture) {
                                if (r.nodeType == FbxSceneReader.NodeType.Model
                                        || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                    FbxSceneReader.GeometryNode geometry = r.getCurrentGeometry();
                                    // The array is read before any check, so its bytes are always
                                    // consumed. The first one is stored. A later array of the same
                                    // length fills only slots that are still negative: stored [2,
                                    // -1, 0] and new [5, 7, 9] give [2, 7, 0]. An array of a
                                    // different length is dropped.
                                    int[] indices = r.readIntArray(input, valueCount);
                                    if (geometry.textureIndices == null) {
                                        geometry.textureIndices = indices;
                                    } else if (indices.length == geometry.textureIndices.length) {
                                        for (int i = 0; i < indices.length; ++i) {
                                            if (geometry.textureIndices[i] < 0) {
                                                geometry.textureIndices[i] = indices[i];
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 24:
                            r.pendingType = node;
                            break;
                        case 33:
                            // Smoothing group array, gated like the other layer arrays; only the
                            // first per geometry is kept.
                            if (r.pendingFlag || r.pendingType == FbxSceneReader.NodeType.LayerElementSmoothing) {
                                if (r.nodeType == FbxSceneReader.NodeType.Model
                                        || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                    FbxSceneReader.GeometryNode geometry = r.getCurrentGeometry();
                                    if (geometry.smoothGroups == null) {
                                        geometry.smoothGroups = r.readIntArray(input, valueCount);
                                    }
                                }
                            }
                            break;
                        case 27:
                            r.pendingType = node;
                            break;
                        case 14:
                            r.pendingType = node;
                            break;
                        case 25:
                            r.pendingType = node;
                            break;
                        case 18:
                            // With isReaderFbxNormals off nothing is read here, morph-target
                            // normals included, and the record is skipped whole.
                            if (r.settings.options.isReaderFbxNormals()) {
                                if (r.pendingFlag || r.pendingType == FbxSceneReader.NodeType.LayerElementNormal) {
                                    if (r.nodeType == FbxSceneReader.NodeType.Model || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                        FbxSceneReader.GeometryNode geometry = r.getCurrentGeometry();
                                        if (geometry.normals == null) {
                                            geometry.normals = r.readFloatArray(input, valueCount);
                                        }
                                    }
                                } else if (r.useSkeleton) {
                                    if (r.pendingType == FbxSceneReader.NodeType.Shape) {
                                        FbxSceneReader.MorphTarget shape = r.getLastLayerElement();
                                        if (shape.normals == null) {
                                            shape.normals = r.readFloatArray(input, valueCount);
                                        }
                                    }
                                }
                            }
                            break;
                        case 15:
                            // Colours follow the same pattern as the normals, minus the option
                            // check. The first geometry array wins, and under a Shape with
                            // pendingFlag false the values become the morph target's colorDeltas.
                            if (r.pendingFlag || r.pendingType == FbxSceneReader.NodeType.LayerElementColor) {
                                if (r.nodeType == FbxSceneReader.NodeType.Model
                                        || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                    FbxSceneReader.GeometryNode geometry = r.getCurrentGeometry();
                                    if (geometry.colors == null) {
                                        geometry.colors = r.readFloatArray(input, valueCount);
                                    }
                                }
                            } else if (r.useSkeleton) {
                                if (r.pendingType == FbxSceneReader.NodeType.Shape) {
                                    FbxSceneReader.MorphTarget shape = r.getLastLayerElement();
                                    if (shape.colorDeltas == null) {
                                        shape.colorDeltas = r.readFloatArray(input, valueCount);
                                    }
                                }
                            }
                            break;
                        case 23:
                            // UV index arrays are kept per depth; a second array for a depth
                            // already present is skipped unread.
                            if (r.pendingFlag || r.pendingType == FbxSceneReader.NodeType.LayerElementUV) {
                                if (r.nodeType == FbxSceneReader.NodeType.Model
                                        || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                    FbxSceneReader.GeometryNode geometry = r.getCurrentGeometry();
                                    if (!geometry.uvIndexSets.containsKey(r.depth)) {
                                        geometry.uvIndexSets.put(r.depth, r.readIntArray(input, valueCount));
                                    }
                                }
                            }
                            break;
                        case 32:
                            r.pendingType = node;
                            break;
                        case 17:
                            r.pendingType = node;
                            break;
                        case 12:
                        case 13:
                            if (r.nodeType != FbxSceneReader.NodeType.Model) {
                                FbxSceneReader.NodeType geometryType = FbxSceneReader.NodeType.Geometry;
                            }
                            break;
                        case 22:
                        // Both node names store UV coordinates per depth, either on the geometry
                        // or, under a Shape with pendingFlag false, on the morph target; in either
                        // map the first array per depth is kept.
                        case 21:
                            if (r.pendingFlag || r.pendingType == FbxSceneReader.NodeType.LayerElementUV) {
                                FbxSceneReader.GeometryNode geometry;
                                if (r.nodeType == FbxSceneReader.NodeType.Model
                                        || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                    geometry = r.getCurrentGeometry();
                                    if (!geometry.uvSets.containsKey(r.depth)) {
                                        geometry.uvSets.put(r.depth, r.readFloatArray(input, valueCount));
                                    }
                                }
                            } else if (r.useSkeleton) {
                                if (r.pendingType == FbxSceneReader.NodeType.Shape) {
                                    FbxSceneReader.MorphTarget shape = r.getLastLayerElement();
                                    if (!shape.uvLayers.containsKey(r.depth)) {
                                        shape.uvLayers.put(r.depth, r.readFloatArray(input, valueCount));
                                    }
                                }
                            }
                            break;
                        case 20:
                            // Stores the first property as the layer name for the current depth;
                            // the cast fails if it is not a String.
                            if (r.pendingFlag || r.pendingType == FbxSceneReader.NodeType.LayerElementUV) {
                                if (r.nodeType == FbxSceneReader.NodeType.Model
                                        || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                    FbxSceneReader.GeometryNode geometry = r.getCurrentGeometry();
                                    if (!geometry.layerNames.containsKey(r.depth)) {
                                        geometry.layerNames.put(r.depth, (String) r.readProperty(input));
                                    }
                                }
                            }
                            break;
                        case 11:
                            // Polygon vertex indices are not gated by pendingFlag or pendingType,
                            // only by the owner type; the first array per geometry is kept.
                            if (r.nodeType == FbxSceneReader.NodeType.Model
                                    || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                FbxSceneReader.GeometryNode geometry = r.getCurrentGeometry();
                                if (geometry.vertexIndices == null) {
                                    geometry.vertexIndices = r.readIntArray(input, valueCount);
                                }
                            }
                            break;
                        case 46:
                            // Sets the newest binding's value, narrowed from double to float, and
                            // only when the newest channel holds that binding; otherwise the
                            // property is left for the record skip.
                            if (r.nodeType == FbxSceneReader.NodeType.Take) {
                                if (r.useSkeleton) {
                                    FbxSceneReader.CurveBinding keyValue = null;
                                    if ((keyValue = r.getLastKeyValue()) != null) {
                                        if (r.getLastAnimationChannel().containsBinding(keyValue)) {
                                            keyValue.value = (float) ((Double) r.readProperty(input)).doubleValue();
                                        }
                                    }
                                }
                            }
                            break;
                        case 58:
                        case 59:
                            // Both connection node names are handled here, but only inside
                            // Connections. The first property is dropped, the next two are source
                            // and destination, and a fourth property, when valueCount exceeds 3,
                            // names the target property.
                            if (r.isType(FbxSceneReader.NodeType.Connections)) {
                                r.nodeType = node;
                                r.pendingType = FbxSceneReader.NodeType.IGNORE;
                                
                                FbxSceneReader.Connection connection;
                                if (r.nodeType == FbxSceneReader.NodeType.Connect) {
                                    r.readProperty(input);
                                    String from = (String) r.readProperty(input);
                                    String to = (String) r.readProperty(input);
                                    String property = valueCount > 3 ? (String) r.readProperty(input)
                                            : null;
                                    connection = new FbxSceneReader.Connection(from, to, property);
                                } else if (r.nodeType == FbxSceneReader.NodeType.C) {
                                    r.readProperty(input);
                                    // Numeric ids are turned into decimal text, so every
                                    // Connection holds string ids. Example: ids 42 and 7 give
                                    // Connection("42", "7", null) when there are only three
                                    // properties.
                                    String from = ((Long) r.readProperty(input)).toString();
                                    String to = ((Long) r.readProperty(input)).toString();
                                    String property = valueCount > 3 ? (String) r.readProperty(input)
                                            : null;
                                    connection = new FbxSceneReader.Connection(from, to, property);
                                } else {
                                    connection = null;
                                }
                                
                                if (connection != null) {
                                    r.connections.add(connection);
                                }
                            }
                            break;
                        case 64:
                            if (r.useSkeleton) {
                                // Key times and values overwrite any earlier array on the newest
                                // CurveData, unlike the geometry arrays, which keep the first one.
                                r.getLastCurveData().keyTimes = r.readLongArray(input, valueCount);
                            }
                            break;
                        case 39:
                            if (r.useSkeleton) {
                                // Weights overwrite the newest skin cluster's array, with no check
                                // that it lines up with the cluster's vertex indexes.
                                r.getLastSkinCluster().weights = r.readFloatArray(input, valueCount);
                            }
                            break;
                        case 65:
                            if (r.useSkeleton) {
                                r.getLastCurveData().keyValues = r.readFloatArray(input, valueCount);
                            }
                            break;
                        case 48:
                            // Reads the key list of the newest binding, which needs the keyCount
                            // set by case 47 first. The count is checked against the bytes left in
                            // the record, then each key is read as a long time and a double value
                            // narrowed to float.
                            if (r.nodeType == FbxSceneReader.NodeType.Take) {
                                if (r.useSkeleton) {
                                    FbxSceneReader.CurveBinding keyValue = null;
                                    if ((keyValue = r.getLastKeyValue()) != null) {
                                        if (r.getLastAnimationChannel().containsBinding(keyValue)) {
                                            int keyCount;
                                            FbxSceneReader.CurveData curveData = new FbxSceneReader.CurveData();
                                            curveData.keyTimes = new long[keyCount = checkCount(keyValue.keyCount, offset - r.bytesRead)];
                                            curveData.keyValues = new float[keyCount];
                                            keyValue.curve = curveData;
                                            // The loop also stops once bytesRead reaches the
                                            // record end. Example: keyCount 3 but data for only
                                            // two keys leaves the third time and value at 0.
                                            for (int i = 0; offset > r.bytesRead && i < keyCount; ++i) {
                                                Long long1 = r.readNextLong(input);
                                                Double double1 = (Double) r.readProperty(input);
                                                curveData.keyTimes[i] = long1.longValue();
                                                curveData.keyValues[i] = double1.floatValue();
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 60:
                            // Sets nodeType in any section and regardless of useSkeleton; only the
                            // AnimationLayer creation is gated.
                            r.nodeType = node;
                            r.pendingType = FbxSceneReader.NodeType.IGNORE;
                            
                            if (r.useSkeleton) {
                                r.animationLayers.add(new FbxSceneReader.AnimationLayer());
                                r.readNamedNodeProperties(input, offset, (FbxSceneReader.AnimationLayer) r.animationLayers
                                        .get(r.animationLayers.size() - 1));
                            }
                            break;
                        case 40:
                            if (r.useSkeleton) {
                                // The bind matrices are read from this record's properties into
                                // the newest skin cluster, replacing any earlier value.
                                r.getLastSkinCluster().transformMatrix = r.readMatrix4x4(input, valueCount);
                            }
                            break;
                        case 62:
                            // As with the curve nodes, nodeType moves here even with skeletons
                            // off, so data records after it no longer match the previous owner.
                            r.nodeType = node;
                            r.pendingType = FbxSceneReader.NodeType.IGNORE;
                            
                            if (r.useSkeleton) {
                                r.curveChannels.add(new FbxSceneReader.CurveChannel());
                                r.readNamedNodeProperties(input, offset, (FbxSceneReader.CurveChannel) r.curveChannels
                                        .get(r.curveChannels.size() - 1));
                            }
                            break;
                        case 41:
                            if (r.useSkeleton) {
                                r.getLastSkinCluster().transformLink = r.readMatrix4x4(input, valueCount);
                            }
                            break;
                        case 63:
                            // The CurveData opened here is the target for the key-time and
                            // key-value arrays that follow.
                            r.nodeType = node;
                            r.pendingType = FbxSceneReader.NodeType.IGNORE;
                            
                            if (r.useSkeleton) {
                                r.curveData.add(new FbxSceneReader.CurveData());
                                r.readNamedNodeProperties(input, offset, r.getLastCurveData());
                            }
                            break;
                        case 47:
                            if (r.nodeType == FbxSceneReader.NodeType.Take) {
                                if (r.useSkeleton) {
                                    FbxSceneReader.CurveBinding keyValue = null;
                                    if ((keyValue = r.getLastKeyValue()) != null) {
                                        if (r.getLastAnimationChannel().containsBinding(keyValue)) {
                                            // Stores the number of keys that case 48 sizes its
                                            // arrays from; the property must be an Integer.
                                            keyValue.keyCount = (Integer) r.readProperty(input);
                                        }
                                    }
                                }
                            }
                            break;
                        case 38:
                            if (r.useSkeleton) {
                                // One node name serves two owners. Under a Deformer or SubDeformer
                                // it gives the skin cluster's vertex indexes; under a Model or
                                // Geometry with a Shape open it gives the morph target's indices,
                                // and otherwise it is skipped.
                                if (r.nodeType == FbxSceneReader.NodeType.Deformer
                                        || r.nodeType == FbxSceneReader.NodeType.SubDeformer) {
                                    r.getLastSkinCluster().vertexIndexes = r.readIntArray(input, valueCount);
                                } else if (r.nodeType == FbxSceneReader.NodeType.Model
                                        || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                    if (r.pendingType == FbxSceneReader.NodeType.Shape) {
                                        r.getLastLayerElement().indices = r.readIntArray(input, valueCount);
                                    }
                                }
                            }
                            break;
                        case 36:
                        case 37:
                            // Both node names open a SkinCluster, which cases 38 to 41 fill;
                            // nodeType moves even with skeletons off.
                            r.nodeType = node;
                            r.pendingType = FbxSceneReader.NodeType.IGNORE;
                            
                            if (r.useSkeleton) {
                                r.skinClusters.add(new FbxSceneReader.SkinCluster());
                                r.readNamedNodeProperties(input, offset, r.getLastSkinCluster());
                            }
                            break;
                        case 55:
                            // The relative filename goes to a TextureMap or to an EmbeddedTexture
                            // depending on which owner is open.
                            if (r.nodeType == FbxSceneReader.NodeType.Texture) {
                                r.getLastTextureMap().relativeFilename = (String) r.readProperty(input);
                            } else if (r.nodeType == FbxSceneReader.NodeType.Video) {
                                r.getLastEmbeddedTexture().relativeFilename = (String) r.readProperty(input);
                            }
                            break;
                        case 53:
                            // Texture owners use this node name for their filename, and case 54
                            // does the same for Video owners.
                            if (r.nodeType == FbxSceneReader.NodeType.Texture) {
                                r.getLastTextureMap().filename = (String) r.readProperty(input);
                            }
                            break;
                        case 54:
                            if (r.nodeType == FbxSceneReader.NodeType.Video) {
                                r.getLastEmbeddedTexture().filename = (String) r.readProperty(input);
                            }
                            break;
                        case 34:
                            // Needs pendingFlag and a Model owner. checkCount runs before the
                            // array is built, so a valueCount larger than the bytes left throws
                            // IOException instead of allocating. Each name becomes a Connection
                            // from that name to the model's name with no property, so two names
                            // give two connections.
                            if (r.pendingFlag) {
                                if (r.nodeType == FbxSceneReader.NodeType.Model) {
                                    FbxSceneReader.ModelNode modelNode = r.getLastModelNode();
                                    String[] names = new String[checkCount(valueCount, offset - r.bytesRead)];
                                    for (int i = 0; i < valueCount; ++i) {
                                        names[i] = (String) r.readProperty(input);
                                    }
                                    
                                    for (String name : names) {
                                        FbxSceneReader.Connection connection = new FbxSceneReader.Connection(name,
                                                modelNode.getName(), (String) null);
                                        
                                        r.connections.add(connection);
                                    }
                                }
                            }
                            break;
                        case 10:
                            if (r.nodeType == FbxSceneReader.NodeType.Model
                                    || r.nodeType == FbxSceneReader.NodeType.Geometry) {
                                // Validates the count up front against the bytes left in the
                                // record, even though some branches read the whole array in one
                                // call.
                                checkCount(valueCount, offset - r.bytesRead);
                                boolean highAccuracy = r.settings.options.isReaderFbxHighAccuracyDoubleConversion();
                                // Under a Shape the values go to the morph target as doubles, and
                                // the early break keeps the geometry's own positions untouched.
                                // pendingType returns to IGNORE even when the target already had
                                // positions and nothing was read.
                                if (r.useSkeleton && r.pendingType == FbxSceneReader.NodeType.Shape) {
                                    if (r.getLastLayerElement().positions == null) {
                                        FbxSceneReader.MorphTarget shape = r.getLastLayerElement();
                                        double[] values;
                                        if (valueCount != 0) {
                                            Object value;
                                            // When the first property is a single Double, the
                                            // values are inline: each later one is preceded by one
                                            // byte that is read and dropped before readDouble.
                                            if ((value = r.readProperty(input)) instanceof Double) {
                                                values = new double[valueCount];
                                                values[0] = (Double) value;
                                                for (int i = 1; i < valueCount; ++i) {
                                                    r.readByte(input);
                                                    values[i] = r.readDouble(input);
                                                }
                                            } else if (value instanceof float[]) {
                                                float[] floats = (float[]) value;
                                                values = new double[floats.length];
                                                for (int i = 0; i < floats.length; ++i) {
                                                    values[i] = floats[i];
                                                }
                                            } else if (value instanceof double[]) {
                                                values = (double[]) value;
                                            } else {
                                                values = null;
                                            }
                                        } else {
                                            values = null;
                                        }
                                        shape.positions = values;
                                    }
                                    
                                    r.pendingType = FbxSceneReader.NodeType.IGNORE;
                                    break;
                                }
                                
                                FbxSceneReader.GeometryNode geometry = r.getCurrentGeometry();
                                
                                // Only the first positions array per geometry is kept; a repeat is
                                // skipped unread in both accuracy modes.
                                if (geometry.positions == null) {
                                    if (highAccuracy) {
                                        // vertices are kept relative to vertexOrigin to limit float precision loss
                                        Vec3 vecA = geometry.pivot;
                                        int arrLength = valueCount;
                                        
                                        float[] arr;
                                        if (arrLength != 0) {
                                            Object value;
                                            if ((value = r.readProperty(input)) instanceof Double) {
                                                arr = new float[arrLength];
                                                
                                                double doubleA = (Double) value;
                                                vecA.setX((float) doubleA);
                                                arr[0] = (float) (doubleA - vecA.x);
                                                
                                                // Example: doubles 1000.5, 2000.25, 3.0, 1001.0,
                                                // 2000.0, 4.0 give pivot (1000.5, 2000.25, 3.0) and
                                                // stored values 0, 0, 0, 0.5, -0.25, 1.0.
                                                for (int i = 1; i < arrLength; ++i) {
                                                    r.readByte(input);
                                                    double doubleB = r.readDouble(input);
                                                    // Pivot components are set as they arrive, so
                                                    // vecA.get(i % 3) is always filled before it is
                                                    // subtracted: i = 1 and 2 set y and z, and from i =
                                                    // 3 onward the pivot is fixed.
                                                    if (i < 3) {
                                                        vecA.set(i, (float) doubleB);
                                                    }
                                                    
                                                    arr[i] = (float) (doubleB - vecA.get(i % 3));
                                                }
                                            } else if (value instanceof float[]) {
                                                // A float array is kept as it is and the pivot is
                                                // zeroed, so no offset applies to it.
                                                vecA.setZero();
                                                arr = (float[]) value;
                                            } else if (value instanceof double[]) {
                                                double[] sourceArr = (double[]) value;
                                                
                                                float[] target = arr = new float[sourceArr.length];
                                                if (target.length != 0) {
                                                    // A double array takes its first three entries as
                                                    // the pivot in one step and then subtracts by
                                                    // component, as in the inline case.
                                                    vecA.set((float) sourceArr[0], (float) sourceArr[1], (float) sourceArr[2]);
                                                    
                                                    for (int i = 0; i < sourceArr.length; ++i) {
                                                        target[i] = (float) (sourceArr[i] - vecA.get(i % 3));
                                                    }
                                                }
                                            } else {
                                                arr = null;
                                            }
                                        } else {
                                            arr = null;
                                        }
                                        
                                        geometry.positions = arr;
                                    } else {
                                        // Without high accuracy the values are read straight into
                                        // floats and the pivot is not touched.
                                        geometry.positions = r.readFloatArray(input, valueCount);
                                    }
                                }
                            }
                            break;
                        case 5:
                            // Reopens the Objects section only while pendingFlag is set; otherwise
                            // the record is skipped with no state change.
                            if (r.pendingFlag) {
                                r.currentType = FbxSceneReader.NodeType.Objects;
                            }
                            break;
                        case 3:
                            // Opens a NodeAttribute in Objects; case 7 later sets its type while
                            // nodeType stays on it.
                            if (r.isType(FbxSceneReader.NodeType.Objects)) {
                                r.nodeType = node;
                                r.pendingType = FbxSceneReader.NodeType.IGNORE;
                                
                                r.nodeAttributes.add(new FbxSceneReader.NodeAttribute());
                                r.readNamedNodeProperties(input, offset, r.getLastNodeAttribute());
                            }
                            break;
                        case 7:
                            // The first property, a String, becomes the type of the newest
                            // ModelNode or NodeAttribute, whichever owner is open.
                            if (r.nodeType == FbxSceneReader.NodeType.Model) {
                                r.getLastModelNode().type = (String) r.readProperty(input);
                            } else if (r.nodeType == FbxSceneReader.NodeType.NodeAttribute) {
                                r.getLastNodeAttribute().type = (String) r.readProperty(input);
                            }
                            break;
                        case 8:
                        case 9:
                            // Property records: the first property is the name, mapped to
                            // PropertyType. Records with fewer than two properties or an IGNORE
                            // type are skipped whole.
                            if (valueCount > 1) {
                                FbxSceneReader.PropertyType property;
                                if ((property = FbxSceneReader.PropertyType
                                        .fromString((String) r.readProperty(input))) != FbxSceneReader.PropertyType.IGNORE) {
                                    // This reuses nodeTypeSwitchTable on the current owner, so 6,
                                    // 49 and 51 here are the same table values whose outer cases
                                    // created a ModelNode, MaterialNode and TextureMap.
                                    switch (FbxSceneReader.nodeTypeSwitchTable()[r.nodeType.ordinal()]) {
                                    case 6: {
                                        FbxSceneReader.ModelNode modelNode = r.getLastModelNode();
                                        switch (FbxSceneReader.propertyTypeSwitchTable()[property.ordinal()]) {
                                        // localTransform.values holds three triples, at 0-2, 3-5
                                        // and 6-8, filled by property cases 1, 2 and 3;
                                        // geometricTransform uses the same layout for cases 10 to
                                        // 12.
                                        case 1: {
                                            Vec3 vec3 = r.readVec3(input);
                                            modelNode.localTransform.values[0] = vec3.x;
                                            modelNode.localTransform.values[1] = vec3.y;
                                            modelNode.localTransform.values[2] = vec3.z;
                                            break;
                                        }
                                        case 2: {
                                            Vec3 vec3 = r.readVec3(input);
                                            modelNode.localTransform.values[3] = vec3.x;
                                            modelNode.localTransform.values[4] = vec3.y;
                                            modelNode.localTransform.values[5] = vec3.z;
                                            break;
                                        }
                                        case 3: {
                                            Vec3 vec3 = r.readVec3(input);
                                            modelNode.localTransform.values[6] = vec3.x;
                                            modelNode.localTransform.values[7] = vec3.y;
                                            modelNode.localTransform.values[8] = vec3.z;
                                            break;
                                        }
                                        case 4: {
                                            Vec3 vec3 = r.readVec3(input);
                                            modelNode.localTransform.rotationOffset = vec3;
                                            break;
                                        }
                                        case 5: {
                                            Vec3 vec3 = r.readVec3(input);
                                            modelNode.localTransform.rotationPivot = vec3;
                                            break;
                                        }
                                        case 6: {
                                            Vec3 vec3 = r.readVec3(input);
                                            modelNode.localTransform.scalingOffset = vec3;
                                            break;
                                        }
                                        case 7: {
                                            Vec3 vec3 = r.readVec3(input);
                                            modelNode.localTransform.scalingPivot = vec3;
                                            break;
                                        }
                                        case 8: {
                                            Vec3 vec3 = r.readVec3(input);
                                            // A zero vector is stored as null, so an all-zero pre-
                                            // or post-rotation leaves the field unset rather than
                                            // holding zeros.
                                            modelNode.localTransform.preRotation = vec3.isZeroVector() ? null : vec3;
                                            break;
                                        }
                                        case 9: {
                                            Vec3 vec3 = r.readVec3(input);
                                            modelNode.localTransform.postRotation = vec3.isZeroVector() ? null : vec3;
                                            break;
                                        }
                                        case 10: {
                                            Vec3 vec3 = r.readVec3(input);
                                            modelNode.geometricTransform.values[0] = vec3.x;
                                            modelNode.geometricTransform.values[1] = vec3.y;
                                            modelNode.geometricTransform.values[2] = vec3.z;
                                            break;
                                        }
                                        case 11: {
                                            Vec3 vec3 = r.readVec3(input);
                                            modelNode.geometricTransform.values[3] = vec3.x;
                                            modelNode.geometricTransform.values[4] = vec3.y;
                                            modelNode.geometricTransform.values[5] = vec3.z;
                                            // flag records which of the two property node names
                                            // carried this value: it is true only when it came
                                            // from P.
                                            modelNode.geometricTransform.flag = node == FbxSceneReader.NodeType.P;
                                            break;
                                        }
                                        case 12: {
                                            Vec3 vec3 = r.readVec3(input);
                                            modelNode.geometricTransform.values[6] = vec3.x;
                                            modelNode.geometricTransform.values[7] = vec3.y;
                                            modelNode.geometricTransform.values[8] = vec3.z;
                                            break;
                                        }
                                        default:
                                            break;
                                        }
                                        break;
                                    }
                                    case 49: {
                                        FbxSceneReader.MaterialNode material = r.getLastMaterial();
                                        switch (FbxSceneReader.propertyTypeSwitchTable()[property.ordinal()]) {
                                        // Scalar properties read one float and colour properties a
                                        // colour triple; property types not listed read nothing
                                        // and are skipped with the record.
                                        case 17:
                                            material.shininess = r.readNextFloat(input);
                                            break;
                                        case 13:
                                            material.emissive = r.readColor3(input);
                                            break;
                                        case 18:
                                            material.opacity = r.readNextFloat(input);
                                            break;
                                        case 15:
                                            material.diffuse = r.readColor3(input);
                                            break;
                                        case 20:
                                            material.ambientFactor = r.readNextFloat(input);
                                            break;
                                        case 16:
                                            material.specular = r.readColor3(input);
                                            break;
                                        case 21:
                                            material.diffuseFactor = r.readNextFloat(input);
                                            break;
                                        case 19:
                                            material.emissiveFactor = r.readNextFloat(input);
                                            break;
                                        case 22:
                                            material.specularFactor = r.readNextFloat(input);
                                            break;
                                        case 14:
                                            material.ambient = r.readColor3(input);
                                            break;
                                        default:
                                            break;
                                        }
                                        break;
                                    }
                                    case 51:
                                        r.getLastTextureMap();
                                        switch (FbxSceneReader.propertyTypeSwitchTable()[property.ordinal()]) {
                                        case 23:
                                            // Reads and drops valueCount - 2 properties and then
                                            // one more, which covers every property after the
                                            // name; for valueCount 4 that is three reads.
                                            for (int count = 0; count < valueCount - 2; ++count) {
                                                r.readProperty(input);
                                            }
                                            
                                            r.readProperty(input);
                                            break;
                                        default:
                                            break;
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                        }
                        
                        // Any bytes the handler did not read up to nodeEnd are skipped and
                        // counted, so the next pass starts at the following header. If a handler
                        // read past nodeEnd, nothing is rewound.
                        if (nodeEnd > context.bytesRead) {
                            int skipCount = nodeEnd - context.bytesRead;
                            byteStream.skip(skipCount);
                            context.bytesRead += skipCount;
                        }
                    }
                    
                    statusWord = 1;
                } else {
                    statusWord = 0;
                }
                
                // statusWord is 1 after any record and moves on to the next one; 0 comes only from
                // an end-of-data header and leaves the loop.
                if (statusWord != 0) {
                    continue;
                }
                
                break;
            }
        } finally {
            // Closes the stream on both normal and exceptional exit from the record loop.
            byteStream.close();
        }
        
        // Runs only after the loop ended normally: buildScene gets the model along with everything
        // gathered on the context, then settings.postProcess sees the built model.
        context.buildScene(model);
        settings.postProcess(model);
    
    }
    
    /**
     * Chooses this reader by extension alone, ignoring case, so "FBX" and "fbx" both match; a null
     * extension gives false.
     */
    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "fbx".equalsIgnoreCase(settings.getFormatExtension());
    }
    
    /**
     * Rejects a negative count or one above the bytes left in the current record before callers
     * size arrays from it. Example: count 1000 with 40 bytes left throws IOException, while count
     * 40 passes and is returned unchanged; case 10 ignores the result and uses the call only as a
     * guard.
     */
    private static int checkCount(int count, int remainingBytes) throws IOException {
        if (count < 0 || count > remainingBytes) {
            throw new IOException("Invalid element count in FBX node: " + count);
        }
        return count;
    }

}
