import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WorldRenderer {

    /** Level loading state: 0 = empty, 1 = level data loaded, 2 = textures loaded. */
    private static int loadState;

    // Flat (floor and ceiling) textures indexed by ID (0-127). Null entries mean "no texture".
    private static RotatedTexture[] flatTextures;

    // Wall and sprite textures indexed by ID+128 (supports negative IDs, range 0-255).
    private static IndexedTexture[] spriteTextures;

    // Shade tables keyed by palette index string, shared by wall and sprite textures.
    private static Hashtable textureCache;
    /**
     * The player start type (1-4) that the next loadLevel uses. 0 selects the first.
     */
    public static int startSpot = 0;

    // Input flags, read once per frame by update().
    public static boolean moveForward;   // moves the camera forward
    public static boolean moveBackward;  // moves the camera backward
    public static boolean strafeLeft;    // moves the camera sideways to the left
    public static boolean strafeRight;   // moves the camera sideways to the right
    public static boolean turnLeft;      // turns the camera to the left
    public static boolean turnRight;     // turns the camera to the right
    public static boolean jumpHeld;
    public static boolean fireHeld;
    public static boolean useHeld;
    public static boolean reloadHeld;
    public static boolean crouchHeld;
    public static boolean useRequested;  // activation requested this frame
    public static boolean toggleMap;     // flips Game.showMap once
    public static int levelChange;       // level change direction: 1 = next, -1 = previous
    public static int actionCounter = 0;

    // --- Core world state ---
    public static GameWorld world = null;
    public static Camera camera;
    public static Vec3 moveProbe;      // scratch position for movement/collision testing
    public static Tile playerTile;         // sector the player is currently in

    // --- Wall clipping results written by clipSegment() ---
    private static Point rayStart = new Point(0, 0);
    private static Point rayEnd = new Point(0, 0);
    private static int startTopY;
    private static int startBottomY;
    private static int endTopY;
    private static int endBottomY;
    private static int startU;
    private static int endU;

    // Render output buffer: 240 columns x 288 rows.
    public static int[] framebuffer;

    // 8x8 fallback texture used when a wall has no texture assigned.
    private static IndexedTexture defaultTexture;

    // Backdrop texture set by setBackdrop().
    private static IndexedTexture backdropTexture;

    // Per-row start column of the pending floor/ceiling spans.
    private static short[] spanStarts;

    // Run-length merging state for floor and ceiling spans: tracks the row range of the
    // previous column so that contiguous rows can be emitted as horizontal spans.
    private static int ceilingFirstRow; // first row of the pending ceiling range
    private static int ceilingLastRow;  // last row of the pending ceiling range
    private static int floorFirstRow;   // first row of the pending floor range
    private static int floorLastRow;    // last row of the pending floor range
    private static int ceilingColumn;   // last column that added ceiling rows
    private static int floorColumn;     // last column that added floor rows

    private static ColumnRenderer columnRenderer;

    // Horizontal view offset per screen column.
    private static int[] tanTable;
    private static int[] reciprocalTable;
    public static Vector topBuffers; // Vector of short[240] — saved clip tops per room
    public static Vector bottomBuffers; // Vector of short[240] — saved clip bottoms per room
    public static Vector triggers;
    /**
     * Lift states, one per sector, created on first use.
     */
    public static Vector doorStates;
    public static int health = 100;
    public static int armor = 0;
    public static int difficulty = 1;
    public static boolean[] weaponOwned = {
            true, false, false, false, false, false, true, false, false
    };
    public static int[] ammo = {
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    public static int selectedWeapon = 0;     // currently equipped weapon index
    public static int pendingWeapon = 0;
    public static boolean[] keysHeld = {
            false, false
    };
    public static String hudMessage = "";
    public static int hudMessageTimer = 0;
    /**
     * Consecutive frames spent facing targetWall.
     */
    public static int facingTicks = 0;
    public static Wall targetWall = null;
    public static Random random = new Random();
    public static boolean hurtTint = false;
    public static byte shakeTimer = 0;

    // --- Rendering state ---

    // Current eye height (sector floor + eye offset + bob + shake).
    public static int viewHeight;

    // Distance below which an enemy stops approaching the player.
    private static int closeRange = Fixed.mul(1310720, 92682);

    // View bob phase: incremented each frame by frameTime * speed >> 2.
    private static int bobPhase = 0;

    // Timestamp of last rendered frame (for delta-time computation).
    private static int lastFrameTime = 0;

    public static boolean weaponChanging = false;
    public static int weaponChangeTicks = 0;
    public static boolean nightMode = false;

    // Backdrop projection constants computed in init().
    public static int backdropSlope;
    public static int backdropAngleStep;
    public static int backdropRowScale;
    public static int backdropTurnScale;

    // Sprite display lists
    public static Unit[] activeActors;
    public static int activeActorCount;

    /**
     * Performs one-time allocation and setup: column renderer, lookup tables,
     * and a default 8x8 texture for untextured surfaces.
     */
    public static void init() {
        Game.collectGarbage();

        // Allocate the master texture caches (128 wall slots, 256 sprite slots)
        allocateTables();

        camera = new Camera(0, 24 * 65536, 0, 65536);

        // Allocate scratch position object for movement collision testing
        moveProbe = new Vec3(0, 0, 0, 0);

        // Saved clip buffers, one pair per visible room.
        topBuffers = new Vector();
        bottomBuffers = new Vector();

        // Allocate trigger/door state vectors
        triggers = new Vector();
        doorStates = new Vector();

        // Sprite display list: fixed-size array populated per frame by visible sprites.
        activeActors = new Unit[64];
        activeActorCount = 0;

        Level.visibleCount = 0;

        // Create the default 8x8 texture (white/red palette).
        int[] palette = new int[2];
        // Index 0 is 0xFFFFFF and index 1 is 0xFF0000.
        palette[0] = 16777215;
        palette[1] = 16711680;
        defaultTexture = new IndexedTexture((byte) 0, 8, 8, 0, 0, palette);

        // Each array holds two texture columns: the high nibble for the even column and the low
        // nibble for the odd one, as uIndex & 1 selects. 17 (0x11) paints both red, 16 (0x10) only
        // the even column, and 1 (0x01) only the odd column.
        byte[] borderColumn = {
                17, 17, 17, 17, 17, 17, 17, 17
        };
        byte[] innerColumn = {
                17, 16, 16, 16, 16, 17, 16, 17
        };
        byte[] barColumn = {
                17, 1, 1, 1, 1, 17, 1, 17
        };

        defaultTexture.setColumn(0, borderColumn);
        defaultTexture.setColumn(2, innerColumn);
        defaultTexture.setColumn(4, barColumn);
        defaultTexture.setColumn(6, borderColumn);

        // Flat 240 x 288 output framebuffer.
        framebuffer = new int[240 * 288];

        // One span start per framebuffer row.
        spanStarts = new short[288];

        columnRenderer = new ColumnRenderer();

        // tanTable[column] = (column - 120) / 120, scaled down by 4.
        tanTable = new int[240];
        int tanIdx = 0;
        while (tanIdx < 240) {
            // Worked: column 0 gives -1.0, which is -65536 >> 2 = -16384, and column 120 gives 0.
            // The tangents are therefore scaled by 16384.
            tanTable[tanIdx] = Fixed.div((tanIdx - 120) << 16, 7864320) >> 2;
            tanIdx++;
        }

        // reciprocalTable[i] = 65536 / i.
        reciprocalTable = new int[289];
        reciprocalTable[0] = 0;
        int recipIdx = 1;
        while (recipIdx < 289) {
            reciprocalTable[recipIdx] = 65536 / recipIdx;
            recipIdx++;
        }

        // Precompute projection constants used by drawBackdropColumn.
        backdropSlope = Fixed.div(1 << 16, 17301600);
        backdropAngleStep = Fixed.mul(Fixed.div(1 << 16, 241 << 16), 102943);
        backdropRowScale = Fixed.div(1 << 16, 288 << 16);
        backdropTurnScale = Fixed.div(1 << 16, 411775);

        Game.collectGarbage();
    }

    /**
     * Resets all render state and input flags, and places the camera at the
     * level's start position. Called when loading a new level.
     */
    public static void prepareLevel() {
        // Input is cleared first so that stale flags cannot move the camera in the new level.
        clearFlags();
        world.updateAll();
        camera.set(world.start);
        playerTile = world.root().tileAt(camera.x, camera.z);
        triggers.removeAllElements();
        doorStates.removeAllElements();
        activeActorCount = 0;
        Level.visibleCount = 0;
        hudMessage = "";
        hudMessageTimer = 0;
        facingTicks = 0;
        targetWall = null;
    }

    /**
     * Sets the backdrop texture used by drawBackdropColumn.
     */
    public static void setBackdrop(byte type) {
        setBackdropTexture(getSpriteTexture(type));
    }

    /**
     * Looks up a flat texture by ID. World IDs 0-127 map directly to the cache slot [id].
     * Returns null for ID 51 or for IDs that were never loaded.
     */
    private static RotatedTexture getFlatTexture(byte id) {
        RotatedTexture tex;

        if (id == 51) {
            return null;
        }

        tex = flatTextures[id];
        // A placeholder that never received pixels counts as missing.
        if (tex != null && tex.pixels != null) {
            return tex;
        }
        return null;
    }

    /**
     * Looks up a wall or sprite texture by ID. World IDs map to cache slot [id + 128],
     * supporting the full byte range [-128, 127] without negative array indexing.
     * Returns defaultTexture if not found.
     */
    private static IndexedTexture getSpriteTexture(byte id) {
        IndexedTexture tex;

        if (id == 0) {
            return defaultTexture;
        }

        // +128 shifts the signed ID to an unsigned array index
        tex = spriteTextures[id + 128];
        // A placeholder of width 0 falls back to defaultTexture.
        if (tex != null && tex.width > 0) {
            return tex;
        }
        return defaultTexture;
    }

    /**
     * Clips a wall segment (camera-space endpoints) against the near plane (depth 5),
     * projects the endpoints onto the screen and stores them in rayStart/rayEnd, the
     * texture coordinates at both ends in startU/endU, and the projected top and bottom
     * heights in startTopY/startBottomY (start) and endTopY/endBottomY (end).
     * Returns false if the wall is not visible.
     */
    private static boolean clipSegment(Point pointA, Point pointB, int topZ, int bottomZ, int textureOffset) {

        // Both endpoints behind the near plane -> entirely invisible
        if (pointA.y <= 327680 && pointB.y <= 327680) {
            return false;
        }

        // Texture coordinate at both ends: the wall's offset and the offset plus its length.
        int wallStartU = textureOffset << 16;
        // Rotation keeps lengths, so the end coordinate adds the wall's length in world units to
        // the offset.
        int wallEndU = wallStartU + Fixed.length(pointA.x - pointB.x, pointA.y - pointB.y);
        startU = wallStartU;
        endU = wallEndU;

        // rayStart and rayEnd are shared statics. Callers read them after this returns, so no
        // other segment may be clipped before that slice is drawn.
        rayStart.x = pointA.x;
        rayStart.y = pointA.y;
        rayEnd.x = pointB.x;
        rayEnd.y = pointB.y;

        // Clip the end point to the near plane if it's behind
        if (pointB.y < 327680) {
            // t is the fraction from A toward B at which depth reaches 5 (327680 = 5 << 16).
            // Worked: A.y = 25 and B.y = -15 give t = 20/40 = 0.5, so the end moves halfway back
            // toward A.
            int nearClipT = Fixed.div(pointA.y - 327680, pointA.y - pointB.y);
            rayEnd.y = 327680;
            // When Fixed.div returns an extreme value the point is not interpolated. It is pushed
            // to the extreme on B's side, and endU goes the same way.
            if (nearClipT == Integer.MAX_VALUE) {
                rayEnd.x = (pointB.x > pointA.x) ?  Integer.MAX_VALUE : Integer.MIN_VALUE;
                endU = (wallEndU > wallStartU) ?  Integer.MAX_VALUE : Integer.MIN_VALUE;
            } else if (nearClipT == Integer.MIN_VALUE) {
                rayEnd.x = (pointB.x > pointA.x) ?  Integer.MIN_VALUE : Integer.MAX_VALUE;
                endU = (wallEndU > wallStartU) ?  Integer.MIN_VALUE : Integer.MAX_VALUE;
            }
            else {
                rayEnd.x = (int) (((long) (pointB.x - pointA.x) * nearClipT) >> 16) + pointA.x;
                endU = (int) (((long) (wallEndU - wallStartU) * nearClipT) >> 16) + wallStartU;
            }
        }

        // Clip the start point to the near plane if it's behind
        if (pointA.y < 327680) {
            // Start clipping reads the original pointB and wallEndU, not the values just written
            // to rayEnd. Each end is therefore clipped independently of the other.
            int nearClipT = Fixed.div(pointB.y - 327680, pointB.y - pointA.y);
            rayStart.y = 327680;
            if (nearClipT == Integer.MAX_VALUE) {
                rayStart.x = (pointA.x > pointB.x) ?  Integer.MAX_VALUE : Integer.MIN_VALUE;
                startU = (wallStartU > wallEndU) ?  Integer.MAX_VALUE : Integer.MIN_VALUE;
            } else if (nearClipT == Integer.MIN_VALUE) {
                rayStart.x = (pointA.x > pointB.x) ?  Integer.MIN_VALUE : Integer.MAX_VALUE;
                startU = (wallStartU > wallEndU) ?  Integer.MIN_VALUE : Integer.MAX_VALUE;
            }
            else {
                rayStart.x = (int) (((long) (pointA.x - pointB.x) * nearClipT) >> 16) + pointB.x;
                startU = (int) (((long) (wallStartU - wallEndU) * nearClipT) >> 16) + wallEndU;
            }
        }

        // Projection factor 120 / depth for each endpoint.
        long vertRecipA = 33776997205278720L / rayStart.y >> 16;
        long vertRecipB = 33776997205278720L / rayEnd.y >> 16;

        // Project the start point and reject if fully off-screen horizontally
        rayStart.x = (int) (rayStart.x * vertRecipA >> 16);
        // 7864320 is 120 << 16, half the 240-column width. Walls run left to right on screen, so a
        // start right of the screen means the whole wall is off it.
        if (rayStart.x > 7864320) {
            return false;   // entirely to the right of viewport
        }

        // Project the end point and reject if fully off-screen horizontally
        rayEnd.x = (int) (rayEnd.x * vertRecipB >> 16);
        if (rayEnd.x < -7864320) {
            return false;   // entirely to the left of viewport
        }

        // Wall seen from behind
        if (rayEnd.x < rayStart.x) {
            // A projected end left of the start means the wall faces away from the camera.
            return false;
        }

        // Projected top/bottom heights at the start point
        startTopY = (int) (topZ * vertRecipA >> 16);
        startBottomY = (int) (bottomZ * vertRecipA >> 16);

        // Projected top/bottom heights at the end point
        endTopY = (int) (topZ * vertRecipB >> 16);
        endBottomY = (int) (bottomZ * vertRecipB >> 16);
        return true;
    }

    /**
     * Renders a one-sided wall: clips it against the view and draws a single
     * textured section between the sector's floor and ceiling.
     */
    private static void drawWallSegment(Edge edge,
                                        Wall wall,
                                        Sector sector,
                                        Point[] transformedPoints,
                                        int cx,
                                        int cy,
                                        int cz,
                                        int playerYaw)
    {
        // Get the sector's height range and compute relative floor/ceiling heights
        Tile sectorTile = sector.tile;
        // Heights are relative to the eye in 16.16. cy is the negated eye height, so topZ is
        // negative while the ceiling is above the eye.
        int topZ = -cy + (-sectorTile.ceiling << 16);
        int bottomZ = -cy + (-sectorTile.floor << 16);

        // Clip wall against near plane
        if (clipSegment(
                transformedPoints[edge.startVertex & 0xFFFF],
                transformedPoints[edge.endVertex & 0xFFFF],
                topZ, bottomZ,
                edge.textureOffset & 0xFFFF) == false)
        {
            return;
        }

        // Screen coordinates relative to the view center (120, 144)
        int leftX = ((rayStart.x + (120 << 16)) >> 16);
        int leftTopY = ((startTopY + (144 << 16)) >> 16);
        int leftBottomY = ((startBottomY + (144 << 16)) >> 16);

        int rightX = ((rayEnd.x + (120 << 16)) >> 16);
        int rightTopY = ((endTopY + (144 << 16)) >> 16);
        int rightBottomY = ((endBottomY + (144 << 16)) >> 16);

        // Compute wall height from sector Z range
        int wallHeight = sectorTile.ceiling - sectorTile.floor;

        IndexedTexture wallTex = getSpriteTexture(sector.middleTexture);

        // Texture V coordinate: aligned to the bottom unless the lower flag is clear
        int texTopV = sector.offsetY & 65535;
        // With the lower flag set, the texture's bottom meets the floor: a 128-high texture on a
        // 96-high wall starts at V 32. Without the flag the ceiling row shows V offsetY.
        int topTexV = wallTex.height - wallHeight + texTopV;

        if (wall.isLowerUnpegged() == false) {
            topTexV = texTopV;
        }
        wall.markSeen();

        // The side offset is treated as unsigned before becoming 16.16.
        int wallTexU = (sector.offsetX & 65535) << 16;

        // The middle and bottom edges coincide with the bottom, so only the upper section is drawn
        drawSectorSlice(
                sectorTile,
                wallTex,
                wallTex,
                leftX, leftTopY, leftBottomY, leftBottomY, leftBottomY, rayStart.y,
                rightX, rightTopY, rightBottomY, rightBottomY, rightBottomY, rayEnd.y,
                startU + wallTexU, endU - startU, topTexV, wallHeight, topTexV, wallHeight,
                -cx, -cz, playerYaw, topZ, bottomZ
        );
    }

    /**
     * Renders a two-sided boundary between sectors: the upper section from the front
     * ceiling down to the back ceiling and the lower section from the back floor
     * down to the front floor.
     */
    private static void drawTwoSidedSegment(Edge edge,
                                        Wall wall,
                                        Sector frontSector,
                                        Sector backSector,
                                        Point[] transformedPoints,
                                        int cx,
                                        int cy,
                                        int cz,
                                        int playerYaw)
    {
        Tile frontTile = frontSector.tile;
        Tile backTile = backSector.tile;

        // Compute relative heights for all four wall edges
        int frontTopZ = -cy + (-frontTile.ceiling << 16);
        int frontBottomZ = -cy + (-frontTile.floor << 16);
        int backTopZ = -cy + (-backTile.ceiling << 16);
        int backBottomZ = -cy + (-backTile.floor << 16);

        // Clip to near plane
        if (clipSegment(
                transformedPoints[edge.startVertex & 0xFFFF],
                transformedPoints[edge.endVertex & 0xFFFF],
                frontTopZ, frontBottomZ,
                edge.textureOffset & 0xFFFF) == false)
        {
            return;
        }

        Point wallStart = rayStart;
        Point wallEnd = rayEnd;

        // Project the start point
        int leftX = (wallStart.x + (120 << 16)) >> 16;
        int leftTopY = (startTopY + (144 << 16)) >> 16;
        int leftBottomY = (startBottomY + (144 << 16)) >> 16;

        // Project the end point
        int rightX = (wallEnd.x + (120 << 16)) >> 16;
        int rightTopY = (endTopY + (144 << 16)) >> 16;
        int rightBottomY = (endBottomY + (144 << 16)) >> 16;

        // Back sector ceiling and floor projected at both ends
        int jambTopA = Fixed.div(backTopZ, wallStart.y) * 120 + (144 << 16) >> 16;
        int jambBottomA = Fixed.div(backBottomZ, wallStart.y) * 120 + (144 << 16) >> 16;
        int jambTopB = Fixed.div(backTopZ, wallEnd.y) * 120 + (144 << 16) >> 16;
        int jambBottomB = Fixed.div(backBottomZ, wallEnd.y) * 120 + (144 << 16) >> 16;

        // Heights of the upper and lower sections
        int upperJambHeight = frontTile.ceiling - backTile.ceiling;
        int lowerStepWallHeight = backTile.floor - frontTile.floor;

        // Assign wall textures (ID 51 on the back sector forces the default texture)
        IndexedTexture upperTex = getSpriteTexture(frontSector.upperTexture);
        IndexedTexture lowerTex = getSpriteTexture(frontSector.lowerTexture);

        // These sections draw with defaultTexture, which never narrows the clip window.
        if (backTile.ceilingTextureId == 51) {
            upperTex = defaultTexture;
        }

        if (backTile.floorTextureId == 51) {
            lowerTex = defaultTexture;
        }

        // Texture V offset for the upper section
        int texTopV = frontSector.offsetY & 65535;
        int upperTopV = upperTex.height - upperJambHeight + texTopV;
        if (wall.isUpperUnpegged()) {
            upperTopV = texTopV;
        }

        // Texture V offset for the lower section
        int lowerTopV = (frontTile.ceiling - backTile.floor) + texTopV;

        if (wall.isLowerUnpegged() == false) {
            lowerTopV = texTopV;
        }

        wall.markSeen();

        int wallTexU = (frontSector.offsetX & 65535) << 16;

        drawSectorSlice(
                frontTile,
                upperTex,
                lowerTex,
                leftX, leftTopY, jambTopA, jambBottomA, leftBottomY, wallStart.y,
                rightX, rightTopY, jambTopB, jambBottomB, rightBottomY, wallEnd.y,
                startU + wallTexU, endU - startU, upperTopV, upperJambHeight, lowerTopV, lowerStepWallHeight,
                -cx, -cz, playerYaw, frontTopZ, frontBottomZ
        );
    }

    /**
     * Dispatch an edge to either drawWallSegment (one-sided) or drawTwoSidedSegment (two-sided).
     */
    private static void drawWall(Edge edge, Point[] transformedPoints, int cx, int cy, int cz, int playerYaw)
    {
        Wall wall = edge.wall;
        Sector frontSector = wall.frontSector;
        Sector backSector = wall.backSector;
        if (backSector != null) {
            // Two-sided wall
            if (edge.frontSide) {
                drawTwoSidedSegment(edge, wall, frontSector, backSector, transformedPoints, cx, cy, cz, playerYaw);
            } else {
                // Seen from its back side, a wall's sectors swap roles, so the sector facing the
                // camera is always passed first.
                drawTwoSidedSegment(edge, wall, backSector, frontSector, transformedPoints, cx, cy, cz, playerYaw);
            }
        } else {
            // One-sided wall
            if (edge.frontSide) {
                drawWallSegment(edge, wall, frontSector, transformedPoints, cx, cy, cz, playerYaw);
            } else {
                // A one-sided wall can only be seen from its front side.
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Projects the sprites of a room into camera space, sorts them with
     * insertion sort and draws them. The vertical position depends on the type:
     *   - unitTypes 59-63: at the sector's ceiling
     *   - unitTypes 100-102: at the sprite's own height
     *   - all others: at the sector's floor
     */
    private static void drawRoomSprites(Room room,
                                        int cx,
                                        int cy,
                                        int cz,
                                        long sinAngle,
                                        long cosAngle)
    {
        Tile tile = room.getTile();

        Vector sprites = room.sprites;

        // The list holds one room's sprites at a time and is rebuilt for each room.
        activeActorCount = 0;

        for (int i = 0, n = sprites.size(); i < n; i++) {

            Unit sprite = (Unit) sprites.elementAt(i);
            Vec3 pt = sprite.world;

            // Transform sprite world position into camera space
            int transX = pt.x - cx;
            int transZ = pt.z - cz;
            // Rotation into camera space: position.y becomes the depth, which the near-plane test
            // and the shading use.
            sprite.position.x = (int) (((long) transX * cosAngle - (long) transZ * sinAngle) >> 16);
            sprite.position.y = (int) (((long) transX * sinAngle + (long) transZ * cosAngle)  >> 16);

            // Skip sprite if it's behind the near plane (depth 5)
            if (sprite.position.y <= 327680) {
                continue;
            }

            byte frameA = sprite.getFrameA();
            byte frameB = sprite.getFrameB();

            // Skip if no texture assigned (both IDs are 0)
            if (frameA == 0 && frameB == 0) {
                continue;
            }

            // Vertical offset relative to the camera
            if (sprite.unitType >= 59 && sprite.unitType <= 63) {
                sprite.viewY = -tile.ceiling << 16;
                sprite.viewY = sprite.viewY - cy;
            } else if (sprite.unitType >= 100 && sprite.unitType <= 102) {
                sprite.viewY = -sprite.world.y;
                sprite.viewY = sprite.viewY - cy;
            }
            else {
                sprite.viewY = -tile.floor << 16;
                sprite.viewY = sprite.viewY - cy;
            }

            // Resolve sprite texture IDs (+128 offset for spriteTextures index).
            sprite.spriteA = (frameA != 0) ? spriteTextures[frameA + 128] : null;
            sprite.spriteB = (frameB != 0) ? spriteTextures[frameB + 128] : null;

            activeActors[activeActorCount++] = sprite;

            // Cap sprite count to the size of the display list
            if (activeActorCount >= activeActors.length) {
                break;
            }
        }

        // Insertion sort of the display list
        for (int i = 1; i < activeActorCount; i++) {
            Unit sprite = activeActors[i];
            int j = i;
            // A sprite moves ahead of every entry that isNearerThan holds for. The list therefore
            // ends with the nearest sprites, and they are painted last.
            while (j > 0 && activeActors[j - 1].isNearerThan(sprite)) {
                activeActors[j] = activeActors[j - 1];
                j--;
            }
            activeActors[j] = sprite;
        }

        // Draw spriteB then spriteA for each sprite, relative to the view center (120, 144).
        for (int i = 0; i < activeActorCount; i++) {
            Unit sprite = activeActors[i];
            if (sprite.project() == false) {
                continue;
            }
            if (sprite.spriteB != null) {
                sprite.updateSizeB();
                // spriteB goes first so that spriteA lands on top of it.
                drawSprite(sprite.spriteB, tile.getLight(), (sprite.position.x >> 16) + 120, (sprite.viewY >> 16) + 144, sprite.position.y, sprite.widthB, sprite.heightB);
            }

            if (sprite.spriteA != null) {
                sprite.updateSizeA();
                drawSprite(sprite.spriteA, tile.getLight(), (sprite.position.x >> 16) + 120, (sprite.viewY >> 16) + 144, sprite.position.y, sprite.widthA, sprite.heightA);
            }
        }
    }

    /**
     * Renders the visible rooms front to back: walls of every room first,
     * then floors/ceilings and sprites from the farthest room to the nearest.
     */
    private static void renderColumns(int cx, int cy, int cz, int playerYaw)
    {
        // Transform all vertices to camera space
        world.animateShots();
        // Edges index transformedPoints by vertex, so the points must be rotated before any wall
        // is drawn.
        Point[] transformedPoints = world.rotatePoints(cx, cz, playerYaw);
        world.updateSprites();

        // Collect the visible rooms starting at the camera's sector
        Level.visibleCount = 0;
        world.root().collectVisible(camera, world.tileAt(cx, cz));

        // Walls get x and z scaled by 256 and a doubled angle. Sprites get the unscaled values.
        int scaledZ = cz << 8;
        int scaledX = cx << 8;
        int scaledAngle = playerYaw << 1;
        int sinVal = Fixed.sin(playerYaw);
        int cosVal = Fixed.cos(playerYaw);

        // Brighten near surfaces in display mode 1 while a weapon other than the first is selected
        nightMode = Game.displayMode == 1 && selectedWeapon != 0;

        // Reset column renderer and clip buffers for this frame
        columnRenderer.reset();
        Room.resetClip();

        for (int i = 0; i < Level.visibleCount; i++) {

            Room room = Level.visibleRooms[i];

            // Stop once the screen is completely covered
            if ((i > 0) && Room.isScreenFilled()) {
                Level.visibleCount = i;
                break;
            }

            // Save the clip buffers as they are before this room's walls
            if (i >= topBuffers.size()) {
                short[] topBuf = new short[240];
                short[] bottomBuf = new short[240];
                topBuffers.addElement(topBuf);
                bottomBuffers.addElement(bottomBuf);
            }

            // The snapshot is the clip window as it was before this room's walls, so it reflects
            // only nearer rooms.
            System.arraycopy(Room.clipTop, 0, (short[]) topBuffers.elementAt(i), 0, 240);
            System.arraycopy(Room.clipBottom, 0, (short[]) bottomBuffers.elementAt(i), 0, 240);

            // Render all walls (edges) of this room
            Edge[] edges = room.edges;
            for (int j = 0; j < edges.length; j++) {
                drawWall(edges[j], transformedPoints, scaledX, cy, scaledZ, scaledAngle);
            }
        }

        // Draw sprites for each room in reverse order with the saved clip buffers
        columnRenderer.drawSpans(sinVal, cosVal, -scaledX, -scaledZ);
        // Sprites are drawn from the farthest room to the nearest. Restoring each room's snapshot
        // clips its sprites by the walls of nearer rooms, but not by its own walls.
        for (int i = Level.visibleCount - 1; i >= 0; i--) {
            Room room = Level.visibleRooms[i];
            System.arraycopy(topBuffers.elementAt(i), 0, Room.clipTop, 0, 240);
            System.arraycopy(bottomBuffers.elementAt(i), 0, Room.clipBottom, 0, 240);
            drawRoomSprites(room, cx, cy, cz, sinVal, cosVal);
        }
    }

    /**
     * Computes the view bob, renders the world, blits the framebuffer to the screen
     * and handles level exits and hints.
     */
    public static int render(Graphics g, int frameTime)
    {
        // Locate the player's current sector
        playerTile = world.root().tileAt(camera.x, camera.z);

        int bob;
        int shake;

        // Compute frame time delta
        int frameDelta = frameTime - lastFrameTime;
        lastFrameTime = frameTime;

        // Movement speed = length of the horizontal velocity
        int speed = Fixed.length(camera.velocityX, camera.velocityZ);

        // Advance bob phase based on elapsed time and speed
        bobPhase += frameDelta * speed >> 2;

        bob = Fixed.sin(bobPhase);

        // Shake offset, alternating in sign with the flash timer
        shake = shakeTimer << 15;
        if ((shakeTimer & 1) > 0) {
            shake = -shake;
        }

        // Final eye height = sector floor + eye offset + bob + shake
        viewHeight = ((playerTile.floor + GameWorld.eyeHeight) << 16) + bob + shake;
        renderColumns(camera.x, -viewHeight, camera.z, camera.angle);

        // Tint the frame red after the player took damage.
        if (hurtTint) {
            int i = 0;
            int n = framebuffer.length;

            while (i < n) {
                // 16711680 is 0xFF0000: the red channel is forced to full and the others are kept.
                // hurtTint lasts one frame.
                framebuffer[i] |= (16711680);
                i++;
            }

            hurtTint = false;
        }

        // 16 is the starting value. render() lowers it to 15 after the first shaken frame, and
        // update() then counts 15 down to 0.
        if (shakeTimer == 16) {
            shakeTimer--;
        }

        // Blit the completed framebuffer to the screen
        g.drawRGB(framebuffer, 0, 240, 0, 0, 240, 288, false);

        // Sector type 666 leads to the next level
        if (playerTile.getSpecial() == 666) {
            // Level 3 stays blocked until weapon 8 is owned. Level 4 is always blocked here.
            boolean blocked = false;
            switch (Game.level) {
                case 3:
                    if (weaponOwned[8] != true) {
                        hudMessage = "get the sniper rifle!";
                        hudMessageTimer = 30;
                        blocked = true;
                    }
                    break;

                case 4:
                    hudMessage = "i think that's the wall|she mentioned";
                    hudMessageTimer = 30;
                    blocked = true;
                    break;

                default:
                    break;
            }
            if (!blocked) {
                Game.previousLevel = Game.level;
                Game.level++;
                startSpot = 0;
                levelChange = 1;
            }
        }

        // Hint on the first level until the player has activated something
        if ((Game.hintFlags & 1) == 0 && Game.level == 0 && playerTile.id == 31) {
            hudMessage = "press 1 to open the door";
            hudMessageTimer = 30;
        }

        return bob;
    }

    /**
     * Per-frame game update: movement and collision, door/lift interaction,
     * door and lift animation, enemy AI and damage. Returns true when the
     * player has died.
     */
    public static boolean update()
    {
        // Tick the HUD message timer down each frame
        if (hudMessageTimer > 0) {
            hudMessageTimer--;
        }

        if (moveForward) {
            // Negative z thrust moves forward. Backward thrust is 2 units against 3 for the other
            // directions.
            camera.thrust(0, -(3 << 16));
        }
        if (strafeLeft) {
            camera.thrust(-(3 << 16), 0);
        }

        if (moveBackward) {
            camera.thrust(0, 2 << 16);
        }
        if (strafeRight) {
            camera.thrust(3 << 16, 0);
        }

        if (turnLeft) {
            camera.rotate(0, 0, -4500);
        }
        if (turnRight) {
            camera.rotate(0, 0, 4500);
        }

        // Move with collision response; fast movement is split into two half steps.
        int speed = Fixed.length(camera.velocityX, camera.velocityZ);
        Wall collidedWall = null;
        // Above 4 units per frame the move is tested in two halves, each covering half the
        // distance.
        if (speed > (4 << 16)) {
            camera.moveHalfStep();
            collidedWall = world.resolveMove(camera, playerTile);

            camera.moveHalfStep();
            Wall secondWall = world.resolveMove(camera, playerTile);

            if (collidedWall == null) {
                collidedWall = secondWall;   // the first collision takes priority
            }
        } else {
            camera.moveStep();
            collidedWall = world.resolveMove(camera, playerTile);
        }

        // Remember an activatable wall the player bumped into.
        if (!useRequested) {
            if (collidedWall != null) {
                int collType = collidedWall.getType();

                // These are the same activatable types the activation loop accepts.
                if (collType == 1 || collType == 11 || collType == 26 || collType == 28 || collType == 51 || collType == 62) {
                    targetWall = collidedWall;
                } else {
                    targetWall = null;
                }
            }
        } else {
            targetWall = null;
        }
        // Show a hint while the player keeps facing that wall.
        if (targetWall != null) {
            int facingAngle = 102943 - camera.angle;
            int sin = Fixed.sin(facingAngle);
            int cos = Fixed.cos(facingAngle);

            // Ray of 20 units in the facing direction
            int reach = 20 << 16;
            int aheadX = camera.x + Fixed.mul(reach, cos);
            int aheadZ = camera.z + Fixed.mul(reach, sin);

            Point[] pts = world.points;

            Point start = pts[targetWall.startIndex & 65535];
            Point end = pts[targetWall.endIndex & 65535];

            if (GameWorld.segmentsIntersect(camera.x, camera.z, aheadX, aheadZ, start.x, start.y, end.x, end.y))  {
                facingTicks++;
            } else {
                // facingTicks is reset together with targetWall, so the getType call below never
                // sees a null wall.
                targetWall = null;
                facingTicks = 0;
            }
            // The hint appears after 50 consecutive frames. Its timer of 10 is refreshed each
            // frame while the player keeps facing the wall.
            if (facingTicks >= 50) {
                int typeID = targetWall.getType();
                if (typeID == 62) {
                    hudMessage = "press 1 to move the lift";
                } else {
                    hudMessage = "press 1 to open the door";
                }
                hudMessageTimer = 10;
            }
        } else {
            facingTicks = 0;
        }

        if (toggleMap) {
            Game.showMap = !Game.showMap;
            toggleMap = false;
        }

        // Handle door/lift/exit activation.
        if (useRequested) {

            // If player is standing in a lift sector, start it moving
            if (playerTile.getSpecial() == 10) {
                Door liftState = findOrCreateDoorState(playerTile);
                if (liftState.state == 0) {
                    liftState.state = (playerTile.floor == liftState.minHeight) ? (short) 1 : (short) 2;
                }
            }

            // Cast a 20 unit ray in the facing direction
            int facingAngle = 102943 - camera.angle;
            int sin = Fixed.sin(facingAngle);
            int cos = Fixed.cos(facingAngle);

            int reach = 20 << 16;
            int aheadX = camera.x + Fixed.mul(reach, cos);
            int aheadZ = camera.z + Fixed.mul(reach, sin);

            Wall[] walls = world.walls;
            Point[] pts = world.points;

            // The first matching wall in world.walls order takes the press, not necessarily the
            // nearest.
            for (int i = 0; i < walls.length; i++) {
                Wall wall = walls[i];
                int type = wall.getType();

                // Filter to only activatable wall types
                if (type != 1 && type != 11 && type != 26 && type != 28 && type != 51 && type != 62) {
                    continue;
                }

                Point start = pts[wall.startIndex & 65535];
                Point end = pts[wall.endIndex & 65535];

                if (GameWorld.segmentsIntersect(camera.x, camera.z, aheadX, aheadZ, start.x, start.y, end.x, end.y)) {
                    // Mark that the player has activated something
                    if ((Game.hintFlags & 1) == 0) {
                        Game.hintFlags |= 1;
                    }

                    switch (type) {
                        case 1: {
                            // Door: open up to the front sector's ceiling
                            Trigger trigger = findOrCreateTrigger(wall.backSector.tile);
                            trigger.state = 1;
                            trigger.targetHeight = wall.frontSector.tile.ceiling;
                            break;
                        }

                        case 11: // exit to the next level
                            if (Game.level == 7 && ammo[6] == 0) {
                                hudMessage = "we'll need some dynamite|maybe i should look for some";
                                hudMessageTimer = 50;
                            } else {
                                Game.previousLevel = Game.level;
                                Game.level++;
                                // The wall's tag picks the start spot in the next level. loadLevel
                                // turns 0 into 1.
                                startSpot = wall.getTag();
                                levelChange = 1;
                            }

                            break;


                        case 51: // exit to the previous level
                            Game.previousLevel = Game.level;
                            Game.level--;
                            startSpot = wall.getTag();
                            levelChange = -1;

                            break;

                        case 26: {
                            // Door that needs the first key
                            if (keysHeld[0]) {
                                Trigger trigger = findOrCreateTrigger(wall.backSector.tile);
                                trigger.state = 1;
                                trigger.targetHeight = wall.frontSector.tile.ceiling;
                            } else if (keysHeld[1]) {
                                hudMessage = "oops, i need another key...";
                                hudMessageTimer = 50;
                            } else {
                                hudMessage = "oh, i need a key...";
                                hudMessageTimer = 50;
                            }
                            break;
                        }

                        case 28: {
                            // Door that needs the second key
                            if (keysHeld[1]) {
                                Trigger trigger = findOrCreateTrigger(wall.backSector.tile);
                                trigger.state = 1;
                                trigger.targetHeight = wall.frontSector.tile.ceiling;
                            } else if (keysHeld[0]) {
                                hudMessage = "oops, i need another key...";
                                hudMessageTimer = 50;
                            } else {
                                hudMessage = "oh, i need a key...";
                                hudMessageTimer = 50;
                            }
                            break;
                        }

                        case 62: {
                            // Lift switch: start the lift behind this wall
                            Tile liftTile = wall.backSector.tile;
                            Door liftState = findOrCreateDoorState(liftTile);
                            if (liftState.state == 0) {
                                liftState.state = (liftTile.floor == liftState.minHeight) ? (short) 1 : (short) 2;
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // One activation at a time (break after first hit)
                    break;
                }
            }

            // Reset the action request flag (one-shot input)
            useRequested = false;
        }

        for (int j = 0; j < triggers.size(); j++) {
            Trigger trig = (Trigger) triggers.elementAt(j);

            // A closing door reopens while the player stands in it
            if (trig.tile == playerTile && trig.state == 2) {
                trig.state = 1;
            }

            // States: 0 closed, 1 opening, 2 closing, 100-199 open. Opening lands on 100 and
            // counts up one per frame, so a door stays open 100 frames before closing at 200.
            // Activating an open door sets state 1, which lands on 100 again the next frame and
            // restarts the wait.
            switch (trig.state) {
                case 0: // idle
                    continue;

                case 1: // opening
                    // The clamp lands exactly on the target even when the remaining gap is odd.
                    trig.tile.ceiling += 2;
                    if (trig.tile.ceiling >= trig.targetHeight) {
                        trig.tile.ceiling = trig.targetHeight;
                        trig.state = 100;
                    } else {
                        continue;
                    }
                    break;

                case 2: // closing
                    trig.tile.ceiling -= 2;
                    if (trig.tile.ceiling <= trig.tile.floor) {
                        trig.tile.ceiling = trig.tile.floor;
                        trig.state = 0;
                    } else {
                        continue;
                    }
                    break;

                default: // open: count up until it starts closing
                    trig.state++;
                    if (trig.state >= 200) {
                        trig.state = 2;
                    } else {
                        continue;
                    }
                    break;
            }
        }

        for (int i = 0; i < doorStates.size(); i++) {
            Door door = (Door) doorStates.elementAt(i);

            switch (door.state) {
                case 1: {
                    // Raise floor and ceiling together until the floor reaches maxHeight
                    short height = (short) (door.tile.ceiling - door.tile.floor);
                    door.tile.floor += 2;
                    door.tile.ceiling += 2;

                    if (door.tile.floor >= door.maxHeight) {
                        door.tile.floor = door.maxHeight;
                        door.tile.ceiling = (short) (door.maxHeight + height);
                        door.state = 0;
                    }
                    break;
                }

                case 2: {
                    // Lower floor and ceiling together until the floor reaches minHeight
                    short height = (short) (door.tile.ceiling - door.tile.floor);
                    door.tile.floor -= 2;
                    door.tile.ceiling -= 2;

                    if (door.tile.floor <= door.minHeight) {
                        door.tile.floor = door.minHeight;
                        door.tile.ceiling = (short) (door.minHeight + height);
                        door.state = 0;
                    }
                    break;
                }
            }
        }
        // A true result means the player died.
        if (world.updateEffects()) {
            return true;
        }

        Unit[] sprites = world.sprites;

        for (int i = 0; i < sprites.length; i++) {
            // Skip empty entries and dead sprites (aiState == -1)
            Unit actor = sprites[i];
            // Dead actors and null slots left by player starts are skipped.
            if (actor == null || actor.aiState == -1) {
                continue;
            }

            if (actor.aiState == 0) {
                // Wake up when the player is visible and within range
                Vec3 pos = actor.world;
                Tile tile = world.tileAt(pos.x, pos.z);
                // An actor wakes only if the visibility table links the two tiles, the Manhattan
                // distance is at most 1024 units, and a clear line exists.
                if (tile.canSee(playerTile)) {
                    int dx = pos.x - camera.x;
                    if (dx < 0) {
                        dx = -dx;
                    }

                    int dy = pos.z - camera.z;
                    if (dy < 0) {
                        dy = -dy;
                    }

                    if ((dx + dy) <= (1024 << 16)) {
                        if (world.hasClearLine(camera, pos) == true) {
                            actor.aiState = 1;
                        }
                    }
                }
            } else {
                // Go back to sleep when the player is far away
                Vec3 pos = actor.world;
                int dx = pos.x - camera.x;
                if (dx < 0) {
                    dx = -dx;
                }

                int dy = pos.z - camera.z;
                if (dy < 0) {
                    dy = -dy;
                }

                // Awake actors fall asleep beyond 1024 units, whether or not they can see the
                // player.
                if ((dx + dy) > (1024 << 16)) {
                    actor.aiState = 0;
                }
            }

            // The timer stops at 0. The state changes below happen only while it is 0.
            if (actor.aiTimer > 0) {
                actor.aiTimer--;
            }

            switch (actor.unitType) {

                case 3001:
                case 3002:
                case 3003:
                case 3004:
                case 3005:
                case 3006:

                    if (actor.aiTimer == 0) {
                        switch (actor.aiState) {
                            case 1: {
                                actor.aiState = 2;
                                // Masking the sign bit keeps randVal non-negative, so % gives
                                // 0..n-1. The Game timing tables must hold values above zero, or %
                                // throws ArithmeticException.
                                int randVal = random.nextInt() & 0x7FFFFFFF;
                                actor.aiTimer = randVal % Game.chaseTime[difficulty];
                                actor.frame = 0;
                                break;
                            }

                            case 2: {
                                // Either aim at the player or idle for a while
                                int randVal;
                                if (((randVal = random.nextInt() & 0x7FFFFFFF) & 1) == 0) {
                                    actor.aiState = 3;
                                    actor.aiTimer = randVal % Game.aimTimeRange[difficulty] + Game.aimTimeBase[difficulty];
                                    actor.frame = 2;
                                } else {
                                    actor.aiState = 1;
                                    randVal = random.nextInt() & 0x7FFFFFFF;
                                    actor.aiTimer = randVal % Game.idleTime[difficulty];
                                    actor.frame = 0;
                                }
                                break;
                            }

                            case 3: {
                                // Attack if the player is still visible
                                Vec3 pos = actor.world;
                                Tile tile = world.tileAt(pos.x, pos.z);
                                if (world.hasClearLine(camera, pos))
                                {
                                    actor.aiState = 4;
                                    actor.aiTimer = 2;
                                    // Type 3002 keeps its walking frame while attacking.
                                    if (actor.unitType != 3002)
                                    {
                                        actor.frame = 3;
                                    }
                                    if (actor.unitType == 3001) {
                                        Game.playSound(4, false, 100, 1);
                                        world.fireShot(pos, tile);
                                        break;
                                    }
                                    if (actor.unitType == 3002) {
                                        Game.playSound(5, false, 80, 1);
                                        world.fireSpread(pos, tile);
                                        break;
                                    }
                                    int damage = 0;
                                    switch (actor.unitType) {
                                        case 3003:
                                            Game.playSound(2, false, 80, 0);
                                            damage = Game.damage3003[difficulty];
                                            break;
                                        case 3004:
                                            Game.playSound(2, false, 80, 0);
                                            damage = Game.damage3004[difficulty];
                                            break;
                                        case 3005:
                                            Game.playSound(2, false, 80, 0);
                                            damage = Game.damage3005[difficulty];
                                            break;
                                        case 3006:
                                            Game.playSound(3, false, 80, 0);
                                            damage = Game.damage3006[difficulty];
                                            break;
                                        default:
                                            break;
                                    }
                                    if (damage > 0) {
                                        Game.vibrate(damage * 10);
                                    }
                                    // A fatal hit returns at once, and the remaining actors are
                                    // not updated this frame.
                                    if (applyDamage(damage) == true) {
                                        return true;
                                    }
                                } else {
                                    actor.aiState = 2;
                                    int randVal = random.nextInt() & 0x7FFFFFFF;
                                    actor.aiTimer = randVal % Game.chaseTime[difficulty];
                                    actor.frame = 0;
                                }
                                break;
                            }

                            case 4: {
                                // Attack finished: chase again
                                actor.aiState = 2;
                                int randVal = random.nextInt() & 0x7FFFFFFF;
                                actor.aiTimer = randVal % Game.chaseTime[difficulty];
                                actor.frame = 0;
                                break;
                            }

                            case 5: {
                                int randVal = random.nextInt() & 0x7FFFFFFF;
                                actor.aiState = 3;
                                actor.aiTimer = randVal % Game.aimTimeRange[difficulty] + Game.aimTimeBase[difficulty];
                                actor.frame = 2;
                                break;
                            }

                            case 6: {
                                // Death
                                actor.aiState = -1;
                                actor.frame = (actor.unitType == 3002) ? 5 : 6;
                                world.dropPickup(actor);
                                break;
                            }

                            default:
                                break;
                        }
                    }

                    // Chasing: move towards the player
                    if (actor.aiState == 2) {
                        // Flip the walking frame every 4 ticks
                        if ((actor.aiTimer & 3) == 0) {
                            actor.frame = (actor.frame == 0) ? 1 : 0;
                        }

                        Vec3 pos = actor.world;
                        Tile tile = world.tileAt(pos.x, pos.z);

                        // The vector points from the player to the actor, so the actor approaches
                        // by subtracting its steps.
                        int vx = pos.x - camera.x;
                        int vy = pos.z - camera.z;
                        int dist = Fixed.length(vx, vy);

                        if (dist > closeRange) {
                            int cosDir = Fixed.div(vx, dist);
                            int moveX = Fixed.mul(cosDir, actor.getSpeed());
                            int sinDir = Fixed.div(vy, dist);
                            int moveZ = Fixed.mul(sinDir, actor.getSpeed());

                            // Occasionally add a sideways component to the movement
                            int maskedRand = random.nextInt() & 0x7FFFFFFF;
                            if (maskedRand % Game.strafeChance[difficulty] == 0) {
                                int dirFlags = random.nextInt();
                                int oldMoveX = moveX;

                                // This adds the movement turned perpendicular to one side, giving
                                // a diagonal about 1.4 times longer.
                                if ((dirFlags & 1) == 0) {
                                    moveX += -moveZ;
                                    moveZ = moveZ + oldMoveX;
                                } else {
                                    moveX += moveZ;
                                    moveZ = moveZ - oldMoveX;
                                }
                            }

                            // Split movement into sub-steps of at most 4 units
                            int absMoveX = moveX > 0 ? moveX : -moveX;
                            int absMoveY = moveZ > 0 ? moveZ : -moveZ;
                            // >> 18 divides a 16.16 value by 4 units. Worked: 10 units (655360)
                            // gives 2, plus 1 makes 3 sub-steps of about 3.33 units, so no
                            // sub-step exceeds 4 units.
                            int numSubSteps = (absMoveX >> 18);
                            int stepCountY = (absMoveY >> 18);
                            if (stepCountY > numSubSteps) {
                                numSubSteps = stepCountY;
                            }

                            numSubSteps += 1;
                            int stepX = moveX / numSubSteps;
                            int stepZ = moveZ / numSubSteps;

                            // Move in each sub-step; stop at the first blocked step
                            for (int step = 0; step < numSubSteps; step++) {
                                moveProbe.x = pos.x - stepX;
                                moveProbe.z = pos.z - stepZ;
                                // The first blocked sub-step stops the rest, leaving the actor at
                                // its last free position.
                                if (world.moveSprite(actor, moveProbe, tile) == true) {
                                    pos.x = moveProbe.x;
                                    pos.z = moveProbe.z;
                                } else {
                                    break;
                                }
                            }
                        } else {
                            // Close to player: start aiming
                            int randVal = random.nextInt() & 0x7FFFFFFF;
                            actor.aiState = 3;
                            actor.aiTimer = randVal % Game.aimTimeRange[difficulty] + Game.aimTimeBase[difficulty];
                            actor.frame = 2;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Sector type 555 damages the player every frame
        if (playerTile.getSpecial() == 555) {
            // Sector 555 deals 1 damage per update frame, taken from armor first.
            Game.vibrate(10);
            if (applyDamage(1) == true) {
                return true;
            }
        }

        // Count the shake timer down
        if ((shakeTimer < 16) && (shakeTimer > 0)) {
            shakeTimer--;
        }

        camera.damp(39322, 65536, 39322, 26214);

        return false;
    }

    /**
     * Finds an existing trigger for the given sector, or creates a new one.
     */
    private static Trigger findOrCreateTrigger(Tile tile) {
        for (int i = 0; i < triggers.size(); i++) {
            Trigger trigger = (Trigger) triggers.elementAt(i);
            if (trigger.tile == tile) {
                return trigger;
            }
        }

        Trigger trigger = new Trigger();
        trigger.tile = tile;
        triggers.addElement(trigger);
        return trigger;
    }

    /**
     * Finds an existing lift state for the given sector, or creates a new one.
     * The travel range is taken from the floors in front of all type 62 walls
     * that lead into the sector.
     */
    private static Door findOrCreateDoorState(Tile tile) {
        for (int i = 0; i < doorStates.size(); i++) {
            Door state = (Door) doorStates.elementAt(i);
            if (state.tile == tile) {
                return state;
            }
        }

        Door state = new Door();
        state.state = 0;
        // The bounds start at the extremes so that the first type-62 wall sets both.
        state.minHeight = 32767;
        state.maxHeight = -32768;

        Wall[] walls = world.walls;
        for (int i = 0; i < walls.length; i++) {
            Wall w = walls[i];
            // Type-62 walls need backSector to be set.
            if ((w.getType() == 62) && (w.backSector.tile == tile)) {
                Tile frontTile = w.frontSector.tile;

                if (frontTile.floor > state.maxHeight) {
                    state.maxHeight = frontTile.floor;
                }
                if (frontTile.floor < state.minHeight) {
                    state.minHeight = frontTile.floor;
                }
            }
        }

        state.tile = tile;
        doorStates.addElement(state);
        return state;
    }

    /**
     * Clear all movement/action flags so that input does not carry over into a new level.
     */
    private static void clearFlags() {
        moveForward = false;
        strafeLeft = false;
        moveBackward = false;
        strafeRight = false;
        turnLeft = false;
        turnRight = false;
        jumpHeld = false;
        fireHeld = false;
        useHeld = false;
        reloadHeld = false;
        useRequested = false;
        toggleMap = false;
        crouchHeld = false;
        levelChange = 0;
        actionCounter = 0;
    }

    /**
     * Sets the texture used by drawBackdropColumn.
     */
    private static void setBackdropTexture(IndexedTexture tex) {
        backdropTexture = tex;
    }

    /**
     * Draws a scaled sprite column by column, with distance-based shading.
     */
    private static void drawSprite(IndexedTexture tex, int shadeLevel, int screenX, int screenY, int depth, int width, int height)
    {
        // Shift the sprite by its texture offsets, scaled to the on-screen size
        if (tex.offsetX > 0) {
            // Positive offsets scale with the on-screen size. Negative ones apply unscaled.
            screenX = screenX - tex.offsetX * width / tex.width;
        } else if (tex.offsetX < 0) {
            screenX = screenX + tex.offsetX;
        }

        if (tex.offsetY > 0) {
            screenY = screenY - tex.offsetY * height / tex.height;
        } else if (tex.offsetY < 0) {
            screenY = screenY + tex.offsetY;
        }

        int firstCol = 0;
        int lastCol = width;

        // Bail out if the entire sprite lies left or right of the screen
        if (firstCol + screenX >= 240 || lastCol + screenX < 0) {
            return;
        }

        // Clamp column bounds to the screen edges
        if (firstCol + screenX < 0) {
            firstCol = -screenX;
        }

        if (lastCol + screenX >= 240) {
            // This makes lastCol 239 - screenX, the last on-screen column.
            lastCol += (239 - (lastCol + screenX));
        }

        short spriteWidth = tex.width;
        short spriteHeight = tex.height;

        // The loop covers width + 1 columns, so dividing by width + 1 keeps srcX below the texture
        // width. Worked: a 32-texel sprite drawn 63 wide steps half a texel per column.
        int fixedStepX = (spriteWidth << 16) / (width + 1);

        int fixedTexX = firstCol * fixedStepX;

        int srcX = fixedTexX >>> 16;

        // Same shading as the walls: one row darker per 64 units of depth, and brighter up close
        // in night mode.
        int distanceShade = depth >> 22;
        int shadeRow = nightMode && distanceShade < 3 ? shadeLevel + (4 >> distanceShade) : shadeLevel - distanceShade;
        if (shadeRow < 0) {
            shadeRow = 0;
        } else if (shadeRow > 15) {
            shadeRow = 15;
        }

        int[] remapTable = tex.shadeTable[shadeRow];

        int bottomY = screenY + height;

        for (int column = firstCol; column <= lastCol; column++) {
            drawNibbleColumn(tex.getColumn(srcX), srcX & 1, remapTable, column + screenX, screenY, bottomY, 0, spriteHeight);

            fixedTexX += fixedStepX;
            srcX = fixedTexX >>> 16;
        }
    }

    /**
     * Draws a projected wall slice column by column: the upper section between the top
     * and upper edges, the lower section between the lower and bottom edges, the
     * backdrop where the sector has no ceiling or floor texture, and records the
     * floor and ceiling spans. Updates the clip buffers.
     */
    private static void drawSectorSlice(Tile tile,
                                        IndexedTexture upperTex,
                                        IndexedTexture lowerTex,
                                        int leftX,
                                        int leftTopY,
                                        int leftUpperY,
                                        int leftLowerY,
                                        int leftBottomY,
                                        int leftDepth,
                                        int rightX,
                                        int rightTopY,
                                        int rightUpperY,
                                        int rightLowerY,
                                        int rightBottomY,
                                        int rightDepth,
                                        int wallU,
                                        int wallUStep,
                                        int topV,
                                        int topVStep,
                                        int bottomV,
                                        int bottomVStep,
                                        int viewX,
                                        int viewZ,
                                        int viewAngle,
                                        int ceilingZ,
                                        int floorZ)
    {
        int leftColumnX = leftX;
        int rightColumnX = rightX;

        // Early out if entirely off-screen
        if (leftColumnX >= 240 || rightColumnX < 0) {
            return;
        }

        short[] bufferTops = Room.clipTop;
        short[] bufferBottoms = Room.clipBottom;

        // Clamp columns to screen bounds
        if (leftColumnX < 0) {
            leftColumnX = 0;
        }
        if (rightColumnX >= 240) {
            rightColumnX = 239;
        }

        short upperTexHeight = upperTex.height;
        short lowerTexHeight = lowerTex.height;

        // The steps use the unclipped width so that edges cut at the screen border keep their
        // slope. clippedOffset then advances them to the first visible column, and +32768 rounds
        // each edge to the nearest row.
        int spanWidth = rightX - leftX + 1;
        int clippedOffset = leftColumnX - leftX;

        // Per-column steps of the four edges (16.16, rounded)
        int topStep = (rightTopY - leftTopY << 16) / spanWidth;
        int topY = (leftTopY << 16) + clippedOffset * topStep + 32768;
        int upperStep = (rightUpperY - leftUpperY << 16) / spanWidth;
        int upperY = (leftUpperY << 16) + clippedOffset * upperStep + 32768;
        int lowerStep = (rightLowerY - leftLowerY << 16) / spanWidth;
        int lowerY = (leftLowerY << 16) + clippedOffset * lowerStep + 32768;
        int bottomStep = (rightBottomY - leftBottomY << 16) / spanWidth;
        int bottomY = (leftBottomY << 16) + clippedOffset * bottomStep + 32768;

        // No pending floor or ceiling spans
        floorLastRow = Integer.MIN_VALUE;
        floorFirstRow = Integer.MIN_VALUE;
        ceilingLastRow = Integer.MIN_VALUE;
        ceilingFirstRow = Integer.MIN_VALUE;
        floorColumn = Integer.MIN_VALUE;
        ceilingColumn = Integer.MIN_VALUE;

        short tileId = tile.id;
        RotatedTexture ceilingTexture = tile.ceilingTexture;
        RotatedTexture floorTexture = tile.floorTexture;

        // This also caches the light value in tile.light.
        int light = tile.light = tile.getLight();

        long depthDelta = leftDepth - rightDepth;
        long depthDeltaHigh = depthDelta >> 16;
        long spanDepth = (long) (rightX - leftX + 1 << 16) * rightDepth;

        tile.ceilingProjection = ceilingZ * 120 >> 16;
        tile.floorProjection = floorZ * 120 >> 16;

        for (int x = leftColumnX; x <= rightColumnX; x++) {
            // Columns already closed by nearer walls draw nothing. The edges below still advance
            // so that later columns stay in step.
            if (bufferTops[x] < bufferBottoms[x]) {
                // Perspective-correct position along the wall and distance shade
                long columnOffset = x - leftX << 16;
                // depth here is not a distance. It is the perspective-correct fraction of the way
                // along the unclipped wall: 0 at leftX, approaching 65536 at rightX. With
                // leftDepth equal to rightDepth it reduces to (x - leftX) / spanWidth, so column 5
                // of a 10-column span gives 32768.
                int depth = (int) (leftDepth * columnOffset / (spanDepth + columnOffset * depthDelta >> 16));
                // The true depth is interpolated with that fraction: leftDepth - (leftDepth -
                // rightDepth) * fraction. Shifting the 16.16 result by 22 gives one shade row per
                // 64 units of depth.
                int distanceShade = (int) (leftDepth - depthDeltaHigh * depth >> 22);
                // Night mode brightens columns nearer than 192 units by 4, 2 or 1 rows instead of
                // darkening them. The result is clamped to the 16 rows of a shade table.
                int shade = nightMode && distanceShade < 3 ? light + (4 >> distanceShade) : light - distanceShade;
                if (shade < 0) {
                    shade = 0;
                } else if (shade > 15) {
                    shade = 15;
                }

                int topRow = topY >> 16;
                int upperRow = upperY >> 16;
                int lowerRow = lowerY >> 16;
                int bottomRow = bottomY >> 16;

                // wallU and wallUStep are 16.16 texel positions, so the final >> 16 gives the
                // texel column. uIndex & 1 then picks its nibble.
                int uIndex = (int) ((long) depth * wallUStep >> 16) + wallU >> 16;

                // With no lower section, the floor starts right under the bottom edge. recordFloor
                // reads the clip window, so it must run before bufferBottoms is narrowed in this
                // column.
                if (lowerY >= bottomY && floorTexture != null) {
                    recordFloor(tileId, x, bottomRow + 1, floorZ);
                    if (bottomRow < bufferBottoms[x]) {
                        bufferBottoms[x] = (short) bottomRow;
                    }
                }

                // The backdrop fills rows 0..topRow. It is drawn before the upper section so that
                // the wall overwrites the shared row topRow, and before bufferTops changes.
                if (ceilingTexture == null) {
                    drawBackdropColumn(x, 0, topRow, viewAngle);
                }

                // Upper section
                if (topY < upperY) {
                    drawPackedColumn(upperTex.getMaskedColumn(uIndex), uIndex & 1, upperTex.shadeTable[shade], x, topRow, upperRow, topV, topVStep, upperTexHeight);

                    if (ceilingTexture != null) {
                        recordCeiling(tileId, x, topRow, ceilingZ);
                    }

                    // Sections drawn with defaultTexture never narrow the clip window, so farther
                    // rooms, backdrop included, can still draw over them. This also covers back
                    // sectors whose flat ID is 51.
                    if (upperRow > bufferTops[x] && upperTex != defaultTexture) {
                        bufferTops[x] = (short) upperRow;
                    }
                } else if (ceilingTexture != null) {
                    recordCeiling(tileId, x, topRow, ceilingZ);
                    if (topRow > bufferTops[x]) {
                        bufferTops[x] = (short) topRow;
                    }
                }

                if (floorTexture == null) {
                    drawBackdropColumn(x, bottomRow + 1, 287, viewAngle);
                }

                // Lower section
                if (lowerY < bottomY) {
                    drawPackedColumn(lowerTex.getMaskedColumn(uIndex), uIndex & 1, lowerTex.shadeTable[shade], x, lowerRow, bottomRow, bottomV, bottomVStep, lowerTexHeight);

                    if (floorTexture != null) {
                        recordFloor(tileId, x, bottomRow + 1, floorZ);
                    }

                    if (lowerRow < bufferBottoms[x] && lowerTex != defaultTexture) {
                        bufferBottoms[x] = (short) lowerRow;
                    }
                }

            }

            // A closed opening blocks the whole column
            if (upperY == lowerY) {
                bufferBottoms[x] = bufferTops[x];
            }

            topY += topStep;
            upperY += upperStep;
            lowerY += lowerStep;
            bottomY += bottomStep;
        }
        // Flush the pending floor and ceiling spans
        if (floorFirstRow >= 0) {
            short lastColumn = (short) floorColumn;
            for (int i = floorFirstRow; i <= floorLastRow; i++) {
                columnRenderer.addSpan(spanStarts[i], lastColumn, tileId, i);
            }
        }

        if (ceilingFirstRow >= 0) {
            short lastColumn = (short) ceilingColumn;
            for (int i = ceilingFirstRow; i <= ceilingLastRow; i++) {
                columnRenderer.addSpan(spanStarts[i], lastColumn, tileId, i);
            }
        }
    }

    /**
     * Draws one horizontal floor/ceiling span from startX to endX on the given row,
     * with perspective texture mapping of a 64x64 texture.
     */
    public static void drawFloorSpan(int startX,
                                          int endX,
                                          int row,
                                          byte[] texture,
                                          int[][] colorLookup,
                                          int colorIndex,
                                          int dirX,
                                          int dirZ,
                                          int offsetU,
                                          int distance,
                                          int offsetV)
    {
        int rowStart = row * 240;

        // Distance of this row, derived from its offset to the horizon
        int depthOffset = row - 144;
        // Distance falls off as 1 / (row - 144). Row 144 gives 0 because reciprocalTable[0] is 0,
        // and rows above the horizon take the negated reciprocal.
        int rowDistance = distance * (depthOffset < 0 ? -reciprocalTable[-depthOffset] : reciprocalTable[depthOffset]) >> 8;

        int distanceShade = rowDistance >> 14;
        int shade = nightMode && distanceShade < 3 ? colorIndex + (4 >> distanceShade) : colorIndex - distanceShade;

        if (shade < 0) {
            shade = 0;
        } else if (shade > 15) {
            shade = 15;
        }

        int[] colors = colorLookup[shade];

        // tanTable holds tangents scaled by 16384, hence the >> 14 shifts below.
        int startTan = tanTable[startX];
        int endTan = tanTable[endX];

        // Texture coordinates at the first pixel
        int u = (dirX + (dirZ * startTan >> 14)) * rowDistance - offsetU >> 6;
        int v = (dirZ - (dirX * startTan >> 14)) * rowDistance - offsetV;

        // Texture coordinate steps per pixel
        int tanStep = (endTan - startTan) * reciprocalTable[endX - startX + 1] >> 16;
        int uStep = (dirZ * tanStep >> 14) * rowDistance >> 6;
        int vStep = (-dirX * tanStep >> 14) * rowDistance;

        int first = startX + rowStart;
        int last = endX + rowStart;

        for (int index = first; index <= last; index++) {
            // Bits 18-23 of u give the column (0-63), and bits 24-29 of v, shifted by 18, give row
            // * 64. The sum indexes a 4096-byte 64x64 texture, and + binds before >>.
            framebuffer[index] = colors[texture[(u & 0xfc0000) + (v & 0x3f000000) >> 18]];
            u += uStep;
            v += vStep;
        }
    }

    /**
     * Records the rows firstRow..clip bottom of column x as floor below the horizon.
     * Rows covered by the previous column extend their spans; rows that end
     * are emitted to the column renderer.
     */
    private static void recordFloor(short tileId, int x, int firstRow, int floorZ) {
        short clipTop = Room.clipTop[x];
        short clipBottom = Room.clipBottom[x];

        if (firstRow > clipBottom) {
            return;
        }

        // Floor rows lie strictly below the horizon row 144 and ceiling rows strictly above it, so
        // row 144 never gets a span.
        if (firstRow <= 144) {
            return;
        }

        // floorZ is the eye height minus the floor height. At zero or below, the eye is not above
        // the floor and no floor can show.
        if (floorZ <= 0) {
            return;
        }

        if (firstRow < clipTop) {
            firstRow = clipTop;
        }

        if (floorColumn == (x - 1)) {

            short lastColumn = (short) floorColumn;
            int commitBottomStart, commitBottomEnd, commitTopStart, commitTopEnd;

            // The four bounds split the rows into three groups: new rows start at x, ended rows
            // are emitted ending at x - 1, and shared rows stay pending. Worked: previous rows
            // 200..250 and new rows 210..260 start 251..260, emit 200..209, and keep 210..250.
            commitBottomStart = (firstRow > (floorLastRow + 1)) ? firstRow : (floorLastRow + 1);
            commitBottomEnd = (clipBottom < (floorFirstRow - 1)) ? clipBottom : (floorFirstRow - 1);
            commitTopStart = (floorFirstRow > (clipBottom + 1)) ? floorFirstRow : (clipBottom + 1);
            commitTopEnd = (floorLastRow < (firstRow - 1)) ? floorLastRow : (firstRow - 1);

            // New rows start their spans at this column
            for (int row = firstRow; row <= commitBottomEnd; row++) {
                spanStarts[row] = (short) x;
            }

            for (int row = commitBottomStart; row <= clipBottom; row++) {
                spanStarts[row] = (short) x;
            }

            // Rows no longer covered end their spans at the previous column
            for (int row = floorFirstRow; row <= commitTopEnd; row++) {
                columnRenderer.addSpan(spanStarts[row], lastColumn, tileId, row);
            }

            for (int row = commitTopStart; row <= floorLastRow; row++) {
                columnRenderer.addSpan(spanStarts[row], lastColumn, tileId, row);
            }

        } else {

            // When this column does not follow the previous one, the whole pending range is
            // emitted first and every row restarts at x.
            if (floorFirstRow >= 0) {
                short lastColumn = (short) floorColumn;
                for (int row = floorFirstRow; row <= floorLastRow; row++) {
                    columnRenderer.addSpan(spanStarts[row], lastColumn, tileId, row);
                }
            }

            for (int row = firstRow; row <= clipBottom; row++) {
                spanStarts[row] = (short) x;
            }
        }

        floorColumn = x;
        floorFirstRow = firstRow;
        floorLastRow = clipBottom;
    }

    /**
     * Records the rows clip top..lastRow of column x as ceiling above the horizon,
     * merging with the previous column in the same way as recordFloor.
     */
    private static void recordCeiling(short tileId, int x, int lastRow, int ceilingZ) {
        short clipTop = Room.clipTop[x];
        short clipBottom = Room.clipBottom[x];

        if (lastRow < clipTop) {
            return;
        }

        if (lastRow >= 144) {
            return;
        }

        // ceilingZ is the eye height minus the ceiling height. A ceiling is recorded only while it
        // is above the eye.
        if (ceilingZ >= 0) {
            return;
        }

        if (lastRow > clipBottom) {
            lastRow = clipBottom;
        }

        // This mirrors recordFloor, with clipTop..lastRow as the new range.
        if (ceilingColumn == (x - 1)) {
            short lastColumn = (short) ceilingColumn;
            int commitBottomStart, commitBottomEnd, commitTopStart, commitTopEnd;

            commitBottomStart = (clipTop > (ceilingLastRow + 1)) ? clipTop : (ceilingLastRow + 1);
            commitBottomEnd = (lastRow < (ceilingFirstRow - 1)) ? lastRow : (ceilingFirstRow - 1);
            commitTopStart = (ceilingFirstRow > (lastRow + 1)) ? ceilingFirstRow : (lastRow + 1);
            commitTopEnd = (ceilingLastRow < (clipTop - 1)) ? ceilingLastRow : (clipTop - 1);

            for (int row = clipTop; row <= commitBottomEnd; row++) {
                spanStarts[row] = (short) x;
            }

            for (int row = commitBottomStart; row <= lastRow; row++) {
                spanStarts[row] = (short) x;
            }

            for (int row = ceilingFirstRow; row <= commitTopEnd; row++) {
                columnRenderer.addSpan(spanStarts[row], lastColumn, tileId, row);
            }

            for (int row = commitTopStart; row <= ceilingLastRow; row++) {
                columnRenderer.addSpan(spanStarts[row], lastColumn, tileId, row);
            }
        } else {

            if (ceilingFirstRow >= 0) {
                short lastColumn = (short) ceilingColumn;
                for (int row = ceilingFirstRow; row <= ceilingLastRow; row++) {
                    columnRenderer.addSpan(spanStarts[row], lastColumn, tileId, row);
                }
            }

            for (int row = clipTop; row <= lastRow; row++) {
                spanStarts[row] = (short) x;
            }
        }

        ceilingColumn = x;
        ceilingFirstRow = clipTop;
        ceilingLastRow = lastRow;
    }

    /**
     * Draws one sprite column, skipping transparent texels (color index 0).
     * The nibble selects the high (0) or low (1) half of each texel byte.
     */
    private static void drawNibbleColumn(byte[] textureColumn,
                                         int nibble,
                                         int[] colorLookup,
                                         int x,
                                         int columnStartY,
                                         int columnStopY,
                                         int startV,
                                         int textureHeight)
    {
        short spanTop = Room.clipTop[x];
        short spanBottom = Room.clipBottom[x];

        if (columnStartY > spanBottom) return;
        if (columnStopY < spanTop) return;

        int startY = columnStartY;
        int stopY = columnStopY;

        if (columnStopY > spanBottom) {
            stopY = spanBottom;
        }

        if (startY < spanTop) {
            startY = spanTop;
        }

        if (startY < 0) {
            startY = 0;
        }

        if (stopY >= 288) {
            stopY = 287;
        }

        // This also rejects empty or inverted columns before height is used as a table index.
        if (stopY < 0 || startY >= 288 || columnStopY <= columnStartY || startV > textureColumn.length) {
            return;
        }

        int framebufferIndexStart = startY * 240 + x;
        int framebufferIndexStop = stopY * 240 + x;

        int height = columnStopY - columnStartY;
        // Heights up to 288 use the 289-entry reciprocal table. Taller columns divide directly.
        int lineStep = height > 288 ? (textureHeight << 16) / height : textureHeight * reciprocalTable[height];
        int texV = (startY - columnStartY) * lineStep + (startV << 16);
        int length = textureColumn.length;

        if (nibble == 0) {
            for (int framebufferIndex = framebufferIndexStart; framebufferIndex <= framebufferIndexStop; framebufferIndex += 240) {
                int texel = texV >>> 16;
                // Texels past the end of the column array draw nothing.
                if (texel < length) {
                    int color = textureColumn[texel] >> 4 & 15;
                    // Color index 0 is transparent.
                    if (color != 0) {
                        framebuffer[framebufferIndex] = colorLookup[color];
                    }
                }
                texV += lineStep;
            }
            return;
        }

        for (int framebufferIndex = framebufferIndexStart; framebufferIndex <= framebufferIndexStop; framebufferIndex += 240) {
            int texel = texV >>> 16;
            if (texel < length) {
                int color = textureColumn[texel] & 15;
                if (color != 0) {
                    framebuffer[framebufferIndex] = colorLookup[color];
                }
            }
            texV += lineStep;
        }
    }

    /**
     * Draws one wall column of a texture that repeats vertically every
     * textureHeight texels (16, 64 or 128). The nibble selects the high (0)
     * or low (1) half of each texel byte.
     */
    private static void drawPackedColumn(byte[] textureColumn,
                                         int nibble,
                                         int[] colorLookup,
                                         int x,
                                         int columnStartY,
                                         int columnStopY,
                                         int startV,
                                         int spanV,
                                         int textureHeight)
    {
        // Rows are not clamped to 0..287 here, so clipTop and clipBottom must stay within the
        // screen.
        short clipTop = Room.clipTop[x];
        short clipBottom = Room.clipBottom[x];

        // Nothing visible in this column?
        if (columnStopY < clipTop) return;
        if (columnStartY > clipBottom) return;

        int startY = columnStartY;
        int stopY = columnStopY;

        if (startY < clipTop) {
            startY = clipTop;
        }

        if (stopY > clipBottom) {
            stopY = clipBottom;
        }

        int framebufferIndexStart = startY * 240 + x;
        int framebufferIndexStop = stopY * 240 + x;

        // Texture step per screen row
        int height = columnStopY - columnStartY;
        int lineStep;
        if (height > 288) {
            // spanV texels are spread over the column height. Worked: a 96-unit section drawn over
            // 48 rows steps 95/48, about 1.98 texels per row.
            lineStep = ((spanV - 1) << 16) / height;
        } else {
            // Callers draw only sections whose top edge is above the bottom edge, so height is
            // never negative. A height of 0 gives a step of 0.
            lineStep = (spanV - 1) * reciprocalTable[height];
        }

        int texV = (startY - columnStartY) * lineStep;

        // The mask needs textureHeight to be a power of two. startV itself may exceed it.
        texV += ((startV & (textureHeight - 1)) << 16);

        // Height plus nibble is a unique key for heights 16, 64 and 128: even keys read the high
        // nibble, odd keys the low nibble. Any other height draws nothing.
        switch (textureHeight + nibble) {
            case 16:
                for (int framebufferIndex = framebufferIndexStart; framebufferIndex <= framebufferIndexStop; framebufferIndex += 240) {
                    // 983040 is 15 << 16, so V wraps every 16 texels. 4128768 (63 << 16) and
                    // 8323072 (127 << 16) wrap at 64 and 128.
                    framebuffer[framebufferIndex] = colorLookup[textureColumn[(texV & 983040) >> 16] >> 4 & 15];
                    texV += lineStep;
                }
                break;
            case 17:
                for (int framebufferIndex = framebufferIndexStart; framebufferIndex <= framebufferIndexStop; framebufferIndex += 240) {
                    framebuffer[framebufferIndex] = colorLookup[textureColumn[(texV & 983040) >> 16] & 15];
                    texV += lineStep;
                }
                break;
            case 64:
                for (int framebufferIndex = framebufferIndexStart; framebufferIndex <= framebufferIndexStop; framebufferIndex += 240) {
                    framebuffer[framebufferIndex] = colorLookup[textureColumn[(texV & 4128768) >> 16] >> 4 & 15];
                    texV += lineStep;
                }
                break;
            case 65:
                for (int framebufferIndex = framebufferIndexStart; framebufferIndex <= framebufferIndexStop; framebufferIndex += 240) {
                    framebuffer[framebufferIndex] = colorLookup[textureColumn[(texV & 4128768) >> 16] & 15];
                    texV += lineStep;
                }
                break;
            case 128:
                for (int framebufferIndex = framebufferIndexStart; framebufferIndex <= framebufferIndexStop; framebufferIndex += 240) {
                    framebuffer[framebufferIndex] = colorLookup[textureColumn[(texV & 8323072) >> 16] >> 4 & 15];
                    texV += lineStep;
                }
                break;
            case 129:
                for (int framebufferIndex = framebufferIndexStart; framebufferIndex <= framebufferIndexStop; framebufferIndex += 240) {
                    framebuffer[framebufferIndex] = colorLookup[textureColumn[(texV & 8323072) >> 16] & 15];
                    texV += lineStep;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the backdrop texture into rows startRow..stopRow of column x, where a
     * sector has no ceiling or floor texture. The texture column depends on the
     * column's viewing angle.
     */
    private static void drawBackdropColumn(int x, int startRow, int stopRow, int viewAngle) {
        short clipTop = Room.clipTop[x];
        short clipBottom = Room.clipBottom[x];
        int startY = startRow;
        int stopY = stopRow;

        if (startY < clipTop) {
            startY = clipTop;
        }

        if (stopY > clipBottom) {
            stopY = clipBottom;
        }

        // Viewing angle of this column
        int columnAngle = Fixed.mul((x - 120) << 16, backdropAngleStep);
        int columnCos = Fixed.cos(columnAngle);
        int columnSlope = Fixed.mul(x - 120, backdropSlope);
        int angle = Fixed.mul(102943, Fixed.sin(columnAngle) + Fixed.mul(columnCos, columnSlope)) + viewAngle;

        int textureX = Fixed.mul(angle, backdropTurnScale) >> 8;
        byte[] textureColumn = backdropTexture.getMaskedColumn(textureX);

        // The backdrop always uses shade row 8, with no distance darkening.
        int[] colors = backdropTexture.shadeTable[8];

        int startIndex = startY * 240 + x;
        int stopIndex = stopY * 240 + x;

        // Texture step per row, anchored at the horizon (row 144)
        int rowStep = Fixed.mul(columnCos * 200, backdropRowScale);
        // 6553600 is 100 << 16, so row 144 maps to texel row 100. Other rows count from there, and
        // & 127 wraps the 128-row texture.
        int textureY = -rowStep * (144 - startY) + 6553600;

        if ((textureX & 1) == 0) {
            // Even texture column index: use high nibble (bits 4-7)
            for (int framebufferIndex = startIndex; framebufferIndex <= stopIndex; framebufferIndex += 240) {
                framebuffer[framebufferIndex] = colors[textureColumn[textureY >> 16 & 127] >> 4 & 15];
                textureY += rowStep;
            }
            return;
        }
        // Odd texture column index: use low nibble (bits 0-3)
        for (int framebufferIndex = startIndex; framebufferIndex <= stopIndex; framebufferIndex += 240) {
            framebuffer[framebufferIndex] = colors[textureColumn[textureY >> 16 & 127] & 15];
            textureY += rowStep;
        }
    }

    /**
     * Returns the next owned weapon after weaponID (up to 7) that has ammo, or 0.
     * Weapons 3 and 4 use the ammo of weapon 1.
     */
    public static int nextWeapon(int weaponID) {
        weaponID++;

        int found = 0;
        // Weapons above 7 are never picked this way.
        if (weaponID <= 7) {
            for (int i = weaponID; i <= 7; i++) {
                // Weapons 3 and 4 draw on ammo slot 1.
                int ammoID = (i != 3 && i != 4) ? i : 1;
                if ((weaponOwned[i] == true) && (ammo[ammoID] > 0)) {
                    found = i;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Keeps weaponID while it still has ammo; otherwise returns the highest owned
     * weapon with ammo, weapon 6 as a last resort, or 0.
     */
    public static int prevWeapon(int weaponID) {
        // Weapon 0 needs no ammo
        if (weaponID == 0) return weaponID;

        int weaponAmmoID = (weaponID != 3 && weaponID != 4) ? weaponID : 1;

        if (ammo[weaponAmmoID] > 0) return weaponID;

        // Find a replacement
        int found = 0;
        for (int i = 7; i > 0; i--) {
            // Weapon 6 is tried only after every other weapon fails.
            if (i == 6) continue;

            int ammoID = (i != 3 && i != 4) ? i : 1;
            if ((weaponOwned[i] == true) && (ammo[ammoID] > 0)) {
                found = i;
                break;
            }
        }

        if (found == 0 && (weaponOwned[6] == true) && (ammo[6] > 0)) {
            found = 6;
        }

        return found;
    }

    /**
     * Subtracts damage from the player's armor and the remainder from health.
     * Returns true when health reaches zero. Also requests the red damage tint.
     */
    public static boolean applyDamage(int damage) {
        // Worked: with armor 10, damage 25 leaves armor at 0 and takes 15 from health.
        armor -= damage;
        int healthDmg = 0;
        if (armor < 0) {
            healthDmg = -armor;
            armor = 0;
        }
        // The tint is set even when armor absorbs the whole hit.
        hurtTint = true;

        health -= healthDmg;
        if (health <= 0) {
            health = 0;
            return true;
        }

        return false;     // player is still alive
    }

    /**
     * Allocates the flat texture cache (128 slots), the wall and sprite texture
     * cache (256 slots) and the shade table cache.
     */
    private static void allocateTables() {
        flatTextures = new RotatedTexture[128];
        spriteTextures = new IndexedTexture[256];
        textureCache = new Hashtable();
    }

    /**
     * Drops the world and clears all texture caches before loading a new level.
     */
    private static void clearTables() {
        // Resetting loadState makes loadTextures refuse until loadLevel succeeds again.
        world = null;
        loadState = 0;

        for (int i = 0; i < flatTextures.length; i++) {
            flatTextures[i] = null;
        }

        for (int i = 0; i < spriteTextures.length; i++) {
            spriteTextures[i] = null;
        }

        textureCache.clear();
    }

    /**
     * Loads a level from a binary resource: vertices, walls, units, sectors,
     * tiles, tree nodes, rooms, edges and the tile visibility table. Returns
     * true on success, false on any error.
     */
    public static boolean loadLevel(String fileName, boolean loadUnits) {
        clearTables();

        try {
            // Class.getResourceAsStream resolves names without a leading "/" against Object's
            // package. A missing resource gives a null stream, the first read throws, and the
            // method returns false.
            InputStream stream = (new Object()).getClass()
                    .getResourceAsStream(fileName);

            DataInputStream in = new DataInputStream(stream);

            world = new GameWorld();

            // Skip the version byte
            in.readByte();

            // Vertices: 4 bytes each
            int nVertices = readIntLE(in);
            int sVertices = nVertices / 4;
            Point[] ptArray = new Point[sVertices];

            for (int i = 0; i < ptArray.length; i++) {
                // Java evaluates arguments left to right, so x is read before y.
                ptArray[i] = new Point(readShortLE(in) << 16, readShortLE(in) << 16);
            }

            world.setPoints(ptArray);

            // Walls: 11 bytes each
            int nWalls = readIntLE(in);
            int sWalls = nWalls / 11;
            Wall[] wallArray = new Wall[sWalls];

            for (int i = 0; i < wallArray.length; i++) {
                short start = readShortLE(in);
                short end = readShortLE(in);
                byte frontSide = in.readByte();
                byte backSide = in.readByte();
                byte flags = in.readByte();
                short type = readShortLE(in);
                short tag = readShortLE(in);
                wallArray[i] = new Wall(start, end, type, tag, frontSide, backSide, flags);
            }

            world.walls = wallArray;

            // Units: 10 bytes each
            int nUnits = readIntLE(in);
            // 0 selects the first player start.
            if (startSpot == 0) startSpot = 1;
            int sUnits = nUnits / 10;

            Unit[] spriteArray = null;
            if (loadUnits == true) {
                spriteArray = new Unit[sUnits];
            }

            for (int i = 0; i < sUnits; i++) {
                short px = readShortLE(in);
                short py = readShortLE(in);
                short degrees = readShortLE(in);
                short unitType = readShortLE(in);
                short flags = readShortLE(in);

                // Types 1-4 are player starts
                if (unitType >= 1 && unitType <= 4) {
                    if (startSpot == unitType) {
                        world.start = new Vec3(px << 16, 0, py << 16, -degrees * 1144 + 102943);
                    }

                    // don't leave it in the sprite array
                    if (loadUnits == true) spriteArray[i] = null;
                } else if (loadUnits == true) {
                    spriteArray[i] = new Unit(new Vec3(px << 16, 0, py << 16, -degrees * 1144 + 102943), degrees, unitType, flags);
                }
            }

            if (loadUnits == true) world.sprites = spriteArray;

            // Sides: 8 bytes each
            int nSides = readIntLE(in);
            int sSides = nSides / 8;
            Sector[] sideArray = new Sector[sSides];

            for (int i = 0; i < sideArray.length; i++) {
                short offsetX = readShortLE(in);
                short offsetY = readShortLE(in);

                // Remapping happens before reserving, so variant IDs share one texture slot.
                byte middleTexture = remapTexture(in.readByte());
                byte upperTexture = remapTexture(in.readByte());
                byte lowerTexture = remapTexture(in.readByte());
                byte type = in.readByte();

                sideArray[i] = new Sector(middleTexture, lowerTexture, upperTexture, type, offsetX, offsetY);

                // ID 0 means no texture. Every other ID gets a placeholder, so loadTextures
                // decodes only the textures this level uses.
                if (middleTexture != 0) {
                    ensureSpriteTexture(middleTexture);
                }
                if (upperTexture != 0) {
                    ensureSpriteTexture(upperTexture);
                }
                if (lowerTexture != 0) {
                    ensureSpriteTexture(lowerTexture);
                }
            }

            world.sides = sideArray;

            // Tiles: 12 bytes each
            int nTiles = readIntLE(in);
            int sTiles = nTiles / 12;
            Tile[] tileArray = new Tile[sTiles];

            for (short i = 0; i < tileArray.length; i++) {
                short floorHeight = readShortLE(in);
                short ceilingHeight = readShortLE(in);
                byte ceilingTexture = remapTexture(in.readByte());
                byte floorTexture = remapTexture(in.readByte());
                short lighting = readShortLE(in);
                short special = readShortLE(in);
                short tag = readShortLE(in);
                // Bits 4-7 of the lighting value give a light of 0..15, matching the 16 shade
                // rows.
                short light = (short) ((lighting >> 4) & 15);
                tileArray[i] = new Tile(i, floorHeight, ceilingHeight, ceilingTexture, floorTexture, light, special, tag);
                if (ceilingTexture != 0) {
                    ensureFlatTexture(ceilingTexture);
                }
                if (floorTexture != 0) {
                    ensureFlatTexture(floorTexture);
                }
            }

            world.tiles = tileArray;

            // Tree nodes: 12 bytes each
            int nNodes = readIntLE(in);
            int sNodes = nNodes / 12;
            Level[] nodeArray = new Level[sNodes];

            for (int i = 0; i < nodeArray.length; i++) {
                short partitionX = readShortLE(in);
                short partitionY = readShortLE(in);
                short partitionDX = readShortLE(in);
                short partitionDY = readShortLE(in);
                // Child indices are masked to unsigned so that values up to 65535 are kept.
                int frontChild = readShortLE(in) & 65535;
                int backChild = readShortLE(in) & 65535;
                nodeArray[i] = new Level(partitionX << 16, partitionY << 16, partitionDX << 16, partitionDY << 16, frontChild, backChild);
            }

            world.nodes = nodeArray;

            // Rooms: 4 bytes each
            int nRooms = readIntLE(in);
            int sRooms = nRooms / 4;
            Room[] roomArray = new Room[sRooms];

            for (int i = 0; i < roomArray.length; i++) {
                short edgeCount = readShortLE(in);
                short firstEdge = readShortLE(in);
                roomArray[i] = new Room(edgeCount, firstEdge);
            }

            world.rooms = roomArray;
            // This is sized to the room count, the most rooms one frame can list.
            Level.visibleRooms = new Room[nRooms / 4];

            // Edges: 9 bytes each
            int nEdges = readIntLE(in);
            int sEdges = nEdges / 9;
            Edge[] edgeArray = new Edge[sEdges];

            for (int i = 0; i < edgeArray.length; i++) {
                short startVertex = readShortLE(in);
                short endVertex = readShortLE(in);
                short offset = readShortLE(in);
                // A zero byte marks the front side.
                boolean front = (in.readByte() == 0);
                short wallIndex = readShortLE(in);
                edgeArray[i] = new Edge(startVertex, endVertex, offset, front, wallIndex);
            }

            world.edges = edgeArray;

            // Size of the visibility table (not needed)
            readIntLE(in);

            // Tile visibility table: one bit per tile pair
            int tileCount = world.tiles.length;
            boolean[][] visibility = new boolean[tileCount][tileCount];
            int from = 0;
            int to = 0;

            // Bits are read least significant first, with from varying fastest, so stream bit k is
            // visibility[k % n][k / n]. Worked: with 3 tiles, bit 4 is visibility[1][1]. Unused
            // bits of the last byte are ignored.
            while (to < tileCount) {
                int v = in.readByte() & 0xFF;

                for (int p = 0; (p < 8) & (to < tileCount); p++) {
                    visibility[from][to] = (v & (1 << p)) == (1 << p);

                    // Advance to the next cell of the table
                    from++;
                    if (from >= tileCount) {
                        from = 0;
                        to++;
                    }
                }
            }

            for (int i = 0; i < tileCount; i++) {
                // tiles[i].visible[j] is the table entry for the pair of tile i and tile j.
                // Tile.canSee in update() uses it to wake actors.
                world.tiles[i].visible = visibility[i];
            }

            in.close();
        } catch (Exception e) {
            // Any failure leaves loadState at 0, though world keeps the partly built GameWorld.
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        }

        // loadState 1 is the only state loadTextures accepts.
        loadState = 1;
        return true;
    }

    /**
     * Maps texture IDs that share a texture to the base ID. IDs 39, 40, 47, 48 and 50
     * keep their own ID but also reserve the texture of their base ID.
     */
    private static byte remapTexture(byte id) {
        byte baseID;
        switch (id) {
            case 6:
                return 5;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                return 17;
            case 39:
            case 40:
                baseID = 35;
                break;
            case 42:
            case 43:
                return 41;
            case 47:
            case 48:
                baseID = 46;
                break;
            case 50:
                baseID = 49;
                break;

            default:
                return id;
        }

        // Reserving the base pulls its pixels in for compositing.
        ensureSpriteTexture(baseID);
        return id;
    }

    /**
     * Loads the textures reserved by the level from two series of resources
     * (wallFiles1..n and spriteFiles1..m), decodes the bit-packed texel data and
     * the palettes, and binds shade tables to the textures. Sprite slots 163, 174
     * and 177 provide the base pixels for the composite textures.
     */
    public static boolean loadTextures(String wallFiles, int wallFileCount, String spriteFiles, int spriteFileCount) {
        int paletteIndex;

        // Textures must load after the level is loaded
        if (loadState < 1) {
            // These throws sit outside the try, so they propagate instead of returning false. Call
            // loadTextures exactly once after loadLevel succeeds.
            throw new IllegalStateException();
        }
        if (loadState > 1) {
            throw new IllegalStateException();
        }

        try {
            Hashtable paletteOf = new Hashtable();
            InputStream stream;
            DataInputStream in;
            // paletteBase accumulates across all files of both series, turning per-file palette
            // numbers into global ones. Worked: if the first file has 3 palettes, the second
            // file's palette 0 becomes index 3.
            int paletteBase = 0;

            // First series: wall and sprite textures
            for (int file = 1; file <= wallFileCount; file++) {
                stream = (new Object()).getClass()
                        .getResourceAsStream(wallFiles +
                                Integer.toString(file));

                if (stream == null) {
                    throw new IllegalStateException();
                }

                in = new DataInputStream(stream);

                // Check the file identifier
                if ((readShort(in) & 65535) != 39252) {
                    throw new IllegalStateException();
                }

                // Number of textures and palettes in the file
                short textureCount = readShort(in);
                short palettes = readShort(in);

                // Size of the data (not needed)
                readInt(in);

                for (int f = 0; f < textureCount; f++) {
                    byte type = in.readByte();
                    short width = readShort(in);
                    short height = readShort(in);
                    short paletteNumber = readShort(in);
                    short bpp = readShort(in);

                    // Packed data size in bytes
                    int bits = width * height * bpp;
                    // Worked: 64x64 at 4 bpp is 16384 bits, or 2048 bytes. A partial last byte
                    // rounds the size up.
                    int size = bits / 8;
                    if ((bits % 8) > 0) size++;

                    // Only types with a reserved slot are decoded. The rest are skipped by their
                    // size so the stream stays aligned.
                    if (hasFlatTexture(type)) {
                        if (width != 64 || width != 64) throw new IllegalStateException();

                        byte[] packed = new byte[size];
                        byte[] unpacked = new byte[width * height];
                        in.readFully(packed, 0, size);

                        unpackBits(packed, 0, unpacked, 0, width * height, bpp);

                        flatTextures[type] = new RotatedTexture(type, unpacked);
                        paletteOf.put(new Byte(type), new Integer(paletteBase + paletteNumber));
                    } else if (hasSpriteTexture(type)) {
                        IndexedTexture tex = new IndexedTexture(type, width, height, 0, 0);

                        byte[] packed = new byte[size];
                        in.readFully(packed, 0, size);

                        // Two texture columns share one byte array (high and low nibble)
                        byte[] column = null;

                        for (int x = 0; x < width; x++) {
                            // An even column allocates a fresh array and the odd column after it
                            // ORs into the same array. The even column must therefore be unpacked
                            // first.
                            if ((x & 1) == 0) {
                                column = new byte[height];
                            }

                            // Packed data is column-major: column x starts at value x * height.
                            unpackBitsNibble(packed, x * height, column, 0, height, bpp, x & 1);

                            tex.setColumn(x, column);
                        }

                        spriteTextures[type + 128] = tex;
                        paletteOf.put(new Byte(type), new Integer(paletteBase + paletteNumber));
                    } else {
                        skipBytes(in, size);
                    }
                } // for each texture

                // Palettes: only those used by a loaded texture are kept
                for (int p = 0; p < palettes; p++) {
                    int colorCount = readInt(in);

                    paletteIndex = paletteBase + p;
                    // Hashtable.contains tests values, so a palette is kept only if some loaded
                    // texture maps to it.
                    if (paletteOf.contains(new Integer(paletteIndex))) {
                        int[] palette = new int[colorCount];
                        for (int c = 0; c < colorCount; c++) {
                            palette[c] = readInt(in);
                        }

                        int[][] shades = IndexedTexture.createShadeTable(palette);

                        // Shade tables are keyed by the global palette index as a string.
                        textureCache.put(Integer.toString(paletteIndex), shades);
                    } else {
                        skipBytes(in, 4 * colorCount);
                    }
                } // for each palette

                paletteBase += palettes;

                in.close();
            }


            // Second series: sprite textures with offsets
            for (int file = 1; file <= spriteFileCount; file++) {
                stream = (new Object()).getClass()
                        .getResourceAsStream(spriteFiles +
                                Integer.toString(file));

                if (stream == null) {
                    throw new IllegalStateException();
                }

                in = new DataInputStream(stream);

                // Check the file identifier
                if ((readShort(in) & 65535) != 39251) {
                    throw new IllegalStateException();
                }

                short textureCount = readShort(in);
                short palettes = readShort(in);

                // Size of the data (not needed)
                readInt(in);

                for (int f = 0; f < textureCount; f++) {
                    byte type = in.readByte();
                    short width = readShort(in);
                    short height = readShort(in);
                    short ox = readShort(in);
                    short oy = readShort(in);
                    short paletteNumber = readShort(in);
                    short bpp = readShort(in);

                    int bits = width * height * bpp;
                    int size = bits / 8;
                    if ((bits % 8) > 0) size++;

                    if (hasSpriteTexture(type)) {
                        IndexedTexture tex = new IndexedTexture(type, width, height, ox, oy);

                        byte[] packed = new byte[size];
                        in.readFully(packed, 0, size);

                        byte[] column = null;

                        for (int x = 0; x < width; x++) {
                            if ((x & 1) == 0) {
                                column = new byte[height];
                            }

                            unpackBitsNibble(packed, x * height, column, 0, height, bpp, x & 1);

                            tex.setColumn(x, column);
                        }

                        spriteTextures[type + 128] = tex;
                        paletteOf.put(new Byte(type), new Integer(paletteBase + paletteNumber));
                    } else {
                        skipBytes(in, size);
                    }
                } // for each texture

                for (int p = 0; p < palettes; p++) {
                    int colorCount = readInt(in);

                    paletteIndex = paletteBase + p;
                    if (paletteOf.contains(new Integer(paletteIndex))) {
                        int[] palette = new int[colorCount];
                        for (int c = 0; c < colorCount; c++) {
                            palette[c] = readInt(in);
                        }

                        int[][] shades = IndexedTexture.createShadeTable(palette);

                        textureCache.put(Integer.toString(paletteIndex), shades);
                    } else {
                        skipBytes(in, 4 * colorCount);
                    }
                } // for each palette

                paletteBase += palettes;

                in.close();
            }

            // Attach shade tables to the flat textures
            for (int id = 0; id < flatTextures.length; id++) {
                RotatedTexture texture = flatTextures[id];
                if (texture != null) {
                    // A flat slot that was reserved but found in no file has no pixels. The throw
                    // makes the whole load return false.
                    if (texture.pixels == null) throw new IllegalStateException();
                    texture.colors = (int[][]) textureCache.get(((Integer) paletteOf.get(new Byte(texture.kind))).toString());
                }
            }

            // Base pixels for the composite textures
            byte[][] base35 = null, base46 = null, base49 = null;
            IndexedTexture base;
            // Slots 163, 174 and 177 hold IDs 35, 46 and 49 (+128). They are read before the loop
            // below blits anything.
            base = spriteTextures[163];
            if (base != null) {
                base35 = base.pixelColumns;
            }
            base = spriteTextures[174];
            if (base != null) {
                base46 = base.pixelColumns;
            }
            base = spriteTextures[177];
            if (base != null) {
                base49 = base.pixelColumns;
            }

            // Build composite textures and attach shade tables to the sprite textures
            for (int textureIndex = 0; textureIndex < spriteTextures.length; textureIndex++) {
                IndexedTexture tex = spriteTextures[textureIndex];

                if (tex != null) {
                    // Composite textures use the palette of their base texture
                    byte paletteKind = tex.kind;
                    switch (tex.kind) {
                        case 35:
                            tex.blit(base35, 0, 0, 64, 128, 0, 0, true);
                            break;
                        case 39:
                            tex.blit(base35, 0, 0, 64, 128, 0, 0, true);
                            tex.blit(base35, 0, 128, 64, 18, 0, 0, false);
                            tex.blit(base35, 64, 17, 10, 111, 54, 17, false);
                            paletteKind = 35;
                            break;
                        case 40:
                            tex.blit(base35, 0, 0, 64, 128, 0, 0, true);
                            tex.blit(base35, 0, 128, 64, 18, 0, 0, false);
                            tex.blit(base35, 74, 17, 10, 111, 0, 17, false);
                            paletteKind = 35;
                            break;
                        case 46:
                            tex.blit(base46, 0, 0, 64, 128, 0, 0, true);
                            break;
                        case 47:
                            tex.blit(base46, 0, 0, 64, 128, 0, 0, true);
                            tex.blit(base46, 64, 0, 14, 128, 50, 0, false);
                            paletteKind = 46;
                            break;
                        case 48:
                            tex.blit(base46, 0, 0, 64, 128, 0, 0, true);
                            tex.blit(base46, 64, 0, 14, 128, 50, 0, false);
                            tex.blit(base46, 78, 0, 20, 24, 19, 43, false);
                            paletteKind = 46;
                            break;
                        case 49:
                            tex.blit(base49, 0, 0, 64, 128, 0, 0, true);
                            break;
                        case 50:
                            tex.blit(base49, 0, 0, 64, 128, 0, 0, true);
                            tex.blit(base49, 64, 0, 20, 27, 25, 19, false);
                            paletteKind = 49;
                            break;
                        default:
                            break;
                    }

                    // Empty placeholder textures get no shade table
                    if (tex.width == 0) {
                        continue;
                    }

                    int shades[][] = (int[][]) textureCache.get(((Integer) paletteOf.get(new Byte(paletteKind))).toString());
                    tex.shadeTable = shades;
                }
            }

            // Bind ceiling and floor textures to the tiles
            Tile[] tiles = world.tiles;
            for (int i = 0; i < tiles.length; i++) {
                Tile tile = tiles[i];
                // Flats that are missing, empty or have ID 51 become null, which drawSectorSlice
                // shows as backdrop.
                tile.ceilingTexture = getFlatTexture(tile.ceilingTextureId);
                tile.floorTexture = getFlatTexture(tile.floorTextureId);
            }
        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        }
        loadState = 2;
        return true;
    }

    /**
     * Reads a 16-bit big-endian (MSB first) value from the stream.
     */
    private static short readShort(DataInputStream dis) throws IOException {
        // read() returns -1 at the end of the stream instead of throwing. Worked: bytes 0x12, 0x34
        // give 0x1234. The cast makes values from 0x8000 up negative.
        return (short) ((dis.read() << 8) + dis.read());
    }

    /**
     * Reads a 32-bit big-endian (MSB first) int from the stream.
     */
    private static int readInt(DataInputStream dis) throws IOException {
        return (dis.read() << 24) + (dis.read() << 16) + (dis.read() << 8) + dis.read();
    }

    /**
     * Reads a 16-bit little-endian (LSB first) value from the stream.
     */
    private static short readShortLE(DataInputStream dis) throws IOException {
        // Worked: bytes 0x34, 0x12 give 0x1234.
        return (short) (dis.read() + (dis.read() << 8));
    }

    /**
     * Reads a 32-bit little-endian (LSB first) int from the stream.
     */
    private static int readIntLE(DataInputStream dis) throws IOException {
        return dis.read()
                + (dis.read() << 8)
                + (dis.read() << 16)
                + (dis.read() << 24);
    }

    /**
     * Skips n bytes of the stream in chunks of at most 4096 bytes.
     */
    private static void skipBytes(final DataInputStream is, int n) throws IOException {
        int skipped = 0;

        while (n > 0) {
            // skip may cover fewer bytes than asked, so the loop continues with the remainder.
            skipped = (int) is.skip(n > 4096 ? 4096 : n);
            n -= skipped;
        }
    }

    /**
     * Reserves an empty sprite texture slot for the given id if it has none yet.
     */
    public static void ensureSpriteTexture(final byte id) {
        if (hasSpriteTexture(id) == false) {
            spriteTextures[id + 128] = new IndexedTexture(id, 0, 0, 0, 0);
        }
    }

    /**
     * Reserves an empty flat texture slot for the given id if it has none yet.
     * ID 51 never gets a texture.
     */
    private static void ensureFlatTexture(final byte id) {
        // ID 51 is never reserved, so getFlatTexture returns null for it and the backdrop shows.
        if (id == 51) {
            return;
        }
        if (hasFlatTexture(id) == false) {
            flatTextures[id] = new RotatedTexture(id);
        }
    }

    /**
     * Returns true if the flat texture slot for the id is in range and occupied.
     */
    private static boolean hasFlatTexture(final int id) {
        if ((id < 0) || (id >= flatTextures.length)) {
            return false;
        }

        if (flatTextures[id] != null) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if the sprite texture slot for the id (+128) is in range and occupied.
     */
    private static boolean hasSpriteTexture(int id) {
        // This shifts the signed byte ID to its slot, as in getSpriteTexture.
        id += 128;
        if ((id < 0) || (id >= spriteTextures.length)) {
            return false;
        }

        if (spriteTextures[id] != null) {
            return true;
        }

        return false;
    }

    /**
     * Unpacks count values of bpp bits each, starting at value srcOffset of src,
     * into one byte per value in dest starting at destOffset.
     */
    public static void unpackBits(byte[] src, int srcOffset, byte[] dest, int destOffset, int count, int bpp)
    {
        // Worked: at 4 bpp, value 3 starts in byte 1 at bit 4, which is the low nibble of byte 1.
        int byteIndex = srcOffset * bpp / 8;
        int bitIndex = srcOffset * bpp % 8;
        int mask = (1 << bpp) - 1;
        int end = count + destOffset;

        for (int i = destOffset; i < end; i++) {
            byte current = src[byteIndex];
            // A negative shift means the value straddles two bytes. The tail of this byte is
            // joined with the head of the next.
            int shift = 8 - (bpp + bitIndex);
            int bits;
            if (shift >= 0) {
                bits = current >> shift;
            } else {
                // The value continues in the next byte
                int overflow = -shift;
                bits = (byte) (current << overflow) | (src[byteIndex + 1] & 0xff) >> 8 - overflow;
            }
            byte value = (byte) bits;
            if ((bitIndex += bpp) > 7) {
                bitIndex -= 8;
                byteIndex++;
            }
            // The mask drops the sign bits that shifting a signed byte brings in.
            dest[i] = (byte) (value & mask);
        }
    }

    /**
     * Unpacks count values of bpp bits each into nibbles of dest: with nibble 0 the
     * value is stored in the high nibble (replacing the byte), with nibble 1 it is
     * or-ed into the low nibble.
     */
    private static void unpackBitsNibble(byte[] src, int srcOffset, byte[] dest, int destOffset, int count, int bpp, int nibble)
    {
        int byteIndex = srcOffset * bpp / 8;
        int bitIndex = srcOffset * bpp % 8;
        int mask = (1 << bpp) - 1;
        int end = count + destOffset;

        for (int i = destOffset; i < end; i++) {
            byte current = src[byteIndex];
            int shift = 8 - (bpp + bitIndex);
            int bits;
            if (shift >= 0) {
                bits = current >> shift;
            } else {
                int overflow = -shift;
                bits = (byte) (current << overflow) | (src[byteIndex + 1] & 0xff) >> 8 - overflow;
            }
            byte value = (byte) bits;
            if ((bitIndex += bpp) > 7) {
                bitIndex -= 8;
                byteIndex++;
            }

            if (nibble == 0) {
                // A nibble holds only 4 bits. Nibble 0 overwrites the whole byte, so it must be
                // written before nibble 1.
                dest[i] = (byte) ((value & mask) << 4);
            } else {
                dest[i] = (byte) (dest[i] | (value & mask));
            }
        }
    }

    public static void resetGame() {
        health = 100;
        armor = 0;

        // weaponOwned and ammo both have 9 entries, so one loop clears both.
        for (int i = 0; i < weaponOwned.length; i++) {
            weaponOwned[i] = false;
            ammo[i] = 0;
        }
        // Weapons 0 and 6 start owned, as in the field initialisers.
        weaponOwned[0] = true;
        weaponOwned[6] = true;
        selectedWeapon = 0;
        keysHeld[0] = false;
        keysHeld[1] = false;

        pendingWeapon = 0;

        hudMessage = "";
        hudMessageTimer = 0;

        facingTicks = 0;
        targetWall = null;

        hurtTint = false;
        shakeTimer = 0;

        bobPhase = 0;
        lastFrameTime = 0;

        weaponChanging = true;
        weaponChangeTicks = 1;
        Game.hintFlags = 0;
        startSpot = 0;
    }
}
