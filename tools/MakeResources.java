/*
 * Builds every resource file from code and writes it into one folder. Each level is described as
 * axis-aligned rectangles that carry sector properties, plus units and wall switches. A Compiler
 * turns a level into vertices, walls, sides, per-room segments and a tree of straight cuts, and
 * writes them as little-endian sections, each preceded by its byte length. Textures are drawn as
 * palette-indexed pictures, packed four bits a pixel and written big-endian, with a 16-entry
 * palette for each picture. Sounds are synthesized 8-bit PCM inside a WAV header. main writes the
 * levels first, then both texture series, then nine sounds.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the game's resources into the folder given as its argument (src/main/resources):
 * the level files level0.., the textures of the first series (walls1: flats, wall textures and
 * the backdrop) and of the second (sprites1: sprites with their offsets), and sound1..9.wav.
 * All art is a plain placeholder. Run from the project's root:
 *   java tools/MakeResources.java src/main/resources
 */
public class MakeResources {

    // flats (64 x 64)
    static final int FLOOR = 1, CEILING = 2, WOOD = 3, LIFT_FLOOR = 4, SLIME = 5, EXIT_FLOOR = 7, GRASS = 8, SKY = 51;
    // wall textures
    static final int BRICK = 11, STONE = 12, DOOR = 13, SWITCH = 14, LIFT_SIDE = 15, METAL = 16, PANEL = 39, PANEL2 = 47, PANEL3 = 50;
    /**
     * A negative type, so textures packs the backdrop column by column: only first-series types 1
     * to 9 are packed row by row.
     */
    static final int BACKDROP = -100;

    /** A level made of axis-aligned rectangles that guillotine cuts can split: each is a room of the BSP. */
    static class LevelDef {
        // floor, ceiling, ceiling flat, floor flat, light, special, wall texture, type of the walls around it
        final List<int[]> sectors = new ArrayList<>();
        /**
         * Rectangles that touch share a border line, and build must be able to separate them with
         * straight cuts, or compile throws.
         */
        final List<int[]> rects = new ArrayList<>();    // x0, z0, x1, z1, sector
        /**
         * Each unit is written as four shorts followed by a constant 7 that compile adds.
         */
        final List<int[]> units = new ArrayList<>();    // x, z, degrees, type
        /**
         * switchOf uses only the first entry for a rect and side, and roomSegs applies it only to
         * pieces of that side that have no neighbouring rect.
         */
        final List<int[]> switches = new ArrayList<>(); // rect, side (0 north, 1 east, 2 south, 3 west), type, tag, texture

        /**
         * Returns the new sector's index, which rect calls refer to. Index order is also the order
         * written to the file, so creation order fixes each tile's number. A nonzero edgeType
         * marks a sector that facing and roomSegs treat as a door or lift.
         */
        int sector(int floor, int ceiling, int ceilingFlat, int floorFlat, int light, int special, int wall, int edgeType) {
            sectors.add(new int[] {floor, ceiling, ceilingFlat, floorFlat, light, special, wall, edgeType});
            return sectors.size() - 1;
        }

        /**
         * Returns the rect's index, which wallSwitch takes as its first argument.
         */
        int rect(int x0, int z0, int x1, int z1, int sector) {
            rects.add(new int[] {x0, z0, x1, z1, sector});
            return rects.size() - 1;
        }

        void unit(int x, int z, int degrees, int type) {
            units.add(new int[] {x, z, degrees, type});
        }

        void wallSwitch(int rect, int side, int type, int tag, int texture) {
            switches.add(new int[] {rect, side, type, tag, texture});
        }
    }

    // ---------------------------------------------------------------- level compiler

    static class Compiler {
        final LevelDef def;
        final List<int[]> vertices = new ArrayList<>();
        /**
         * Corners shared by several rects map to a single vertex id through this key.
         */
        final Map<Long, Integer> vertexIds = new HashMap<>();
        /**
         * A two-sided wall is stored once: wallIds finds it by its sorted vertex pair, so the
         * second room that meets it reuses the entry.
         */
        final List<int[]> walls = new ArrayList<>();       // start, end, front side, back side, flags, type, tag
        final Map<String, Integer> wallIds = new HashMap<>();
        /**
         * Sides are deduplicated on all four fields, because the file stores a side index in one
         * byte.
         */
        final List<int[]> sides = new ArrayList<>();       // middle, upper, lower, sector
        final Map<String, Integer> sideIds = new HashMap<>();
        /**
         * back is 0 when the seg runs the same way as its wall and 1 when it runs the other way.
         */
        final List<int[]> segs = new ArrayList<>();        // start, end, offset, back, wall
        /**
         * One room per rectangle, in rect order: the number of segs and the index of the first
         * one.
         */
        final List<int[]> rooms = new ArrayList<>();       // count, first
        /**
         * The first four values are a line's origin and direction. The last two are child indices,
         * where a value with bit 0x8000 set names a room instead of a node.
         */
        final List<int[]> nodes = new ArrayList<>();       // x, z, dx, dz, front, back
        /**
         * Filled by roomSegs and read by build, so every rect needs its segs before build runs.
         */
        final Map<Integer, Integer> roomOfRect = new HashMap<>();

        Compiler(LevelDef def) {
            this.def = def;
        }

