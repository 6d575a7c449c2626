package app.render;

import com.ixledex.drawing.AbstractShape;
import com.ixledex.drawing.Arc;
import com.ixledex.drawing.Circle;
import com.ixledex.drawing.Drawing;
import com.ixledex.drawing.Ellipse;
import com.ixledex.drawing.LineStrip;
import com.ixledex.drawing.Lines;
import com.ixledex.drawing.Points;
import com.ixledex.drawing.ShapeGroup;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * <p>
 * Imports Autocad DXF files into a drawing.
 * </p>
 * 
 */
public final class DxfImporter {
    public DxfRoot root;
    public Color4[] palette;

    private static int readCount(DxfReader reader, int stride) throws IOException {
        int count = reader.readInt();
        if (count < 0 || count > Integer.MAX_VALUE / stride) {
            throw new IOException(new StringBuilder("Invalid DXF element count:").append(count).toString());
        }
        return count;
    }

    public final void importDrawing(Drawing drawing) {
        Entity entities = this.root.findSection("SECTION", "ENTITIES");
        Entity blocks = this.root.findSection("SECTION", "BLOCKS");

        Entity entity;
        Array shapeGroups;

        ShapeGroup shapeGroup;
        Iterator it = entities.children.iterator();
        while (true) {
            if (!it.hasNext()) {
                return;
            }
            entity = (Entity) it.next();
            if (entity.visible) {
                shapeGroups = new Array();
                if (entity instanceof InsertEntity) {
                    addInsert(blocks, (InsertEntity) entity, null, shapeGroups);
                } else {
                    shapeGroup = new ShapeGroup();
                    shapeGroups.add(shapeGroup);
                    ShapeGroup entityShapeGroup = entity.toShapes(shapeGroup, this.root, null, this.palette);
                    if (entityShapeGroup != shapeGroup) {
                        shapeGroups.add(entityShapeGroup);
                    }
                }
                for (Object obj : shapeGroups) {
                    ShapeGroup currentGroup = (ShapeGroup) obj;
                    if (currentGroup.getNumShapes() > 0) {
                        drawing.addGroup(currentGroup);
                    }
                }
            }
        }
    }

