package game;

/**
 * The hero: a unit that spends an energy pool on magic patterns; the pool refills in update and
 * each cast costs 30.
 */
public class Hero extends Unit {
    // Cell offsets of each magic pattern, relative to the caster's grid position
    public static final int[][][] SHAPES = {{new int[]{-1, -1}, new int[]{1, -1}, new int[]{-1, 1}, new int[]{1, 1}}, new int[][]{new int[]{0, -1}, new int[]{0, -2}, new int[]{0, -3}}, new int[][]{new int[]{0, -1}, new int[]{-1, -1}, new int[]{1, -1}}, new int[][]{new int[]{-1, 0}, new int[]{0, -1}, new int[]{1, 0}, new int[]{0, 1}}};
    int regenTicks = 0;

    public Hero(MapScreen world, MapView map) {
        super(world, map);
    }

    public void update() {
        // Regenerate one point every 5 ticks, up to 100
        if(this.energy < 100) {
            ++this.regenTicks;
            if(this.regenTicks % 5 == 0) {
                ++this.energy;
                // regenTicks restarts at zero, so the pool gains one point on every fifth call.
                // From 99 it reaches 100 five calls later and then stops counting.
                this.regenTicks = 0;
            }
        }

        super.update();
    }

    public void configureForLevel() {
        super.configure(0, true, true);
        // Levels 0 and 1 both use direction 1 and level 2 uses 3; any other value leaves the
        // direction unchanged.
        switch(Game.levelIndex) {
        case 0:
            this.setMoveDirection(1);
            break;
        case 1:
            this.setMoveDirection(1);
            break;
        case 2:
            this.setMoveDirection(3);
        }

    }

    public boolean canMove(int x, int y) {
        // A cell can be entered only when its occupancy reads exactly 0.
        return super.checkCellOccupancy(x, y) == 0;
    }

    public void onKeyPressed(int action, int keyCode) {
        // A unit with no health ignores all input.
        if(this.health <= 0) {
            return;
        }

        // FIRE only acts while not engaged. Variant 2 with phase -1 also starts a throw from
        // the current cell in the current facing.
        if(action == Engine.Screen.KEY_FIRE && !this.engaged) {
            if(this.skinVariant == 2 && this.phase == -1) {
                this.tileCol = this.gridX;
                this.tileRow = this.gridY;
                this.throwOffsetX = 0;
                this.throwOffsetY = 0;
                this.phase = 0;
                this.throwDirection = this.facing;
            }

            this.engaged = true;
            this.state = 2;
        } else if(!this.engaged) {
            if(keyCode == Engine.Screen.KEY_NUM_9 && !this.hasTargets) {
                // A cast needs at least 30 points. Because 30 is subtracted only after this check,
                // the pool never goes below zero here.
                if(this.magicType == -1 || this.energy < 30) {
                    return;
                }

                int cell = 0;

                // Every slot is set to -1 first, so slots past this pattern's cell count, or cells
                // skipped for an unknown facing, read as -1.
                for(int row = 0; row < this.pathCells.length; ++row) {
                    for(int col = 0; col < this.pathCells[row].length; ++col) {
                        this.pathCells[row][col] = -1;
                    }
                }

                // Patterns 1 and 2 are directional and get rotated by the facing
                for(int offset = 0; offset < SHAPES[this.magicType].length; ++offset) {
                    int targetX;
                    int targetY;
                    if(this.magicType != 1 && this.magicType != 2) {
                        targetX = this.gridX + SHAPES[this.magicType][offset][0];
                        targetY = this.gridY + SHAPES[this.magicType][offset][1];
                        this.pathCells[cell][0] = targetX;
                        this.pathCells[cell][1] = targetY;
                    } else {
                        // Facing 0 uses the offsets as written, 2 negates both, 3 swaps x and y,
                        // and 1 swaps and negates. For pattern 1 at (5,5), the first cell is (5,4)
                        // for facing 0, (5,6) for 2, (4,5) for 3 and (6,5) for 1.
                        if(this.facing == 0) {
                            targetX = this.gridX + SHAPES[this.magicType][offset][0];
                            targetY = this.gridY + SHAPES[this.magicType][offset][1];
                            this.pathCells[cell][0] = targetX;
                            this.pathCells[cell][1] = targetY;
                        } else if(this.facing == 2) {
                            targetX = this.gridX - SHAPES[this.magicType][offset][0];
                            targetY = this.gridY - SHAPES[this.magicType][offset][1];
                            this.pathCells[cell][0] = targetX;
                            this.pathCells[cell][1] = targetY;
                        } else if(this.facing == 3) {
                            targetX = this.gridX + SHAPES[this.magicType][offset][1];
                            targetY = this.gridY + SHAPES[this.magicType][offset][0];
                            this.pathCells[cell][0] = targetX;
                            this.pathCells[cell][1] = targetY;
                        } else if(this.facing == 1) {
                            targetX = this.gridX - SHAPES[this.magicType][offset][1];
                            targetY = this.gridY - SHAPES[this.magicType][offset][0];
                            this.pathCells[cell][0] = targetX;
                            this.pathCells[cell][1] = targetY;
                        }
                    }

                    ++cell;
                }

                this.castFacing = this.facing;
                // While hasTargets is true, further casts are refused.
                this.hasTargets = true;
                this.energy -= 30;
                this.effectIndex = this.magicType;
            }
        }
    }

    public void reset() {
        this.engaged = false;
        this.isMoving = false;
        this.isElite = false;
        this.visible = true;
        this.state = 0;
        // reset clears engaged and sets health to 200, so input is accepted again.
        this.health = 200;
        this.statusAnim.reset();
        this.tickCounter = 0;
    }

    public void advanceMove() {
        super.advanceMove();
    }
}