        int vertex(int x, int z) {
            // z is masked so that a negative z cannot set the upper 32 bits through sign extension
            // and collide with another x.
            long key = ((long) x << 32) ^ (z & 0xffffffffL);
            Integer id = vertexIds.get(key);
            if (id == null) {
                id = vertices.size();
                vertices.add(new int[] {x, z});
                vertexIds.put(key, id);
            }
            return id;
        }

        int side(int middle, int upper, int lower, int sector) {
            String key = middle + "," + upper + "," + lower + "," + sector;
            Integer id = sideIds.get(key);
            if (id == null) {
                id = sides.size();
                sides.add(new int[] {middle, upper, lower, sector});
                sideIds.put(key, id);
            }
            return id;
        }

        // the textures of the side of sector a that faces sector b
        int facing(int a, int b) {
            // When b is a door or lift, its wall texture is used; otherwise a's own texture is.
            // For example, the start room facing level 0's door gets DOOR for its upper and lower
            // parts, and its middle texture is 0.
            int[] sa = def.sectors.get(a), sb = def.sectors.get(b);
            int texture = sb[7] != 0 ? sb[6] : sa[6];
            return side(0, texture, texture, a);
        }

        // the corners of a side of a rectangle, clockwise so that the room lies on the right
        static int[] sideLine(int[] r, int side) {
            // For rect (0,0,256,256), side 0 runs (0,256)→(256,256) and side 2 runs (256,0)→(0,0).
            switch (side) {
                case 0: return new int[] {r[0], r[3], r[2], r[3]};
                case 1: return new int[] {r[2], r[3], r[2], r[1]};
                case 2: return new int[] {r[2], r[1], r[0], r[1]};
                default: return new int[] {r[0], r[1], r[0], r[3]};
            }
        }

        /**
         * Splits each side wherever a touching rect begins or ends, so each piece faces at most
         * one neighbour. A piece with no neighbour becomes a one-sided wall, possibly a switch. A
         * piece facing another sector becomes a shared two-sided wall. A piece facing the same
         * sector is dropped.
         */
        void roomSegs(int ri) {
            int[] r = def.rects.get(ri);
            int first = segs.size();
            for (int side = 0; side < 4; side++) {
                int[] line = sideLine(r, side);
                // alongX holds for sides 0 and 2, whose z stays constant.
                boolean alongX = line[1] == line[3];
                int fixed = alongX ? line[1] : line[0];
                int from = alongX ? line[0] : line[1], to = alongX ? line[2] : line[3];
                int dir = to > from ? 1 : -1;
                // the points where the rooms on the other side begin or end
                List<Integer> cuts = new ArrayList<>();
                cuts.add(from);
                cuts.add(to);
                for (int[] n : def.rects) {
                    // Skips the rect itself and any rect that does not share this border.
                    if (n == r || !touches(r, side, n)) continue;
                    int a = alongX ? n[0] : n[1], b = alongX ? n[2] : n[3];
                    // Only edges strictly inside the span add cuts; a neighbour reaching past an
                    // end is already covered by from or to.
                    if (a > Math.min(from, to) && a < Math.max(from, to)) cuts.add(a);
                    if (b > Math.min(from, to) && b < Math.max(from, to)) cuts.add(b);
                }
                // Sorts in walking order, which is descending when dir is -1. For level 0's start
                // room, the north side gets cuts 0, 96, 160 and 256 from the door rect, giving
                // three pieces.
                cuts.sort((p, q) -> dir * (p - q));
                for (int i = 0; i + 1 < cuts.size(); i++) {
                    int a = cuts.get(i), b = cuts.get(i + 1);
                    // Two neighbours meeting at the same point add a duplicate cut; the
                    // zero-length piece is skipped.
                    if (a == b) continue;
                    int mid = (a + b) / 2;
                    // No neighbour edge lies strictly inside a piece, so the neighbour found at
                    // the midpoint covers the whole piece.
                    int ni = neighbour(r, side, alongX, mid);
                    int sx = alongX ? a : fixed, sz = alongX ? fixed : a, ex = alongX ? b : fixed, ez = alongX ? fixed : b;
                    // Texture offset along the walk, kept in 0..63. For a=96, dir=1 it is 32; for
                    // dir=-1, -96%64 is -32, so (−32+64)%64 is also 32.
                    int offset = ((dir * a) % 64 + 64) % 64;
                    int v1 = vertex(sx, sz), v2 = vertex(ex, ez);
                    if (ni < 0) {
                        int[] sw = switchOf(ri, side);
                        int texture = sw != null ? sw[4] : def.sectors.get(r[4])[6];
                        // The back side is 255; compile refuses more than 254 sides, so 255 never
                        // names a real side. The wall's type and tag come from a switch if one is
                        // defined, else 0.
                        walls.add(new int[] {v1, v2, side(texture, 0, 0, r[4]), 255, 1, sw != null ? sw[2] : 0, sw != null ? sw[3] : 0});
                        segs.add(new int[] {v1, v2, offset, 0, walls.size() - 1});
                        continue;
                    }
                    int ns = def.rects.get(ni)[4];
                    // Two rects of one sector, such as level 3's BRICK room, make no wall between
                    // them.
                    if (ns == r[4]) continue;
                    // The vertex pair is sorted, so both rooms build the same key whatever
                    // direction they walk.
                    String key = Math.min(v1, v2) + "-" + Math.max(v1, v2);
                    Integer wi = wallIds.get(key);
                    if (wi == null) {
                        // the front faces away from a door or a lift, which is the back
                        boolean front = def.sectors.get(r[4])[7] == 0 || def.sectors.get(ns)[7] != 0;
                        int fs = front ? r[4] : ns, bs = front ? ns : r[4];
                        // The larger of the two edge types wins, so a door's type ends up on the
                        // wall.
                        int type = Math.max(def.sectors.get(fs)[7], def.sectors.get(bs)[7]);
                        // With front false the vertices are swapped, so the front sector always
                        // lies to the right of the wall's start-to-end direction.
                        walls.add(new int[] {front ? v1 : v2, front ? v2 : v1, facing(fs, bs), facing(bs, fs), 4, type, 0});
                        wi = walls.size() - 1;
                        wallIds.put(key, wi);
                    }
                    segs.add(new int[] {v1, v2, offset, walls.get(wi)[0] == v1 ? 0 : 1, wi});
                }
            }
            // A rect surrounded on every side by its own sector would form an empty room, so it is
            // rejected.
            if (segs.size() == first) throw new IllegalStateException("room " + ri + " has no wall");
            roomOfRect.put(ri, rooms.size());
            rooms.add(new int[] {segs.size() - first, first});
        }