    // Adds the group of an inserted block, placed by the insert and, for a block inside another
    // block, by the enclosing block's transform, then the groups of what the block holds.
    private void addInsert(Entity blocks, InsertEntity insertEntity, Transform parentTransform, Array shapeGroups) {
        ShapeGroup shapeGroup = new ShapeGroup(insertEntity.blockName);
        Transform transform = new Transform();
        transform.setPosition(insertEntity.position);
        transform.setScale(insertEntity.scale);
        if (insertEntity.rotation != 0.0f) {
            transform.setRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, MathFunc.toRadians(insertEntity.rotation)));
        }
        if (parentTransform != null) {
            transform.multiply(parentTransform, transform);
        }
        shapeGroup.setTransform(transform.isIdentity() ? null : transform);
        shapeGroups.add(shapeGroup);
        Iterator it = blocks.findSection("BLOCK", insertEntity.blockName).children.iterator();
        while (it.hasNext()) {
            Entity blockEntity = (Entity) it.next();
            if (blockEntity.visible && blockEntity instanceof InsertEntity) {
                addInsert(blocks, (InsertEntity) blockEntity, shapeGroup.getTransform(), shapeGroups);
            } else if (blockEntity.visible) {
                ShapeGroup blockShapeGroup = blockEntity.toShapes(shapeGroup, this.root, insertEntity, this.palette);
                if (blockShapeGroup != shapeGroup) {
                    shapeGroups.add(blockShapeGroup);
                }
            }
        }
    }

    static final class ArcEntity extends CircleEntity {
        private float startAngle;
        private float endAngle;

        private ArcEntity() {
            this.startAngle = 0.0f;
            this.endAngle = 360.0f;
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 50:
                this.startAngle = reader.readFloat();
                return;
            case 51:
                this.endAngle = reader.readFloat();
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }

        @Override
        public final ShapeGroup toShapes(ShapeGroup shapeGroup, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            Arc arc = new Arc(this.center, this.radius, MathFunc.toRadians(this.startAngle), MathFunc.toRadians(this.endAngle));
            return super.addShape(shapeGroup, arc, dxf, insertEntity, colorTable);
        }
    }

    static class CircleEntity extends ShapeEntity {
        public final Vec3 center;
        public float radius;

        private CircleEntity() {
            this.center = new Vec3();
        }

        @Override
        public void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 10:
                this.center.x = reader.readFloat();
                return;
            case 20:
                this.center.y = reader.readFloat();
                return;
            case 30:
                this.center.z = reader.readFloat();
                return;
            case 40:
                this.radius = reader.readFloat();
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }

        @Override
        public ShapeGroup toShapes(ShapeGroup shapeGroup, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            return super.addShape(shapeGroup, new Circle(this.center, this.radius), dxf, insertEntity, colorTable);
        }
    }

    public static final class DxfReader {
        final Charset charset;
        ByteInputStream binaryInput;
        BufferedReader textReader;
        boolean binary;
        boolean first;
        int groupCode;
        private int intValue;
        private float floatValue;
        private String stringValue;
        boolean eof;
        final InputStream input;

        public DxfReader(InputStream input) {
            this.charset = Charset.forName("windows-1252");
            this.input = input;
            this.first = true;
        }

        final void advance() throws IOException {
            if (inRange(290, 299)) {
                if (this.binary) {
                    this.binaryInput.readByte();
                } else {
                    ParserUtils.parseInt(this.textReader.readLine().trim());
                }
            } else if (inRange(60, 79) || inRange(170, 179) || inRange(270, 289) || inRange(370, 389)
                || inRange(400, 409) || inRange(1060, 1070)) {
                if (this.binary) {
                    this.intValue = (short) this.binaryInput.readShort();
                    return;
                }
                this.intValue = ParserUtils.parseInt(this.textReader.readLine().trim());
            } else if (inRange(90, 99) || inRange(420, 429) || inRange(440, 449) || inRange(1071, 1071)
                || inRange(450, 459)) {
                if (this.binary) {
                    this.intValue = this.binaryInput.readInt();
                    return;
                }
                this.intValue = ParserUtils.parseInt(this.textReader.readLine().trim());
            } else if (inRange(160, 169)) {
                if (this.binary) {
                    this.binaryInput.readLong();
                    return;
                }
                ParserUtils.parseLong(this.textReader.readLine().trim());
            } else if (inRange(10, 59) || inRange(110, 149) || inRange(210, 239) || inRange(460, 469)
                || inRange(1010, 1059)) {
                if (this.binary) {
                    this.floatValue = (float) this.binaryInput.readDouble();
                    return;
                }
                this.floatValue = (float) ParserUtils.parseDouble(this.textReader.readLine().trim());
            } else if (inRange(0, 9) || inRange(100, 102) || inRange(105, 105) || inRange(300, 309) || inRange(320, 369) || inRange(390, 399) || inRange(410, 419) || inRange(430, 439) || inRange(470, 481) || inRange(999, 1003) || inRange(1005, 1009)) {
                if (this.binary) {
                    this.stringValue = this.binaryInput.readStringNullTerminatedVarLength(2050, this.charset);
                    return;
                }
                this.stringValue = this.textReader.readLine().trim();
            } else if (inRange(310, 319) || inRange(1004, 1004)) {
                if (this.binary) {
                    int len = this.binaryInput.readByte();
                    this.stringValue = this.binaryInput.readString(len);
                    return;
                }
                this.stringValue = this.textReader.readLine().trim();
            } else if (this.binary) {
                throw new UnsupportedOperationException(new StringBuilder("Dxf code not supported:")
                    .append(this.groupCode).toString());
            } else {
                this.textReader.readLine();
            }
        }

        public final int readInt() throws IOException {
            advance();
            return this.intValue;
        }

        public final float readFloat() throws IOException {
            advance();
            return this.floatValue;
        }

        public final String readString() throws IOException {
            advance();
            return this.stringValue;
        }

        private final boolean inRange(int min, int max) {
            if (this.groupCode < min || this.groupCode > max) {
                return false;
            }
            return true;
        }
    }

    static class ShapeEntity extends Entity {
        private ShapeEntity() {}

        public final ShapeGroup addShape(ShapeGroup shapeGroup, AbstractShape shape, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            Color4 color = null;
            String layer = this.layer;
            // Only a block entity on layer 0 takes the layer of the insert; one on a named layer
            // keeps its own.
            if (insertEntity != null && (layer == null || layer.equals("0"))) {
                layer = insertEntity.layer;
            }
            if (this.colorIndex == 0 && insertEntity != null) {
                color = insertEntity.resolveColor(dxf, colorTable);
            } else if (this.colorIndex > 0 && this.colorIndex <= 255) {
                color = colorTable[this.colorIndex];
            } else if (this.colorIndex == 256 && layer != null) {
                LayerEntity layerEntity = null;
                Array<LayerEntity> layers = dxf.findSection("SECTION", "TABLES").findSection("TABLE", "LAYER").getChildren(LayerEntity.class);
                Iterator it = layers.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    LayerEntity layerEntity2 = (LayerEntity) it.next();
                    if (layer.equals(layerEntity2.name)) {
                        layerEntity = layerEntity2;
                        break;
                    }
                }
                if (layerEntity != null) {
                    color = layerEntity.resolveColor(dxf, colorTable);
                }
            }
            if (this.visible && color != null) {
                shape.setColor(color);
                shapeGroup.addShape(shape);
            }
            return shapeGroup;
        }
    }

    static final class EllipseEntity extends ShapeEntity {
        private Vec3 center;
        private Vec3 majorAxisEnd;
        private float ratio;
        private float startAngle;
        private float endAngle;

        private EllipseEntity() {
            this.center = new Vec3();
            this.majorAxisEnd = new Vec3();
            this.startAngle = 0.0f;
            this.endAngle = 360.0f;
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 10:
                this.center.x = reader.readFloat();
                return;
            case 11:
                this.majorAxisEnd.x = reader.readFloat();
                return;
            case 20:
                this.center.y = reader.readFloat();
                return;
            case 21:
                this.majorAxisEnd.y = reader.readFloat();
                return;
            case 30:
                this.center.z = reader.readFloat();
                return;
            case 31:
                this.majorAxisEnd.z = reader.readFloat();
                return;
            case 40:
                this.ratio = reader.readFloat();
                return;
            case 41:
                this.startAngle = reader.readFloat();
                return;
            case 42:
                this.endAngle = reader.readFloat();
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }

        @Override
        public final ShapeGroup toShapes(ShapeGroup shapeGroup, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            float a = this.majorAxisEnd.magnitude();
            float b = this.ratio * a;
            float angle = Vec3.AXIS_X.angleOriented(this.majorAxisEnd, Vec3.AXIS_Z);
            Vec3 ellipseCenter = this.center;
            if (angle != 0.0f) {
                ShapeGroup newShapeGroup = new ShapeGroup();
                Transform transform = new Transform();
                transform.setPosition(this.center);
                transform.setRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, angle));
                if (shapeGroup.getTransform() != null) {
                    transform.multiply(shapeGroup.getTransform(), transform);
                }
                newShapeGroup.setTransform(transform);
                shapeGroup = newShapeGroup;
                ellipseCenter = new Vec3();
            }
            return super.addShape(shapeGroup, new Ellipse(ellipseCenter, a, b, this.startAngle, this.endAngle), dxf, insertEntity, colorTable);
        }
    }

    public static class Entity {
        public final Array<Entity> children;
        public String layer;
        public boolean visible;
        public int colorIndex;
        boolean entitiesFollow;
        private boolean keepReading;
        private boolean done;
        private boolean groupPending;

        private Entity() {
            this.children = new Array();
            this.visible = true;
            this.colorIndex = 256;
            this.keepReading = true;
        }

        public final boolean readEntities(DxfReader reader) throws IOException {
            while (!reader.eof && !this.done) {
                // In text mode the first group code is read together with the probed header byte
                boolean groupCodeRead = this.groupPending;
                this.groupPending = false;
                if (reader.first) {
                    reader.first = false;
                    // The first byte tells binary DXF files from text ones
                    byte initialByte = (byte) reader.input.read();
                    if (initialByte == "AutoCAD Binary DXF\r\n\u001a\u0000".getBytes()[0]) {
                        reader.binary = true;
                    }
                    String initialChar = new String(new byte[]{initialByte}, reader.charset);
                    if (reader.binary) {
                        reader.binaryInput = new ByteInputStream(reader.input, ByteOrder.LITTLE_ENDIAN, false);
                        if (!new StringBuilder(String.valueOf(initialChar)).append(reader.binaryInput.readString(21)).toString().equals("AutoCAD Binary DXF\r\n\u001a\u0000")) {
                            throw new IOException("Invalid binary DXF header");
                        }
                    } else {
                        reader.textReader = new BufferedReader(new InputStreamReader(reader.input, reader.charset));
                    }
                    if (!reader.binary) {
                        String temp = new StringBuilder(String.valueOf(initialChar)).append(reader.textReader.readLine()).toString();
                        reader.groupCode = ParserUtils.parseInt(temp.trim());
                        groupCodeRead = true;
                    }
                }
                if (!groupCodeRead) {
                    if (reader.binary) {
                        reader.groupCode = reader.binaryInput.readShort() & 65535;
                    } else {
                        reader.groupCode = ParserUtils.parseInt(reader.textReader.readLine().trim());
                    }
                }
                parseGroup(reader);
                if (!this.keepReading) {
                    return false;
                }
            }
            return true;
        }

        public void parseGroup(DxfReader reader) throws IOException {
            Entity child;
            switch (reader.groupCode) {
            case 0:
                if (this.entitiesFollow) {
                    String s = reader.readString();
                    String type = s;
                    // Unknown types become a plain entity whose data is skipped
                    child = new Entity();
                    switch (s.hashCode()) {
                    case -2130463047:
                        if (type.equals("INSERT")) {
                            child = new InsertEntity();
                        }
                        break;
                    case -1852542948:
                        if (type.equals("SEQEND")) {
                            if (!(this instanceof DxfRoot)) {
                                child = null;
                            } else {
                                child = new Entity();
                            }
                        }
                        break;
                    case -1766611548:
                        if (type.equals("VERTEX")) {
                            child = new VertexEntity();
                        }
                        break;
                    case 2049553814:
                        if (type.equals("ENDSEC")) {
                            child = null;
                        }
                        break;
                    case 65074:
                        if (type.equals("ARC")) {
                            child = new ArcEntity();
                        }
                        break;
                    case 68828:
                        if (type.equals("EOF")) {
                            reader.eof = true;
                        }
                        break;
                    case 2571565:
                        if (type.equals("TEXT")) {
                            child = new TextEntity();
                        }
                        break;
                    case 63294573:
                        if (type.equals("BLOCK")) {
                            child = new NamedSection(type);
                        }
                        break;
                    case 72211761:
                        if (type.equals("LAYER")) {
                            child = new LayerEntity();
                        }
                        break;
                    case 73447873:
                        if (type.equals("MLINE")) {
                            child = new MlineEntity();
                        }
                        break;
                    case 73682682:
                        if (type.equals("MTEXT")) {
                            child = new MtextEntity();
                        }
                        break;
                    case 76307824:
                        if (type.equals("POINT")) {
                            child = new PointEntity();
                        }
                        break;
                    case 79578030:
                        if (type.equals("TABLE")) {
                            child = new NamedSection(type);
                        }
                        break;
                    case 959692875:
                        if (type.equals("LWPOLYLINE")) {
                            child = new LwPolylineEntity();
                        }
                        break;
                    case 1344565696:
                        if (type.equals("POLYLINE")) {
                            child = new PolylineEntity();
                        }
                        break;
                    case 2049554650:
                        if (type.equals("ENDTAB")) {
                            child = null;
                        }
                        break;
                    case 1988079824:
                        if (type.equals("CIRCLE")) {
                            child = new CircleEntity();
                        }
                        break;
                    case 2049537702:
                        if (type.equals("ENDBLK")) {
                            child = null;
                        }
                        break;
                    case 2336756:
                        if (type.equals("LINE")) {
                            child = new LineEntity();
                        }
                        break;
                    case -1606743355:
                        if (type.equals("SECTION")) {
                            child = new NamedSection(type);
                        }
                        break;
                    case -938498114:
                        if (type.equals("ELLIPSE")) {
                            child = new EllipseEntity();
                        }
                        break;
                    default:
                        break;
                    }
                    if (child == null) {
                        this.done = true;
                        return;
                    } else {
                        if (child.getClass() != Entity.class) {
                            this.children.add(child);
                        }
                        if (!child.readEntities(reader)) {
                            this.groupPending = true;
                            return;
                        }
                        return;
                    }
                }
                this.done = true;
                this.keepReading = false;
                return;
            case 8:
                this.layer = reader.readString();
                return;
            case 60:
                this.visible = reader.readInt() == 0;
                return;
            case 62:
                this.colorIndex = reader.readInt();
                return;
            case 67:
                int absentOrWorldSpace = reader.readInt();
                return;
            default:
                reader.advance();
                return;
            }
        }

        public final Entity findSection(String type, String name) {
            Iterator it = this.children.iterator();
            while (it.hasNext()) {
                Entity child = (Entity) it.next();
                if (child instanceof NamedSection) {
                    NamedSection section = (NamedSection) child;
                    if (type.equals(section.type) && name.equals(section.name)) {
                        return section;
                    }
                }
            }
            return null;
        }

        public final <T extends Entity> Array<T> getChildren(Class<T> type) {
            Array<T> result = new Array();
            Iterator it = this.children.iterator();
            while (it.hasNext()) {
                Entity child = (Entity) it.next();
                if (type.isAssignableFrom(child.getClass())) {
                    result.add((T) child);
                }
            }
            return result;
        }

        public final Color4 resolveColor(Entity dxf, Color4[] colorTable) {
            if (this.visible && this.colorIndex >= 0) {
                if (this.colorIndex == 256 && this.layer != null) {
                    Array<LayerEntity> layers = dxf.findSection("SECTION", "TABLES").findSection("TABLE", "LAYER").getChildren(LayerEntity.class);
                    Iterator it = layers.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        LayerEntity layer = (LayerEntity) it.next();
                        if (this.layer.equals(layer.name)) {
                            return layer.resolveColor(dxf, colorTable);
                        }
                    }
                } else {
                    return colorTable[this.colorIndex];
                }
            }
            return null;
        }

        public ShapeGroup toShapes(ShapeGroup shapeGroup, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            throw new IllegalStateException();
        }
    }

    public static class DxfRoot extends Entity {
        public DxfRoot() {
            this.entitiesFollow = true;
        }
    }

    static final class InsertEntity extends Entity {
        public String blockName;
        public Vec3 position;
        public Vec3 scale;
        public float rotation;

        private InsertEntity() {
            this.position = new Vec3();
            this.scale = new Vec3().setUnit();
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 2:
                this.blockName = reader.readString();
                return;
            case 10:
                this.position.x = reader.readFloat();
                return;
            case 20:
                this.position.y = reader.readFloat();
                return;
            case 30:
                this.position.z = reader.readFloat();
                return;
            case 41:
                this.scale.x = reader.readFloat();
                return;
            case 42:
                this.scale.y = reader.readFloat();
                return;
            case 43:
                this.scale.z = reader.readFloat();
                return;
            case 50:
                this.rotation = reader.readFloat();
                return;
            case 66:
                this.entitiesFollow = reader.readInt() == 1;
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }
    }

    static final class LayerEntity extends Entity {
        public String name;

        private LayerEntity() {}

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 2:
                this.name = reader.readString();
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }
    }

    static final class LineEntity extends ShapeEntity {
        private Vec3Array points;

        private LineEntity() {
            this.points = new Vec3Array(2);
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 10:
                this.points.setX(0, reader.readFloat());
                return;
            case 11:
                this.points.setX(1, reader.readFloat());
                return;
            case 20:
                this.points.setY(0, reader.readFloat());
                return;
            case 21:
                this.points.setY(1, reader.readFloat());
                return;
            case 30:
                this.points.setZ(0, reader.readFloat());
                return;
            case 31:
                this.points.setZ(1, reader.readFloat());
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }

        @Override
        public final ShapeGroup toShapes(ShapeGroup shapeGroup, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            return super.addShape(shapeGroup, new Lines(this.points), dxf, insertEntity, colorTable);
        }
    }

    static final class LwPolylineEntity extends ShapeEntity {
        private Vec3Array vertices;
        private float[] bulges;
        private float thickness;
        private int flags;
        private int xIndex;
        private int yIndex;
        private int zIndex;
        private int bulgeIndex;

        private LwPolylineEntity() {
            this.thickness = 0.0f;
            this.flags = 0;
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 10:
                this.vertices.setX(this.xIndex++, reader.readFloat());
                return;
            case 20:
                this.vertices.setY(this.yIndex++, reader.readFloat());
                return;
            case 30:
                this.vertices.setZ(this.zIndex++, reader.readFloat());
                return;
            case 38:
                this.thickness = reader.readFloat();
                return;
            case 42:
                if (this.bulges == null) {
                    this.bulges = new float[this.vertices.length];
                }
                this.bulges[this.bulgeIndex++] = reader.readFloat();
                return;
            case 70:
                this.flags = reader.readInt();
                return;
            case 90:
                this.vertices = new Vec3Array(readCount(reader, 3));
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }

        @Override
        public final ShapeGroup toShapes(ShapeGroup shapeGroup, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            Vec3Array vertices = new Vec3Array(this.vertices.length);
            int i = 0;
            while (i < vertices.length) {
                vertices.set(i, this.vertices.get(i, new Vec3()));
                if (vertices.raw()[(i * 3) + 2] == 0.0f) {
                    vertices.raw()[(i * 3) + 2] = this.thickness;
                    i++;
                } else {
                    throw new IllegalStateException();
                }
            }
            boolean isClosed = (this.flags & 1) != 0;
            return super.addShape(shapeGroup, new LineStrip(vertices, isClosed), dxf, insertEntity, colorTable);
        }
    }

    static final class MlineEntity extends ShapeEntity {
        private Vec3 start;
        private Vec3Array vertices;
        private Vec3Array directions;
        private Vec3Array miters;
        private Array<float[]> parameters;
        private float[] scaleFactors;
        private int vertexIndex;
        private int directionIndex;
        private int miterIndex;
        private int yIndex;
        private int zIndex;
        private int dirYIndex;
        private int dirZIndex;
        private int miterYIndex;
        private int miterZIndex;
        private int scaleIndex;

        private MlineEntity() {
            this.start = new Vec3();
            this.parameters = new Array();
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 10:
                this.start.x = reader.readFloat();
                return;
            case 11:
                this.vertices.setX(this.vertexIndex++, reader.readFloat());
                return;
            case 12:
                this.directions.setX(this.directionIndex++, reader.readFloat());
                return;
            case 13:
                this.miters.setX(this.miterIndex++, reader.readFloat());
                return;
            case 20:
                this.start.y = reader.readFloat();
                return;
            case 21:
                this.vertices.setY(this.yIndex++, reader.readFloat());
                return;
            case 22:
                this.directions.setY(this.dirYIndex++, reader.readFloat());
                return;
            case 23:
                this.miters.setY(this.miterYIndex++, reader.readFloat());
                return;
            case 30:
                this.start.z = reader.readFloat();
                return;
            case 31:
                this.vertices.setZ(this.zIndex++, reader.readFloat());
                return;
            case 32:
                this.directions.setZ(this.dirZIndex++, reader.readFloat());
                return;
            case 33:
                this.miters.setZ(this.miterZIndex++, reader.readFloat());
                return;
            case 41:
                this.scaleFactors[this.scaleIndex++] = reader.readFloat();
                return;
            case 71:
                int closed = reader.readInt();
                return;
            case 72:
                int numVertices = readCount(reader, 3);
                this.vertices = new Vec3Array(numVertices);
                this.directions = new Vec3Array(numVertices);
                this.miters = new Vec3Array(numVertices);
                return;
            case 74:
                this.scaleFactors = new float[readCount(reader, 1)];
                this.scaleIndex = 0;
                this.parameters.add(this.scaleFactors);
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }

        @Override
        public final ShapeGroup toShapes(ShapeGroup shapeGroup, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            Vec3Array outline = new Vec3Array(this.vertices.length - (this.vertices.length % 2));
            for (int i = 0; i < outline.length; i++) {
                Vec3 current = this.vertices.get(i, new Vec3());
                Vec3 miter = this.miters.get(i, new Vec3());
                Vec3 direction = this.directions.get(i, new Vec3());
                float[] elementParameters = this.parameters.get(i * (this.parameters.size() / this.vertices.length));
                float a = elementParameters[0];
                float b = elementParameters[1];
                current.addScale(current, miter, a);
                current.addScale(current, direction, b);
                outline.set(i, current);
            }
            return super.addShape(shapeGroup, new Lines(outline), dxf, insertEntity, colorTable);
        }
    }

    static final class MtextEntity extends ShapeEntity {
        private String text;
        private Vec3 position;
        private Vec3 direction;

        private MtextEntity() {
            this.text = "";
            this.position = new Vec3();
            this.direction = new Vec3();
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            int attachment;
            int drawingDirection;
            switch (reader.groupCode) {
            case 1:
            case 3:
                this.text = new StringBuilder(String.valueOf(this.text)).append(reader.readString()).toString();
                return;
            case 10:
                this.position.x = reader.readFloat();
                return;
            case 11:
                this.direction.x = reader.readFloat();
                return;
            case 20:
                this.position.y = reader.readFloat();
                return;
            case 21:
                this.direction.y = reader.readFloat();
                return;
            case 30:
                this.position.z = reader.readFloat();
                return;
            case 31:
                this.direction.z = reader.readFloat();
                return;
            case 40:
                float initialHeight = reader.readFloat();
                return;
            case 41:
                float widthReferenceRectangle = reader.readFloat();
                return;
            case 42:
                float widthBoundingBox = reader.readFloat();
                return;
            case 43:
                float heightBoundingBox = reader.readFloat();
                return;
            case 50:
                float rotationAngle = reader.readFloat();
                return;
            case 63:
                int textColor = reader.readInt();
                return;
            case 72:
                drawingDirection = reader.readInt();
                return;
            case 90:
                attachment = reader.readInt();
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }

        @Override
        public final ShapeGroup toShapes(ShapeGroup shapeGroup, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            return shapeGroup;
        }
    }

    static final class PointEntity extends ShapeEntity {
        private Vec3Array points;

        private PointEntity() {
            this.points = new Vec3Array(1);
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 10:
                this.points.setX(0, reader.readFloat());
                return;
            case 20:
                this.points.setY(0, reader.readFloat());
                return;
            case 30:
                this.points.setZ(0, reader.readFloat());
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }

        @Override
        public final ShapeGroup toShapes(ShapeGroup shapeGroup, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            return super.addShape(shapeGroup, new Points(this.points), dxf, insertEntity, colorTable);
        }
    }

    static final class PolylineEntity extends ShapeEntity {
        private float thickness;
        private int flags;
        private int polylineType;

        private PolylineEntity() {
            this.thickness = 0.0f;
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 38:
                this.thickness = reader.readFloat();
                return;
            case 66:
                this.entitiesFollow = reader.readInt() == 1;
                return;
            case 70:
                this.flags = reader.readInt();
                return;
            case 75:
                this.polylineType = reader.readInt();
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }

        @Override
        public final ShapeGroup toShapes(ShapeGroup shapeGroup, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            if (this.polylineType == 0) {
                boolean isPlanar = (this.flags & 88) == 0;
                Array<VertexEntity> vertexEntities = getChildren(VertexEntity.class);
                Vec3Array vertices = new Vec3Array(vertexEntities.size());
                for (int i = 0; i < vertices.length; i++) {
                    vertices.set(i, vertexEntities.get(i).location);
                    if (isPlanar) {
                        vertices.raw()[(i * 3) + 2] = this.thickness;
                    }
                }
                boolean isClosed = (this.flags & 1) != 0;
                return super.addShape(shapeGroup, new LineStrip(vertices, isClosed), dxf, insertEntity, colorTable);
            }
            Log.println(new StringBuilder("Dxf polyline not supported with type ").append(this.polylineType).toString());
            return shapeGroup;
        }
    }

    static final class NamedSection extends DxfRoot {
        public final String type;
        public String name;

        public NamedSection(String type) {
            this.type = type;
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 2:
                this.name = reader.readString();
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }
    }

    static final class TextEntity extends ShapeEntity {
        private Vec3 position;
        private Vec3 alignment;

        private TextEntity() {
            this.position = new Vec3();
            this.alignment = new Vec3();
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            int hAlignment;
            int vAlignment;
            switch (reader.groupCode) {
            case 1:
                String text = reader.readString();
                return;
            case 10:
                this.position.x = reader.readFloat();
                return;
            case 11:
                this.alignment.x = reader.readFloat();
                return;
            case 20:
                this.position.y = reader.readFloat();
                return;
            case 21:
                this.alignment.y = reader.readFloat();
                return;
            case 30:
                this.position.z = reader.readFloat();
                return;
            case 31:
                this.alignment.z = reader.readFloat();
                return;
            case 40:
                float height = reader.readFloat();
                return;
            case 50:
                float rotationAngle = reader.readFloat();
                return;
            case 72:
                hAlignment = reader.readInt();
                return;
            case 73:
                vAlignment = reader.readInt();
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }

        @Override
        public final ShapeGroup toShapes(ShapeGroup shapeGroup, Entity dxf, InsertEntity insertEntity, Color4[] colorTable) {
            return shapeGroup;
        }

    }

    static class VertexEntity extends ShapeEntity {
        public final Vec3 location;

        private VertexEntity() {
            this.location = new Vec3();
        }

        @Override
        public final void parseGroup(DxfReader reader) throws IOException {
            switch (reader.groupCode) {
            case 10:
                this.location.x = reader.readFloat();
                return;
            case 20:
                this.location.y = reader.readFloat();
                return;
            case 30:
                this.location.z = reader.readFloat();
                return;
            case 42:
                float bulge = reader.readFloat();
                return;
            case 70:
                int flags = reader.readInt();
                return;
            default:
                super.parseGroup(reader);
                return;
            }
        }
    }
}
