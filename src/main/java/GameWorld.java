/*
 * Runs the world simulation for a fixed-point 2D map with heights: walls joining shared points,
 * tiles with floor and ceiling heights, rooms, and three unit collections (the sprites array plus
 * the effects and pickups vectors). Each tick updateAll updates the map structures and rebuilds
 * room membership. resolveMove and moveSprite move the player and other units through the shared
 * scratch point tmpPos. In turn, collidesWith and pushOut adjust tmpPos against each wall. Weapon
 * and projectile code spawns units into effects and settles hits with segment crossing tests.
 * rotatePoints must run before drawMap, because the map is drawn from the points it last rotated.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {

    /**
     * Index into walls of the first wall the player collided with on the previous resolveMove
     * call, or -1 for none; that wall is tested first on the next call.
     */
    private int lastWallIndex;
    /**
     * Shared wall end points in 16.16 fixed point; a point's y field holds the world z coordinate,
     * and walls reference entries through startIndex & 0xffff.
     */
    public Point[] points;
    /**
     * Preallocated output buffer for rotatePoints, sized by setPoints; it is overwritten in place
     * on every call.
     */
    private Point[] rotatedPoints;
    public Wall[] walls;
    public Unit[] sprites;
    /**
     * Live projectiles and timed charges; updateEffects removes them once they hit or detonate.
     */
    private Vector effects;
    /**
     * Items dropped at run time by dropPickup; resolveMove collects them within 30 units of the
     * player.
     */
    public Vector pickups;
    public Tile[] tiles;
    public Sector[] sides;
    public Vec3 start;
    public Level[] nodes;
    public Room[] rooms;
    public Edge[] edges;
    /**
     * Scratch position shared by moveSprite, resolveMove, collidesWith and pushOut; x holds world
     * x and y holds world z while a move is being resolved.
     */
    private Point tmpPos = new Point(0,0);
    /**
     * Largest rise from the mover's tile floor to a neighbouring tile floor that isOutOfRange
     * still lets through, in the same integer units as Tile.floor.
     */
    public static int stepHeight = 16;
    /**
     * Smallest free gap between a neighbouring ceiling and the higher of the two floors that
     * isOutOfRange still lets through.
     */
    public static int clearance = 50;
    public static int eyeHeight = 40;

    public GameWorld() {
        lastWallIndex = -1;
        this.effects = new Vector();
        this.pickups = new Vector();
    }

    /**
     * The last entry of nodes is treated as the root; roomAt, tileAt and updateAll all go through
     * it, so nodes must not be empty.
     */
    public final Level root()
    {
        return nodes[nodes.length - 1];
    }

    /**
     * Must run before rotatePoints or drawMap. It allocates one scratch Point per map point, so
     * the two arrays keep the same length.
     */
    public final void setPoints(Point[] points)
    {
        this.points = points;

        rotatedPoints = new Point[points.length];
        for(int i = 0; i < rotatedPoints.length; i++)
            rotatedPoints[i] = new Point(0, 0);
    }

    /**
     * Translates every map point so that (x, y) becomes the origin, then rotates it by heading
     * using 16.16 sine and cosine. The products are 64-bit, and >> 16 drops the extra fraction
     * bits. The returned array is the shared rotatedPoints buffer, so the next call overwrites it.
     */
    public final Point[] rotatePoints(int x, int y, int heading)
    {
        long sin = Fixed.sin(heading);
        long cos = Fixed.cos(heading);
        for(int pointIndex = 0; pointIndex < points.length; pointIndex++)
        {
            int dx = points[pointIndex].x - x;
            int dz = points[pointIndex].y - y;
            // Standard 2D rotation; with heading 0 (sin 0, cos 65536) each point is only
            // translated: x becomes dx and y becomes dz.
            rotatedPoints[pointIndex].x = (int)(cos * dx - sin * dz >> 16);
            rotatedPoints[pointIndex].y = (int)(sin * dx + cos * dz >> 16);
        }

        return rotatedPoints;
    }

    public final Room roomAt(int x, int z)
    {
        return root().roomAt(x, z);
    }

    public final Tile tileAt(int x, int z)
    {
        return root().tileAt(x, z);
    }

    /**
     * Per-tick update order: tree nodes, walls, sides, edges, then rooms, each given this world.
     * After that, room unit lists are rebuilt and the root is entered.
     */
    public final void updateAll()
    {
        for(int nodeIndex = 0; nodeIndex < nodes.length; nodeIndex++)
            nodes[nodeIndex].update(this);
        for(int wallIndex = 0; wallIndex < walls.length; wallIndex++)
            walls[wallIndex].update(this);
        for(int sideIndex = 0; sideIndex < sides.length; sideIndex++)
            sides[sideIndex].update(this);
        for(int edgeIndex = 0; edgeIndex < edges.length; edgeIndex++)
            edges[edgeIndex].update(this);
        for(int roomIndex = 0; roomIndex < rooms.length; roomIndex++)
            rooms[roomIndex].update(this);

        // Runs after all structure updates, so units are filed into rooms with the current state.
        updateSprites();
        root().enter();
    }

    /**
     * Rebuilds each room's unit list from scratch. Null sprite slots are skipped, and every effect
     * and pickup is filed too, so all three collections can be found through rooms.
     */
    public final void updateSprites()
    {
        // Clearing first keeps a unit that changed rooms from being listed in both.
        for(int roomIndex = 0; roomIndex < rooms.length; roomIndex++)
            rooms[roomIndex].clearUnits();
        for(int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++)
        {
            Unit unit;
            if((unit = sprites[spriteIndex]) != null)
                unit.addToRoom(this);
        }

        for(int effectIndex = 0; effectIndex < effects.size(); effectIndex++)
            ((Unit)effects.elementAt(effectIndex)).addToRoom(this);
        for(int pickupIndex = 0; pickupIndex < pickups.size(); pickupIndex++)
            ((Unit)pickups.elementAt(pickupIndex)).addToRoom(this);
    }

    /**
     * Decides on which side of the directed wall line from wallStart to wallEnd the point lies.
     * pushOut uses the result to orient the wall normal towards the mover. Vertical and horizontal
     * walls are settled by comparing coordinates alone.
     */
    private static boolean isLeftOf(Point point, Point wallStart, Point wallEnd)
    {
        // Special case: vertical wall (same x)
        if(wallStart.x == wallEnd.x)
        {
            // Vertical wall: a point to the right counts as left only when the wall runs towards
            // increasing y; a point at or left of it only when the wall runs towards decreasing y.
            if(point.x > wallStart.x)
            {
                if(wallStart.y - wallEnd.y < 0)
                    return true;
                return false;
            }
            if(wallStart.y - wallEnd.y > 0)
                return true;
            return false;
        }

        // Special case: horizontal wall (same y)
        if(wallStart.y == wallEnd.y)
        {
            if(point.y > wallStart.y)
            {
                if(wallStart.x - wallEnd.x > 0)
                    return true;
                return false;
            }
            if(wallStart.x - wallEnd.x < 0)
                return true;
            return false;
        }

        // General case, a cross product of the point offset with the reversed wall direction. The
        // long casts keep the products of 16.16 coordinates from overflowing int.
        int pdx = point.x - wallStart.x;
        int pdy = point.y - wallStart.y;
        long crossA;
        long crossB;
        crossA = (long)(wallStart.y - wallEnd.y) * pdx;
        // Example: wall (0,0)->(10,10) and point (5,0) give crossA = -50 and crossB = 0, so the
        // result is true. Point (0,5) gives crossA = 0 and crossB = -50, so it is false.
        if((crossB = (long)(wallStart.x - wallEnd.x) * pdy) < crossA)
            return false;
        return true;
    }

    /**
     * Moves a non-player unit towards targetPos. Walls push the target out, and the move is
     * rejected outright when it would overlap a blocking unit. On success targetPos is rewritten
     * with the corrected x and z and the method returns true. On rejection targetPos is left
     * unchanged.
     */
    public final boolean moveSprite(Unit unit, Vec3 targetPos, Tile entryTile)
    {
        tmpPos.x = targetPos.x;
        tmpPos.y = targetPos.z;
        // A wall is collided with when blocksEnemies is set, or when isOutOfRange says the step or
        // gap from entryTile is impassable. Each collision may shift tmpPos before the next wall
        // is tested.
        for(int wallIndex = 0; wallIndex < walls.length; wallIndex++)
        {
            Wall wall;
            if((wall = walls[wallIndex]).blocksEnemies() || isOutOfRange(entryTile, wall))
                collidesWith(wall);
        }

        // Square of half size 10.0 (655360 in 16.16) around the corrected target, matched against
        // the same square around each other unit.
        int minX = tmpPos.x - 655360;
        int maxX = tmpPos.x + 655360;
        int minZ = tmpPos.y - 655360;
        int maxZ = tmpPos.y + 655360;
        for(int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++)
        {
            Unit other;
            if((other = sprites[spriteIndex]) != null && other != unit && other.aiState != -1)
            {
                Vec3 otherPos = other.world;
                int otherMinX = otherPos.x - 655360;
                int otherMaxX = otherPos.x + 655360;
                int otherMinZ = otherPos.z - 655360;
                int otherMaxZ = otherPos.z + 655360;
                // The squares overlap when the centres are within 20.0 on both axes. Only types
                // 10, 12 and 3001–3006 block; all other types are walked through.
                if(minX <= otherMaxX && maxX >= otherMinX && minZ <= otherMaxZ && maxZ >= otherMinZ)
                {
                    switch(other.unitType)
                    {
                    case 10:
                    case 12:
                    case 3001:
                    case 3002:
                    case 3003:
                    case 3004:
                    case 3005:
                    case 3006:
                        return false;
                    default:
                        break;
                    }
                }
            }
        }

        // Reached only when nothing blocked, so the wall-corrected position is committed.
        targetPos.x = tmpPos.x;
        targetPos.z = tmpPos.y;

        return true;
    }

    /**
     * Resolves the player's attempted position held in camera against walls, then blocking units.
     * It then collects pickups and items within 30 units. It returns one of the walls collided
     * with, or null, and remembers the first one in lastWallIndex for the next call.
     */
    public final Wall resolveMove(Camera camera, Tile entryTile)
    {
        Wall hitWall = null;
        tmpPos.x = camera.x;
        tmpPos.y = camera.z;
        Wall wall;
        int nextWallIndex = -1;
        // The previous frame's wall is resolved first so that its push is applied before any
        // others. It also becomes the returned wall when it still collides.
        if(lastWallIndex != -1 && ((wall = walls[lastWallIndex]).blocksPlayer() || isOutOfRange(entryTile, wall)) && collidesWith(wall))
        {
            nextWallIndex = lastWallIndex;
            hitWall = wall;
        }
        // The remembered wall is skipped here so it is not pushed against twice.
        for(int wallIndex = 0; wallIndex < walls.length; wallIndex++)
        {
            Wall currentWall;
            if(wallIndex != lastWallIndex && ((currentWall = walls[wallIndex]).blocksPlayer() || isOutOfRange(entryTile, currentWall)) && collidesWith(currentWall))
            {
                if(nextWallIndex == -1)
                    nextWallIndex = wallIndex;
                // Any wall whose getType() is not 0 replaces a type-0 or missing hit. Example:
                // walls 3 (type 0) and 7 (type 2) both collide with no remembered wall, so
                // nextWallIndex becomes 3 and hitWall ends as 7.
                if(hitWall == null || hitWall.getType() == 0)
                    hitWall = currentWall;
            }
        }

        // Solid objects push the mover out along the axis of larger distance
        int collisionDistance = 1310720;
        // Blocking unit types keep the player at least 20.0 (1310720) away on the dominant axis;
        // units with aiState -1 are ignored.
        Unit unit;
        for(int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++)
        {
            if((unit = sprites[spriteIndex]) == null || unit.aiState == -1)
                continue;
            switch(unit.unitType)
            {
            case 10:
            case 12:
            case 3001:
            case 3002:
            case 3003:
            case 3004:
            case 3005:
            case 3006:
                {
                    Vec3 pillarPos = unit.world;
                    int relX = tmpPos.x - pillarPos.x;
                    int relY = tmpPos.y - pillarPos.z;
                    int absRelX;
                    absRelX = relX < 0 ? -relX : relX;
                    int absRelY;
                    absRelY = relY < 0 ? -relY : relY;
                    if(absRelX < collisionDistance && absRelY < collisionDistance)
                    {
                        // On level 4, touching a type-10 unit shows a hint; which hint depends on
                        // whether ammo slot 6 holds anything.
                        if(unit.unitType == 10 && Game.level == 4)
                        {
                            WorldRenderer.hudMessage = WorldRenderer.ammo[6] > 0 ? "find the wall i told you|and blow it up!" : "go, get the dynamite!";
                            WorldRenderer.hudMessageTimer = 30;
                        }
                        // Pushes to exactly 20 away along the larger offset. Example: relX = 15,
                        // relY = 5 moves x by +5 so relX becomes 20. When both offsets are equal,
                        // the y axis is used.
                        if(absRelX > absRelY)
                        {
                            if(relX > 0)
                                tmpPos.x += collisionDistance - absRelX;
                            else
                                tmpPos.x -= collisionDistance - absRelX;
                        } else
                        if(relY > 0)
                            tmpPos.y += collisionDistance - absRelY;
                        else
                            tmpPos.y -= collisionDistance - absRelY;
                    }
                    break;
                }
            default:
                break;
            }
        }

        // The corrected position is committed before item pickup, so pickup distances use the
        // final position.
        camera.x = tmpPos.x;
        camera.z = tmpPos.y;
        lastWallIndex = nextWallIndex;
        // The same variable is reused as the pickup radius of 30.0 in 16.16.
        collisionDistance = 0x1e0000;
        for(int pickupIndex = 0; pickupIndex < pickups.size(); pickupIndex++)
        {
            Unit pickupUnit = (Unit)pickups.elementAt(pickupIndex);
            int pickupType = pickupUnit.unitType;
            Vec3 pickupPos = pickupUnit.world;
            int distX = camera.x - pickupPos.x;
            int distY = camera.z - pickupPos.z;
            int absDistX = distX < 0 ? -distX : distX;
            int absDistY = distY < 0 ? -distY : distY;
            if(absDistX < collisionDistance && absDistY < collisionDistance)
            {
                switch(pickupType)
                {
                case 2004:
                    WorldRenderer.weaponOwned[5] = true;
                    WorldRenderer.ammo[5] += Game.pickupLauncher[WorldRenderer.difficulty];
                    // Removing at pickupIndex and stepping the index back keeps the element that
                    // slides into this slot from being skipped.
                    pickups.removeElementAt(pickupIndex--);
                    WorldRenderer.pendingWeapon = 5;
                    WorldRenderer.weaponChanging = true;
                    WorldRenderer.weaponChangeTicks = 8;
                    break;

                case 2006:
                    WorldRenderer.weaponOwned[7] = true;
                    WorldRenderer.ammo[7] += Game.pickupPlasma[WorldRenderer.difficulty];
                    pickups.removeElementAt(pickupIndex--);
                    WorldRenderer.pendingWeapon = 7;
                    WorldRenderer.weaponChanging = true;
                    WorldRenderer.weaponChangeTicks = 8;
                    // Moves to the next level: the current level is saved, the spawn spot is reset
                    // to 0 and levelChange is raised.
                    Game.previousLevel = Game.level;
                    Game.level++;
                    WorldRenderer.startSpot = 0;
                    WorldRenderer.levelChange = 1;
                    break;

                case 2007:
                    WorldRenderer.ammo[1] += Game.pickupBullets[WorldRenderer.difficulty];
                    pickups.removeElementAt(pickupIndex--);
                    break;

                case 2008:
                    WorldRenderer.ammo[2] += Game.pickupShells[WorldRenderer.difficulty];
                    pickups.removeElementAt(pickupIndex--);
                    break;

                case 2010:
                    WorldRenderer.ammo[5] += Game.pickupRockets[WorldRenderer.difficulty];
                    pickups.removeElementAt(pickupIndex--);
                    break;

                case 2047:
                    WorldRenderer.ammo[7] += Game.pickupCells[WorldRenderer.difficulty];
                    pickups.removeElementAt(pickupIndex--);
                    break;

                // Unknown types are left in place, and continue also skips the pickup sound.
                default:
                    continue;
                }
                Game.playSound(1, false, 80, 0);
            }
        }

        // Items placed in the sprites array are collected by nulling their slot, so the slot is
        // skipped everywhere that checks for null.
        Unit item;
        for(int unitIndex = 0; unitIndex < sprites.length; unitIndex++)
            if((item = sprites[unitIndex]) != null)
            {
                int itemType = item.unitType;
                Vec3 itemPos = item.world;
                int distX = camera.x - itemPos.x;
                int distY = camera.z - itemPos.z;
                int absDistX;
                absDistX = distX < 0 ? -distX : distX;
                int absDistY;
                absDistY = distY < 0 ? -distY : distY;
                if(absDistX < collisionDistance && absDistY < collisionDistance)
                {
                    switch(itemType)
                    {
                    case 5:
                        WorldRenderer.keysHeld[0] = true;
                        sprites[unitIndex] = null;
                        break;

                    case 13:
                        WorldRenderer.keysHeld[1] = true;
                        sprites[unitIndex] = null;
                        break;

                    case 82:
                        WorldRenderer.weaponOwned[8] = true;
                        WorldRenderer.hudMessage = "go now to the agent anna";
                        WorldRenderer.hudMessageTimer = 30;
                        sprites[unitIndex] = null;
                        break;

                    case 2001:
                        WorldRenderer.weaponOwned[1] = true;
                        WorldRenderer.ammo[1] += Game.pickupPistol[WorldRenderer.difficulty];
                        sprites[unitIndex] = null;
                        WorldRenderer.pendingWeapon = 1;
                        WorldRenderer.weaponChanging = true;
                        WorldRenderer.weaponChangeTicks = 8;
                        break;

                    case 2002:
                        if(Game.level == 3)
                        {
                            WorldRenderer.hudMessage = "to change weapon press 3";
                            WorldRenderer.hudMessageTimer = 30;
                        }
                        WorldRenderer.weaponOwned[2] = true;
                        WorldRenderer.ammo[2] += Game.pickupShotgun[WorldRenderer.difficulty];
                        sprites[unitIndex] = null;
                        WorldRenderer.pendingWeapon = 2;
                        WorldRenderer.weaponChanging = true;
                        WorldRenderer.weaponChangeTicks = 8;
                        break;

                    case 2003:
                        WorldRenderer.weaponOwned[3] = true;
                        WorldRenderer.ammo[1] += Game.pickupRifle[WorldRenderer.difficulty];
                        sprites[unitIndex] = null;
                        WorldRenderer.pendingWeapon = 3;
                        WorldRenderer.weaponChanging = true;
                        WorldRenderer.weaponChangeTicks = 8;
                        break;

                    case 2004:
                        WorldRenderer.weaponOwned[5] = true;
                        WorldRenderer.ammo[5] += Game.pickupLauncher[WorldRenderer.difficulty];
                        sprites[unitIndex] = null;
                        WorldRenderer.pendingWeapon = 5;
                        WorldRenderer.weaponChanging = true;
                        WorldRenderer.weaponChangeTicks = 8;
                        break;

                    case 2005:
                        WorldRenderer.weaponOwned[6] = true;
                        WorldRenderer.ammo[6] += Game.pickupDynamite[WorldRenderer.difficulty];
                        sprites[unitIndex] = null;
                        WorldRenderer.pendingWeapon = 6;
                        WorldRenderer.weaponChanging = true;
                        WorldRenderer.weaponChangeTicks = 8;
                        break;

                    case 2006:
                        WorldRenderer.weaponOwned[7] = true;
                        WorldRenderer.ammo[7] += Game.pickupPlasma[WorldRenderer.difficulty];
                        sprites[unitIndex] = null;
                        WorldRenderer.pendingWeapon = 7;
                        WorldRenderer.weaponChanging = true;
                        WorldRenderer.weaponChangeTicks = 8;
                        Game.previousLevel = Game.level;
                        Game.level++;
                        WorldRenderer.startSpot = 0;
                        WorldRenderer.levelChange = 1;
                        break;

                    case 2007:
                        WorldRenderer.ammo[1] += Game.pickupBullets[WorldRenderer.difficulty];
                        sprites[unitIndex] = null;
                        break;

                    case 2008:
                        WorldRenderer.ammo[2] += Game.pickupShells[WorldRenderer.difficulty];
                        sprites[unitIndex] = null;
                        break;

                    case 2010:
                        WorldRenderer.ammo[5] += Game.pickupRockets[WorldRenderer.difficulty];
                        sprites[unitIndex] = null;
                        break;

                    case 2012:
                        // Taken only below 100 health, then clamped. Example: health 90 with a
                        // table gain of 25 gives 115, clamped to 100.
                        if(WorldRenderer.health < 100)
                        {
                            WorldRenderer.health += Game.pickupMedikit[WorldRenderer.difficulty];
                            if(WorldRenderer.health > 100)
                                WorldRenderer.health = 100;
                            sprites[unitIndex] = null;
                            break;
                        }
                        // At full health the item stays and no sound plays.
                        continue;

                    case 2013:
                        sprites[unitIndex] = null;
                        Game.previousLevel = Game.level;
                        Game.level++;
                        WorldRenderer.startSpot = 0;
                        WorldRenderer.levelChange = 1;
                        break;

                    case 2014:
                        if(WorldRenderer.health < 100)
                        {
                            WorldRenderer.health += Game.pickupHealth[WorldRenderer.difficulty];
                            if(WorldRenderer.health > 100)
                                WorldRenderer.health = 100;
                            sprites[unitIndex] = null;
                            break;
                        }
                        continue;

                    case 2015:
                        if(WorldRenderer.armor < 100)
                        {
                            WorldRenderer.armor += Game.pickupArmor[WorldRenderer.difficulty];
                            if(WorldRenderer.armor > 100)
                                WorldRenderer.armor = 100;
                            sprites[unitIndex] = null;
                            break;
                        }
                        continue;

                    case 2024:
                        WorldRenderer.weaponOwned[4] = true;
                        WorldRenderer.ammo[1] += Game.pickupMachineGun[WorldRenderer.difficulty];
                        sprites[unitIndex] = null;
                        WorldRenderer.pendingWeapon = 4;
                        WorldRenderer.weaponChanging = true;
                        WorldRenderer.weaponChangeTicks = 8;
                        break;

                    case 2047:
                        WorldRenderer.ammo[7] += Game.pickupCells[WorldRenderer.difficulty];
                        sprites[unitIndex] = null;
                        break;

                    default:
                        continue;
                    }
                    Game.playSound(1, false, 80, 0);
                }
            }

        return hitWall;
    }

    /**
     * Returns true when the wall must be treated as blocking for a mover standing on tile. That
     * happens when a side tile other than tile is too high a step or leaves too small a vertical
     * gap; tile's own side is not checked.
     */
    private static boolean isOutOfRange(Tile tile, Wall wall) {
        Tile frontTile = wall.frontSector.tile;
        Tile backTile = wall.backSector.tile;

        // The wall blocks when the step up is too high or the vertical gap is too small
        if(frontTile != tile) {
            // Example with stepHeight 16: tile.floor 0 and frontTile.floor 20 give a rise of 20 >
            // 16, so the wall blocks.
            if(frontTile.floor - tile.floor > GameWorld.stepHeight)
                return true;

            short maxFloor = frontTile.floor;
            if(tile.floor > maxFloor) maxFloor = tile.floor;
            // Example with clearance 50: floors 0 and 10 with a front ceiling of 55 leave 55 - 10
            // = 45 < 50, so the wall blocks.
            if(frontTile.ceiling - maxFloor < GameWorld.clearance)
                return true;
        }

        // Same check for the back side of the wall
        if(backTile != tile) {
            if(backTile.floor - tile.floor > GameWorld.stepHeight)
                return true;

            short maxFloor = backTile.floor;
            if(tile.floor > maxFloor) maxFloor = tile.floor;
            if(backTile.ceiling - maxFloor < GameWorld.clearance)
                return true;
        }

        return false;
    }

    /**
     * A wall counts as closed when either side has no interior height or the two sides' height
     * ranges do not overlap; hasClearLine treats such walls as opaque.
     */
    private static boolean isDegenerate(Wall wall) {
        Tile front = wall.frontSector.tile;
        Tile back = wall.backSector.tile;

        // Non-positive interior height on either side - wall has no vertical extent
        if(front.ceiling - front.floor <= 0) return true;
        if(back.ceiling - back.floor <= 0) return true;

        // Floor of one side is above ceiling of the other - zero-height gap between sectors
        if(front.floor >= back.ceiling) return true;
        if(back.floor >= front.ceiling) return true;

        return false;
    }

    // Returns true if `height` is NOT strictly inside the vertical range of the wall's two sectors.
    private static boolean isOutside(int height, Wall wall) {
        // Example: front floor 0, ceiling 64, back floor 16, ceiling 64. Height 10 is at or below
        // the back floor (16 >= 10), so the result is true. Height 20 lies strictly inside both
        // ranges, so the result is false.
        Tile frontTile = wall.frontSector.tile;
        Tile backTile = wall.backSector.tile;

        if(frontTile.ceiling <= height || frontTile.floor >= height ||
           backTile.ceiling <= height || backTile.floor >= height)
            return true;

        return false;
    }

    /**
     * Tests the mover square of half size 10.0 around tmpPos against the wall's axis-aligned
     * bounding box. It keeps only the shallower axis of overlap and passes that candidate push to
     * pushOut, which decides whether and how tmpPos moves.
     */
    private boolean collidesWith(Wall wall) {
        Point startPoint = points[wall.startIndex & 0xffff];
        Point endPoint = points[wall.endIndex & 0xffff];

        int wallDeltaX = endPoint.x - startPoint.x;
        int wallDeltaY = endPoint.y - startPoint.y;
        // Centre and absolute half extents of the box spanned by the two end points.
        int wallCenterX = startPoint.x + (wallDeltaX >> 1);
        int wallCenterY = startPoint.y + (wallDeltaY >> 1);
        int halfWallDeltaX;
        halfWallDeltaX = wallDeltaX >= 0 ? wallDeltaX >> 1 : -(wallDeltaX >> 1);
        int halfWallDeltaY;
        halfWallDeltaY = wallDeltaY >= 0 ? wallDeltaY >> 1 : -(wallDeltaY >> 1);

        // Box test of the mover against the wall's bounding box
        int offsetX = tmpPos.x - wallCenterX;
        // Example in whole units: wall (0,0)->(40,0) has centre (20,0) and half sizes (20,0). A
        // mover at (30,6) gives overlapX = 20 + 10 - 10 = 20 and overlapY = 0 + 10 - 6 = 4, so the
        // push is +4 in y.
        int overlapX = halfWallDeltaX + 655360 - (offsetX >= 0 ? offsetX : -offsetX);
        if(0 < overlapX) {
            int offsetY = tmpPos.y - wallCenterY;
            int overlapY = halfWallDeltaY + 655360 - (offsetY >= 0 ? offsetY : -offsetY);
            if(0 < overlapY) {
                // Keep only the push along the axis of smaller overlap
                if(overlapX < overlapY) {
                    if(offsetX < 0)
                        overlapX = -overlapX;
                    overlapY = 0;
                } else {
                    if(offsetY < 0)
                        overlapY = -overlapY;
                    overlapX = 0;
                }
                // The push sign follows the side of the wall centre the mover is on; the
                // perpendicular component is zeroed.
                return pushOut(overlapX, overlapY, startPoint, endPoint, wall.normal, wallCenterX, wallCenterY, halfWallDeltaX, halfWallDeltaY);
            }
        }
        return false;
    }

    /**
     * Resolves one wall overlap. It orients the wall normal towards the mover and measures
     * penetration along the wall box's thinner axis. Then it moves tmpPos either by the axis push
     * from collidesWith or along the normal, whichever is shorter. It returns true only when
     * tmpPos was moved.
     */
    private boolean pushOut(int pushX, int pushY, Point wallStart, Point wallEnd, Point wallNormal, int centerX, int centerY, int halfWidth, int halfHeight) {
        // Orient the wall normal towards the side the mover is on
        int outNormX;
        int outNormZ;
        // isLeftOf true flips the stored normal, so the normal used below points towards the
        // mover's side.
        if(GameWorld.isLeftOf(tmpPos, wallStart, wallEnd)) {
            outNormX = -wallNormal.x;
            outNormZ = -wallNormal.y;
        } else {
            outNormX = wallNormal.x;
            outNormZ = wallNormal.y;
        }

        int penetration;
        // A wall box wider than it is tall is measured along y, otherwise along x. The mover's
        // square edge facing the wall is compared with the box edge on the normal's side.
        if(halfWidth > halfHeight) {
            if(outNormZ >= 0)
                penetration = centerY + halfHeight - (tmpPos.y - 655360);
            else
                penetration = -(centerY - halfHeight - (tmpPos.y + 655360));
        } else if(outNormX >= 0)
            penetration = centerX + halfWidth - (tmpPos.x - 655360);
        else
            penetration = -(centerX - halfWidth - (tmpPos.x + 655360));

        if(0 < penetration) {
            // Offset from the box corner selected by the normal signs to the mover edge facing it;
            // projected onto the normal, a negative value means the mover is inside.
            int sideX;
            if(outNormX >= 0)
                sideX = (tmpPos.x - 655360) - (centerX + halfWidth);
            else
                sideX = (tmpPos.x + 655360) - (centerX - halfWidth);

            int sideY;
            if(outNormZ >= 0)
                sideY = (tmpPos.y - 655360) - (centerY - halfHeight);
            else
                sideY = (tmpPos.y + 655360) - (centerY + halfHeight);

            int dot;
            // Dot product with the normal in 16.16, computed in 64 bits and shifted back.
            if((dot = (int)((long)sideX * outNormX + (long)sideY * outNormZ >> 16)) < 0) {
                // Slide moves tmpPos along the normal by exactly the depth the dot product found.
                int slideX = (int)((long)outNormX * -dot >> 16);
                int slideY = (int)((long)outNormZ * -dot >> 16);

                // Apply whichever correction is shorter
                if((pushX >= 0 ? pushX : -pushX) + (pushY >= 0 ? pushY : -pushY)
                        < (slideX >= 0 ? slideX : -slideX) + (slideY >= 0 ? slideY : -slideY)) {
                    // Compares the corrections by their summed absolute components. Example: axis
                    // push (4, 0) against slide (3, 3) gives 4 < 6, so the axis push is applied.
                    tmpPos.x += pushX;
                    tmpPos.y += pushY;
                    return true;
                }
                tmpPos.x += slideX;
                tmpPos.y += slideY;
                return true;
            }
        }
        return false;
    }

    // 2D segment-segment intersection test.
    public static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Solves both segments' crossing parameters scaled by the cross product denomL, so no
        // division is needed. The 64-bit values hold products of fixed-point coordinates. End
        // points that touch count as crossing.
        long dx1 = x2 - x1, dy1 = y2 - y1;
        long dx2 = x4 - x3, dy2 = y4 - y3;
        long denomL = dx1 * dy2 - dy1 * dx2;
        if(denomL == 0) return false; // parallel or collinear

        // Example: (0,0)->(10,0) against (5,-5)->(5,5) gives denomL = 100 and alpha = beta = 50,
        // both within [0, 100], so they intersect.
        long alpha = (x3 - x1) * dy2 - (y3 - y1) * dx2;
        long beta = (x3 - x1) * dy1 - (y3 - y1) * dx1;

        // both crossing parameters must lie within [0, denom]
        if(denomL > 0) {
            // When denomL is negative, the parameters are negative too, so the range test is
            // mirrored.
            return alpha >= 0 && alpha <= denomL && beta >= 0 && beta <= denomL;
        } else {
            return alpha <= 0 && alpha >= denomL && beta <= 0 && beta >= denomL;
        }
    }

    // Whether the segment crosses any edge of the square centred at (cx, cy) with half size `half`.
    private static boolean segmentHitsSquare(int x1, int y1, int x2, int y2, int cx, int cy, int half) {
        // Tests the four edges in turn and stops at the first crossing. A segment lying wholly
        // inside the square crosses no edge and gives false.
        if(!segmentsIntersect(x1, y1, x2, y2, cx - half, cy - half, cx + half, cy - half)
                && !segmentsIntersect(x1, y1, x2, y2, cx + half, cy - half, cx + half, cy + half)
                && !segmentsIntersect(x1, y1, x2, y2, cx + half, cy + half, cx - half, cy + half)
                && !segmentsIntersect(x1, y1, x2, y2, cx - half, cy + half, cx - half, cy - half))
            return false;
        return true;
    }

    // Line-of-sight test against every solid or degenerate wall. Returns whether no wall is in the way
    public final boolean hasClearLine(Vec3 from, Vec3 to) {
        // Only the x and z of both positions are used; heights play no part in this sight test.
        for(int i = 0; i < walls.length; i++) {
            Wall w = walls[i];
            // Open walls whose sector ranges overlap do not block sight.
            if(!w.isSolid() && !GameWorld.isDegenerate(w)) continue;
            Point p0 = points[w.startIndex & 0xffff];
            Point p1 = points[w.endIndex & 0xffff];
            if(GameWorld.segmentsIntersect(to.x, to.z, from.x, from.z, p0.x, p0.y, p1.x, p1.y)) return false;
        }
        return true;
    }

    /**
     * Spawns a type-101 projectile aimed at the player's camera. It starts 20 units from the
     * shooter along the aim and sits 40 height units above the given tile floor, added to from.y
     * in 16.16.
     */
    public final void fireShot(Vec3 from, Tile tile) {
        // aim at the player
        int fireAngle = GameWorld.angleBetween(from.x, from.z, WorldRenderer.camera.x, WorldRenderer.camera.z);
        // The aim direction is a 16.16 unit vector, so multiplying it by 20 gives an offset of
        // 20.0 world units.
        int dx = Fixed.sin(102943 - fireAngle);
        int dz = Fixed.cos(102943 - fireAngle);
        int fx = from.x + 20*dz;
        int fz = from.z + 20*dx;
        // Tile floors are whole units, so (floor + 40) is shifted into 16.16 before being added to
        // from.y.
        Vec3 pos = new Vec3(fx, from.y+((tile.floor+40) << 16), fz, fireAngle);
        Unit shot = new Unit(pos, 0, 101, 0);
        // Two frames let animateShots toggle frame between 0 and 1 each call.
        shot.addFrame((byte)0, (byte)-46);
        shot.addFrame((byte)0, (byte)-47);
        shot.frame = 0;
        effects.addElement(shot);
    }

    // Spawns two projectiles side by side, aimed at the player.
    public final void fireSpread(Vec3 from, Tile tile) {
        // Uses the same aim and 20-unit start offset as fireShot. The two type-102 shots are
        // placed 10 units to either side along the (cos, -sin) direction of fireAngle.
        int fireAngle = GameWorld.angleBetween(from.x, from.z, WorldRenderer.camera.x, WorldRenderer.camera.z);
        int dirSin = Fixed.sin(102943 - fireAngle);
        int dirCos = Fixed.cos(102943 - fireAngle);
        int fx = from.x + 20*dirCos;
        int fz = from.z + 20*dirSin;
        // Scaled by 10 in the same way that the aim offset is scaled by 20.
        int perpDx = Fixed.cos(fireAngle)*10;
        int perpDz = -Fixed.sin(fireAngle)*10;

        Vec3 leftPos = new Vec3(fx + perpDx, from.y+((tile.floor+40) << 16), fz + perpDz, fireAngle);
        Unit leftShot = new Unit(leftPos, 0, 102, 0);
        leftShot.addFrame((byte)0, (byte)-71);
        leftShot.frame = 0;
        effects.addElement(leftShot);

        Vec3 rightPos = new Vec3(fx - perpDx, from.y+((tile.floor+40) << 16), fz - perpDz, fireAngle);
        Unit rightShot = new Unit(rightPos, 0, 102, 0);
        rightShot.addFrame((byte)0, (byte)-71);
        rightShot.frame = 0;
        effects.addElement(rightShot);
    }

    // Whether the segment crosses a solid wall or one whose sectors do not contain the given height.
    private boolean lineHitsWall(int sx, int sz, int ex, int ez, int height) {
        // Height arrives in 16.16 and is converted to the whole units used by tile floors and
        // ceilings for isOutside.
        int h = height >> 16;
        for(int i = 0; i < walls.length; i++) {
            Wall wall = walls[i];
            if(!wall.isSolid() && !isOutside(h, wall)) continue;
            Point p0 = points[wall.startIndex & 0xffff];
            Point p1 = points[wall.endIndex & 0xffff];
            if(GameWorld.segmentsIntersect(sx, sz, ex, ez, p0.x, p0.y, p1.x, p1.y)) return true;
        }
        return false;
    }

    /**
     * Fires the player's selected weapon along the camera heading. Weapons 5 and 7 spawn
     * projectiles into effects. All other weapons hit the nearest visible unit on the shot line at
     * once and play hit or miss sounds.
     */
    public final void fireWeapon() {
        int heading = WorldRenderer.camera.angle;
        // Default reach is 1024.0 in 16.16. Weapons 0, 5 and 7 use 20.0 instead, which for 5 and 7
        // is also the spawn distance of their projectiles.
        int range = 67108864;
        int fireDirSin = Fixed.sin(102943 - heading);
        int fireDirCos = Fixed.cos(102943 - heading);
        boolean hit = false;
        if(WorldRenderer.selectedWeapon == 0 || WorldRenderer.selectedWeapon == 5 || WorldRenderer.selectedWeapon == 7)
            range = 1310720;
        // Fixed.mul scales the 16.16 unit direction by the range to give the end of the shot
        // segment.
        int shootX = WorldRenderer.camera.x + Fixed.mul(range, fireDirCos);
        int shootZ = WorldRenderer.camera.z + Fixed.mul(range, fireDirSin);
        // A rocket is spawned 10.0 below viewHeight, and only when the segment from the camera to
        // its spawn point crosses no blocking wall at that height. The sound plays even when
        // nothing is spawned.
        if (WorldRenderer.selectedWeapon == 5) {
            Game.playSound(4, false, 100, 2);
            Vec3 rocketPos = new Vec3(shootX, WorldRenderer.viewHeight - 655360, shootZ, heading);
            if (!lineHitsWall(WorldRenderer.camera.x, WorldRenderer.camera.z, rocketPos.x, rocketPos.z, rocketPos.y)) {
            Unit rocket = new Unit(rocketPos, 0, 100, 0);
                rocket.addFrame((byte)0, (byte)-44);
                rocket.addFrame((byte)0, (byte)-45);
                rocket.frame = 0;
                effects.addElement(rocket);
            }
            return;
        }
        // Two type-102 shots offset 10 units either side of the shot point; each is checked
        // against walls on its own, so one may spawn without the other.
        if (WorldRenderer.selectedWeapon == 7) {
            Game.playSound(5, false, 100, 2);
            int dirSin = Fixed.sin(heading);
            int perpDx = 10 * Fixed.cos(heading);
            int perpDz = -10 * dirSin;
            Vec3 leftPos = new Vec3(shootX - perpDx, WorldRenderer.viewHeight - 655360, shootZ - perpDz, heading);
            if (!lineHitsWall(WorldRenderer.camera.x, WorldRenderer.camera.z, leftPos.x, leftPos.z, leftPos.y)) {
            Unit leftShot = new Unit(leftPos, 0, 102, 0);
                leftShot.addFrame((byte)0, (byte)-71);
                leftShot.frame = 0;
                effects.addElement(leftShot);
            }
            Vec3 rightPos = new Vec3(shootX + perpDx, WorldRenderer.viewHeight - 655360, shootZ + perpDz, heading);
            if (!lineHitsWall(WorldRenderer.camera.x, WorldRenderer.camera.z, rightPos.x, rightPos.z, rightPos.y)) {
            Unit rightShot = new Unit(rightPos, 0, 102, 0);
                rightShot.addFrame((byte)0, (byte)-71);
                rightShot.frame = 0;
                effects.addElement(rightShot);
            }
            return;
        }
        // Hitscan: a unit qualifies when it is in sight of the camera and the shot segment crosses
        // its square of half size 5.0 (327680); the closest by Fixed.length wins.
        Unit nearest = null;
        for(int i = 0; i < sprites.length; i++){
            Unit unit = sprites[i];
            if(unit == null || unit.aiState == -1)
                continue;
            Vec3 target = unit.world;
            // Both tests must pass; the wall check runs first and skips units behind solid or
            // closed walls.
            if(!hasClearLine(WorldRenderer.camera, target) || !GameWorld.segmentHitsSquare(WorldRenderer.camera.x, WorldRenderer.camera.z, shootX, shootZ, target.x, target.z, 327680))
                continue;
            // the shot stops at the nearest unit on its line
            if(nearest == null || Fixed.length(target.x - WorldRenderer.camera.x, target.z - WorldRenderer.camera.z)
                    < Fixed.length(nearest.world.x - WorldRenderer.camera.x, nearest.world.z - WorldRenderer.camera.z))
                nearest = unit;
        }
        if(nearest != null){
            int amount = 0;
            // Damage comes from per-difficulty tables indexed by selectedWeapon. Weapon 0 plays no
            // sound and leaves hit false.
            switch(WorldRenderer.selectedWeapon){
            case 0:
                amount = Game.knifeDamage[WorldRenderer.difficulty];
                break;
            case 1:
                amount = Game.pistolDamage[WorldRenderer.difficulty];
                Game.playSound(7, false, 100, 1);
                hit = true;
                break;
            case 2:
                amount = Game.shotgunDamage[WorldRenderer.difficulty];
                Game.playSound(7, false, 100, 1);
                hit = true;
                break;
            case 3:
                amount = Game.rocketDamage[WorldRenderer.difficulty];
                Game.playSound(9, false, 100, 1);
                hit = true;
                break;
            case 4:
                amount = Game.plasmaDamage[WorldRenderer.difficulty];
                Game.playSound(9, false, 100, 1);
                hit = true;
                break;
            default:
                break;
            }
            applyDamage(nearest, amount);
        }
        // Miss sounds pick one of two effects at random from the low bit of the next random int.
        if(!hit){
            if(WorldRenderer.selectedWeapon == 1 || WorldRenderer.selectedWeapon == 2)
                Game.playSound((WorldRenderer.random.nextInt() & 1) == 0 ? 2 : 6, false, 100, 1);
            if(WorldRenderer.selectedWeapon == 3 || WorldRenderer.selectedWeapon == 4)
                Game.playSound((WorldRenderer.random.nextInt() & 1) == 0 ? 3 : 8, false, 100, 1);
        }
    }

    /**
     * Subtracts damage and clamps health at 0. A unit at 0 gets aiState 6 and otherwise gets 5.
     * Types 3001–3006 also get a 5-tick timer and a frame for the new state, with 3002 using
     * frames one lower than the others.
     */
    private static void applyDamage(Unit unit, int damage) {
        unit.health -= damage;
        if(unit.health <= 0){
            unit.health = 0;
            unit.aiState = 6;
            switch(unit.unitType){
            case 3001:
            case 3003:
            case 3004:
            case 3005:
            case 3006:
                unit.aiTimer = 5;
                unit.frame = 5;
                break;

            case 3002:
                unit.aiTimer = 5;
                unit.frame = 4;
                break;
            }
        } else {
            unit.aiState = 5;
            switch(unit.unitType){
            case 3001:
            case 3003:
            case 3004:
            case 3005:
            case 3006:
                unit.aiTimer = 5;
                unit.frame = 4;
                break;

            case 3002:
                unit.aiTimer = 5;
                unit.frame = 3;
                break;
            }
        }
    }

    /**
     * Only types 100 and 101 are given two frames, so XOR with 1 alternates between frames 0 and
     * 1.
     */
    public final void animateShots() {
        for(int i = 0; i < effects.size(); i++){
            Unit p = (Unit)effects.elementAt(i);
            if(p.unitType == 100 || p.unitType == 101)
                p.frame ^= 1;
        }
    }

    /**
     * Advances every effect one tick. Charges detonate when their countdown runs out; projectiles
     * move and test player, units and walls. Any effect that detonated or hit is removed. Returns
     * true as soon as WorldRenderer.applyDamage reports true, leaving the remaining effects
     * unprocessed this tick.
     */
    public final boolean updateEffects() {
        // Type 103 is a timed charge counting down in `countdown`; the others fly and hit
        for(int i = 0; i < effects.size(); i++){
            Unit p = (Unit)effects.elementAt(i);
            // Charges never move; they only count down.
            if(p.unitType == 103){
                // A charge whose countdown is already 0 or below never detonates and is never
                // removed.
                if(p.countdown <= 0) continue;
                p.countdown--;
                if(p.countdown != 0) continue;
                Game.playSound(4, false, 100, 2);
                if(hasClearLine(p.world, WorldRenderer.camera)){
                    int blastDX = p.world.x-WorldRenderer.camera.x;
                    int blastDZ = p.world.z-WorldRenderer.camera.z;
                    // Damage falls off linearly with distance. Example: blastDamage 100, distance
                    // 40.0 and falloff 2.0 give 100 - 80 = 20; at distance 50.0 the result is 0 or
                    // below and nothing is applied.
                    int dmg = Game.blastDamage[WorldRenderer.difficulty] - (Fixed.mul(Fixed.length(blastDX, blastDZ),
                                                     Game.blastFalloff[WorldRenderer.difficulty])>>16);
                    if(dmg > 0){
                        Game.addScore(dmg*10);
                        // The same amount times ten is added to the score before the player takes
                        // the damage.
                        if(WorldRenderer.applyDamage(dmg)) return true;
                    }
                }
                // Every live unit in sight of the blast takes the same distance-scaled damage;
                // units behind walls are spared.
                for(int s = 0; s < sprites.length; s++){
                    Unit m = sprites[s];
                    if(m == null || m.aiState == -1) continue;
                    if(hasClearLine(p.world, m.world)){
                        int sDX = p.world.x-m.world.x;
                        int sDZ = p.world.z-m.world.z;
                        int sDmg = Game.blastDamage[WorldRenderer.difficulty] - (Fixed.mul(Fixed.length(sDX, sDZ),
                                                            Game.blastFalloff[WorldRenderer.difficulty])>>16);
                        if(sDmg > 0) applyDamage(m, sDmg);
                    }
                }
                WorldRenderer.shakeTimer = 16;
                // In mission 4 an explosion on a tile of type 666 completes the mission
                if(Game.level == 4){
                    Vec3 trapPos = p.world;
                    Tile trapTile = tileAt(trapPos.x, trapPos.z);
                    if(trapTile.getSpecial() == 666){
                        Game.previousLevel = Game.level;
                        Game.level++;
                        WorldRenderer.startSpot = 0;
                        WorldRenderer.levelChange = 1;
                    }
                }
            } else {
                Vec3 v0 = p.world;
                int x0 = v0.x, z0 = v0.z;
                // Vec3.move updates p.world in place; the positions before and after form the
                // segment swept this tick.
                v0.move(0, -1048576);
                int x1 = v0.x, z1 = v0.z;

                boolean hit = false;
                // Type 102 uses the fireball table and every other projectile type uses the bullet
                // table.
                int damage = (p.unitType == 102 ? Game.fireballDamage : Game.bulletDamage)[WorldRenderer.difficulty];

                // The player is hit when the swept segment crosses a square of half size 10.0
                // around the camera.
                if(GameWorld.segmentHitsSquare(x0, z0, x1, z1,
                                  WorldRenderer.camera.x, WorldRenderer.camera.z, 655360)){
                    if(p.unitType == 101)
                        Game.playSound(4, false, 100, 2);

                    Game.addScore(damage*10);
                    if(WorldRenderer.applyDamage(damage)) return true;
                    hit = true;
                }

                // One projectile can damage several units in the same tick; there is no break
                // after a hit.
                for(int j = 0; j < sprites.length; j++){
                    Unit m = sprites[j];
                    if(m == null || m.aiState == -1) continue;
                    Vec3 mp = m.world;
                    // Type 102 uses a 10.0 half size against units and other types use 5.0.
                    int radius = p.unitType == 102 ? 655360 : 327680;
                    if(GameWorld.segmentHitsSquare(x0, z0, x1, z1, mp.x, mp.z, radius)){
                        applyDamage(m, damage);
                        hit = true;
                    }
                }

                // Walls are tested only when nothing was hit, using the projectile's current
                // height in whole units.
                if(!hit){
                    int height = v0.y >> 16;
                    for(int w = 0; w < walls.length; w++){
                        Wall wall = walls[w];
                        if(!wall.isSolid() && !isOutside(height, wall)) continue;
                        Point p0 = points[wall.startIndex & 0xffff];
                        Point p1 = points[wall.endIndex & 0xffff];
                        if(GameWorld.segmentsIntersect(x0, z0, x1, z1, p0.x, p0.y, p1.x, p1.y)){
                            hit = true;
                            break;
                        }
                    }
                }

                // Projectiles that hit nothing stay in effects for the next tick.
                if(!hit) continue;
            }
            // Stepping the index back keeps the effect that slides into this slot from being
            // skipped.
            effects.removeElementAt(i--);
        }
        return false;
    }

    /**
     * Returns the fixed-point angle of the direction from a to b. The offset is normalised into a
     * 16.16 unit vector, and the first-quadrant angle is taken from atan of |sin| / |cos|. Both
     * the quadrant correction and the final wrap use the constants 102943, 205887 and 411775.
     */
    private static int angleBetween(int aX, int aY, int bX, int bY) {
        int deltaX = bX - aX;
        int deltaY = bY - aY;
        int distance = Fixed.length(deltaX, deltaY);
        // Each component divided by the length gives a 16.16 direction cosine and sine.
        int dirCos = Fixed.div(deltaX, distance);
        int dirSin = Fixed.div(deltaY, distance);

        // When |cos| is below 6 (tiny in 16.16), the division is skipped and the angle is fixed at
        // 102943. The slope is (|sin| << 32) / |cos| >> 16, a 16.16 ratio computed in 64 bits.
        long absSin = dirSin < 0 ? -dirSin : dirSin;
        long absCos = dirCos < 0 ? -dirCos : dirCos;

        // atan of the slope, then mapped into the right quadrant
        int res = absCos < 6L ? 102943 : Fixed.atan((int)((absSin << 32) / absCos >> 16));

        // A negative cosine reflects the angle about 205887, and a positive sine reflects it about
        // 411775. The result is then shifted by 102943.
        if(dirCos < 0)
            res = 205887 - res;
        if(dirSin > 0)
            res = 411775 - res;
        // A single subtraction is enough, because before the add the value is at most 411775; the
        // result stays below 411775.
        res += 102943;
        if(res >= 411775)
            res -= 411775;
        return res;
    }

    // Places a timed charge 10 units in front of the player.
    public final boolean placeCharge() {
        // The charge uses the same camera-relative direction math as fireWeapon; its height is 0,
        // and the method returns true in every case.
        int playerHeading = WorldRenderer.camera.angle;
        int playerDirSin = Fixed.sin(102943 - playerHeading);
        int playerDirCos = Fixed.cos(102943 - playerHeading);
        int playerDirDistance = 655360;
        int playerShotX = WorldRenderer.camera.x + Fixed.mul(playerDirDistance, playerDirCos);
        int playerShotZ = WorldRenderer.camera.z + Fixed.mul(playerDirDistance, playerDirSin);
        Vec3 pos = new Vec3(playerShotX, 0, playerShotZ, playerHeading);
        Unit p = new Unit(pos, 0, 103, 100); // countdown of 100 ticks, handled in updateEffects
        p.addFrame((byte)0, (byte)-51);
        p.frame = 0;
        effects.addElement(p);
        return true;
    }

    public final void dropPickup(Unit m) {
        Unit item = null;
        // The drop type depends on the dying unit's type, and the item is placed at that unit's
        // world position. 3003, 3005 and 3006 share the same drop.
        switch(m.unitType){
        case 3001:
            item = new Unit(m.world, 0, 2004, 0);
            item.addFrame((byte)0, (byte)-43);
            break;
        case 3002:
            item = new Unit(m.world, 0, 2006, 0);
            item.addFrame((byte)0, (byte)-72);
            break;
        case 3003:
        case 3005:
        case 3006:
            item = new Unit(m.world, 0, 2007, 0);
            item.addFrame((byte)0, (byte)-48);
            break;
        case 3004:
            item = new Unit(m.world, 0, 2008, 0);
            item.addFrame((byte)0, (byte)-54);
            break;
        }
        pickups.addElement(item);
    }

    // Draws the automap from the rotated points, with the player marker in the middle
    public final void drawMap(Graphics g) {
        // Draws each wall as a line between its rotated end points. Coordinates are shifted right
        // by 18 (16.16 to whole units, then divided by 4) and centred on (120, 144). Rotated y is
        // negated so larger values draw higher on screen.
        for(int i = 0; i < walls.length; i++){
            Wall w = walls[i];
            // Walls that are not visible are skipped, and so are type-0 walls that are hidden.
            if((w.getType() == 0 && w.isHidden()) || !w.isVisible()) continue;
            int p0 = w.startIndex&0xffff;
            int p1 = w.endIndex&0xffff;
            Point pt0 = rotatedPoints[p0];
            Point pt1 = rotatedPoints[p1];
            g.setColor(w.getType() != 0 ? 0x00ffff00 : 0xff0000);
            // Example: a rotated point at (40.0, 20.0) maps to x = 10 + 120 = 130 and y = -5 + 144
            // = 139.
            g.drawLine((pt0.x>>18)+120, -(pt0.y>>18)+144, (pt1.x>>18)+120, -(pt1.y>>18)+144);
        }

        // The player marker is a green triangle with its tip at (120, 139), just above the map
        // centre.
        g.setColor(0x0000ff00);
        g.drawLine(120, 139, 116, 149);
        g.drawLine(120, 139, 124, 149);
        g.drawLine(116, 149, 124, 149);
    }
}