        int[] switchOf(int rect, int side) {
            for (int[] s : def.switches) if (s[0] == rect && s[1] == side) return s;
            return null;
        }

        /**
         * A rect touches only when it lies on the same border line and overlaps with positive
         * length along it; contact at a corner alone does not count.
         */
        static boolean touches(int[] r, int side, int[] n) {
            switch (side) {
                case 0: return n[1] == r[3] && n[0] < r[2] && n[2] > r[0];
                case 1: return n[0] == r[2] && n[1] < r[3] && n[3] > r[1];
                case 2: return n[3] == r[1] && n[0] < r[2] && n[2] > r[0];
                default: return n[2] == r[0] && n[1] < r[3] && n[3] > r[1];
            }
        }

        /**
         * Returns the first rect across this side whose span strictly contains at, or -1 when
         * nothing lies there.
         */
        int neighbour(int[] r, int side, boolean alongX, int at) {
            for (int i = 0; i < def.rects.size(); i++) {
                int[] n = def.rects.get(i);
                if (n != r && touches(r, side, n) && (alongX ? n[0] < at && n[2] > at : n[1] < at && n[3] > at)) return i;
            }
            return -1;
        }

        // splits the rectangles by a line that cuts none of them; returns the child index
        int build(List<Integer> group) {
            // A single rect is a leaf: its room index with bit 0x8000 set.
            if (group.size() == 1) return 0x8000 | roomOfRect.get(group.get(0));
            // The group's bounding box gives the extent of the node's line.
            int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            for (int i : group) {
                int[] r = def.rects.get(i);
                x0 = Math.min(x0, r[0]); z0 = Math.min(z0, r[1]); x1 = Math.max(x1, r[2]); z1 = Math.max(z1, r[3]);
            }
            for (int axis = 0; axis < 2; axis++) {
                for (int i : group) {
                    // Only each rect's low x0 or z0 is tried as a cut. The group's minimum fails
                    // anyway because low would be empty.
                    int cut = def.rects.get(i)[axis];
                    List<Integer> low = new ArrayList<>(), high = new ArrayList<>();
                    boolean clean = true;
                    for (int j : group) {
                        int[] r = def.rects.get(j);
                        if (r[axis + 2] <= cut) low.add(j);
                        else if (r[axis] >= cut) high.add(j);
                        else clean = false;
                    }
                    // A cut is usable only if every rect lies wholly on one side of it and neither
                    // side is empty.
                    if (!clean || low.isEmpty() || high.isEmpty()) continue;
                    // along z pointing +z the front is x > cut; along x pointing +x the front is z < cut
                    int[] node = axis == 0 ? new int[] {cut, z0, 0, z1 - z0, 0, 0} : new int[] {x0, cut, x1 - x0, 0, 0, 0};
                    // The front child is built first. Nodes are added after their children, so the
                    // root is always the last node written.
                    node[4] = build(axis == 0 ? high : low);
                    node[5] = build(axis == 0 ? low : high);
                    nodes.add(node);
                    return nodes.size() - 1;
                }
            }
            // Throws when no straight cut separates the group, such as four rects laid out in a
            // pinwheel.
            throw new IllegalStateException("no cut for rooms " + group);
        }

        byte[] compile() throws IOException {
            List<Integer> all = new ArrayList<>();
            for (int i = 0; i < def.rects.size(); i++) {
                // Every room's segs must exist first, so that roomOfRect is complete before build
                // reads it.
                roomSegs(i);
                all.add(i);
            }
            build(all);
            // A side index is written as one byte, and 255 is reserved for "no back side".
            if (sides.size() > 254) throw new IllegalStateException("too many sides");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A version byte of 1, then each section as a little-endian byte length followed by
            // its records.
            out.writeByte(1);
            intLE(out, vertices.size() * 4);
            for (int[] v : vertices) { shortLE(out, v[0]); shortLE(out, v[1]); }
            // 11 bytes a wall: two vertex shorts, three bytes for front side, back side and flags,
            // then two shorts for type and tag.
            intLE(out, walls.size() * 11);
            for (int[] w : walls) {
                shortLE(out, w[0]); shortLE(out, w[1]);
                out.writeByte(w[2]); out.writeByte(w[3]); out.writeByte(w[4]);
                shortLE(out, w[5]); shortLE(out, w[6]);
            }
            intLE(out, def.units.size() * 10);
            for (int[] u : def.units) {
                // Ten bytes a unit: x, z, degrees, type and a constant 7.
                shortLE(out, u[0]); shortLE(out, u[1]); shortLE(out, u[2]); shortLE(out, u[3]); shortLE(out, 7);
            }
            intLE(out, sides.size() * 8);
            for (int[] s : sides) {
                // Two zero offsets, then middle, upper and lower textures and the sector, one byte
                // each.
                shortLE(out, 0); shortLE(out, 0);
                out.writeByte(s[0]); out.writeByte(s[1]); out.writeByte(s[2]); out.writeByte(s[3]);
            }
            intLE(out, def.sectors.size() * 12);
            for (int[] s : def.sectors) {
                // Twelve bytes a sector: floor, ceiling, the two flats, light, special and a zero.
                // Fields 6 and 7 are only used by the compiler and are not written.
                shortLE(out, s[0]); shortLE(out, s[1]); out.writeByte(s[2]); out.writeByte(s[3]);
                shortLE(out, s[4]); shortLE(out, s[5]); shortLE(out, 0);
            }
            intLE(out, nodes.size() * 12);
            // Six shorts a node, twelve bytes.
            for (int[] n : nodes) for (int v : n) shortLE(out, v);
            intLE(out, rooms.size() * 4);
            for (int[] r : rooms) { shortLE(out, r[0]); shortLE(out, r[1]); }
            intLE(out, segs.size() * 9);
            for (int[] s : segs) {
                // Nine bytes a seg: start, end and offset as shorts, the back flag as a byte, and
                // the wall as a short.
                shortLE(out, s[0]); shortLE(out, s[1]); shortLE(out, s[2]); out.writeByte(s[3]); shortLE(out, s[4]);
            }
            // every tile sees every other: the real test of sight is the line to the walls
            int n = def.sectors.size(), size = (n * n + 7) / 8;
            intLE(out, size);
            for (int i = 0; i < size; i++) out.writeByte(0xff);
            return bytes.toByteArray();
        }
    }

    /**
     * Low byte first. Only the low 16 bits are written, so a negative value such as floor -8 comes
     * out as two's complement.
     */
    static void shortLE(DataOutputStream out, int v) throws IOException {
        out.writeByte(v & 0xff);
        out.writeByte((v >> 8) & 0xff);
    }

    static void intLE(DataOutputStream out, int v) throws IOException {
        shortLE(out, v & 0xffff);
        // The unsigned shift keeps the upper half from being sign-extended for negative values.
        shortLE(out, v >>> 16);
    }

    // ---------------------------------------------------------------- levels

    static LevelDef level0() {
        LevelDef l = new LevelDef();
        // Tile numbers follow creation order: armory is 0, the pedestals 1–4, the door 5 and so
        // on, which makes the start sector 31.
        int armory = l.sector(0, 128, CEILING, FLOOR, 160, 0, METAL, 0);
        int[] pedestals = new int[4];
        for (int i = 0; i < 4; i++) pedestals[i] = l.sector(8, 128, CEILING, WOOD, 224, 0, METAL, 0);
        int door = l.sector(0, 0, CEILING, FLOOR, 176, 0, DOOR, 1);
        int[] bands = new int[6];
        // The bands alternate between light 144 and 208.
        for (int i = 0; i < 6; i++) bands[i] = l.sector(0, 160, CEILING, FLOOR, i % 2 == 0 ? 144 : 208, 0, BRICK, 0);
        int gate = l.sector(0, 128, CEILING, FLOOR, 176, 0, BRICK, 0);
        int window1 = l.sector(48, 112, CEILING, FLOOR, 176, 0, BRICK, 0);
        int window2 = l.sector(48, 112, CEILING, FLOOR, 176, 0, BRICK, 0);
        int court = l.sector(0, 256, SKY, GRASS, 208, 0, STONE, 0);
        int pool = l.sector(-8, 256, SKY, SLIME, 208, 555, STONE, 0);
        int platform = l.sector(32, 192, CEILING, WOOD, 176, 0, STONE, 0);
        int lift = l.sector(0, 128, CEILING, LIFT_FLOOR, 192, 10, LIFT_SIDE, 62);
        int[] steps = new int[12];
        // Floors step up by 8 from 40 to 128 and ceilings from 168 to 256, so the last step is
        // level with the exit's floor of 128.
        for (int i = 0; i < 12; i++) steps[i] = l.sector(40 + 8 * i, 168 + 8 * i, CEILING, FLOOR, 160, 0, BRICK, 0);
        int start = l.sector(0, 128, CEILING, FLOOR, 176, 0, PANEL, 0);   // tile 31, in front of the door
        int exit = l.sector(128, 256, CEILING, EXIT_FLOOR, 192, 0, BRICK, 0);

        l.rect(0, 0, 256, 256, start);
        l.rect(256, 0, 352, 256, armory);
        int[] strip = {0, 16, 48, 80, 112, 144, 176, 208, 240, 256};
        // Nine pieces across z. Odd i uses pedestals[i/2]: i=1, 3, 5, 7 give pedestals 0 to 3, and
        // even i give armory.
        for (int i = 0; i + 1 < strip.length; i++) l.rect(352, strip[i], 384, strip[i + 1], i % 2 == 1 ? pedestals[i / 2] : armory);
        l.rect(96, 256, 160, 272, door);
        int[] cuts = {0, 96, 160, 256, 352, 448, 512};
        // Six bands fill z 272..512. Their x edges at 96 and 160 line up with the door rect, so
        // build can cut there.
        for (int i = 0; i < 6; i++) l.rect(cuts[i], 272, cuts[i + 1], 512, bands[i]);
        l.rect(512, 272, 528, 336, gate);
        l.rect(512, 368, 528, 400, window1);
        l.rect(512, 432, 528, 480, window2);
        // Four court rects surround the pool rect at x 592..720, z 336..448.
        l.rect(528, 272, 592, 512, court);
        l.rect(720, 272, 784, 512, court);
        l.rect(592, 272, 720, 336, court);
        l.rect(592, 448, 720, 512, court);
        l.rect(592, 336, 720, 448, pool);
        l.rect(0, 512, 256, 640, platform);
        l.rect(256, 512, 320, 576, lift);
        // Twelve steps, each 16 deep, run from z 640 to 832, where the exit room begins.
        for (int i = 0; i < 12; i++) l.rect(64, 640 + 16 * i, 192, 656 + 16 * i, steps[i]);
        int exitRoom = l.rect(0, 832, 256, 960, exit);
        // On the exit room's north side, side 0 at z 960: type 11, tag 1.
        l.wallSwitch(exitRoom, 0, 11, 1, SWITCH);

        l.unit(128, 48, 90, 1);
        l.unit(128, 900, 270, 2);
        l.unit(60, 180, 0, 2001);
        l.unit(200, 180, 0, 2007);
        l.unit(128, 128, 0, 59);
        l.unit(368, 32, 180, 2008);
        l.unit(368, 96, 180, 2002);
        l.unit(368, 160, 180, 2012);
        l.unit(368, 224, 180, 2015);
        l.unit(420, 460, 270, 3003);
        l.unit(60, 470, 0, 12);
        l.unit(300, 320, 0, 2007);
        l.unit(750, 480, 180, 3001);
        l.unit(560, 300, 0, 2014);
        l.unit(128, 900, 0, 59);
        l.unit(200, 600, 0, 2010);
        return l;
    }

    // a room of 256 x 256 at the origin with player start 1 at its south end, facing north
    static LevelDef start(int wall) {
        LevelDef l = new LevelDef();
        // This is sector 0 and rect 0, which level 1's wallSwitch(0, 2, …) relies on.
        l.rect(0, 0, 256, 256, l.sector(0, 128, CEILING, FLOOR, 176, 0, wall, 0));
        l.unit(128, 40, 90, 1);
        return l;
    }

    // a door of the given type between the room below and the one above, x 96..160 from z
    static void door(LevelDef l, int type, int z) {
        // Sixteen deep and as wide as x 96..160. The type becomes the door sector's edge type, and
        // through roomSegs the type of its walls.
        l.rect(96, z, 160, z + 16, l.sector(0, 0, CEILING, FLOOR, 176, 0, DOOR, type));
    }

    static LevelDef level1() {
        LevelDef l = start(STONE);
        // Rect 0's side 2 is the start room's south wall, at z 0.
        l.wallSwitch(0, 2, 51, 2, SWITCH);  // back to level 0, at its start 2
        l.rect(96, 256, 160, 512, l.sector(0, 96, CEILING, WOOD, 144, 0, BRICK, 0));
        int hall = l.rect(0, 512, 256, 768, l.sector(0, 160, CEILING, FLOOR, 192, 0, PANEL3, 0));
        l.wallSwitch(hall, 0, 11, 1, SWITCH);
        l.unit(60, 200, 0, 2003);
        l.unit(200, 200, 0, 2010);
        l.unit(128, 380, 0, 2007);
        l.unit(60, 700, 270, 3004);
        l.unit(200, 600, 0, 12);
        l.unit(128, 640, 0, 59);
        return l;
    }

    static LevelDef level2() {
        LevelDef l = start(METAL);
        // Doors of type 26 and 28 close both ends of the middle room.
        door(l, 26, 256);
        l.rect(0, 272, 256, 528, l.sector(0, 128, CEILING, WOOD, 160, 0, BRICK, 0));
        door(l, 28, 528);
        int last = l.rect(0, 544, 256, 800, l.sector(0, 160, CEILING, FLOOR, 192, 0, STONE, 0));
        l.wallSwitch(last, 0, 11, 1, SWITCH);
        l.unit(40, 200, 0, 5);
        l.unit(200, 480, 0, 13);
        l.unit(128, 420, 270, 3005);
        l.unit(60, 700, 0, 2004);
        l.unit(200, 700, 0, 2015);
        l.unit(200, 60, 0, 2007);
        return l;
    }

    static LevelDef level3() {
        LevelDef l = new LevelDef();
        int room = l.sector(0, 128, CEILING, FLOOR, 176, 0, BRICK, 0);
        // Two rects of the same sector make one L-shaped area with no wall between them; the third
        // rect is the pad with special 666.
        l.rect(64, 0, 256, 256, room);
        l.rect(0, 0, 64, 192, room);
        l.rect(0, 192, 64, 256, l.sector(0, 128, CEILING, EXIT_FLOOR, 224, 666, BRICK, 0));
        l.rect(256, 0, 512, 256, l.sector(16, 160, SKY, GRASS, 208, 0, STONE, 0));
        l.unit(160, 40, 90, 1);
        l.unit(200, 200, 0, 2024);
        l.unit(160, 220, 270, 3001);
        l.unit(450, 128, 180, 82);
        l.unit(400, 200, 180, 3006);
        l.unit(128, 128, 0, 59);
        return l;
    }

    static LevelDef level4() {
        LevelDef l = start(BRICK);
        l.rect(96, 256, 160, 512, l.sector(0, 128, CEILING, WOOD, 144, 0, BRICK, 0));
        int pad = l.rect(96, 512, 160, 576, l.sector(0, 128, CEILING, EXIT_FLOOR, 176, 666, BRICK, 0));
        // With type 0 and tag 0, the only effect is a PANEL2 texture on the pad's north wall.
        l.wallSwitch(pad, 0, 0, 0, PANEL2);  // the wall she means
        l.unit(128, 200, 270, 10);
        l.unit(200, 60, 0, 2005);
        l.unit(128, 400, 270, 3003);
        l.unit(60, 60, 0, 2014);
        return l;
    }

    static LevelDef level5() {
        LevelDef l = start(STONE);
        l.rect(0, 256, 256, 512, l.sector(16, 200, CEILING, WOOD, 192, 0, STONE, 0));
        l.rect(0, 512, 256, 640, l.sector(32, 200, SKY, GRASS, 208, 0, STONE, 0));
        l.unit(128, 600, 0, 2013);
        l.unit(60, 300, 270, 3005);
        l.unit(200, 450, 270, 3004);
        l.unit(200, 200, 0, 2014);
        l.unit(60, 200, 0, 2008);
        return l;
    }

    static LevelDef level6() {
        LevelDef l = start(METAL);
        l.rect(0, 256, 512, 640, l.sector(0, 192, SKY, GRASS, 208, 0, PANEL2, 0));
        l.unit(256, 560, 270, 3002);
        l.unit(60, 200, 0, 2047);
        l.unit(200, 200, 0, 2012);
        l.unit(128, 150, 0, 2002);
        l.unit(400, 300, 0, 12);
        return l;
    }

    static LevelDef level7() {
        LevelDef l = start(BRICK);
        int last = l.rect(0, 256, 256, 512, l.sector(0, 160, CEILING, FLOOR, 192, 0, STONE, 0));
        l.wallSwitch(last, 0, 11, 1, SWITCH);
        l.unit(200, 60, 0, 2005);
        l.unit(128, 420, 270, 3006);
        l.unit(60, 200, 0, 2008);
        return l;
    }

    // ---------------------------------------------------------------- textures

    /** A picture of palette indices, column x, row y. */
    static class Picture {
        final int w, h;
        /**
         * Indexed [x][y]; the values are palette indices, which packed requires to be below 16.
         */
        final int[][] p;
        final int[] palette;
        /**
         * type is written as one byte; ox and oy are written only for the second series.
         */
        final int type, ox, oy;

        /**
         * Palette entry 0 comes first in the varargs list.
         */
        Picture(int type, int w, int h, int ox, int oy, int... palette) {
            this.type = type; this.w = w; this.h = h; this.ox = ox; this.oy = oy; this.palette = palette;
            p = new int[w][h];
        }

        /**
         * Clipped to the picture; returns this so calls can be chained.
         */
        Picture fill(int x0, int y0, int x1, int y1, int c) {
            for (int x = Math.max(0, x0); x < Math.min(w, x1); x++)
                for (int y = Math.max(0, y0); y < Math.min(h, y1); y++) p[x][y] = c;
            return this;
        }

        // 4 bits a pixel, first series flats row by row, all others column by column
        byte[] packed(boolean rows) {
            // Two pixels per byte, the first in the high nibble. An odd count rounds up and leaves
            // the last low nibble at 0.
            byte[] out = new byte[(w * h + 1) / 2];
            for (int i = 0; i < w * h; i++) {
                // With rows, i = y*w + x; otherwise i = x*h + y.
                int v = rows ? p[i % w][i / w] : p[i / h][i % h];
                // The compound assignment narrows the int back to a byte implicitly.
                out[i / 2] |= (i % 2 == 0) ? v << 4 : v;
            }
            return out;
        }
    }

    // a 64 x 64 flat: a checker of two shades with a mark in one corner, so that it shows how it lies
    static Picture flat(int type, int a, int b) {
        // Palette entries 1 and 2 are the checker shades and 3 is the white mark.
        Picture t = new Picture(type, 64, 64, 0, 0, 0, a, b, 0xffffff);
        // 16-pixel squares: at x=20, y=5 the value is (1+0)%2+1 = 2.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) t.p[x][y] = ((x / 16 + y / 16) % 2) + 1;
        return t.fill(2, 2, 10, 10, 3);
    }

    // a wall of bricks of the given size with dark joints
    static Picture bricks(int type, int w, int h, int brickW, int brickH, int colour, int joint) {
        // Index 1 is the brick, 2 the joint, and 3 and 4 are spare colours that later fill calls
        // use.
        Picture t = new Picture(type, w, h, 0, 0, 0, colour, joint, 0xffff00, 0x00c0ff);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) {
                // Alternate courses shift by half a brick. With brickW 32 and brickH 16, row 20
                // gets shift 16, so x=16 lands on a joint.
                int shift = (y / brickH) % 2 * brickW / 2;
                t.p[x][y] = (y % brickH == 0 || (x + shift) % brickW == 0) ? 2 : 1;
            }
        return t;
    }

    static List<Picture> firstSeries() {
        List<Picture> list = new ArrayList<>();
        // List order fixes the index that textures writes for each picture.
        list.add(flat(FLOOR, 0x707070, 0x505050));
        list.add(flat(CEILING, 0xb0b0a0, 0x909080));
        list.add(flat(WOOD, 0x8a5a2a, 0x6a4018));
        list.add(flat(LIFT_FLOOR, 0xd0c000, 0x303030));
        list.add(flat(SLIME, 0x20c020, 0x108010));
        list.add(flat(EXIT_FLOOR, 0xc02020, 0xe0e0e0));
        list.add(flat(GRASS, 0x3a8a2a, 0x2a6a1a));
        list.add(bricks(BRICK, 64, 64, 32, 16, 0x9a3a2a, 0x402018));
        list.add(bricks(STONE, 64, 128, 64, 32, 0x8a8a8a, 0x404040));
        list.add(bricks(DOOR, 64, 128, 16, 128, 0x3050b0, 0x182858).fill(28, 56, 36, 72, 3));
        list.add(bricks(SWITCH, 64, 64, 8, 64, 0xe02020, 0xffffff).fill(24, 24, 40, 40, 3));
        list.add(bricks(LIFT_SIDE, 64, 16, 16, 16, 0xe0d000, 0x202020));
        list.add(bricks(METAL, 64, 64, 64, 16, 0x506070, 0x303840));
        // the bases of the composite textures: a face of 64 x 128 and the trims the blits take
        list.add(bricks(35, 96, 160, 32, 32, 0xb09060, 0x605030).fill(0, 128, 64, 146, 3).fill(64, 0, 96, 128, 4));
        list.add(bricks(46, 128, 128, 64, 64, 0x608060, 0x304030).fill(64, 0, 128, 128, 3));
        list.add(bricks(49, 96, 128, 16, 32, 0x806090, 0x403048).fill(64, 0, 96, 64, 3));
        // the backdrop, 128 tall with the horizon at row 100: sky above, far hills below, stripes to see it turn
        Picture sky = new Picture(BACKDROP, 256, 128, 0, 0, 0, 0x6090e0, 0x80b0f0, 0x406030, 0xffffff);
        for (int x = 0; x < 256; x++)
            for (int y = 0; y < 128; y++) {
                // The hill line runs between rows 74 and 94 and repeats every 64 columns.
                int hill = 84 + (int) (10 * Math.sin(x * Math.PI / 32));
                sky.p[x][y] = y >= hill ? 3 : (y < 50 ? 1 : 2);
            }
        // Two white marks half the width apart, at x 0 and x 128.
        list.add(sky.fill(0, 20, 4, 30, 4).fill(128, 20, 132, 30, 4));
        return list;
    }

    // a standing figure in a colour: frame 0, 1 walk, 2 aim, 3 attack, 4 pain, 5 dying, 6 dead
    static Picture figure(int type, int colour, int frame) {
        // 48 by 112, with its origin at the bottom centre (24, 112). Index 1 is the outline, 2 the
        // colour, 3 skin, 4 flash and 5 white.
        Picture t = new Picture(type, 48, 112, 24, 112, 0, 0x101010, colour, 0xf0d0b0, 0xffff40, 0xffffff);
        if (frame == 6) return t.fill(2, 100, 46, 112, 1).fill(4, 102, 44, 110, 2);
        if (frame == 5) return t.fill(8, 56, 40, 112, 1).fill(10, 58, 38, 110, 2).fill(14, 44, 34, 58, 3);
        // The pain frame draws the body in white, palette index 5.
        int body = frame == 4 ? 5 : 2;
        t.fill(12, 0, 36, 22, 1).fill(14, 2, 34, 20, 3);          // head
        t.fill(8, 22, 40, 72, 1).fill(10, 24, 38, 70, body);      // body
        // Only frame 0 spreads the legs, by 6 pixels each.
        int spread = frame == 0 ? 6 : 0;
        t.fill(12 - spread, 72, 22 - spread, 112, 1).fill(26 + spread, 72, 36 + spread, 112, 1);
        if (frame == 2 || frame == 3) t.fill(24, 34, 48, 42, 1);  // arm held out
        if (frame == 3) t.fill(38, 26, 48, 50, 4);                // flash
        return t;
    }

    static Picture thing(int type, int w, int h, int oy, int colour, int mark) {
        Picture t = new Picture(type, w, h, w / 2, oy, 0, 0x101010, colour, mark);
        return t.fill(0, 0, w, h, 1).fill(2, 2, w - 2, h - 2, 2).fill(w / 4, h / 4, w * 3 / 4, h / 2, 3);
    }

    static List<Picture> secondSeries() {
        List<Picture> list = new ArrayList<>();
        int[] colours = {0xd02020, 0x9030c0, 0xe08020, 0x30a030, 0x3050e0, 0x8a5a2a};
        int id = -1;
        for (int e = 0; e < 6; e++)
            for (int f = 0; f < 7; f++) {
                // The skipped frame takes no id, so ids run on without a gap: 41 figures, -1 to
                // -41.
                if (e == 1 && f == 3) continue; // 3002 has no attack frame
                list.add(figure(id--, colours[e], f));
            }
        // pickups: weapons grey with a coloured mark, ammo, health, armor, the mission item
        int[][] items = {
            {-42, 0x808080, 0xd02020}, {-49, 0x808080, 0xe08020}, {-50, 0x808080, 0x30a030}, {-43, 0x808080, 0x3050e0},
            {-59, 0x808080, 0xffff40}, {-72, 0x808080, 0x40ffff}, {-48, 0xc0a040, 0xd02020}, {-54, 0xc0a040, 0xe08020},
            {-53, 0xc0a040, 0x3050e0}, {-60, 0xc0a040, 0x40ffff}, {-55, 0xffffff, 0xff0000}, {-57, 0xffffff, 0xff8080},
            {-58, 0x20a020, 0xffffff}, {-56, 0xffd700, 0x000000}, {-63, 0x404040, 0xffffff}
        };
        // 32 by 24 each, with the origin at the bottom centre.
        for (int[] i : items) list.add(thing(i[0], 32, 24, 24, i[1], i[2]));
        list.add(thing(-52, 16, 32, 32, 0xc03020, 0xffff40));     // dynamite
        list.add(thing(-51, 16, 32, 32, 0xc03020, 0xffffff));     // the charge
        list.add(thing(-61, 16, 24, 24, 0xffd700, 0xd02020));     // key 1
        list.add(thing(-62, 16, 24, 24, 0xffd700, 0x3050e0));     // key 2
        list.add(figure(-64, 0xff80c0, 0));                        // agent Anna
        list.add(thing(-65, 32, 64, 64, 0x607080, 0xa0b0c0));     // solid object
        // oy 0 puts the origin at the top edge.
        list.add(thing(-66, 16, 32, 0, 0xffff80, 0xffffff));      // hanging lamp
        // shots, centred on their height
        list.add(thing(-44, 16, 16, 8, 0xff8000, 0xffff00));
        list.add(thing(-45, 16, 16, 8, 0xffff00, 0xff8000));
        list.add(thing(-46, 8, 8, 4, 0xff2020, 0xffff00));
        list.add(thing(-47, 8, 8, 4, 0xffff00, 0xff2020));
        list.add(thing(-71, 16, 16, 8, 0x40ffff, 0xffffff));
        return list;
    }

    /**
     * Writes each picture's header and pixels, then every palette in the same order, then prefixes
     * a file header. DataOutputStream writes big-endian, unlike the level files.
     */
    static byte[] textures(List<Picture> list, boolean second) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (int i = 0; i < list.size(); i++) {
            Picture t = list.get(i);
            out.writeByte(t.type);
            out.writeShort(t.w);
            out.writeShort(t.h);
            if (second) {
                out.writeShort(t.ox);
                out.writeShort(t.oy);
            }
            // The picture's position in the list, followed by a constant 4.
            out.writeShort(i);
            out.writeShort(4);
            // Row order is used only for first-series types 1 to 9, which covers the flats.
            out.write(t.packed(!second && t.type > 0 && t.type < 10));
        }
        for (Picture t : list) {
            // Each palette is a count of 16 followed by 16 ints, padded with 0.
            out.writeInt(16);
            for (int c = 0; c < 16; c++) out.writeInt(c < t.palette.length ? t.palette[c] : 0);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(file);
        head.writeShort(second ? 39251 : 39252);
        head.writeShort(list.size());
        head.writeShort(list.size());
        // The body length, known only once the body is complete, which is why the header goes into
        // a second stream.
        head.writeInt(body.size());
        body.writeTo(file);
        return file.toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    // a short 8-bit mono sound: a tone that falls, or noise, for each of the sounds 1 to 9
    static byte[] sound(int id) throws IOException {
        // 8000 samples a second, n = 1333 samples, about a sixth of a second.
        int rate = 8000, n = rate / 6;
        byte[] pcm = new byte[n];
        // Seeded with the id, so the noise is the same on every run.
        java.util.Random random = new java.util.Random(id);
        for (int i = 0; i < n; i++) {
            double fade = 1.0 - (double) i / n;
            // Ids 2, 4 and 6 are noise. The others are a sine at 200·id, whose phase is scaled by
            // a factor falling from 1 to 0.5, so the pitch drops; id 3 starts at 600.
            double v = (id == 2 || id == 4 || id == 6) ? random.nextDouble() * 2 - 1
                    : Math.sin(2 * Math.PI * i * (200.0 * id) * (1.0 - 0.5 * i / n) / rate);
            // 8-bit WAV samples are unsigned around 128; an amplitude of 100 keeps them within
            // 28..228.
            pcm[i] = (byte) (128 + (int) (100 * v * fade));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // The RIFF size covers everything after its first 8 bytes: 36 header bytes plus n data
        // bytes.
        intLE(out, 36 + n);
        out.writeBytes("WAVEfmt ");
        intLE(out, 16);
        // PCM format 1, one channel; the byte rate equals the sample rate, with block align 1 and
        // 8 bits a sample.
        shortLE(out, 1);
        shortLE(out, 1);
        intLE(out, rate);
        intLE(out, rate);
        shortLE(out, 1);
        shortLE(out, 8);
        out.writeBytes("data");
        intLE(out, n);
        out.write(pcm);
        return bytes.toByteArray();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        // With no argument, writes to src/main/resources under the current folder.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        LevelDef[] levels = {level0(), level1(), level2(), level3(), level4(), level5(), level6(), level7()};
        // Each file name takes the level's position in this array.
        for (int i = 0; i < levels.length; i++) write(dir, "level" + i, new Compiler(levels[i]).compile());
        write(dir, "walls1", textures(firstSeries(), false));
        write(dir, "sprites1", textures(secondSeries(), true));
        for (int i = 1; i <= 9; i++) write(dir, "sound" + i + ".wav", sound(i));
    }
}
